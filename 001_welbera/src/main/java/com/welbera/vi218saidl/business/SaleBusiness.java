/*
 * Performs a bank-card sale: the device reads the card, its 8583 package is relayed to the host,
 * and the host answer is passed back to the device. doCardTrans() resends the command 1001
 * request, built once by getCommandJson, up to READ_TIMES times while isRunning stays true. Each
 * failed read is kept as the fallback result. The first successful read ends the loop: the package
 * goes out through HttpRequestJsIfc, dealResult returns the host answer under path 0, and the sale
 * result is returned from that pass.
 */
package com.welbera.vi218saidl.business;

import android.text.TextUtils;
import android.util.Log;

import com.welbera.sdk.WelberaSDK;
import com.welbera.vi218saidl.business.base.BaseBusiness;
import com.welbera.vi218saidl.utils.BusinessUtil;
import com.welbera.vi218saidl.utils.HttpRequestJsIfc;
import com.welbera.vi218saidl.utils.TipJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：银行卡消费
 */
public class SaleBusiness extends BaseBusiness {
    private static final String TAG = "SaleBusiness";
    private static volatile SaleBusiness INSTANCE = null;
    private static final int TIME_OUT = 60;
    private static final int READ_TIMES = 10;//读卡最多尝试次数

    private SaleBusiness() {
    }

    public static SaleBusiness get() {
        if (INSTANCE == null) {
            synchronized (SaleBusiness.class) {
                if (INSTANCE == null)
                    INSTANCE = new SaleBusiness();
            }
        }
        return INSTANCE;
    }

    public JSONObject doCardTrans(String amount, WelberaSDK mPos) throws Exception {
        isRunning = true;
        // The command is built once, so every retry carries the same amount and the same date and
        // time values.
        JSONObject commandObj = getCommandJson(amount);
        int sendTimes = 0;
        JSONObject resultObj = TipJson.errJsonString("102", 1, "\u94f6\u884c\u5361\u6d88\u8d39\u5931\u8d25");
        while (sendTimes < READ_TIMES && isRunning) {
            sendTimes++;
            Log.d("yxd", "\u94f6\u884c\u5361\u6d88\u8d39send: " + commandObj);
            JSONObject data = mPos.doCommand(commandObj, TIME_OUT);
            Log.d("yxd", "\u5faa\u73af\u8bfb\u5361==time==" + sendTimes +"==data=="+  data.toString());
            // A read counts only when code is exactly "00"; any other reply becomes the current
            // error and leads to another attempt. Example: three failed reads followed by a good
            // one send the fourth reply on to the host. Ten failed reads return the tenth reply's
            // code and message.
            if (!data.get("code").equals("00")){
                String code = data.optString("code", null);
                String message = data.optString("message", null);
                // Missing fields fall back to code "104" and a default read-failure message, so
                // the error result always has both.
                if (code == null){
                    code = "104";
                }
                if (message == null){
                    message = "\u8bfb\u5361\u5931\u8d25";
                }
                resultObj = TipJson.errJsonString(code, 1, message);
                continue;
            }
            String _8583 = BusinessUtil.has8583package(data);
            if (TextUtils.isEmpty(_8583)) setException("\u7f3a\u5c118583\u62a5\u6587");
            // Checked again after the read, so a cancel that lands during the device wait returns
            // the cancel result instead of contacting the host.
            if (!isRunning) {
                resultObj = TipJson.errJsonString(1, "\u94f6\u884c\u5361\u6d88\u8d39\u53d6\u6d88");
                break;
            } else {
                Log.d("yxd", "\u94f6\u884c\u5361\u6d88\u8d39\u5f00\u59cb\u8bf7\u6c42\u6570\u636e...");
                HttpRequestJsIfc httpRequestJsIfc = new HttpRequestJsIfc(_8583, 1);
                String responseData = httpRequestJsIfc.transactionRequest();
                JSONObject result = dealResult(responseData, mPos);
                Log.d(TAG, "yxd: result = " + result);
                JSONObject info = BusinessUtil.hasInfo(result);
                // The outcome comes from field 039 inside the final reply's info being "00", not
                // from its top-level code. Otherwise the device's message is passed back as an error.
                if (info != null && "00".equals(info.getString("039"))) {
                    return TipJson.sucJsonString(1, "\u4ea4\u6613\u6210\u529f");
                } else {
                    return TipJson.errJsonString(1, result.getString("message"));
                }
            }
        }
        // Covers a cancel between attempts: the loop exits with the last read error stored, and
        // this replaces it with the cancel result.
        if (!isRunning) {
            resultObj = TipJson.errJsonString(1, "\u94f6\u884c\u5361\u6d88\u8d39\u53d6\u6d88");
        }
        return resultObj;
    }

    private JSONObject getCommandJson(String amount) throws JSONException {
        JSONObject command = new JSONObject();
        command.put("command", "1001");
        command.put("path", "1");
        JSONObject objects = new JSONObject();
        objects.put("199", "60");
        // Date and time come from one localDate() reading. A result shorter than 14 characters
        // makes substring throw.
        String localDate = BusinessUtil.localDate();
        objects.put("012", localDate.substring(0, 8));
        objects.put("013", localDate.substring(8, 14));
        objects.put("004", amount);
        command.put("info", objects);
        return command;
    }

    /**
     * 银行卡交易，将第三方返回的数据返回给SDK
     */
    private JSONObject dealResult(String responseData, WelberaSDK mPos) throws JSONException {
        // Unlike the request, this reply carries only key 199 in info, with the host answer at the
        // top level under "8583" and no date, time or amount.
        JSONObject command = new JSONObject();
        command.put("path", "0");
        command.put("command", "1001");
        JSONObject info = new JSONObject();
        info.put("199", "60");
        command.put("8583", responseData);
        command.put("info", info);
        Log.d(TAG, "doQrQuery: command = " + command.toString());
        return mPos.doCommand(command, TIME_OUT);
    }
}
