/*
 * Bundles the continue-trade option chosen for an EMV transaction with its DOL bytes and PIN
 * bytes. Each field is null until its setter runs, and the arrays are kept by reference without
 * copying.
 */
package com.welbera.transaction;

import com.welbera.mposInterface.MPosListeners.EMVContinueTradeOption;

public class EMVContinueTradeResult {
	private EMVContinueTradeOption option;
	private byte[] dol;
	private byte[] pin;

	public void setOption(EMVContinueTradeOption option) {
		this.option = option;
	}

	public EMVContinueTradeOption getOption() {
		return this.option;
	}

	public void setDOL(byte[] dol) {
		this.dol = dol;
	}

	public byte[] getDOL() {
		return this.dol;
	}

	public void setPin(byte[] pin) {
		this.pin = pin;
	}

	public byte[] getPin() {
		return this.pin;
	}
}
