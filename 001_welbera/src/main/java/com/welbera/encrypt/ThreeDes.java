/*
 * Implements SymmetricalEncryption with two-key triple DES. String inputs are parsed as hex into
 * bytes. Byte inputs first go through the superclass method of the same name. A shared helper then
 * expands the 16-byte key to 24 bytes and runs the cipher. A wrong key length, and any cipher
 * failure, come out as IllegalArgumentException.
 */
package com.welbera.encrypt;

import com.welbera.util.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 三重DES（双倍长密钥K1K2，按K1K2K1运算），ECB模式，不填充
 */
public class ThreeDes extends SymmetricalEncryption
{
	private static final String ALGORITHM = "DESede/ECB/NoPadding";

	/**
	 * 密钥与数据均为十六进制字符串
	 */
	@Override
	public byte[] encrypt(String strKey, String strSrc)
	{
		return encrypt(Util.StringToBytes(strKey), Util.StringToBytes(strSrc));
	}

	@Override
	public byte[] decrypt(String strKey, String strSrc)
	{
		return decrypt(Util.StringToBytes(strKey), Util.StringToBytes(strSrc));
	}

	@Override
	public byte[] encrypt(byte[] keybyte, byte[] src)
	{
		super.encrypt(keybyte, src);
		return crypt(Cipher.ENCRYPT_MODE, keybyte, src);
	}

	@Override
	public byte[] decrypt(byte[] keybyte, byte[] src)
	{
		super.decrypt(keybyte, src);
		return crypt(Cipher.DECRYPT_MODE, keybyte, src);
	}

	private byte[] crypt(int mode, byte[] keybyte, byte[] src)
	{
		if (keybyte.length != 16)
		{
			throw new IllegalArgumentException("key length must be 16");
		}
		try
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			// The 24-byte key is K1K2 followed by K1 again, so DESede runs K1K2K1; for example,
			// key bytes 00..0F become 00..0F followed by 00..07.
			cipher.init(mode, new SecretKeySpec(Util.concat(keybyte, Util.subbytes(keybyte, 0, 8)), "DESede"));
			return cipher.doFinal(src);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
