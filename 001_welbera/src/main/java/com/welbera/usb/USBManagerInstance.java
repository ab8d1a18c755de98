/*
 * Keeps one lazily created USBManager per process, so all callers share its connection state; only
 * the first call's context is used.
 */
package com.welbera.usb;

import android.content.Context;

public class USBManagerInstance{

	private static USBManager usbManager = null;				//usb操作类

	/**
	 * 私有构造函数
	 */
	private USBManagerInstance(){

	}
	
	/**
	 * 获取usbManager实例
	 * @param context 上下文，注意使用ApplicationContext
	 * @return usbManager的实例
	 */
	public static USBManager getInstance(Context context){
		if(usbManager == null){
			usbManager = new USBManager(context.getApplicationContext());
		}
		return usbManager;
	}

}
