/*
 * Describes a finished transaction for the caller as plain fields with getters and setters. It
 * holds an error code and message, the amount, retrieval, terminal, merchant and card numbers, the
 * time and the transaction name.
 */
package com.welbera.transaction;

import java.util.Date;

public class TransResult {
	// 错误码
	private int errCode;
	// 错误码描述
	private String errMsg;
	// 交易金额
	private String amount;
	// POS 流水号
	private String retrievalNumber;
	// 终端号
	private String terminalNumber;
	// 商户号
	private String merchantNumber;
	// 交易卡号
	private String cardNumber;
	// 交易时间
	private Date transDate;
	// 交易名称
	private String transName;

	/**
	 * Any int is accepted without checks. A code that is never set stays 0, which equals
	 * TransConst.SUCC.
	 */
	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public int getErrCode() {
		return this.errCode;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return this.errMsg;
	}

	/**
	 * The amount is kept as a string, so no numeric format, scale or sign is enforced here.
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmount() {
		return this.amount;
	}

	public void setRetrievalNumber(String retrievalNumber) {
		this.retrievalNumber = retrievalNumber;
	}

	public String getRetrievalNumber() {
		return this.retrievalNumber;
	}

	public void setTerminalNumber(String terminalNumber) {
		this.terminalNumber = terminalNumber;
	}

	public String getTerminalNumber() {
		return this.terminalNumber;
	}

	public void setMerchantNumber(String merchantNumber) {
		this.merchantNumber = merchantNumber;
	}

	public String getMerchantNumber() {
		return this.merchantNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardNumber() {
		return this.cardNumber;
	}

	/**
	 * The Date reference is stored as given. Date is mutable, so later changes to that object show
	 * through getTransDate.
	 */
	public void setTransDate(Date transDate) {
		this.transDate = transDate;
	}

	public Date getTransDate() {
		return this.transDate;
	}

	public void setTransName(String transName) {
		this.transName = transName;
	}

	public String getTransName() {
		return this.transName;
	}
}
