/*
 * Builds request packets for a card-payment device and runs the send, receive and parse cycle for
 * them over Bluetooth or USB. Each get…Data or set…Data builder creates a fresh DataOperation and
 * gives it a four-character command code and a Hashtable of string fields keyed by three-digit
 * tags. Most builders also put the timeout under tag 199. A builder returns the packed bytes, or
 * null with errMsg set. The caller then passes those bytes to transBaseFlow or booleanBaseFlow,
 * which send them, wait for a reply, and parse it with the DataOperation the latest builder left
 * in the dataOperation field. Both then judge the reply by tag 039. Outcomes are reported through
 * the shared errCode and errMsg fields. The parsed reply table is also stored on the
 * BluetoothManager, where getResponseDataTable reads it back.
 */
package com.welbera.command;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.welbera.bluetooth.BluetoothManager;
import com.welbera.bluetooth.BluetoothManager.ResetState;
import com.welbera.mposInterface.MPosListeners.DOLType;
import com.welbera.mposInterface.MPosListeners.DataTransmissionMode;
import com.welbera.mposInterface.MPosListeners.EMVDataType;
import com.welbera.mposInterface.MPosListeners.EMVParaType;
import com.welbera.transaction.TransResult;
import com.welbera.usb.USBManager;
import com.welbera.usb.USBManagerInstance;
import com.welbera.util.LogUtil;
import com.welbera.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandOperation {
	/**
	 * Used only to look up the USB manager and to open asset files in getBufferedReader.
	 */
	private Context mContext;							// 可视化界面 上下文引用
	/**
	 * Besides carrying Bluetooth traffic, it receives the parsed reply table from both flow
	 * methods in either transport, and it backs setResetFlag and getResponseDataTable. It
	 * therefore has to be set even when USB is used.
	 */
	private BluetoothManager mBTManager;				// 蓝牙产品	对应接口
	/**
	 * Only BLUETOOTH selects the Bluetooth path. Any other value selects USB, including the null
	 * this holds until setDataTransmissionMode is called.
	 */
	private DataTransmissionMode transmissionMode;		// 数据传输方式
	/**
	 * Replaced by every builder. parseTransRecvData and hashtableToTransResult use whichever
	 * instance the latest builder left here, so a builder must have run before any reply is
	 * parsed.
	 */
	private DataOperation dataOperation;				// 数据转换类实现
	
	/** init error message */
	private String errMsg = "";
	/** init error code */
	private int errCode = 0;
	/** init reset flag */
	private boolean resetFlag = false;
	
	/**
	 * Flag text written to tag 426 by both getStartEMVTradeData overloads; other builders write
	 * the same "01"/"00" as literals.
	 */
	private final static String TRUE_STRING = "01";
	private final static String FALSE_STRING = "00";
	
	/**
	 * transmissionMode starts out null, so the flow methods take the USB path until
	 * setDataTransmissionMode(BLUETOOTH) is called.
	 */
	public CommandOperation(Context mContext, BluetoothManager mBTManager) {
		super();
		this.mContext = mContext;
		this.mBTManager = mBTManager;
	}

	public void setDataTransmissionMode(DataTransmissionMode transmissionMode) {
		this.transmissionMode = transmissionMode;
	}

	public void setBluetoothManager(BluetoothManager mBTManager) {
		this.mBTManager = mBTManager;
	}
	
	/**
	 * 按照基础命令流程进行交易
	 * @param sendData 要发送的数据，不可为null
	 * @param timeout 超时时间
	 * @return 解析接收数据后返回的TransResult
	 */
	public TransResult transBaseFlow(byte[] sendData, int timeout) {
		// A fresh result on each call. Every early return fills it through setErrorToTransResult,
		// which also copies the code and message into the shared fields.
		TransResult transResult = new TransResult();
		
		// Both argument checks run before any I/O. A timeout of zero or less fails with 61701 and
		// nothing is sent.
		if (sendData == null) {
			transResult = setErrorToTransResult(transResult, 61952, "send data null");
			return transResult;
		}
		if (timeout <= 0) {
			transResult = setErrorToTransResult(transResult, 61701, "timeout error");
			return transResult;
		}
		byte[] recvData;
		// Bluetooth path: send, then block in bluetoothRecv for up to timeout. Each failing step
		// takes its message from getBluetoothErrMsg, with a fixed code per step.
		if (transmissionMode == DataTransmissionMode.BLUETOOTH){
			if (mBTManager == null) {
				transResult = setErrorToTransResult(transResult, 
						61456, "BluetoothManager not init");
				return transResult;
			}
			
			// 发送数据
			boolean isSucc = mBTManager.bluetoothSend(sendData);
			if (!isSucc) {
				transResult = setErrorToTransResult(transResult, 
						61457, mBTManager.getBluetoothErrMsg());
				return transResult;
			}
			recvData = mBTManager.bluetoothRecv(timeout);
			
			if(recvData == null){
				transResult = setErrorToTransResult(transResult, 
						61458, mBTManager.getBluetoothErrMsg());
				return transResult;
			}
			// The raw reply is kept on the manager before parsing, so it is stored even when
			// parsing below fails.
			mBTManager.setResponseData(recvData);
		}else {
			// The USB manager is fetched on every call. Failures here report the manager's own
			// error code and message instead of a fixed code.
			USBManager usbManager = USBManagerInstance.getInstance(mContext);
			boolean isSucc = usbManager.usbSend(sendData);
			if (!isSucc) {
				transResult = setErrorToTransResult(transResult, 
						usbManager.getErrorCode(), usbManager.getErrorMessage());
				return transResult;
			}
			recvData = usbManager.usbRecv(timeout);
			if (recvData == null) {
				transResult = setErrorToTransResult(transResult, 
						usbManager.getErrorCode(), usbManager.getErrorMessage());
				return transResult;
			}
		}
		
		// parseTransRecvData uses the DataOperation from the latest builder. On null it has
		// already copied DataOperation's message into errMsg, but the 61698 branch below
		// overwrites that with "parse data fail".
		Hashtable<String, byte[]> htData = parseTransRecvData(recvData);
		if(htData != null)
		{
			// Stored on the BluetoothManager even after a USB exchange, so getResponseDataTable
			// returns the latest parsed reply whatever the transport.
			mBTManager.setResponseDataTable(htData);
			// The result is first filled from all tags. The checks below then overwrite its error
			// code and message according to tag 039.
			transResult = hashtableToTransResult(htData);
			if(htData.containsKey("039")) {
				byte[] responseCode = htData.get("039");
				// Success needs tag 039 to be exactly the two ASCII characters '0' '0'. On success
				// both the result and the shared fields are reset to 0 and "success", clearing any
				// earlier failure.
				if( (responseCode.length == 2) && (responseCode[0] == '0') && (responseCode[1] == '0') )
				{
					transResult.setErrCode(0);
					transResult.setErrMsg("success");
					this.errCode = 0;
					this.errMsg = "success";
					for(String tag: htData.keySet())
					{
						byte[] value = htData.get(tag);
						LogUtil.logWithInfo("tag:"+tag+",length:"+value.length,"i",Thread.currentThread().getStackTrace());
					}
				}
				else
				{
					// The failure code is the two ASCII bytes read as a big-endian number. For
					// example, reply "05" gives 48*256+53 = 12341, so the code is not the digits'
					// numeric value.
					transResult.setErrCode(responseCode[0]*256+responseCode[1]);
					this.errCode = responseCode[0]*256+responseCode[1];
					// Tag 999 is decoded as GBK text for the message. Without tag 999, the result
					// keeps the message hashtableToTransResult gave it and this.errMsg keeps its
					// previous value.
					if(htData.containsKey("999")) {
						byte[] responseMsg = htData.get("999");
						try {
							String sResponseMsg = new String(responseMsg, "GBK");
							transResult.setErrMsg(sResponseMsg);
							this.errMsg = sResponseMsg;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}else {
				// A reply that parses but lacks tag 039 counts as a failure with 61700, though the
				// result still carries the other tags copied above.
				transResult.setErrCode(61700);
				transResult.setErrMsg("no tag 39");
				this.errCode = 61700;
				this.errMsg = "no tag 39";
			}
		}else {
			transResult = setErrorToTransResult(transResult, 61698, "parse data fail");
		}
		return transResult;
	}
	
	/**
	 * 按照基础命流进行交易(布尔型返回参数)
	 * @param sendData 要发送的数据，不可为null
	 * @param timeout 超时时间
	 * @return 成功（包括报文解析成功响应码'00'）返回true,否则false
	 */
	public boolean booleanBaseFlow(byte[] sendData, int timeout) {
		
		// Same checks as transBaseFlow, but a null packet is reported as 61696 "pack data fail".
		// That matches passing a builder's null result straight in.
		if (sendData == null) {
			setError(61696, "pack data fail");
			return false;
		}
		if (timeout <= 0) {
			setError(61701, "timeout error");
			return false;
		}
		byte[] recvData;
		if (transmissionMode == DataTransmissionMode.BLUETOOTH){
			if (mBTManager == null) {
				setError(61456, "BluetoothManager not init");
				return false;
			}
			// 发送数据
			boolean isSucc = mBTManager.bluetoothSend(sendData);
			if (!isSucc) {
				setError(61457, mBTManager.getBluetoothErrMsg());
				return false;
			}
			
			// After a successful send, a busy manager with resetFlag set makes this wait on
			// getResetState(timeout) instead of reading a reply. A busy manager without resetFlag
			// falls through to the normal receive.
			if(mBTManager.getBusyFlag()){
				LogUtil.logWithInfo("getBusyFlag:"+mBTManager.getBusyFlag()+",resetFlag:"+resetFlag,"e",Thread.currentThread().getStackTrace());
				if(resetFlag){
					ResetState resetState = mBTManager.getResetState(timeout);
                    LogUtil.logWithInfo("resetState:"+resetState,"e",Thread.currentThread().getStackTrace());
					// Success returns true without touching errCode or errMsg, so they keep
					// whatever an earlier call left. Any other reset state fails with 62034.
					if(resetState == ResetState.Success){
						return true;
					}else{
						setError(62034, "reset fail");
						return false;
					}
				}
			}
			recvData = mBTManager.bluetoothRecv(timeout);
			if(recvData == null){
				setError(61458, mBTManager.getBluetoothErrMsg());
				return false;
			}
			
			// Raw reply stored before parsing, as in transBaseFlow; the USB branch below does not
			// store it.
			mBTManager.setResponseData(recvData);
		}else {
			USBManager usbManager = USBManagerInstance.getInstance(mContext);
			boolean isSucc = usbManager.usbSend(sendData);
			Log.d("sendData", isSucc+"----");
			if (!isSucc) {
				setError(usbManager.getErrorCode(), usbManager.getErrorMessage());
				return false;
			}
			recvData = usbManager.usbRecv(timeout);
			// Logs the array's default toString, which is its type and identity hash, not its
			// bytes.
			Log.d("sendData", recvData !=null ? recvData.toString() : "null");
			if (recvData == null) {
				setError(usbManager.getErrorCode(), usbManager.getErrorMessage());
				return false;
			}
		}

		// Parses with the latest builder's DataOperation; the table is stored on mBTManager
		// whatever the transport.
		Hashtable<String, byte[]> htData = parseTransRecvData(recvData);
		if(htData != null)
		{
			mBTManager.setResponseDataTable(htData);
			if(htData.containsKey("039")) {
				byte[] responseCode = htData.get("039");
				// Only a two-byte code can succeed; any other length goes straight to the failure
				// message below.
				if(responseCode.length==2){
					// With resetFlag set, "AA" also counts as success and is checked before "00".
					// This path returns true without calling setError, so errCode and errMsg keep
					// their earlier values.
					if(resetFlag && (responseCode[0] == 'A') && (responseCode[1] == 'A')){
						for(String tag: htData.keySet())
						{
							byte[] value = htData.get(tag);
							LogUtil.logWithInfo("[reset]tag:"+tag+",length:"+value.length,"i",Thread.currentThread().getStackTrace());
						}
						return true;
					}
					// Plain success path; unlike the "AA" path, it resets the shared error to 0
					// and "success".
					if((responseCode[0] == '0') && (responseCode[1] == '0')){
						this.setError(0, "success");
						for(String tag: htData.keySet())
						{
							byte[] value = htData.get(tag);
							LogUtil.logWithInfo("tag:"+tag+",length:"+value.length,"i",Thread.currentThread().getStackTrace());
						}
						return true;
					}
				}
				// Failure text starts with the raw code, decoded in the platform charset. For
				// example, code "51" with tag 999 "card error" gives "tag39:51,card error". Every
				// such reply shares code 61699, unlike transBaseFlow, which folds the code bytes
				// into a number.
				String msg = "tag39:"+new String(responseCode);
				if(htData.containsKey("999")) {
					byte[] responseMsg = htData.get("999");
					// Kept as the message tail if GBK decoding throws.
					String sResponseMsg = "parse tag 999 fail";
					try {
						sResponseMsg = new String(responseMsg, "GBK");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					msg = msg+","+sResponseMsg;
				}
				this.setError(61699, msg);
			}else {
				this.setError(61700, "no tag 39");
			}
			// Every tag's length is logged for all failures that still produced a parsed table.
			for(String tag: htData.keySet())
			{
				byte[] value = htData.get(tag);
				LogUtil.logWithInfo("tag:"+tag+",length:"+value.length,"i",Thread.currentThread().getStackTrace());
			}
		}else {
			this.setError(61698, "parse data fail");
		}
		// Reached for every failing reply, parsed or not; success always returns earlier.
		return false;
	}
	
	/**
	 * Also pushes the flag to mBTManager, so a manager must be set first. booleanBaseFlow reads
	 * the local copy to decide on reset handling.
	 */
	public void setResetFlag(boolean resetFlag){
		this.resetFlag = resetFlag;
		mBTManager.setResetFlag(resetFlag);
	}
	
	public boolean getResetFlag(){
		return resetFlag;
	}
	
	/**
	 * 获取余额查询数据包
	 * @param enterManner 录入方式
	 * @param systemTime 系统时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getQueryBalanceData(byte enterManner, Date systemTime, int timeout)
	{
		// Command F000 carries the entry manner under 001 as one byte through
		// Util.OneByteToString, the date under 012, the time under 013 and the timeout under 199.
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F000");
		
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("001", Util.OneByteToString(enterManner));
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);         
		
		dataOperation.setHeadCont(transData);
		// packTransData combines the command code and the tag table into the outgoing bytes, or
		// returns null on failure.
		byte[] retData = dataOperation.packTransData();
		
		// On failure only errMsg is copied from DataOperation. errCode keeps whatever the last
		// flow call left, and the null assignment changes nothing.
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	/**
	 * 获取消费交易数据包
	 * @param enterManner 录入方式
	 * @param transAmount 交易金额
	 * @param systemTime 系统时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getSaleData(byte enterManner, long transAmount, Date systemTime, int timeout)
	{
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("1001");
		
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("001", Util.OneByteToString(enterManner));
		// The amount is plain decimal text from string concatenation, so 1234 becomes "1234". The
		// QPBOC, pre-authorisation and contactless builders zero-pad it to 12 digits instead.
		transData.put("004", ""+transAmount);
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);         
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	/**
	 * 获取消费撤销数据包
	 * @param enterManner 录入方式
	 * @param transRefNum 检索参考号
	 * @param systemTime 系统时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getSaleVoidData(byte enterManner, String transRefNum, Date systemTime, int timeout)
	{
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("1101");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("001", Util.OneByteToString(enterManner));
		// The reference number goes in as given. Hashtable rejects null values, so a null
		// transRefNum throws NullPointerException rather than returning null.
		transData.put("037", transRefNum);
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取退货交易数据包
	 * @param enterManner 录入方式
	 * @param transRefNum 检索参考号
	 * @param systemTime 系统时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getRefundData(byte enterManner, String transRefNum, Date systemTime, int timeout)
	{
		dataOperation = new DataOperation();
		// Same fields as getSaleVoidData; only command 1102 differs.
		dataOperation.setTransCommand("1102");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("001", Util.OneByteToString(enterManner));
		transData.put("037", transRefNum);
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取QPBOC消费交易指令
	 * @param transAmount 交易金额
	 * @param systemTime 系统时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getQpbocSaleData(long transAmount, Date systemTime, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("1015");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		// "%012d" pads to 12 digits: 1234 becomes "000000001234". Longer values are printed in
		// full, not cut.
		transData.put("004", String.format("%012d", transAmount));
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取QPBOC查询余额指令
	 * @param systemTime 系统时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getQpbocQueryBalanceData(Date systemTime, int timeout){
		dataOperation = new DataOperation();
		
		// Unlike getQueryBalanceData, no entry manner is sent, only date, time and timeout.
		dataOperation.setTransCommand("F001");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取预授权请求
	 * @param enterManner 录入方式
	 * @param transAmount 交易金额
	 * @param systemTime 系统时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getPreAuthData(byte enterManner, long transAmount, Date systemTime, int timeout){
		dataOperation = new DataOperation();
		
		// Fields as in getSaleData, but the amount is zero-padded to 12 digits.
		dataOperation.setTransCommand("F002");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("001", Util.OneByteToString(enterManner));
		transData.put("004", String.format("%012d", transAmount));
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取预授权完成请求
	 * @param enterManner 录入方式
	 * @param authCode 授权码
	 * @param systemTime 系统时间
	 * @param transAmount 交易金额
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getPreAuthCompleteData(byte enterManner, String authCode, Date systemTime, long transAmount, int timeout){
		dataOperation = new DataOperation();
		
		// Adds the authorisation code under 038 to the padded amount. A null authCode throws from
		// Hashtable.put.
		dataOperation.setTransCommand("F003");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("001", Util.OneByteToString(enterManner));
		transData.put("038", authCode);
		transData.put("004", String.format("%012d", transAmount));
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 预授权完成撤销
	 * @param enterManner 录入方式
	 * @param authCode 授权码
	 * @param systemTime 系统时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getPreAuthCompleteVoidData(byte enterManner, String authCode, Date systemTime, int timeout){
		dataOperation = new DataOperation();
		
		// Same as getPreAuthCompleteData but without an amount.
		dataOperation.setTransCommand("F004");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("001", Util.OneByteToString(enterManner));
		transData.put("038", authCode);
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 预授权撤销
	 * @param enterManner 录入方式
	 * @param authCode 授权码
	 * @param systemTime 系统时间
	 * @param transAmount 交易金额
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getPreAuthVoidData(byte enterManner, String authCode, Date systemTime, long transAmount, int timeout){
		dataOperation = new DataOperation();
		
		// Same fields as getPreAuthCompleteData, under command F005.
		dataOperation.setTransCommand("F005");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("001", Util.OneByteToString(enterManner));
		transData.put("038", authCode);
		transData.put("004", String.format("%012d", transAmount));
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}

	/**
	 * 获取终端签到请求
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getSignInData(int timeout){
		// Timeout-only request; the command code alone selects the operation.
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("4001");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取签退请求
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getSignOutData(int timeout){
		dataOperation = new DataOperation();
		// Timeout-only, command F006.
		dataOperation.setTransCommand("F006");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取绑定请求
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getBindingData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command A002.
		dataOperation.setTransCommand("A002");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取登录请求
	 * @param operatorNum 操作员号
	 * @param operatorPwd 操作员密码
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getLogInData(String operatorNum, String operatorPwd, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("A003");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// Operator number and password go in as plain strings under 402 and 403; neither may be
		// null.
		transData.put("402", operatorNum);
		transData.put("403", operatorPwd);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取注销请求
	 * @param operatorNum 操作员号
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getLogOutData(String operatorNum, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("A004");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// Only the operator number under 402 plus the timeout.
		transData.put("402", operatorNum);
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取清除EMV请求
	 * @param emvParaType emv参数类型
	 * @param emvDataType emv数据类型
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getClearEMVData(EMVParaType emvParaType, EMVDataType emvDataType, int timeout)
	{
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F007");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		String sParaType;
		String sDataType;
		// CONTACT_PARA maps to "0", and every other value, null included, maps to "1".
		if(emvParaType == EMVParaType.CONTACT_PARA)
		{
			sParaType = "0";
		}
		else
		{
			sParaType = "1";
		}
		// AID maps to "0" and PUBLICKEY to "1". The else branch sends "2" for any other value,
		// BLACKLIST or null alike.
		if(emvDataType == EMVDataType.AID)
		{
			sDataType = "0";
		}
		else if(emvDataType == EMVDataType.PUBLICKEY)
		{
			sDataType = "1";
		}
		else
		{
			sDataType = "2";
		}
		transData.put("414", sParaType);
		transData.put("415", sDataType);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取下载AID数据请求
	 * @param emvParaType emv参数类型
	 * @param data AID数据
	 * @param isLast 是否最后一块
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getAIDData(EMVParaType emvParaType, byte[] data, boolean isLast, int timeout)
	{
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("4030");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		String sParaType;
		// Tag 414 is "0" for contact parameters and "1" otherwise. Tag 416 carries the block
		// through Util.BytesToString. Tag 409 is "01" only when isLast is set, so a caller sending
		// data in chunks marks only the final one.
		if(emvParaType == EMVParaType.CONTACT_PARA)
		{
			sParaType = "0";
		}
		else
		{
			sParaType = "1";
		}
		transData.put("414", sParaType);
		transData.put("416", Util.BytesToString(data));
		if(isLast)
		{
			transData.put("409", "01");
		}
		else {
			transData.put("409", "00");
		}
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取下载公钥数据请求
	 * @param emvParaType emv参数类型
	 * @param data 公钥数据
	 * @param isLast 是否最后一块
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getPublicData(EMVParaType emvParaType, byte[] data, boolean isLast, int timeout)
	{
		dataOperation = new DataOperation();
		
		// Same layout as getAIDData, under command 4031.
		dataOperation.setTransCommand("4031");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		String sParaType;
		if(emvParaType == EMVParaType.CONTACT_PARA)
		{
			sParaType = "0";
		}
		else
		{
			sParaType = "1";
		}
		transData.put("414", sParaType);
		transData.put("416", Util.BytesToString(data));
		if(isLast)
		{
			transData.put("409", "01");
		}
		else {
			transData.put("409", "00");
		}
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取下载EMV黑名单请求
	 * @param emvParaType emv参数类型
	 * @param data 黑名单数据
	 * @param isLast 是否最后一块
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getBlacklistData(EMVParaType emvParaType, byte[] data, boolean isLast, int timeout)
	{
		dataOperation = new DataOperation();
		
		// Same layout as getAIDData, under command 4032.
		dataOperation.setTransCommand("4032");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		String sParaType;
		if(emvParaType == EMVParaType.CONTACT_PARA)
		{
			sParaType = "0";
		}
		else
		{
			sParaType = "1";
		}
		transData.put("414", sParaType);
		transData.put("416", Util.BytesToString(data));
		if(isLast)
		{
			transData.put("409", "01");
		}
		else {
			transData.put("409", "00");
		}
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取BufferedReader
	 * @param filePath 资源文件路径
	 * @return BufferedReader
	 */
	public BufferedReader getBufferedReader(String filePath) {
		// Opens the path from the app's assets through mContext, using the platform default
		// charset. Any exception, such as a missing asset, is printed and null is returned. The
		// caller owns the reader and must close it.
		BufferedReader bufReader = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(mContext
					.getResources().getAssets().open(filePath));
			bufReader = new BufferedReader(inputReader);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return bufReader;
	}
	
	/**
	 * 获取从文件中生成的EMV数据包列表
	 * @param filePath 文件路径
	 * @param emvDataType emv数据类型
	 * @param timeout 超时
	 * @return 生成的EMV数据包列表
	 */
	public List<byte[]> getEMVDataFromFile(String filePath, EMVDataType emvDataType, int timeout)
	{
		dataOperation = new DataOperation();
		
		// The command comes from the data type. Any other value, null included, sets errMsg and
		// returns before the file is opened.
		if(emvDataType == EMVDataType.AID)
		{
			dataOperation.setTransCommand("4030");
		}
		else if(emvDataType == EMVDataType.PUBLICKEY)
		{
			dataOperation.setTransCommand("4031");
		}
		else if(emvDataType == EMVDataType.BLACKLIST)
		{
			dataOperation.setTransCommand("4032");
		}
		else
		{
			this.errMsg = "unknown emv data type";
			return null;
		}
		
		BufferedReader bufReader = getBufferedReader(filePath);
		if(bufReader == null)
		{
			this.errMsg = "no file found";
			return null;
		}
		
		// One table is reused for every packet. Only 416 and 409 change per line, and 414 is fixed
		// to "0", so file data is always sent as contact parameters.
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("414", "0");	//触点参数
		transData.put("199", ""+timeout);
		
		List<String> list = new ArrayList<String>();
		List<byte[]> retList = new ArrayList<byte[]>();
		try {
			String line;
			// The whole file is read first so the loop can tell which line is last. Every line,
			// blank ones included, becomes one packet.
			while((line = bufReader.readLine()) != null)
			{
				list.add(line);
			}
			bufReader.close();
		} catch (IOException e) {
			e.printStackTrace();
			this.errMsg = "read error";
			return null;
		}
		
		Iterator<String> iterator = list.iterator();
		while(iterator.hasNext())
		{
			String bs = iterator.next();
			
			transData.put("416", bs);
			// Checking hasNext after next shows whether this line is the last. Three lines give
			// 409 values "00", "00", "01"; a single line gets "01".
			if(iterator.hasNext())
			{
				transData.put("409", "00");
			}
			else
			{
				transData.put("409", "01");
			}
			// The same table goes in each time. packTransData runs before the next line overwrites
			// tag 416, so each packet reflects its own line.
			dataOperation.setHeadCont(transData);
			
			byte[] retData = dataOperation.packTransData();
			if(retData == null)
			{
				this.errMsg = dataOperation.getErrMsg();
				// One failed line discards every packet already built and returns null.
				return null;
			}
			retList.add(retData);
		}
		
		// An empty file yields null with the same "no file found" message as a missing asset.
		if(retList.isEmpty())
		{
			retList = null;
			this.errMsg = "no file found";
		}
		
		return retList;
	}
	
	/**
	 * 获取联机密码校验请求
	 * @param pin 密码密文
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getReconfirmData(String pin, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("A005");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The PIN goes under 902, the tag setDeviceSerialNumberData also uses; only the command
		// code A005 tells them apart.
		transData.put("902", pin);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取读取电子签名特征码数据包
	 * @param eventCodeList 事件代码
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getElecSignFeatureCodeData(byte[] eventCodeList, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F008");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The event codes are optional; when they are null, tag 410 is left out entirely.
		if(eventCodeList != null)
		{
			transData.put("410", Util.BytesToString(eventCodeList));
		}
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取读取待撤销交易信息数据包
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getVoidInfoData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F009.
		dataOperation.setTransCommand("F009");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	/**
	 * 获取存储待撤销交易信息数据包
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getSavingVoidInfoData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F010.
		dataOperation.setTransCommand("F010");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	/**
	 * 获取清除待撤销交易信息数据包
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getClearingVoidInfoData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F011.
		dataOperation.setTransCommand("F011");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取支持上传状态请求数据
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getUploadStateData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F012.
		dataOperation.setTransCommand("F012");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取上传TC请求数据
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getTCUploadData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command 4023.
		dataOperation.setTransCommand("4023");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取离线上传请求数据包
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getOfflineUploadData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command 4007.
		dataOperation.setTransCommand("4007");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取电子签名上传请求数据包
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getElecSignUploadData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command 4009.
		dataOperation.setTransCommand("4009");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取查询密钥信息请求
	 * @param keyType 密钥类型
	 * @param keyIdx 密钥索引
	 * @param destIdx 目标密钥索引
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getQueryKeyInfoData(byte keyType, int keyIdx, byte destIdx, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F013");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		// Key type and destination index are one-byte strings, but keyIdx goes under 213 as
		// decimal text (10 becomes "10"). getTrackData, getPinData and the other key-index
		// builders write 213 as two-digit hex.
		transData.put("216", Util.OneByteToString(keyType));
		transData.put("213", ""+keyIdx);
		transData.put("215", Util.OneByteToString(destIdx));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	/**
	 * 获取下载密钥请求
	 * @param keyID 密钥类型
	 * @param keyData 密钥内容
	 * @param kvbuffer 密钥校验值
	 * @param keyIndex 密钥索引
	 * @param destIndex 目标密钥索引
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getLoadKeyData(byte keyID, byte[] keyData, byte[] kvbuffer, byte keyIndex, byte destIndex, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F014");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		byte[] data;
		// The block is laid out as keyID, key length, key, keyIndex, destIndex, check-value
		// length, check value. A 16-byte key with a 4-byte check value needs 16+4+5 = 25 bytes:
		// byte 0 keyID, byte 1 length, bytes 2–17 key, 18 keyIndex, 19 destIndex, 20 length, bytes
		// 21–24 check value.
		int index = 0;
		int length = 0;
		if(keyData != null)
		{
			length+= keyData.length;
		}
		if(kvbuffer != null)
		{
			length+= kvbuffer.length;
		}
		// The 5 fixed bytes are keyID, the key length byte, keyIndex, destIndex and the
		// check-value length byte.
		length+= 5;
		data = new byte[length];
		
		data[index++] = keyID;
		if(keyData != null)
		{
			// A single length byte comes from Util.getNumLow, followed by the key bytes; index
			// then points past them.
			data[index++] = Util.getNumLow(keyData.length);
			System.arraycopy(keyData, 0, data, index, keyData.length);
			index+= keyData.length;
		}
		else
		{
			// A null key is sent as length zero with no key bytes, which the 5 fixed bytes already
			// allow for.
			data[index++] = 0;	//密钥为0
		}
		data[index++] = keyIndex;
		data[index++] = destIndex;
		if(kvbuffer != null)
		{
			data[index++] = Util.getNumLow(kvbuffer.length);
			System.arraycopy(kvbuffer, 0, data, index, kvbuffer.length);
			index+= kvbuffer.length;
		}
		else
		{
			data[index++] = 0x00; //校验值为0
		}
		// The whole binary block goes under tag 420 as one string from Util.BytesToString.
		transData.put("420", Util.BytesToString(data));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取连接测试请求
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getConnectionTestData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command 9999.
		dataOperation.setTransCommand("9999");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取设备信息请求
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getDeviceInfoData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F015.
		dataOperation.setTransCommand("F015");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取设备电量信息
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getDeviceElectricityData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F038.
		dataOperation.setTransCommand("F038");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取设备复位请求
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getResetDeviceData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F016.
		dataOperation.setTransCommand("F016");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取ICC上电请求
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getPowerOnIccData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F017.
		dataOperation.setTransCommand("F017");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取ICC断电请求
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getPowerOffIccData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F018.
		dataOperation.setTransCommand("F018");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取发送APDU请求
	 * @param apduSend APDU数据
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getSendApduData(byte[] apduSend, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F019");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		// The APDU bytes go under 421 through Util.BytesToString.
		transData.put("421", Util.BytesToString(apduSend));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取显示内容命令
	 * @param X X轴
	 * @param Y Y轴
	 * @param content 显示内容
	 * @param isClearScreen 是否清屏
	 * @param duration 持续时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getDisplayTextData(int X, int Y, String content, boolean isClearScreen, int duration, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F020");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The 6-byte header holds X, Y, clear flag, duration and a two-byte text length; the text
		// itself follows outside the header.
		byte[] bData = new byte[6];
		byte[] getTextData;
		
		// Masking keeps the low 8 bits only, so X = 300 is sent as 44.
		bData[0] = (byte) (X & 0xFF);
		bData[1] = (byte) (Y & 0xFF);
		if(isClearScreen)
		{
			bData[2] = 0x01;
		}
		else {
			bData[2] = 0x00;
		}
		// Duration is cut to one byte the same way: 260 becomes 4.
		bData[3] = (byte)(duration & 0xFF);
		try {
			// The length is counted in GBK bytes, where a Chinese character takes two. "AB" plus
			// one Chinese character measures 4.
			getTextData = content.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.errMsg = "unknown text";
			return null;
		}
		// The GBK byte count is split over two header bytes through Util.getNumHigh and
		// Util.getNumLow.
		bData[4] = Util.getNumHigh(getTextData.length);
		bData[5] = Util.getNumLow(getTextData.length);
		// The header is converted with BytesToString, and then the content is appended as a Java
		// string, so tag 422 holds the header text followed by the text itself.
		String sData = Util.BytesToString(bData);
		sData+= content;
		
		transData.put("422", sData);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取触发蜂鸣器指令
	 * @param duration 持续时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getBeepData(int duration, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F021");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The beep duration is sent as decimal text under 423.
		transData.put("423", ""+duration);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取随机数
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getRandomData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F023.
		dataOperation.setTransCommand("F023");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 鉴别设备是否合法
	 * @param random 随机数
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getAuthenticateDeviceData(byte[] random, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F022");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The random bytes go under 201 through Util.BytesToString.
		transData.put("201", Util.BytesToString(random));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 配置DOL数据包
	 * @param type DOL类型
	 * @param DOL  tag及长度
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getConfigDOLData(DOLType type, byte[] DOL, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F024");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// DOL types map to "01" to "04". Any other value, null included, leaves tag 424 out, while
		// 425 is still sent.
		if(type == DOLType.ONLINE_DOL)
		{
			transData.put("424", "01");
		}
		else if(type == DOLType.RESPONSE_DOL)
		{
			transData.put("424", "02");
		}
		else if(type == DOLType.CONTACTLESS_ONLINE_DOL)
		{
			transData.put("424", "03");
		}
		else if(type == DOLType.CONTACTLESS_RESPONSE_DOL)
		{
			transData.put("424", "04");
		}
		transData.put("425", Util.BytesToString(DOL));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取等待刷卡请求
	 * @param waitFlag 刷卡类型
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getWaitingCardData(byte waitFlag, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F025");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The wait flag goes under 003 as one byte.
		transData.put("003", Util.OneByteToString(waitFlag));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 启动EMV交易
	 * @param emvBussinessType EMV业务类型
	 * @param transAmount 交易金额
	 * @param systemTime 系统时间
	 * @param isGetPin 是否强制联机
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getStartEMVTradeData(byte emvBussinessType, long transAmount, Date systemTime, boolean isGetPin, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F026");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// Business type under 427; the amount is unpadded decimal text, as in getSaleData.
		transData.put("427", Util.OneByteToString(emvBussinessType));
		transData.put("004", ""+transAmount);
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		if(isGetPin)
		{
			transData.put("426", TRUE_STRING);
		}
		else
		{
			transData.put("426", FALSE_STRING);
		}
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 启动EMV交易
	 * @param emvBussinessType EMV业务类型
	 * @param transAmount 交易金额
	 * @param otherAmount 其他金额
	 * @param systemTime 系统时间
	 * @param isGetPin 是否强制联机
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getStartEMVTradeData(byte emvBussinessType, long transAmount, long otherAmount, Date systemTime, boolean isGetPin, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F026");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("427", Util.OneByteToString(emvBussinessType));
		transData.put("004", ""+transAmount);
		// This overload only adds the other amount under 006, also unpadded.
		transData.put("006", ""+otherAmount);
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		if(isGetPin)
		{
			transData.put("426", TRUE_STRING);
		}
		else
		{
			transData.put("426", FALSE_STRING);
		}
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 再应用
	 * @param aid AID数据
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getFinalSelectCmdData(byte[] aid, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F027");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The AID bytes go under 429.
		transData.put("429", Util.BytesToString(aid));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 发送交易数据
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getEMVProcessData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F028.
		dataOperation.setTransCommand("F028");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 继续交易
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getEMVContinueTradeData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F029.
		dataOperation.setTransCommand("F029");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 交易完成
	 * @param authorizationCode 授权码
	 * @param authorizationRespCode 授权响应码
	 * @param issuerAuthentication 发卡行认证数据
	 * @param script71 发卡行脚本1
	 * @param script72 发卡行脚本2
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getEMVCompleteData(byte[] authorizationCode, byte[] authorizationRespCode, byte[] issuerAuthentication, byte[] script71, byte[] script72, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F030");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// Every argument is optional, and a null one just omits its tag. 432 and 433 are built
		// with new String in the platform charset, while 434–436 go through Util.BytesToString.
		if(authorizationCode != null)
		{
			transData.put("432", new String(authorizationCode));
		}
		if(authorizationRespCode != null)
		{
			transData.put("433", new String(authorizationRespCode));
		}
		if(issuerAuthentication != null)
		{
			transData.put("434", Util.BytesToString(issuerAuthentication));
		}
		if(script71 != null)
		{
			transData.put("435", Util.BytesToString(script71));
		}
		if(script72 != null)
		{
			transData.put("436", Util.BytesToString(script72));
		}
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 停止EMV流程
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getEMVStopData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F031.
		dataOperation.setTransCommand("F031");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	/**
	 * 启动非接交易
	 * @param transAmount 交易金额
	 * @param systemTime 系统时间
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	@SuppressLint("DefaultLocale")
	public byte[] getRFCardStartTradeData(long transAmount, Date systemTime, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F040");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The amount is padded to 12 digits, as in getQpbocSaleData. The SuppressLint annotation
		// silences Android lint's warning about String.format without an explicit Locale.
		String sAmount = String.format("%012d", transAmount);
		transData.put("004", sAmount);
		String date = Util.DateToString(systemTime, "yyyyMMdd");
		String time = Util.DateToString(systemTime, "HHmmss");
		transData.put("012", date);
		transData.put("013", time);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取当前保存的离线记录数	
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getOfflineRecordNumberData(int timeout) {
		dataOperation = new DataOperation();

		// Timeout-only, command F041.
		dataOperation.setTransCommand("F041");
		Hashtable<String, String> transData = new Hashtable<String, String>();

		transData.put("199", ""+timeout);

		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();

		if (retData == null) {
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 读取一条离线记录
	 * @param offlineRecordIndex 离线记录索引
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getReadAOfflineRecordData(int offlineRecordIndex, int timeout) {
		dataOperation = new DataOperation();
		
		dataOperation
				.setTransCommand("F042");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The record index goes in as decimal under 440. Read and delete share this layout and
		// differ only in commands F042 and F043.
		transData.put("440", ""+offlineRecordIndex);
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if (retData == null) {
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 删除一条离线记录
	 * @param offlineRecordIndex 离线记录索引
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getDeleteAOfflineRecordData(int offlineRecordIndex, int timeout) {
		dataOperation = new DataOperation();
		
		dataOperation
				.setTransCommand("F043");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("440", ""+offlineRecordIndex);
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if (retData == null) {
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取获取卡号命令
	 * @param isOnlyGetTrackData 是否只获取磁道信息
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getCardNumberData(boolean isOnlyGetTrackData, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F032");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// A one-character flag, "1" or "0", unlike the two-character "01"/"00" flags elsewhere.
		if(isOnlyGetTrackData)
		{
			transData.put("437", "1");
		}
		else
		{
			transData.put("437", "0");
		}
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 读取磁道信息命令
	 * @param isEncrypted 是否加密
	 * @param keyIndex 主密钥索引
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getTrackData(boolean isEncrypted, int keyIndex, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F033");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		if(isEncrypted)
		{
			// The encryption flag is one character. The key index is "%02X" hex: 10 becomes "0A",
			// 255 "FF", and 300 "12C" with three characters.
			transData.put("219", "1");
		}
		else
		{
			transData.put("219", "0");
		}
		transData.put("213", String.format("%02X", keyIndex));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取获取明文密码命令
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getPinPlainData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F034.
		dataOperation.setTransCommand("F034");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取获取密文密码命令
	 * @param keyIndex 主密钥索引
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getPinData(int keyIndex, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F035");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The key index is two-digit hex, as in getTrackData.
		transData.put("213", String.format("%02X", keyIndex));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取计算mac命令
	 * @param macData 计算mac数据
	 * @param keyIndex 主密钥索引
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getComputeMACData(byte[] macData, int keyIndex, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F036");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The MAC input goes under 211 and the hex key index under 213.
		transData.put("211", Util.BytesToString(macData));
		transData.put("213", String.format("%02X", keyIndex));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取计算DES命令
	 * @param data 数据
	 * @param keyIndex 主密钥索引
	 * @param isEncrypt 加密or解密
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getCalcDESData(byte[] data, int keyIndex, byte isEncrypt, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F039");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// Data goes under 212, the hex key index under 213, and the direction byte under 214
		// through Util.OneByteToString.
		transData.put("212", Util.BytesToString(data));
		transData.put("213", String.format("%02X", keyIndex));
		transData.put("214", Util.OneByteToString(isEncrypt));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取设备序列号
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getDeviceSerialNumberData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F044.
		dataOperation.setTransCommand("F044");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 设置设备序列号
	 * @param sn 设备序列号
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] setDeviceSerialNumberData(String sn, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F045");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The serial number goes under 902, the same tag getReconfirmData uses for the PIN.
		transData.put("902", sn);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取设备数据
	 * @param dataIndex 设备数据索引
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getDeviceData(int dataIndex, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F046");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The index goes under 443 as decimal. setDeviceData adds the value under 444.
		transData.put("443", ""+dataIndex);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 设置设备数据
	 * @param dataIndex 设备数据索引
	 * @param data 设备数据
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] setDeviceData(int dataIndex,  String data, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F047");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("443", ""+dataIndex);
		// The data string goes in as given; a null value throws from Hashtable.put.
		transData.put("444", data);
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取设备提示信息
	 * @param messageIndex 提示信息索引
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getDevicePromptMessageData(int messageIndex, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F048");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The message index goes under 445 as decimal. setDevicePromptMessageData adds the text
		// under 446.
		transData.put("445", ""+messageIndex);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 设置设备提示信息
	 * @param messageIndex 提示信息索引
	 * @param message 提示信息内容
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] setDevicePromptMessageData(int messageIndex, String message, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F049");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("445", ""+messageIndex);
		transData.put("446", message);
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 恢复出厂设置请求
	 * @param timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getFactoryResetData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F050.
		dataOperation.setTransCommand("F050");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取获取回执码命令
	 * @param  timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getSafeCodeData(int timeout){
		dataOperation = new DataOperation();
		
		// Timeout-only, command F051.
		dataOperation.setTransCommand("F051");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取设置手机类型命令
	 * @param  phoneType 手机类型
	 * @param  timeout 超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] setPhoneTypeData(byte phoneType, int timeout){
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand("F052");
		Hashtable<String, String> transData = new Hashtable<String, String>();
		
		// The phone type goes under 448 as one byte.
		transData.put("448", Util.OneByteToString(phoneType));
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取用户自定义命令数据包
	 * @param command 自定义命令码
	 * @param transData 命令包内容
	 * @param timeout  超时
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getSelfDefinedCommandData(String command, Hashtable<String, String> transData, int timeout)
	{
		dataOperation = new DataOperation();
		
		// The command code is passed through unchecked.
		dataOperation.setTransCommand(command);
		// Writes into the caller's own table, so the caller sees tag 199 added and any earlier 199
		// replaced. The table must not be null.
		transData.put("199", ""+timeout);
		
		dataOperation.setHeadCont(transData);
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	/**
	 * 获取用户自定义命令数据包
	 * @param command 自定义命令码
	 * @param path 路径
	 * @param dataJsonObject json格式数据
	 * @param data8583 8583格式数据
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getSelfDefinedCommandData(String command, byte path, JSONObject dataJsonObject, byte[] data8583)
	{
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand(command);
		// Sets a path byte and optional 8583 data, which is attached only when non-empty. This
		// overload adds no timeout tag.
		dataOperation.setPath(path);
		if(data8583 != null && data8583.length > 0)
		{
			dataOperation.set8583(data8583);
		}
		// JSON fields become the tag table. A null object gives an empty table, so the packet then
		// carries only the command, path and any 8583 data.
		dataOperation.setHeadCont(toHashtable(dataJsonObject));
		
		byte[] retData = dataOperation.packTransData();
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	//Json转换成Hashtable
	private Hashtable<String, String> toHashtable(JSONObject jsonObject){
		Hashtable<String, String> data = null;
		if(jsonObject  == null){
			data = new Hashtable<String, String>();
		}else {
			data = new Hashtable<String, String>();

			// Each key is stored with its string value. A key whose getString throws is printed
			// and skipped, and the remaining keys are still copied.
			Iterator<?> it = jsonObject.keys();
			while(it.hasNext()){
				String key = String.valueOf(it.next());
				String value;
				try {
					// A number or nested object is taken in its JSON text form.
					value = jsonObject.getString(key);
					data.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * 获取文件数据
	 * @param command 命令码
	 * @param currentPackageNumber 当前包号
	 * @param totalPackageNumber 总包数
	 * @param fileData 文件数据
	 * @return byte[] 返回要发送的数据,如果返回为null,则代表不成功
	 */
	public byte[] getFileData(String command, int currentPackageNumber, int totalPackageNumber, byte[] fileData)
	{
		dataOperation = new DataOperation();
		
		dataOperation.setTransCommand(command);
		
		// File chunks go through packFileData with the chunk and total counts instead of a tag
		// table, so no timeout is sent.
		byte[] retData = dataOperation.packFileData(currentPackageNumber, totalPackageNumber, fileData);
		
		if(retData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			retData = null;
		}
		return retData;
	}
	
	
	/**
	 * 解析数据
	 * @param data 接收到的数据
	 * @return Hashtable<String, byte[]> 解析后的Hashtable，如果返回null，表示解析失败
	 */
	public Hashtable<String, byte[]> parseTransRecvData(byte[] data)
	{
		// Depends on dataOperation from the latest builder. On failure only errMsg is updated, and
		// errCode is left as it was.
		Hashtable<String, byte[]> parsedData = dataOperation.parseTransRecvData(data);
		if(parsedData == null)
		{
			this.errMsg = dataOperation.getErrMsg();
			parsedData = null;
		}
		return parsedData;
	}
	
	/**
	 * TLV转TransResult
	 * @param src Hashtable<String, byte[]>类型数据
	 * @return TransResult
	 */
	public TransResult hashtableToTransResult(Hashtable<String, byte[]> src)
	{
		// Uses the same latest DataOperation as parseTransRecvData.
		return dataOperation.hashtableToTransResult(src);
	}
	
	/**
	 * 将设置错误信息的TransResult
	 * @param transResult TransResult
	 * @param errCode 错误码
	 * @param errMsg 错误信息
	 * @return 设置错误信息后的TransResult
	 */
	public TransResult setErrorToTransResult(TransResult transResult, int errCode, String errMsg)
	{
		// Writes the error both into the result and into the shared fields, so getErrCode and
		// getErrMsg agree with the returned result.
		transResult.setErrCode(errCode);
		transResult.setErrMsg(errMsg);
		this.errCode = errCode;
		this.errMsg = errMsg;
		return transResult;
	}
	
	/**
	 * 设置错误信息
	 * @param errCode 错误码
	 * @param errMsg 错误信息
	 */
	public void setError(int errCode, String errMsg)
	{
		// Updates only the shared fields read by getErrCode and getErrMsg; no result object is
		// involved.
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
	
	public int getErrCode() {
		return this.errCode;
	}

	public String getErrMsg() {
		return this.errMsg;
	}
	
	public Hashtable<String, byte[]> getResponseDataTable(){
		// Returns the table most recently stored by either flow method on the BluetoothManager,
		// whichever transport carried it.
		return this.mBTManager.getResponseDataTable();
	}
}
