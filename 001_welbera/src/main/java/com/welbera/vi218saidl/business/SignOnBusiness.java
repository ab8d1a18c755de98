/*
 * Signs the terminal on with command 4001, contacting the host only when the device asks for it.
 * doSignOn() sends path 1 through doSign. When info key "505" equals "01", it posts the returned
 * 8583 package through HttpRequestJsIfc and hands the host answer to checkResult under path 0; the
 * result is whether that last reply succeeds. When "505" holds anything else, sign-on returns true
 * with no host exchange.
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
 * 说明：签到
 */
public class SignOnBusiness extends BaseBusiness {
    private static final String TAG = "SignOnBusiness";
    private static volatile SignOnBusiness INSTANCE = null;
    private static final int TIME_OUT = 60;

    private SignOnBusiness() {
    }

    public static SignOnBusiness get() {
        if (INSTANCE == null) {
            synchronized (SignOnBusiness.class) {
                if (INSTANCE == null)
                    INSTANCE = new SignOnBusiness();
            }
        }
        return INSTANCE;
    }

    public boolean doSignOn(WelberaSDK mPos) throws Exception {
        isRunning = true;
        JSONObject doSign = doSign("1", mPos);
        Log.d(TAG, "onSucc: doSign =" + doSign);
        if (!BusinessUtil.isSuccess(doSign)) {
            setException(doSign.getString("message"));
        }
        JSONObject info = BusinessUtil.hasInfo(doSign);
        if (info == null) setException("\u7b7e\u5230\u7f3a\u5c11info\u4fe1\u606f");
        // info.get throws JSONException when "505" is absent. The value is compared as text, so a
        // numeric 1 becomes "1" and would not match "01".
        if ("01".equals(info.get("505").toString())) {
            String _8583 = BusinessUtil.has8583package(doSign);
            if (_8583 == null) setException("\u7b7e\u5230\u7ec4\u5305\u5f02\u5e38");
            HttpRequestJsIfc httpRequest = new HttpRequestJsIfc(_8583, 1);
            String transactionRequest = httpRequest.transactionRequest();
            return checkResult(transactionRequest, mPos);
        }
        return true;
    }

    /**
     * 签到指令
     *
     * @param path 1 ：初始化， 0 ： 8583报文签到返回
     */
    private JSONObject doSign(String path, WelberaSDK mPos) throws JSONException {
        JSONObject command = new JSONObject();
        command.put("command", "4001");
        command.put("path", path);
        JSONObject objects = new JSONObject();
        objects.put("199", "60");
        objects.put("417", "001");
        // Only the first eight characters of localDate() are sent here, unlike the sale and QR
        // requests, which also send characters 8 to 14.
        objects.put("012", BusinessUtil.localDate().substring(0, 8));
        command.put("info", objects);
        JSONObject jsonObject = mPos.doCommand(command, TIME_OUT);
        return jsonObject;
    }

    private boolean checkResult(String data, WelberaSDK mPos) throws Exception {
        JSONObject command = new JSONObject();
        command.put("command", "4001");
        command.put("path", "0");
        command.put("8583", data);
        JSONObject info = new JSONObject();
        info.put("199", "60");
        info.put("417", "001");
        // Repeats the same 199, 417 and 012 values as the path 1 request, with a fresh localDate()
        // reading.
        info.put("012", BusinessUtil.localDate().substring(0, 8));
        command.put("info", info);
        JSONObject result = mPos.doCommand(command, TIME_OUT);
        Log.e(TAG, "sendParamResult: result = " + result.toString());
        return BusinessUtil.isSuccess(result);
    }
}
