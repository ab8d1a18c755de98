/*
 * Reads the device's current version, saves it locally, then starts a firmware update from a file
 * path, reporting through an InteractionCallback. updateFirmware() sends command 1006 with path 1.
 * On success it takes the version from info key "999", shows it through tipAction and stores it in
 * the "version" preferences. It then hands the file to mPos.updateFirmware with
 * mUpdateFileListener. Later events arrive on that listener, which reports a failure or a finished
 * download through the same callback. setCallback must run before updateFirmware, since mCallback
 * is used without a null check.
 */
package com.welbera.vi218saidl.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.sdk.WelberaSDK;
import com.welbera.vi218saidl.InteractionCallback;
import com.welbera.vi218saidl.business.base.BaseBusiness;
import com.welbera.vi218saidl.utils.BusinessUtil;
import com.welbera.vi218saidl.utils.TipJson;

import org.json.JSONObject;

/**
 * 说明：固件更新
 */
public class FirmwareBusiness extends BaseBusiness {
    private static final String TAG = "FirmwareBusiness";
    private static volatile FirmwareBusiness INSTANCE = null;
    private static final int TIME_OUT = 60;
    private InteractionCallback mCallback;

    private FirmwareBusiness() {
    }

    public static FirmwareBusiness get() {
        if (INSTANCE == null) {
            synchronized (FirmwareBusiness.class) {
                if (INSTANCE == null)
                    INSTANCE = new FirmwareBusiness();
            }
        }
        return INSTANCE;
    }

    public void setCallback(InteractionCallback callback) {
        mCallback = callback;
    }

    public void updateFirmware(Context context, WelberaSDK mPos, String filepath) throws Exception {
        isRunning = true;
        JSONObject command = new JSONObject();
        command.put("command", "1006");
        command.put("path", "1");
        JSONObject info = new JSONObject();
        info.put("199", "60");
        command.put("info",info);
        JSONObject jsonObject = mPos.doCommand(command, TIME_OUT);
        if (BusinessUtil.isSuccess(jsonObject)){
            // JSONObject.get throws JSONException when info or key "999" is absent, so a success
            // reply without a version aborts the method before anything is stored or shown.
            String versionCode = ((JSONObject) jsonObject.get("info")).get("999").toString();
            Log.d(TAG, "\u5f53\u524d\u7248\u672c\u53f7 == " + versionCode);
            mCallback.tipAction("\u5f53\u524d\u7248\u672c\u53f7: " + versionCode);
            mCallback.tipAction("\u6b63\u5728\u66f4\u65b0\uff0c\u8bf7\u7a0d\u540e");
            // The value stored is the version read before updating, so getversion returns that
            // pre-update version until a later call overwrites it.
            setversion(context, "versioncode", versionCode);
            //开始升级
            mPos.updateFirmware(filepath, mUpdateFileListener);//filepath 升级包存放绝对路径
            Log.d(TAG, "queryVerionCode_Error: " + mPos.getErrCode());
            // Only error code 62209 read right after starting the update is treated as an
            // immediate failure here; other outcomes are left to the listener.
            if (mPos.getErrCode() == 62209) {
                isRunning = false;
                mCallback.onFaile(TipJson.errJsonString(5, "\u56fa\u4ef6\u66f4\u65b0\u5931\u8d25").toString());
            }
        }else {
            isRunning = false;
            mCallback.onFaile("\u83b7\u53d6\u7248\u672c\u53f7\u5931\u8d25");
        }
    }

    /**
     * Created together with the instance, so every update run shares this one listener, and it
     * reads mCallback at the moment each event fires.
     */
    private final MPosListeners.UpdateFileListener mUpdateFileListener = new MPosListeners.UpdateFileListener() {

        @Override
        public void onFail(int code, String msg) {
            Log.d(TAG, "UpdateFileListener_onFail: " + String.format("0x%x", code) + ":" + msg);
            try {
                mCallback.onFaile(TipJson.errJsonString(5, "\u56fa\u4ef6\u66f4\u65b0\u5931\u8d25").toString());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDownloadSpeed(long transferBytes, long time) {
            Log.d(TAG, "onDownloadSpeed: ");
        }

        @Override
        public void onDownloadProgress(int currentPackage, int totalPackage) {
            Log.d(TAG, "onDownloadProgress: " + currentPackage + "/"+ totalPackage);
        }

        @Override
        public void onDownloadComplete() {
            Log.d(TAG, "onDownloadComplete: ");
            try {
                mCallback.onSuccess(TipJson.sucJsonString(5, "\u56fa\u4ef6\u4e0b\u8f7d\u6210\u529f").toString());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 保存版本信息
     */
    private void setversion(Context context, String key, String Value) {
        // apply() writes to disk in the background, but the in-memory SharedPreferences is updated
        // at once, so getversion called right after sees the new value.
        SharedPreferences user = context.getSharedPreferences("version", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user.edit();
        editor.putString(key, Value);
        editor.apply();
    }

    /**
     * 读取版本信息
     */
    public String getversion(Context context) {
        SharedPreferences user = context.getSharedPreferences("version", Context.MODE_PRIVATE);
        // Returns an empty string when no version has been saved yet.
        return user.getString("versioncode", "");
    }
}
