package com.welbera.vi218saidl.business;

import android.util.Log;

import com.welbera.sdk.WelberaSDK;
import com.welbera.vi218saidl.business.base.BaseBusiness;
import com.welbera.vi218saidl.utils.BusinessUtil;
import com.welbera.vi218saidl.utils.HttpRequestJsIfc;
import com.welbera.vi218saidl.utils.TipJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：冲正
 */
public class ReverseBusiness extends BaseBusiness {
    private static final String TAG = "ReverseBusiness";
    private static volatile ReverseBusiness INSTANCE = null;
    private static final int TIME_OUT = 60;

    private ReverseBusiness() {
    }

    public static ReverseBusiness get() {
        if (INSTANCE == null) {
            synchronized (ReverseBusiness.class) {
                if (INSTANCE == null)
                    INSTANCE = new ReverseBusiness();
            }
        }
        return INSTANCE;
    }

    /**
     * Command 1007 with path 1 asks the device for reversal data. Only a reply holding "8583" goes
     * to the host, and the host answer is handed back with path 0. Any other outcome, including
     * the device rejecting that answer, returns an error built from the first reply's message, or
     * a plain reversal failure when the device gave no reply.
     */
    public JSONObject reverse(WelberaSDK mPos) throws Exception {
        isRunning = true;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("command", "1007");
        jsonObject.put("path", "1");
        Log.d(TAG, "\u53d1\u9001\u6307\u4ee4: " + jsonObject);
        JSONObject object = mPos.doCommand(jsonObject, TIME_OUT);
        Log.e(TAG, "doReversal: " + object);
        if (object != null && object.has("8583")) {
            HttpRequestJsIfc request = new HttpRequestJsIfc(object.getString("8583"), 1);
            String result = request.transactionRequest();
            boolean code = sendReversalData(result, mPos);
            if (code) {
                return   TipJson.sucJsonString(2, "\u51b2\u6b63\u6210\u529f");
            }
        }
        return  TipJson.errJsonString(2, object == null ? "\u51b2\u6b63\u5931\u8d25" : object.getString("message"));
    }

    /**
     * 将服务器返回的冲正数据回送给mpos */
    private boolean sendReversalData(String result, WelberaSDK mPos) throws JSONException {
        Log.e(TAG, "sendReversalData: ");
        JSONObject command = new JSONObject();
        command.put("command", "1007");
        command.put("path", "0");
        // The host answer sits at the top level, and neither reversal step sends an info object.
        command.put("8583", result);
        JSONObject object = mPos.doCommand(command, TIME_OUT);
        Log.d("mpos \u8fd4\u56de\u6570\u636e == ", String.valueOf(object));
        return object != null && BusinessUtil.isSuccess(object);
    }
}
