/*
 * Thin static wrappers over android.util.Base64; decoding catches the IllegalArgumentException the
 * platform throws on malformed input, prints its stack trace and does not rethrow it.
 */
package com.welbera.encrypt;

import android.util.Base64;

/**
 * BASE64编解码（不换行）；参数为null或无法解码时返回null
 */
public class BASE64
{
	public static byte[] base64Encode(byte[] data)
	{
		return data == null ? null : Base64.encode(data, Base64.NO_WRAP);
	}

	public static byte[] base64Decode(byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		try
		{
			return Base64.decode(data, Base64.NO_WRAP);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
