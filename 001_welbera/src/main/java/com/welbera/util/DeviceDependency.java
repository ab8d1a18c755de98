/*
 * Two static checks that choose how a Bluetooth socket is opened; only the first depends on the
 * running Android API level.
 */
package com.welbera.util;

import android.os.Build;

/**
 * 按手机系统选择蓝牙Socket的建立方式
 */
public class DeviceDependency {

	/**
	 * Android 2.3.3(API 10)之前没有createInsecureRfcommSocketToServiceRecord，只能用隐藏接口在固定通道上建立非加密连接
	 */
	public static boolean shouldUseFixChannel() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	/**
	 * 其余系统均可建立非加密连接，无需配对加密
	 */
	public static boolean shouldUseSecure() {
		return false;
	}
}
