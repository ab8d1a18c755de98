/*
 * Plain holder for one offline transaction record. DeviceOperationTest reads one back from the
 * reader and expects the amount as twelve zero-padded digits, the date as eight characters and the
 * time as six.
 */
package com.welbera.transaction;

/**
 * 一条脱机交易记录。All fields stay null until set; the flow data is kept by reference.
 */
public class OfflineRecord {
	private byte[] flowData;
	/**
	 * The amount is kept as text rather than a number, so leading zeros in forms such as
	 * 000000000500 survive.
	 */
	private String amount;
	private String cardNumber;
	private String date;
	private String time;

	public byte[] getFlowData() {
		return flowData;
	}

	public void setFlowData(byte[] flowData) {
		this.flowData = flowData;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
