/*
 * Collects card data gathered when an EMV trade starts. Only pan sits behind a getter and setter;
 * the other fields are public and are written directly.
 */
package com.welbera.transaction;

import com.welbera.util.Util;

public class StartEMVTradeResult {
	public String applicationLabel;
	private String pan;
	public byte[] ownerName;
	public byte[] cardType;
	public byte[] trackData;
	public byte[] field55;
	public byte[] effectiveTime;
	public byte[] sequenceNumber;
	public byte[] serviceCode;
	public byte[] pin;

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getPan() {
		return this.pan;
	}

	@Override
	public String toString() {
		// The effectiveTime bytes are printed under the label expiryDate, and applicationLabel is
		// not printed. pan is concatenated as is, so a null pan shows as the text null.
		return "pan:" + pan + "\n" + "ownerName:" + Util.BytesToString(ownerName) + "\n" +
			   "cardType:" + Util.BytesToString(cardType) + "\n" + "trackData:" + Util.BytesToString(trackData) + "\n" +
			   "field55:" + Util.BytesToString(field55) + "\n" + "expiryDate:" + Util.BytesToString(effectiveTime) + "\n" +
			   "sequenceNumber:" + Util.BytesToString(sequenceNumber) + "\n" + "serviceCode:" + Util.BytesToString(serviceCode) + "\n" +
			   "pin:" + Util.BytesToString(pin);
	}
}
