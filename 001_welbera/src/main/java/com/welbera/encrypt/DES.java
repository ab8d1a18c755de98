/*
 * Single-DES encryption and decryption both go through one helper that builds a new Cipher for
 * each call, so no cipher state is shared between calls, and every JCE exception passes to the
 * caller.
 */
package com.welbera.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 单DES，ECB模式，不填充（数据长度须为8的倍数）
 */
public class DES
{
	private static final String ALGORITHM = "DES/ECB/NoPadding";

	public static byte[] encrypt(byte[] data, byte[] key) throws Exception
	{
		return crypt(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws Exception
	{
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key) throws Exception
	{
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(data);
	}
}
