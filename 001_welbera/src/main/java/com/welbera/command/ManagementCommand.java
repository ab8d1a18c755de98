/*
 * Sends management commands to a card terminal over a Bluetooth link and reports their outcome.
 * Each operation is a blocking Sync method paired with a wrapper that runs it on a new thread and
 * reports to a listener. A Sync method asks CommandOperation to build the request bytes, then
 * sends them through transBaseFlow or booleanBaseFlow and copies the failure code and message into
 * the errCode and errMsg fields. Query operations then read a tagged value from the
 * BluetoothManager's response table. All calls share one pair of error fields, so getErrCode and
 * getErrMsg describe whichever call last wrote them.
 */
package com.welbera.command;

import android.content.Context;

import com.welbera.bluetooth.BluetoothManager;
import com.welbera.mposInterface.MPosListeners;
import com.welbera.transaction.TransResult;
import com.welbera.util.Util;

import java.util.Hashtable;
import java.util.List;

public class ManagementCommand {
	private Context mContext = null;
	private BluetoothManager mBTManager = null;
	/**
	 * Shared failure code, 0 until first written; most Sync methods write it only when they fail,
	 * so after a success it still holds the previous failure.
	 */
	private int errCode;
	/**
	 * Message paired with errCode and written together with it on every path that sets a code.
	 */
	private String errMsg = "";
	/**
	 * Created in the constructor with the same context and manager; it builds every request frame
	 * and runs every exchange, and is the source of most error values copied here.
	 */
	private CommandOperation commandOperation;
	
	
	public ManagementCommand(Context context, BluetoothManager bluetoothManager) {
		mContext = context;
		this.mBTManager = bluetoothManager;
		// CommandOperation keeps its own reference to the Bluetooth manager, which is why
		// setBluetoothManager must update both.
		this.commandOperation = new CommandOperation(this.mContext, this.mBTManager);
	}
	
	public BluetoothManager getBluetoothManager() {
		return this.mBTManager;
	}
	
	public void setBluetoothManager(BluetoothManager btManager) {
		this.mBTManager = btManager;
		// Without forwarding, requests would go through the old manager while response tags are
		// read from the new one.
		this.commandOperation.setBluetoothManager(btManager);
	}
	
	public void setDataTransmissionMode(MPosListeners.DataTransmissionMode transMode) {
		this.commandOperation.setDataTransmissionMode(transMode);
	}
	
	/**
	 * The listener runs on the worker thread, not the caller's, so UI work in it needs to be
	 * posted to the main thread.
	 */
	public void signIn(final int transTimeout, final MPosListeners.SignInListener listener) {
		new Thread() {
			public void run() {
				TransResult transResult = signInSync(transTimeout);
				// Decides by the errCode field, which signInSync has just overwritten from
				// CommandOperation.
				if (errCode != 0) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc(transResult);
				}
			}
		}.start();
	}
	
	/**
	 * Unlike the boolean operations, this copies the error fields on success too, so a success
	 * leaves whatever code CommandOperation reports.
	 */
	public TransResult signInSync(int transTimeout) {
		byte[] reqData = commandOperation.getSignInData(transTimeout);
		TransResult transResult = commandOperation.transBaseFlow(reqData, transTimeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}
	
	public void signOut(final int transTimeout, final MPosListeners.SignOutListener listener) {
		new Thread() {
			public void run() {
				TransResult transResult = signOutSync(transTimeout);
				// Decides by the code carried in the result object rather than by the shared
				// errCode field.
				if (transResult.getErrCode() != 0) {
					listener.onFail(transResult.getErrCode(), transResult.getErrMsg());
				}
				else {
					listener.onSucc(transResult);
				}
			}
		}.start();
	}
	
	/**
	 * Also copies the error fields unconditionally, like signInSync.
	 */
	public TransResult signOutSync(int transTimeout) {
		byte[] reqData = commandOperation.getSignOutData(transTimeout);
		TransResult transResult = commandOperation.transBaseFlow(reqData, transTimeout);
		errCode = commandOperation.getErrCode();
		errMsg = commandOperation.getErrMsg();
		return transResult;
	}
	
	/**
	 * Success carries no data; only the boolean from bandingSync is reported.
	 */
	public void banding(final int transTimeout, final MPosListeners.BandingListener listener) {
		new Thread() {
			public void run() {
				boolean result = bandingSync(transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * The request is built by getBindingData; booleanBaseFlow reduces the exchange to true or
	 * false, and details come only from CommandOperation's error getters.
	 */
	public boolean bandingSync(int transTimeout) {
		byte[] reqData = commandOperation.getBindingData(transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * The operator and password are captured by the thread and passed unchanged to logInSync.
	 */
	public void logIn(final String operator, final String password, final int transTimeout, final MPosListeners.LogInListener listener) {
		new Thread() {
			public void run() {
				boolean result = logInSync(operator, password, transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * The credentials go only to getLogInData, which builds the frame; nothing here checks them
	 * for null or empty.
	 */
	public boolean logInSync(String operator, String password, int transTimeout) {
		byte[] reqData = commandOperation.getLogInData(operator, password, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	public void logOut(final String operator, final int transTimeout, final MPosListeners.LogOutListener listener) {
		new Thread() {
			public void run() {
				boolean result = logOutSync(operator, transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * Same pattern as logInSync, with only the operator in the request.
	 */
	public boolean logOutSync(String operator, int transTimeout) {
		byte[] reqData = commandOperation.getLogOutData(operator, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * Reports through ClearEMVDataListener using the shared error fields on failure.
	 */
	public void ClearEMVData(final MPosListeners.EMVParaType paraType, final MPosListeners.EMVDataType dataType, final int transTimeout, final MPosListeners.ClearEMVDataListener listener) {
		new Thread() {
			public void run() {
				boolean result = ClearEMVDataSync(paraType, dataType, transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * The parameter type and data type together select what getClearEMVData encodes; this method
	 * only sends the frame and records failure.
	 */
	public boolean ClearEMVDataSync(MPosListeners.EMVParaType paraType, MPosListeners.EMVDataType dataType, int transTimeout) {
		byte[] reqData = commandOperation.getClearEMVData(paraType, dataType, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * data and isLast are captured as given; the array is not copied, so changing it before the
	 * thread runs changes what is sent.
	 */
	public void updateAID(final MPosListeners.EMVParaType paraType, final byte[] data, final boolean isLast, final int transTimeout, final MPosListeners.UpdateAIDListener listener) {
		new Thread() {
			public void run() {
				boolean result = updateAIDSync(paraType, data, isLast, transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * isLast is passed unchanged to getAIDData; how pieces are framed is decided there.
	 */
	public boolean updateAIDSync(MPosListeners.EMVParaType type, byte[] data, boolean isLast, int transTimeout) {
		byte[] reqData = commandOperation.getAIDData(type, data, isLast, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * Same flow as updateAID, but the frame comes from getPublicData.
	 */
	public void updatePublicKey(final MPosListeners.EMVParaType paraType, final byte[] data, final boolean isLast, final int transTimeout, final MPosListeners.UpdatePublicKeyListener listener) {
		new Thread() {
			public void run() {
				boolean result = updatePublicKeySync(paraType, data, isLast, transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * A failed send copies CommandOperation's error; a success leaves the error fields alone.
	 */
	public boolean updatePublicKeySync(MPosListeners.EMVParaType paraType, byte[] data, boolean isLast, int transTimeout) {
		byte[] reqData = commandOperation.getPublicData(paraType, data, isLast, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * Same flow as updateAID, with the frame built by getBlacklistData.
	 */
	public void updateBlacklist(final MPosListeners.EMVParaType paraType, final byte[] data, final boolean isLast, final int transTimeout, final MPosListeners.UpdateBlacklistListener listener) {
		new Thread() {
			public void run() {
				boolean result = updateBlacklistSync(paraType, data, isLast, transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * Mirrors updateAIDSync and updatePublicKeySync except for the builder it calls.
	 */
	public boolean updateBlacklistSync(MPosListeners.EMVParaType paraType, byte[] data, boolean isLast, int transTimeout) {
		byte[] reqData = commandOperation.getBlacklistData(paraType, data, isLast, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * The file path is passed to the Sync method, which reads and sends the whole file on the
	 * worker thread.
	 */
	public void updateEMVDataByFile(final String filePath, final MPosListeners.EMVDataType dataType, final int transTimeout, final MPosListeners.UpdateEMVDataByFileListener listener) {
		new Thread() {
			public void run() {
				boolean result = updateEMVDataByFileSync(filePath, dataType, transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * Starts false so that a null frame list reports failure without sending anything.
	 */
	public boolean updateEMVDataByFileSync(String filePath, MPosListeners.EMVDataType dataType, int transTimeout) {
		boolean result = false;
		// A null list means CommandOperation could not read or build frames from the file; its
		// error is copied below.
		List<byte[]> dataList = commandOperation.getEMVDataFromFile(filePath, dataType, transTimeout);
		if (dataList != null) {
			// an empty list counts as success
			result = true;
			// Frames go out in list order, one exchange each; with three frames and a failure on
			// the second, the third is never sent, the result is false and the error fields hold
			// the second frame's failure.
			for (byte[] data: dataList) {
				result = commandOperation.booleanBaseFlow(data, transTimeout);
				if (!result) {
					errCode = commandOperation.getErrCode();
					errMsg = commandOperation.getErrMsg();
					break;
				}
			}
		}
		else {
			// Failure happened before any frame was sent, so the error comes from the file-reading
			// step.
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * The pattern string is captured and forwarded to reconfirmSync.
	 */
	public void reconfirm(final String pattern, final int transTimeout, final MPosListeners.ReconfirmListener listener) {
		new Thread() {
			public void run() {
				boolean result = reconfirmSync(pattern, transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * The pattern goes only into getReconfirmData; the reply is reduced to a boolean.
	 */
	public boolean reconfirmSync(String pattern, int transTimeout) {
		byte[] reqData = commandOperation.getReconfirmData(pattern, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * Success here is a non-null feature code, not a boolean.
	 */
	public void getElecSignFeatureCode(final byte[] data, final int transTimeout, MPosListeners.GetElecSignFeatureCodeListener listener) {
		new Thread() {
			public void run() {
				byte[] featureCode = ManagementCommand.this.getElecSignFeatureCodeSync(data, transTimeout);
				if (featureCode != null) {
					listener.onSucc(featureCode);
				}
				else {
					listener.onFail(errCode, errMsg);
				}
			}
		}.start();
	}
	
	/**
	 * Returns null on every failure path, with errCode and errMsg set to say which step failed.
	 */
	public byte[] getElecSignFeatureCodeSync(byte[] data, int transTimeout) {
		byte[] reqData = commandOperation.getElecSignFeatureCodeData(data, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		byte[] featureCode = null;
		if (result) {
			// Data is read from the manager's response table, keyed by tag strings, rather than
			// from anything booleanBaseFlow returns.
			Hashtable<String, byte[]> responseDataTable = mBTManager.getResponseDataTable();
			// A missing tag sets 61953; a tag present with a null value sets 61954. Both return
			// null.
			if (responseDataTable.containsKey("410")) {
				featureCode = responseDataTable.get("410");
				if (featureCode == null) {
					errCode = 61954;
					errMsg = "elec sign feature code error";
				}
			}
			else {
				errCode = 61953;
				errMsg = "no elec sign feature code tag";
			}
		}
		else {
			// The exchange itself failed, so the tag table is not consulted.
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return featureCode;
	}
	
	/**
	 * Reports the raw byte array from tag "416" to the listener, or the shared error on null.
	 */
	public void getVoidInfo(final int transTimeout, final MPosListeners.GetVoidInfoListener listener) {
		new Thread() {
			public void run() {
				byte[] voidInfo = getVoidInfoSync(transTimeout);
				if (voidInfo != null) {
					listener.onSucc(voidInfo);
				}
				else {
					listener.onFail(errCode, errMsg);
				}
			}
		}.start();
	}
	
	/**
	 * Same lookup pattern as getElecSignFeatureCodeSync, using tag "416" with codes 61955 for a
	 * missing tag and 61956 for a null value.
	 */
	public byte[] getVoidInfoSync(int transTimeout) {
		byte[] reqData = commandOperation.getVoidInfoData(transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		byte[] voidInfo = null;
		if (result) {
			Hashtable<String, byte[]> responseDataTable = mBTManager.getResponseDataTable();
			if (responseDataTable.containsKey("416")) {
				voidInfo = responseDataTable.get("416");
				if (voidInfo == null) {
					errCode = 61956;
					errMsg = "void info null";
				}
			}
			else {
				errCode = 61955;
				errMsg = "no void info tag";
			}
		}
		else {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return voidInfo;
	}
	
	/**
	 * Async wrapper over saveVoidInfoSync; success carries no data.
	 */
	public void saveVoidInfo(final int transTimeout, final MPosListeners.SaveVoidInfoListener listener) {
		new Thread() {
			public void run() {
				boolean result = saveVoidInfoSync(transTimeout);
				if (result) {
					listener.onSucc();
				}
				else {
					listener.onFail(errCode, errMsg);
				}
			}
		}.start();
	}
	
	/**
	 * Sends the frame from getSavingVoidInfoData and records CommandOperation's error on failure.
	 */
	public boolean saveVoidInfoSync(int transTimeout) {
		byte[] reqData = commandOperation.getSavingVoidInfoData(transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * Async wrapper over clearVoidInfoSync, reporting through ClearVoidInfoListener.
	 */
	public void clearVoidInfo(final int transTimeout, final MPosListeners.ClearVoidInfoListener listener) {
		new Thread() {
			public void run() {
				boolean result = clearVoidInfoSync(transTimeout);
				if (result) {
					listener.onSucc();
				}
				else {
					listener.onFail(errCode, errMsg);
				}
			}
		}.start();
	}
	
	/**
	 * Same flow as saveVoidInfoSync with the frame from getClearingVoidInfoData.
	 */
	public boolean clearVoidInfoSync(int transTimeout) {
		byte[] reqData = commandOperation.getClearingVoidInfoData(transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	public void getUploadState(final int transTimeout, final MPosListeners.GetUploadStateListener listener) {
		new Thread() {
			public void run() {
				byte uploadState = getUploadStateSync(transTimeout);
				// 0xFF is the failure marker returned by getUploadStateSync, so any other byte is
				// passed to onSucc.
				if (uploadState != (byte)0xFF) {
					listener.onSucc(uploadState);
				}
				else {
					listener.onFail(errCode, errMsg);
				}
			}
		}.start();
	}
	
	/**
	 * Returns one byte, or 0xFF when the exchange fails, the tag is missing, or the value is
	 * malformed.
	 */
	public byte getUploadStateSync(int transTimeout) {
		final byte SUCC_FALIED = (byte)0xFF;
		byte[] reqData = commandOperation.getUploadStateData(transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		// Starts at the failure marker so that every branch that does not parse a value returns
		// it.
		byte uploadState = SUCC_FALIED;
		if (result) {
			Hashtable<String, byte[]> responseDataTable = mBTManager.getResponseDataTable();
			// A missing tag sets 61957; a null value or one that is not exactly 2 bytes sets
			// 61958.
			if (responseDataTable.containsKey("418")) {
				byte[] uploadStateData = responseDataTable.get("418");
				if (uploadStateData != null) {
					// A 3-byte value, for example, sets 61958 and returns 0xFF without parsing.
					if (uploadStateData.length != 2) {
						errCode = 61958;
						errMsg = "upload state error";
					} 
					else {
						// The two bytes are turned into a String with the platform default
						// charset, passed to Util.StringToBytes, and only the first byte of its
						// result is kept.
						String dataStr = new String(uploadStateData);
						uploadState = Util.StringToBytes(dataStr)[0];
					}
				}
				else {
					errCode = 61958;
					errMsg = "upload state null";
				}
			}
			else {
				errCode = 61957;
				errMsg = "no upload state tag";
			}
		}
		else {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return uploadState;
	}
	
	/**
	 * Async wrapper over TCUploadSync, reporting the shared error on failure.
	 */
	public void TCUpload(final int transTimeout, final MPosListeners.TCUploadListener listener) {
		new Thread() {
			public void run() {
				boolean result = TCUploadSync(transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * Sends the frame from getTCUploadData; only the success flag of the exchange is kept.
	 */
	public boolean TCUploadSync(int transTimeout) {
		byte[] reqData = commandOperation.getTCUploadData(transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * Async wrapper over offlineUploadSync.
	 */
	public void offlineUpload(final int transTimeout, final MPosListeners.OfflineUploadListener listener) {
		new Thread() {
			public void run() {
				boolean result = offlineUploadSync(transTimeout);
				if(!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * Same flow as TCUploadSync with the frame from getOfflineUploadData.
	 */
	public boolean offlineUploadSync(int transTimeout) {
		byte[] reqData = commandOperation.getOfflineUploadData(transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * Async wrapper over elecSignUploadSync.
	 */
	public void elecSignUpload(final int transTimeout, final MPosListeners.ElecSignUploadListener listener) {
		new Thread() {
			public void run() {
				boolean result = elecSignUploadSync(transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * Sends the frame from getElecSignUploadData and records CommandOperation's error on failure.
	 */
	public boolean elecSignUploadSync(int transTimeout) {
		byte[] reqData = commandOperation.getElecSignUploadData(transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * All four key parameters are captured and forwarded; success is a non-null key-info array.
	 */
	public void queryKeyInfo(final byte keyType, final int keyID, final byte keyMode, final int transTimeout, final MPosListeners.QueryKeyInfoListener listener) {
		new Thread() {
			public void run() {
				byte[] keyInfo = queryKeyInfoSync(keyType, keyID, keyMode, transTimeout);
				if (keyInfo != null) {
					listener.onSucc(keyInfo);
				}
				else {
					listener.onFail(errCode, errMsg);
				}
			}
		}.start();
	}
	
	/**
	 * Reads tag "419" and uses 61957 for a missing tag and 61958 for a null value, the same codes
	 * getUploadStateSync uses, so the code alone does not say which query set it.
	 */
	public byte[] queryKeyInfoSync(byte keyType, int keyID, byte keyMode, int transTimeout) {
		byte[] reqData = commandOperation.getQueryKeyInfoData(keyType, keyID, keyMode, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		byte[] keyInfo = null;
		if (result) {
			Hashtable<String, byte[]> responseDataTable = mBTManager.getResponseDataTable();
			if (responseDataTable.containsKey("419")) {
				keyInfo = responseDataTable.get("419");
				if (keyInfo == null) {
					errCode = 61958;
					errMsg = "key info null";
				}
			}
			else {
				errCode = 61957;
				errMsg = "no key info tag";
			}
		}
		else {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return keyInfo;
	}
	
	/**
	 * The key bytes and check value are captured as given and forwarded to loadKeySync on the
	 * worker thread.
	 */
	public void loadKey(final byte keyType, final byte[] encryptKey, final byte[] checkValue, final byte keyIndex, final byte masterKeyIndex, final int transTimeout, final MPosListeners.LoadKeyListener listener) {
		new Thread() {
			public void run() {
				boolean result = loadKeySync(keyType, encryptKey, checkValue, keyIndex, masterKeyIndex, transTimeout);
				if (!result) {
					listener.onFail(errCode, errMsg);
				}
				else {
					listener.onSucc();
				}
			}
		}.start();
	}
	
	/**
	 * getLoadKeyData receives the encrypted key, check value and both indexes; this method only
	 * sends the frame and reports success or failure.
	 */
	public boolean loadKeySync(byte keyType, byte[] encryptKey, byte[] checkValue, byte keyIndex, byte masterKeyIndex, int transTimeout) {
		byte[] reqData = commandOperation.getLoadKeyData(keyType, encryptKey, checkValue, keyIndex, masterKeyIndex, transTimeout);
		boolean result = commandOperation.booleanBaseFlow(reqData, transTimeout);
		if (!result) {
			errCode = commandOperation.getErrCode();
			errMsg = commandOperation.getErrMsg();
		}
		return result;
	}
	
	/**
	 * Overwrites the shared error state directly; the next failing operation overwrites it again.
	 */
	public void setError(int errorCode, String errorMsg) {
		this.errCode = errorCode;
		this.errMsg = errorMsg;
	}
	
	/**
	 * Holds the last written code, which after a successful boolean operation is still the
	 * previous failure's code.
	 */
	public int getErrCode() {
		return errCode;
	}

	/**
	 * Paired with getErrCode; both come from the same write.
	 */
	public String getErrMsg() {
		return errMsg;
	}
}
