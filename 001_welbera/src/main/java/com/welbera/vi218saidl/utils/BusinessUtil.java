/*
 * Static helpers for gateway JSON replies: a request timestamp, a success check, and extractors
 * that return null instead of throwing when a field is absent.
 */
package com.welbera.vi218saidl.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取交易时间
 * 判断交易是否成功
 * 业务不同时json信息的获取
 */

public class BusinessUtil {

    //获取交易时间 YYYYMMDDHHMMSS
    public static String localDate() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; it formats
        // in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return simpleDateFormat.format(System.currentTimeMillis());
    }
    //判断是否成功
    public static boolean isSuccess(JSONObject object) throws JSONException {
        // A missing "code" throws JSONException; only the exact text "00" passes, so a numeric 0
        // reads as "0" and fails.
        String code = object.get("code").toString();
        if ("00".equals(code)){
            return true;
        }
        return false;
    }

    //判断json是否有info
    public static JSONObject hasInfo(JSONObject object) throws JSONException {
        if(!object.has("info")){
            return null;
        }else{
            return object.getJSONObject("info");
        }
    }

    //判断json是否有8583包内容
    public static String has8583package(JSONObject result) throws JSONException {
        String pkg = null;
        if(!result.has("8583")){//内容判断
            pkg = null;
        }else{
            pkg = result.getString("8583");
            // An empty string is treated the same as a missing key.
            if(TextUtils.isEmpty(pkg)){
                pkg = null;
            }
        }
        return pkg;
    }

}
