/*
 * Polls a USB-attached device and a remote endpoint to learn whether a QR-code payment for a given
 * order has completed. Each round has three steps. First getRequestData asks the device, via
 * doCommand, for a query message for the order. That message goes to HttpRequestJsIfc. The
 * response is then handed back to the device through dealResult, whose reply says whether the deal
 * is done. searchTwoCodeResult repeats these rounds until success, timeout or stop().
 * searchResultByOne makes a single round. The shared singleton's isRunning flag, inherited from
 * BaseBusiness, is the only state, and it is what lets another thread end the polling.
 */
package com.welbera.vi218saidl.business;

import android.os.SystemClock;
import android.util.Log;

import com.welbera.sdk.WelberaSDK;
import com.welbera.vi218saidl.business.base.BaseBusiness;
import com.welbera.vi218saidl.utils.BusinessUtil;
import com.welbera.vi218saidl.utils.HttpRequestJsIfc;
import com.welbera.vi218saidl.utils.TipJson;

import org.json.JSONException;
import org.json.JSONObject;

public class TwoCodeSearchBusiness extends BaseBusiness {

    private static final String TAG = "TwoCodeSearchBusiness";

    /**
     * Pause in milliseconds (5000) after every round that did not end in success, whether a step
     * failed or the device simply did not report completion.
     */
    private static final int INTERVAL = 5 * 1000;
    /**
     * Sent in two places: as the string "60" under key "199" in the info block, and as the timeout
     * argument of every doCommand call.
     */
    private static final int TIME_OUT = 60;

    /**
     * volatile so the double-checked locking in get() never hands out a partly built instance to
     * another thread.
     */
    private static volatile TwoCodeSearchBusiness INSTANCE = null;

    private TwoCodeSearchBusiness() {
    }

    /**
     * Lazy singleton: only the first caller takes the class lock, so every caller shares the same
     * instance and the same isRunning flag.
     */
    public static TwoCodeSearchBusiness get() {
        if (INSTANCE == null) {
            synchronized (TwoCodeSearchBusiness.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TwoCodeSearchBusiness();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Returns a TipJson object with type 4: success only when the device answers "DealOk",
     * otherwise a termination or timeout error. Exceptions from the device or the request escape
     * to the caller.
     */
    public JSONObject searchTwoCodeResult(String orderId, WelberaSDK welberaSDK, int totalTime) throws Exception {

        // The flag is set here but never cleared on return. Callers in Vi218Aidl call stop()
        // afterwards so later checkRunningBusiness calls see the business as idle.
        isRunning = true;
        // totalTime is in seconds, compared against elapsed milliseconds. For example, 30 gives a
        // 30000 ms window. With 5000 ms sleeps, rounds can begin at 0, 5, 10, 15, 20 and 25 s, so
        // at most six rounds begin. A stop() is only noticed at the top of the loop, so it can
        // take up to one sleep plus any in-flight request.
        long startTime = System.currentTimeMillis();

        // 检查二维码结果
        while (System.currentTimeMillis() - startTime < totalTime * 1000 && isRunning) {
            // 从pos机获取查询请求报文
            JSONObject requestData = getRequestData(orderId, welberaSDK);

            // Any of these three checks failing is treated as transient: the round is skipped
            // after a pause rather than ending the search.
            boolean success = BusinessUtil.isSuccess(requestData);
            if (!success) {
                SystemClock.sleep(INTERVAL);
                continue;
            }

            JSONObject info = BusinessUtil.hasInfo(requestData);
            if (info == null) {
                SystemClock.sleep(INTERVAL);
                continue;
            }
            String tranString = BusinessUtil.has8583package(requestData);
            if (tranString == null) {
                SystemClock.sleep(INTERVAL);
                continue;
            }

            Log.e("yxd", "开始二维码查询");
            // 请求执行交易
            HttpRequestJsIfc httpRequestJsIfc = new HttpRequestJsIfc(tranString, 1);
            // Sends the device-built message to the remote side with mode 1. The raw response
            // string is passed unchanged to the device.
            String response = httpRequestJsIfc.transactionRequest();

            // 将响应的报文发给pos机
            JSONObject result = dealResult(response, welberaSDK);

            Log.e("yxd", "二维码查询结果返回: " + result.toString());

            // Only an "info" object whose "999" entry equals "DealOk" ends the loop with success.
            // A missing "info" or "999" throws JSONException out of the method, leaving isRunning
            // true until the caller stops it.
            boolean resultSuccess = BusinessUtil.isSuccess(result);
            if (resultSuccess) {

                JSONObject resultInfo = (JSONObject) result.get("info");
                String temp = resultInfo.get("999").toString();

                if ("DealOk".equals(temp)) {
                    return TipJson.sucJsonString(4, "银联二维码消费成功");
                }
            }

            SystemClock.sleep(INTERVAL);
        }

        // The flag is false only if stop() ran during the loop, which tells a caller's cancel
        // apart from the time window running out.
        if (!isRunning) {
            return TipJson.errJsonString(4, "查询终止");
        }

        return TipJson.errJsonString(4, "查询超时");
    }

    /**
     * 查询一次二维码交易状态
     */
    public JSONObject searchResultByOne(String orderId, WelberaSDK welberaSDK) throws Exception {

        // 从pos机获取查询请求报文
        JSONObject requestData = getRequestData(orderId, welberaSDK);

        // Single-shot variant of searchTwoCodeResult. Each failed step returns an error that
        // embeds the raw device reply instead of retrying. It does not read or change isRunning.
        boolean success = BusinessUtil.isSuccess(requestData);
        if (!success) {
            Log.d(TAG, "请求数据获取失败: " + requestData.toString());
            return TipJson.errJsonString(4, "请求数据获取失败: " + requestData.toString());
        }

        JSONObject info = BusinessUtil.hasInfo(requestData);
        if (info == null) {
            Log.d(TAG, "请求数据无Info: " + requestData.toString());
            return TipJson.errJsonString(4, "请求数据无Info: " + requestData.toString());
        }

        String tranString = BusinessUtil.has8583package(requestData);
        if (tranString == null) {
            return TipJson.errJsonString(4, "请求数据无8583报文: " + requestData.toString());
        }

        // 请求执行交易
        HttpRequestJsIfc httpRequestJsIfc = new HttpRequestJsIfc(tranString, 1);
        String response = httpRequestJsIfc.transactionRequest();

        // 将响应的报文发给pos机
        JSONObject result = dealResult(response, welberaSDK);
        Log.d(TAG, "sendQrCheckResult: " + result.toString());

        // Same completion test as the polling loop. Any outcome other than "DealOk" gives the
        // generic failure message.
        boolean resultSuccess = BusinessUtil.isSuccess(result);
        if (resultSuccess) {

            JSONObject resultInfo = (JSONObject) result.get("info");
            String temp = resultInfo.get("999").toString();

            if ("DealOk".equals(temp)) {
                return TipJson.sucJsonString(4, "银联二维码消费成功");
            }
        }

        return TipJson.errJsonString(4, "银联二维码消费失败");
    }

    /**
     * Builds a command "1004" body with path "1" and the order number under "015", and returns the
     * device's JSON reply unchanged.
     */
    private JSONObject getRequestData(String order, WelberaSDK welberaSDK) throws JSONException {
        JSONObject commandBody = new JSONObject();
        commandBody.put("command", "1004");
        commandBody.put("path", "1");

        JSONObject infoObject = new JSONObject();
        infoObject.put("199", TIME_OUT + "");
        String localDate = BusinessUtil.localDate();
        // localDate is split into its first 8 characters and characters 8 to 13, so it must be at
        // least 14 characters long or substring throws.
        infoObject.put("012", localDate.substring(0, 8));
        infoObject.put("013", localDate.substring(8, 14));
        infoObject.put("015", order);

        commandBody.put("info", infoObject);
        JSONObject jsonObject = welberaSDK.doCommand(commandBody, TIME_OUT);

        return jsonObject;
    }

    /**
     * Same command as getRequestData but with path "0" and no order number. It carries the remote
     * response back to the device.
     */
    private JSONObject dealResult(String result, WelberaSDK welberaSDK) throws JSONException {
        JSONObject commandBody = new JSONObject();
        commandBody.put("command", "1004");
        commandBody.put("path", "0");

        JSONObject infoObject = new JSONObject();
        infoObject.put("199", TIME_OUT + "");
        String localDate = BusinessUtil.localDate();
        infoObject.put("012", localDate.substring(0, 8));
        infoObject.put("013", localDate.substring(8, 14));

        // The response goes under the top-level "8583" key, beside "info" rather than inside it.
        commandBody.put("8583", result);
        commandBody.put("info", infoObject);
        JSONObject jsonObject = welberaSDK.doCommand(commandBody, TIME_OUT);

        return jsonObject;
    }

}
