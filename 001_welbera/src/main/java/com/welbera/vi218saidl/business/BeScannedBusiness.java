/*
 * Runs a scanned-code payment as two device rounds around one host call. request() sends command
 * 1003 with path 1, the amount and the QR string to the device. When that reply succeeds and
 * carries both info and an 8583 package, the package is posted through HttpRequestJsIfc. The host
 * answer then goes back to the device under the same command with path 0. request() returns
 * whether that last device reply counts as success, and a miss at any earlier step yields false.
 */
package com.welbera.vi218saidl.business;

import android.util.Log;

import com.welbera.sdk.WelberaSDK;
import com.welbera.vi218saidl.business.base.BaseBusiness;
import com.welbera.vi218saidl.utils.BusinessUtil;
import com.welbera.vi218saidl.utils.HttpRequestJsIfc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：被扫
 */
public class BeScannedBusiness extends BaseBusiness {
    private static final String TAG = "BeScannedBusiness";
    /**
     * Declared volatile so that a thread passing the unlocked null check in get() sees a fully
     * built instance, not a partly constructed one.
     */
    private static volatile BeScannedBusiness INSTANCE = null;
    private static final int TIME_OUT = 60;

    private BeScannedBusiness() {
    }

    public static BeScannedBusiness get() {
        if (INSTANCE == null) {
            synchronized (BeScannedBusiness.class) {
                if (INSTANCE == null)
                    INSTANCE = new BeScannedBusiness();
            }
        }
        return INSTANCE;
    }

    public boolean request(String amount, String qrCode, WelberaSDK mPos) throws Exception {
        isRunning = true;
        JSONObject data = getRequestData(amount, qrCode, mPos);
        boolean code = BusinessUtil.isSuccess(data);
        if (code) {
            // info is only tested for presence here; the 8583 package is read from data itself,
            // not from info.
            JSONObject info = BusinessUtil.hasInfo(data);
            if (info != null) {
                String _8583 = BusinessUtil.has8583package(data);
                if (_8583 != null) {
                    // The second constructor argument is 2 here, while the card, reversal, sign-on
                    // and QR flows in this package pass 1.
                    HttpRequestJsIfc request = new HttpRequestJsIfc(_8583, 2);
                    String transactionRequest = request.transactionRequest();
                    JSONObject result = dealResult(transactionRequest, mPos);
                    Log.e(TAG, "sendQrSaleResult: " + result);
                    return BusinessUtil.isSuccess(result);
                }
            }
        }
        return false;
    }

    //直接获取SDK的二维码请求数据
    private JSONObject getRequestData(String amount, String qrString, WelberaSDK mPos) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("command", "1003");
        jsonObject.put("path", "1");
        JSONObject object = new JSONObject();
        object.put("199", "60");
        // Date and time come from one localDate() reading. A result shorter than 14 characters
        // makes substring throw.
        String localDate = BusinessUtil.localDate();
        object.put("012", localDate.substring(0, 8));
        object.put("013", localDate.substring(8, 14));
        object.put("004", amount);
        object.put("014", qrString);
        jsonObject.put("info", object);
        return mPos.doCommand(jsonObject, TIME_OUT);
    }

    //直接回送SDK 对方主机返回的8583报文
    private JSONObject dealResult(String _8583, WelberaSDK mPos) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("command", "1003");
        jsonObject.put("path", "0");
        JSONObject object = new JSONObject();
        object.put("199", "60");
        String localDate = BusinessUtil.localDate();
        object.put("012", localDate.substring(0, 8));
        object.put("013", localDate.substring(8, 14));
        // The host answer travels at the top level under "8583", beside info. This reply carries
        // no amount or QR string, only key 199 and a fresh date and time reading.
        jsonObject.put("8583", _8583);
        jsonObject.put("info", object);
        return mPos.doCommand(jsonObject, TIME_OUT);
    }

}
