package com.welbera.encrypt;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public abstract class DigitalSignature
{
	private static char[] hexChars = 
	{ 
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' 
	};
	
	/**
	 * 加密
	 * @param  str
	 * @return byte[]
	 */
	public byte[] encrypt(String str)
	{
		return str == null ? null : encrypt(str.getBytes());
	}
	
	/**
	 * 加密
	 * @param  str
	 * @return String
	 */
	public String encryptToHexString(String str)
	{
		return str == null ? null : encryptToHexString(str.getBytes());
	}
	
	/**
	 * 加密
	 * @param  b
	 * @return byte[]
	 */
	protected byte[] encrypt(byte[] b, String algorithm)
	{
		byte[] bs = null;
		if(b != null)
		{
			try 
			{
				MessageDigest mdTemp = MessageDigest.getInstance(algorithm);
				mdTemp.update(b);
				bs = mdTemp.digest();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}
		return bs;
	}
	
	/**
	 * 加密
	 * @param  b
	 * @return String
	 */
	protected String encryptToHexString(byte[] b, String algorithm)
	{
		byte[] md = encrypt(b, algorithm);
		return md == null ? null : toHexString(md);
	}
	
	/**
	 * 加密
	 * @param  fileUrl
	 * @return byte[]
	 */
	protected byte[] encryptFile(String fileUrl, String algorithm)
	{
		byte[] bs = null;
		if(fileUrl != null)
		{
			try 
			{
				InputStream fis;
				fis = new FileInputStream(fileUrl);
				MessageDigest md5 = MessageDigest.getInstance(algorithm);
				int input;
				while ((input = fis.read()) != -1) 
				{
					md5.update((byte) input);
				}
				fis.close();
				return md5.digest();
			} 
			catch (Exception e) 
			{	
				System.out.println("error");	
			} 
		}
		return bs;
	}
	
	/**
	 * 加密
	 * @param  fileUrl
	 * @return String
	 */
	protected String encryptFileToHexString(String fileUrl, String algorithm)
	{
		byte[] md = encryptFile(fileUrl, algorithm);
		return md == null ? null : toHexString(md);
	}
	
	/**
	 * 转二进制到HexString
	 * @param  b
	 * @return
	 */
	private static String toHexString(byte[] b) 
	{
		char[] chars = new char[b.length * 2];
	    for (int i = 0, k = 0; i < b.length; i++) 
	    {
	      chars[k++] = hexChars[(b[i] >>> 4) & 0xf];
	      chars[k++] = hexChars[b[i] & 0xf];
	    }
	    return new String(chars);
	  }
	
	/**
	 * 加密
	 * @param  data
	 * @return byte[]
	 */
	public abstract byte[] encrypt(byte[] data);
		
	/**
	 * 加密
	 * @param  data
	 * @return String
	 */
	public abstract String encryptToHexString(byte[] data);
		
	/**
	 * 加密
	 * @param  fileUrl
	 * @return byte[]
	 */
	public abstract byte[] encryptFile(String fileUrl);
		
	/**
	 * 加密
	 * @param  fileUrl
	 * @return String
	 */
	public abstract String encryptFileToHexString(String fileUrl);
}
