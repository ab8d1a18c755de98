/*
 * Carries the outcome of an EMV completion step: an AC value and the response DOL bytes, both null
 * until set.
 */
package com.welbera.transaction;

import com.welbera.mposInterface.MPosListeners.AC;

public class EMVCompleteResult {
	private AC acResult;
	private byte[] responseDOL;

	public void setAC(AC acResult) {
		this.acResult = acResult;
	}

	public AC getAC() {
		return this.acResult;
	}

	/**
	 * The array is stored by reference, so later changes made by the caller show through
	 * getResponseDOL.
	 */
	public void setResponseDOL(byte[] responseDOL) {
		this.responseDOL = responseDOL;
	}

	public byte[] getResponseDOL() {
		return this.responseDOL;
	}
}
