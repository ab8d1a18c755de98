/*
 * Base for the business singletons: a volatile running flag that worker threads set and that other
 * threads read or clear through stop().
 */
package com.welbera.vi218saidl.business.base;

import org.json.JSONObject;

/**
 * 类名称：BaseBusiness   交易基础类
 */
public class BaseBusiness {

    protected volatile boolean isRunning; // 交易是否运行状态的标识

    public boolean isRunning() {
        return isRunning;
    }

    public void stop() {
        isRunning = false;
    }

    /**
     * 交易中引发的任何异常交易需要停止并抛出
     */
    protected JSONObject setException(String msg) throws Exception {
        // Cleared before throwing so isRunning() reports idle even though the call ends in an
        // exception.
        isRunning = false;
        throw new Exception(msg);
    }

}
