package com.welbera.encrypt;

public class MD5 extends DigitalSignature
{
	private static final String ALGORITHM = "MD5";
	
	/**
	 * 加密
	 * @param  b
	 * @return byte[]
	 */
	@Override
	public byte[] encrypt(byte[] b)
	{
		return encrypt(b, ALGORITHM);
	}
	
	/**
	 * 加密
	 * @param  b
	 * @return String
	 */
	@Override
	public String encryptToHexString(byte[] b)
	{
		return encryptToHexString(b, ALGORITHM);
	}
	
	/**
	 * 加密
	 * @param  fileUrl
	 * @return byte[]
	 */
	@Override
	public byte[] encryptFile(String fileUrl)
	{
		return encryptFile(fileUrl, ALGORITHM);
	}
	
	/**
	 * 加密
	 * @param  fileUrl
	 * @return String
	 */
	@Override
	public String encryptFileToHexString(String fileUrl)
	{
		return encryptFileToHexString(fileUrl, ALGORITHM);
	}
}
