/*
 * Obtains a payment QR code for an amount as two device rounds around one host call. getTwoCode()
 * sends command 1002 with path 1 and the amount, and a failed reply returns whatever setException
 * gives for its message. Otherwise the 8583 package is posted through HttpRequestJsIfc, and the
 * host answer goes back under path 0 via dealResult. That final device reply is returned whole.
 */
package com.welbera.vi218saidl.business;

import android.text.TextUtils;
import android.util.Log;

import com.welbera.sdk.WelberaSDK;
import com.welbera.vi218saidl.business.base.BaseBusiness;
import com.welbera.vi218saidl.utils.BusinessUtil;
import com.welbera.vi218saidl.utils.HttpRequestJsIfc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：二维码
 */
public class TwoCodeBusiness extends BaseBusiness {
    private static final String TAG = "TwoCodeBusiness";
    private static volatile TwoCodeBusiness INSTANCE = null;
    private static final int TIME_OUT = 60;

    private TwoCodeBusiness() {
    }

    public static TwoCodeBusiness get() {
        if (INSTANCE == null) {
            synchronized (TwoCodeBusiness.class) {
                if (INSTANCE == null)
                    INSTANCE = new TwoCodeBusiness();
            }
        }
        return INSTANCE;
    }

    public JSONObject getTwoCode(String amount, WelberaSDK  mPos) throws Exception {
        isRunning = true;
        JSONObject requestData = getRequestData(amount, mPos);
        boolean code = BusinessUtil.isSuccess(requestData);
        if (!code) {
            // This is the only place that returns setException's value; the later checks call it
            // without returning it.
            return setException(requestData.getString("message"));
        }

        JSONObject info = BusinessUtil.hasInfo(requestData);
        // info is only checked for presence; the 8583 package is read from requestData itself.
        if (info == null) setException("\u5f02\u5e38: \u8bf7\u6c42\u6570\u636e\u7f3a\u5c11info");
        String _8583 = BusinessUtil.has8583package(requestData);
        if (TextUtils.isEmpty(_8583)) setException("\u7f3a\u5c118583\u62a5\u6587");
        HttpRequestJsIfc request = new HttpRequestJsIfc(_8583, 1);
        String transactionRequest = request.transactionRequest();
        // dealResult takes a fresh localDate() reading, so its 012 and 013 values can differ from
        // the first request's.
        JSONObject result = dealResult(transactionRequest, mPos);
        Log.e(TAG, "sendQrQueryResult: result = " + result);
        //返回成功或失败判断
        if (!BusinessUtil.isSuccess(result)) {
            setException(result.getString("message"));
        }
        //返回成功后取字段用
        JSONObject codeInfo = result.getJSONObject("info");
        if (codeInfo == null) setException("\u5f02\u5e38: \u8fd4\u56de\u6570\u636e\u7f3a\u5c11info");
        return  result;
    }

    //直接获取SDK的二维码请求数据
    private JSONObject getRequestData(String amount, WelberaSDK mPos) throws JSONException {
        JSONObject command = new JSONObject();
        command.put("path", "1");
        command.put("command", "1002");
        JSONObject info = new JSONObject();
        info.put("199", "60");
        // Date and time come from one localDate() reading. A result shorter than 14 characters
        // makes substring throw.
        String localDate = BusinessUtil.localDate();
        info.put("012", localDate.substring(0, 8));
        info.put("013", localDate.substring(8, 14));
        info.put("004", amount);
        command.put("info", info);
        // The log text is the same as in dealResult, so the two requests are told apart by their
        // path value in the log.
        Log.d(TAG, "doQrQuery: command = " + command.toString());
        return mPos.doCommand(command, TIME_OUT);
    }

    //直接回送SDK 对方主机返回的8583报文
    private JSONObject dealResult(String responseData, WelberaSDK mPos) throws JSONException {
        JSONObject command = new JSONObject();
        command.put("path", "0");
        command.put("command", "1002");
        JSONObject info = new JSONObject();
        info.put("199", "60");
        String localDate = BusinessUtil.localDate();
        info.put("012", localDate.substring(0, 8));
        info.put("013", localDate.substring(8, 14));
        command.put("8583", responseData);
        command.put("info", info);
        Log.d(TAG, "doQrQuery: command = " + command.toString());
        // The device reply is returned unchecked; getTwoCode decides success from it.
        return mPos.doCommand(command, TIME_OUT);
    }
}
