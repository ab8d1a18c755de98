/*
 * Runs bank-card transactions (balance query, sale, void, refund, contactless sale and balance,
 * pre-authorisation and its completion and voids) through a Bluetooth card reader. Each
 * synchronous method asks CommandOperation to build the request bytes, passes them with the
 * timeout to transBaseFlow, then copies CommandOperation's error code and message into this
 * object. Each asynchronous twin starts a new thread, calls its synchronous method, and picks
 * onFail or onSucc from the copied errCode. The errCode and errMsg fields are shared by every call
 * on one instance and hold the outcome of whichever call set them last. Methods that take an
 * amount reject values at or below zero before any data is built.
 */
package com.welbera.command;

import android.content.Context;

import com.welbera.bluetooth.BluetoothManager;
import com.welbera.mposInterface.MPosListeners;
import com.welbera.transaction.TransResult;

import java.util.Date;

/**
 * 具体金融交易
 */
public class TransCommand {
	/**
	 * Passed to CommandOperation in the constructor and not read anywhere else in this class.
	 */
	private Context mContext;
	/**
	 * Returned by getBluetoothManager; setBluetoothManager keeps it equal to the manager held
	 * inside commandOperation.
	 */
	private BluetoothManager mBTManager;

	/**
	 * Zero means success. Every asynchronous wrapper treats any other value as failure. Each
	 * synchronous call overwrites it, either from commandOperation or from the amount check, and
	 * setError can also set it.
	 */
	private int errCode; // 错误码
	/**
	 * Paired with errCode. It starts empty and is replaced whenever errCode is.
	 */
	private String errMsg = ""; // 错误信息

	/**
	 * Built once in the constructor with the manager given there, which setBluetoothManager
	 * replaces. All transaction data building and sending goes through it.
	 */
	private CommandOperation commandOperation;

	public TransCommand(Context context, BluetoothManager btManager){
		mContext = context;
		mBTManager = btManager;
		commandOperation = new CommandOperation(mContext, mBTManager);
	}

	public BluetoothManager getBluetoothManager() {
		return mBTManager;
	}

	public void setBluetoothManager(BluetoothManager bluetoothManager) {
		mBTManager = bluetoothManager;
		// The new manager must be forwarded, since commandOperation does the actual sending;
		// otherwise later transactions would keep using the old manager.
		commandOperation.setBluetoothManager(bluetoothManager);
	}

	public void setDataTransmissionMode(MPosListeners.DataTransmissionMode dtm) {
		// Only commandOperation stores the mode; this class keeps no copy of it.
		commandOperation.setDataTransmissionMode(dtm);
	}

	// ======================DC===================
	/**
	 * DC交易: 余额查询(异步)
	 * 
	 * @param cardReaderType
	 *            读卡方式
	 * @param transTime
	 *            交易时间
	 * @param timeout
	 *            超时时间
	 * @param listener
	 *            回调接口
	 */
	public void queryBalance(final byte cardReaderType,
			final Date transTime, final int timeout, final MPosListeners.QueryBalanceListener listener) {
		// A fresh thread is started for each call, so the listener runs on that worker thread, not
		// on the caller's thread.
		new Thread(){
			@Override
			public void run() {
				TransResult tr = queryBalanceSync(cardReaderType, transTime, timeout);
				// Success or failure is chosen only by errCode, read right after the synchronous
				// call on the same thread. Whether tr is null plays no part.
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * DC交易: 余额查询(同步)
	 */
	public TransResult queryBalanceSync(byte cardReaderType,
			Date transTime, int timeout) {
		// The timeout goes both into the request data and into transBaseFlow below.
		byte[] sendData = commandOperation.getQueryBalanceData(cardReaderType, transTime,
				timeout);
		TransResult tr = commandOperation.transBaseFlow(sendData, timeout);
		// The error is copied after transBaseFlow returns, so getErrCode and getErrMsg report this
		// transaction and not an earlier one.
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return tr;
	}

	/**
	 * DC交易: 消费(异步)
	 * 
	 * @param cardReaderType
	 *            读卡方式
	 * @param amount
	 *            交易金额
	 * @param transTime
	 *            交易时间
	 * @param timeout
	 *            超时时间
	 * @param listener
	 *            回调接口
	 */
	public void sale(final byte cardReaderType, final long amount,
			final Date transTime, final int timeout, final MPosListeners.SaleListener listener) {
		new Thread(){
			@Override
			public void run() {
				// Same pattern as queryBalance; the amount check inside saleSync can also lead to
				// onFail.
				TransResult tr = saleSync(cardReaderType, amount, transTime, timeout);
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * DC交易: 消费(同步)
	 * 
	 * @param cardReaderType
	 *            读卡方式
	 * @param amount
	 *            交易金额
	 * @param transTime
	 *            交易时间
	 * @param timeout
	 *            超时时间
	 */
	public TransResult saleSync(byte cardReaderType, long amount,
			Date transTime, int timeout) {
		TransResult transResult = null;
		// A zero or negative amount ends the call before anything is built or sent. For example,
		// amount 0 sets errCode 62003 and errMsg "amount error" and returns null, so the async
		// sale calls onFail(62003, "amount error").
		if (amount <= 0) {
			errCode = 62003;
			errMsg = "amount error";
			return transResult;
		}
		byte[] sendData = commandOperation.getSaleData(cardReaderType, amount, transTime,
				timeout);
		// Only reached for positive amounts; the error state set by the check above is then
		// replaced by commandOperation's.
		transResult = commandOperation.transBaseFlow(sendData, timeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}
	/**
	 * DC交易: 消费撤销(异步)
	 */
	public void saleVoid(final byte cardReaderType, final String refNum,
			final Date transTime, final int timeout, final MPosListeners.SaleVoidListener listener) {
		new Thread(){
			@Override
			public void run() {
				// Same pattern as queryBalance, delegating to saleVoidSync.
				TransResult tr = saleVoidSync(cardReaderType, refNum, transTime, timeout);
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * DC交易: 消费撤销(同步)
	 */
	public TransResult saleVoidSync(byte cardReaderType, String refNum,
			Date transTime, int timeout) {
		// No amount is involved, so there is no check; refNum is passed to the data builder as
		// given.
		byte[] sendData = commandOperation.getSaleVoidData(cardReaderType, refNum,
				transTime, timeout);
		TransResult transResult = commandOperation.transBaseFlow(sendData,
				timeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}

	/**
	 * DC交易: 退货(异步)
	 */
	public void refund(final byte cardReaderType, final String refNum,
			final Date transTime, final int timeout, final MPosListeners.RefundListener listener) {
		new Thread(){
			@Override
			public void run() {
				// Same pattern as queryBalance, delegating to refundSync.
				TransResult tr = refundSync(cardReaderType, refNum, transTime, timeout);
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * DC交易: 退货(同步)
	 */
	public TransResult refundSync(byte cardReaderType, String refNum,
			Date transTime, int timeout) {
		// Like saleVoidSync, this takes the reference number instead of an amount and has no local
		// validation.
		byte[] sendData = commandOperation.getRefundData(cardReaderType, refNum, transTime,
				timeout);
		TransResult transResult = commandOperation.transBaseFlow(sendData,
				timeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}

	// ======================贷借===================
	/**
	 * 贷借交易: 消费(异步)
	 */
	public void qpbocSale(final long amount, final Date transTime,
			final int timeout, final MPosListeners.QpbocSaleListener listener) {
		new Thread(){
			@Override
			public void run() {
				// Same pattern as queryBalance, delegating to qpbocSaleSync.
				TransResult tr = qpbocSaleSync(amount, transTime, timeout);
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * 贷借交易: 消费(同步)
	 */
	public TransResult qpbocSaleSync(long amount, Date transTime,
			int timeout) {
		TransResult transResult = null;
		// Same rule as saleSync: a non-positive amount yields 62003 and null without contacting
		// the reader.
		if (amount <= 0) {
			errCode = 62003;
			errMsg = "amount error";
			return transResult;
		}
		// Unlike the DC sale, no card reader type is passed here; the data builder gets only
		// amount, time and timeout.
		byte[] sendData = commandOperation.getQpbocSaleData(amount, transTime, timeout);
		transResult = commandOperation.transBaseFlow(sendData, timeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}

	/**
	 * 贷借交易: 余额查询(异步)
	 */
	public void qpbocQueryBalance(final Date transTime, final int timeout,
			final MPosListeners.QpbocQueryBalanceListener listener) {
		new Thread(){
			@Override
			public void run() {
				// Same pattern as queryBalance, delegating to qpbocQueryBalanceSync.
				TransResult tr = qpbocQueryBalanceSync(transTime, timeout);
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * 贷借交易: 余额查询(同步)
	 */
	public TransResult qpbocQueryBalanceSync(Date transTime, int timeout) {
		// Takes no card reader type and no amount, so it always goes straight to the reader.
		byte[] sendData = commandOperation.getQpbocQueryBalanceData(transTime, timeout);
		TransResult tr = commandOperation.transBaseFlow(sendData, timeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return tr;
	}
	// ======================预授权===================
	/**
	 * 预授权: 预授权(异步)
	 */
	public void preAuth(final byte cardReaderType, final long amount,
			final Date transTime, final int timeout, final MPosListeners.PreAuthListener listener) {
		new Thread(){
			@Override
			public void run() {
				// Same pattern as queryBalance, delegating to preAuthSync.
				TransResult tr = preAuthSync(cardReaderType, amount, transTime, timeout);
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * 预授权: 预授权(同步)
	 */
	public TransResult preAuthSync(byte cardReaderType, long amount,
			Date transTime, int timeout) {
		TransResult transResult = null;
		// Same non-positive amount rule as saleSync.
		if (amount <= 0) {
			errCode = 62003;
			errMsg = "amount error";
			return transResult;
		}
		byte[] sendData = commandOperation.getPreAuthData(cardReaderType, amount, transTime,
				timeout);
		transResult = commandOperation.transBaseFlow(sendData, timeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}
	/**
	 * 预授权: 预授权完成(异步)
	 */
	public void preAuthComplete(final byte cardReaderType,
			final String retrievalNumber, final Date transTime,
			final long amount, final int timeout,
			final MPosListeners.PreAuthCompleteListener listener) {
		new Thread(){
			@Override
			public void run() {
				// The amount follows transTime here, matching preAuthCompleteSync's parameter
				// order, which differs from preAuth.
				TransResult tr = preAuthCompleteSync(cardReaderType, retrievalNumber, transTime, amount, timeout);
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * 预授权: 预授权完成(同步)
	 */
	public TransResult preAuthCompleteSync(byte cardReaderType,
			String retrievalNumber, Date transTime, long amount, int timeout) {
		TransResult transResult = null;
		// The completion amount must be positive; zero or less gives 62003 and null.
		if (amount <= 0) {
			errCode = 62003;
			errMsg = "amount error";
			return transResult;
		}
		byte[] sendData = commandOperation.getPreAuthCompleteData(cardReaderType,
				retrievalNumber, transTime, amount, timeout);
		transResult = commandOperation.transBaseFlow(sendData, timeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}
	/**
	 * 预授权: 预授权完成撤销(异步)
	 */
	public void preAuthCompleteVoid(final byte cardReaderType,
			final String retrievalNumber, final Date transTime,
			final int timeout, final MPosListeners.PreAuthCompleteVoidListener listener) {
		new Thread(){
			@Override
			public void run() {
				// Same pattern as queryBalance, delegating to preAuthCompleteVoidSync.
				TransResult tr = preAuthCompleteVoidSync(cardReaderType, retrievalNumber, transTime, timeout);
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * 预授权: 预授权完成撤销(同步)
	 */
	public TransResult preAuthCompleteVoidSync(byte cardReaderType,
			String retrievalNumber, Date transTime, int timeout) {
		// Voiding a completion takes no amount, so unlike preAuthVoidSync it has no amount check.
		byte[] sendData = commandOperation.getPreAuthCompleteVoidData(cardReaderType,
				retrievalNumber, transTime, timeout);
		TransResult transResult = commandOperation.transBaseFlow(sendData,
				timeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}
	/**
	 * 预授权: 预授权撤销(异步)
	 */
	public void preAuthVoid(final byte cardReaderType,
			final String retrievalNumber, final Date transTime,
			final long amount, final int timeout,
			final MPosListeners.PreAuthVoidListener listener) {
		new Thread(){
			@Override
			public void run() {
				// Same pattern as queryBalance, delegating to preAuthVoidSync.
				TransResult tr = preAuthVoidSync(cardReaderType, retrievalNumber, transTime, amount, timeout);
				if(errCode!=0){
					listener.onFail(errCode, errMsg);
				}else{
					listener.onSucc(tr);
				}
			}
		}.start();
	}

	/**
	 * 预授权: 预授权撤销(同步)
	 */
	public TransResult preAuthVoidSync(byte cardReaderType,
			String retrievalNumber, Date transTime, long amount, int timeout) {
		TransResult transResult = null;
		// A pre-authorisation void still carries an amount, and it is checked the same way as a
		// sale.
		if (amount <= 0) {
			errCode = 62003;
			errMsg = "amount error";
			return transResult;
		}
		byte[] sendData = commandOperation.getPreAuthVoidData(cardReaderType, retrievalNumber,
				transTime, amount, timeout);
		transResult = commandOperation.transBaseFlow(sendData, timeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}

	/**
	 * Lets outside code set the error state. The next synchronous transaction on this instance
	 * overwrites it.
	 */
	public void setError(int err, String msg) {
		errCode = err;
		errMsg = msg;
	}

	/**
	 * Reports the code from the most recent transaction or setError call on this instance; zero
	 * means success.
	 */
	public int getErrCode() {
		return errCode;
	}

	/**
	 * Holds the message set with errCode; it stays empty until something sets it.
	 */
	public String getErrMsg() {
		return errMsg;
	}
}
