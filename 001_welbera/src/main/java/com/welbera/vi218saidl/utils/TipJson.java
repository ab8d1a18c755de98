/*
 * Builds the JSON replies handed back to callers. "code" is "00" for success, and "01" or a
 * caller-given code for failure. Each builder adds "msg" and, in some cases, "trans_type",
 * "qrCode" and "orderId". BusinessUtil.isSuccess reads the same "00" convention. Most builders
 * return null if a put throws; sucJsonString instead returns the partly filled object.
 */
package com.welbera.vi218saidl.utils;

import org.json.JSONException;
import org.json.JSONObject;

//返回json 数据
public class TipJson {

    //返回标准的json 成功提示
    public static JSONObject sucJson(String msg){
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();
            resultJson.put("code", "00");
            // JSONObject.put removes the key for a null value, so a null msg leaves the reply
            // without "msg"; errJsonString and errSimpleJson swap null for "" instead.
            resultJson.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
            resultJson = null;
        }
        return resultJson;
    }


    //返回标准的json 失败提示
    public static JSONObject errJson(String msg){

        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();
            resultJson.put("code", "01");
            // As in sucJson, a null msg drops the key here rather than becoming an empty string.
            resultJson.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
            resultJson = null;
        }
        return resultJson;
    }

    //返回成功提示json 加入交易类型
    public static JSONObject sucJsonString(int tranType, String msg){
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("code", "00");
            // trans_type is stored as a number, not a string.
            resultJson.put("trans_type", tranType);
            resultJson.put("msg",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    //错误提示json
    public static JSONObject errSimpleJson(String msg) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            // There is no "code" key here, so passing this object to BusinessUtil.isSuccess throws
            // JSONException.
            obj.put("msg", msg ==null? "" : msg);
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    //返回错误json 加入交易类型
    public static JSONObject errJsonString(int tranType, String msg){
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();
            resultJson.put("code", "01");
            resultJson.put("trans_type", tranType);
            resultJson.put("msg", msg == null ? "" : msg);//null 异常
        } catch (JSONException e) {
            e.printStackTrace();
            resultJson = null;
        }
        return resultJson;
    }

    //返回错误，可以自定义err_code
    public static JSONObject errJsonString(String errCode, int tranType, String msg) {

        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();
            // errCode is used as given; "00" would make BusinessUtil.isSuccess report success.
            resultJson.put("code", errCode);
            resultJson.put("trans_type", tranType);
            resultJson.put("msg", msg == null ? "" : msg);//null 异常
        } catch (JSONException e) {
            e.printStackTrace();
            resultJson = null;
        }
        return resultJson;

    }

    //返回生成二维码json
    public static JSONObject creatQRSuc(int tranType, String msg, String qrCode, String orderId) {
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();
            resultJson.put("code", "00");
            resultJson.put("trans_type", tranType);
            resultJson.put("msg", msg);
            // A null qrCode or orderId leaves that key out of the reply.
            resultJson.put("qrCode", qrCode);
            resultJson.put("orderId",orderId);
        } catch (JSONException e) {
            e.printStackTrace();
            resultJson = null;
        }
        return resultJson;
    }
}
