/*
 * Stateless static helpers used by ThreeDes and the tests. They convert bytes to and from hex
 * text, split and join two-byte big-endian lengths, format dates, and slice, join and search byte
 * arrays. The date helpers build a new SimpleDateFormat on every call, so no formatter instance is
 * shared between threads.
 */
package com.welbera.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字节、十六进制字符串、日期之间的转换
 */
public class Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转十六进制字符串（大写），如{0x0A,0x1B}得到"0A1B"；null得到null
	 */
	public static String BytesToString(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking after the shift undoes sign extension: byte 0xFF shifts to -1, and & 0x0F
			// turns that into 15, so the output is "FF".
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串转字节数组，不分大小写；长度为奇数或含非十六进制字符时返回null
	 */
	public static byte[] StringToBytes(String data) {
		if (data == null || data.length() % 2 != 0) {
			return null;
		}
		byte[] retData = new byte[data.length() / 2];
		for (int i = 0; i < retData.length; i++) {
			int high = Character.digit(data.charAt(2 * i), 16);
			int low = Character.digit(data.charAt(2 * i + 1), 16);
			// Character.digit gives -1 for any non-hex character, so "0G" returns null rather than
			// a wrong byte.
			if (high < 0 || low < 0) {
				return null;
			}
			retData[i] = (byte) ((high << 4) | low);
		}
		return retData;
	}

	/**
	 * 一个字节转两位十六进制字符串，如0x01得到"01"
	 */
	public static String OneByteToString(byte data) {
		return BytesToString(new byte[]{data});
	}

	public static String DateToString(Date date, String pattern) {
		// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which is not
		// caught here.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 解析失败时返回null
	 */
	public static Date StringToDate(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 两字节长度的高字节
	 */
	public static byte getNumHigh(int num) {
		// For example, 300 is 0x012C, so this gives 0x01 and getNumLow gives 0x2C; bits above 16
		// are dropped, so 65536 gives 0x00, 0x00.
		return (byte) ((num >> 8) & 0xFF);
	}

	/**
	 * 两字节长度的低字节
	 */
	public static byte getNumLow(int num) {
		return (byte) (num & 0xFF);
	}

	/**
	 * 高低两字节合成无符号整数，如0x01,0x2C得到300
	 */
	public static int getInteger(byte high, byte low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	/**
	 * 自index起的两字节（高字节在前）长度转整数
	 */
	public static int hexByteStrigToInt(byte[] data, int index) {
		// Needs index + 1 < data.length, or the array access throws.
		return getInteger(data[index], data[index + 1]);
	}

	/**
	 * 自begin起取count个字节
	 */
	public static byte[] subbytes(byte[] src, int begin, int count) {
		byte[] retData = new byte[count];
		// A begin or count that runs past the source makes arraycopy throw.
		System.arraycopy(src, begin, retData, 0, count);
		return retData;
	}

	/**
	 * 连接两个字节数组，任一为null时视为空
	 */
	public static byte[] concat(byte[] first, byte[] second) {
		if (first == null) {
			// When one side is null, the other array itself is returned, not a copy, so the caller
			// ends up sharing it.
			return second;
		}
		if (second == null) {
			return first;
		}
		byte[] retData = new byte[first.length + second.length];
		System.arraycopy(first, 0, retData, 0, first.length);
		System.arraycopy(second, 0, retData, first.length, second.length);
		return retData;
	}

	/**
	 * 自start起查找字节value，返回其下标，找不到返回-1
	 */
	public static int byteFind(byte[] data, int start, byte value) {
		// A start at or past the end returns -1; a negative start throws.
		for (int i = start; i < data.length; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
