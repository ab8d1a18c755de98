package com.welbera.util;

import android.util.Log;

public class LogUtil {
	// debug flag
	private final static boolean D = true;

	public static void logWithInfo(String strCout, String level, Thread thread) {
	}

	/***
	 * 
	 * 输出控制打印信息 level 如果level为"e"输出错误打印信息,
	 */
	public static void logWithInfo(String strCout, String level,
			StackTraceElement[] stackTraceElement) {
		// Frame 2 is the caller on Android, whose trace starts with VMStack and Thread frames. A
		// shorter trace, as a JVM gives from a thread's run(), reports its last frame instead.
		int currentIndex = Math.min(2, stackTraceElement.length - 1);
		int lineNumber = stackTraceElement[currentIndex].getLineNumber();
		// The log tag is the source file name, not the class name.
		String className = stackTraceElement[currentIndex].getFileName();
		String methodName = stackTraceElement[currentIndex].getMethodName();

		// A level other than "e", "w", "i", "d" or "v" logs nothing. A null level throws.
		if (D) {
			if (level.equals("e")) {
				Log.e(className, methodName + "[" + lineNumber + "]:" + strCout);
			} else if (level.equals("w")) {
				Log.w(className, methodName + "[" + lineNumber + "]:" + strCout);
			} else if (level.equals("i")) {
				Log.i(className, methodName + "[" + lineNumber + "]:" + strCout);
			} else if (level.equals("d")) {
				Log.d(className, methodName + "[" + lineNumber + "]:" + strCout);
			} else if (level.equals("v")) {
				Log.v(className, methodName + "[" + lineNumber + "]:" + strCout);
			}
		}
	}
}
