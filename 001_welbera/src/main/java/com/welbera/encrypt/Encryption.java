/*
 * Wraps MD5 hashing, single DES, triple DES with a 16-byte key, and Base64 coding behind
 * byte-array methods that return null to signal failure. Each DES and triple DES call checks its
 * arguments in a fixed order (data null, key null, data length, key length), delegates to DES,
 * ThreeDes or BASE64, and trims the output to the input block length. The reason for a null result
 * is left in errCode and errMsg for the caller to read afterwards through the getters, so calls
 * from several threads on one instance would overwrite each other's error fields.
 */
package com.welbera.encrypt;

import com.welbera.util.Util;

/*
 * 错误码：
 * 0	成功
 * 62016	data null
 * 62017	key null
 * 62018	data length error
 * 62019	key length error
 * 62020	exception
 * 62021	parameter error
 */

public class Encryption {
	/**
	 * Hold the outcome of the most recent failed call. Successful calls never reset them, so after
	 * a success they still show the earlier failure, or 0 and empty text if none occurred. Check
	 * the returned array for null before reading them.
	 */
	private String errMsg = "";
	private int errCode;
	
	/**
	 * Creates a fresh MD5 per call and returns its 16-byte digest. DigitalSignature yields null
	 * for null data or a failed MessageDigest lookup, and no error code is recorded for that case.
	 */
	public byte[] MD5(byte[] data) {
		MD5 md5 = new MD5();
		byte[] retData = md5.encrypt(data);
		return retData;
	}
	
	/**
	 * Description:
	 * 使用DES算法加密数据（数据和密钥长度必须为8）
	 * return 调用成功返回  加密数据（加密后取前八位数据）
	 * 		 失败 return null
	 */
	public byte[] desEncrypt(byte[] data,byte[] key)
	{
		byte[] retData = null;
		if(null == data)
		{
			errCode = 62016;
			errMsg = "data null";
			retData = null;
		}
		else if(null == key)
		{
			errCode = 62017;
			errMsg = "key null";
			retData = null;
		}
		else if(data.length != 8)
		{
			errCode = 62018;
			errMsg = "data length error";
			retData = null;
		}
		else if(key.length != 8)
		{
			errCode = 62019;
			errMsg = "key length error";
			retData = null;
		}
		else
		{
			try 
			{
				// DES.encrypt takes data first, then key. A null result is reported as 62021
				// rather than as an exception.
				retData = DES.encrypt(data, key);
				if(null == retData)
				{
					errCode = 62021;	//parameter error
					errMsg = "parameter error";
					retData = null;
				}
				else
				{
					// Cutting the output makes the result the same length as the 8-byte input
					// block; for example, a 16-byte output keeps only bytes 0 to 7.
					if(retData.length > 8)
					{
						retData = Util.subbytes(retData, 0, 8);//取前8位保存。
					}
				}
			} 
			catch (Exception e) 
			{
				// Any exception becomes 62020, with errMsg set to the exception's message, which
				// may itself be null.
				e.printStackTrace();
				errCode = 62020;
				errMsg = e.getMessage();
				retData = null;
			}
		}
		return retData;
	}
	
	/**
	 * Description:
	 * 使用DES算法解密数据（数据和密钥长度必须为8）
	 * return  调用成功 return encryption 解密数据 （前八位数据）
	 * 		 失败 return null
	 **/
	public byte[] desDecrypt(byte[] data,byte[] key)
	{
		byte[] retData = null;
		if(null == data)
		{
			errCode = 62016;
			errMsg = "data null";
			retData = null;
		}
		else if(null == key)
		{
			errCode = 62017;
			errMsg = "key null";
			retData = null;
		}
		else if(data.length != 8)
		{
			errCode = 62018;
			errMsg = "data length error";
			retData = null;
		}
		else if(key.length != 8)
		{
			errCode = 62019;
			errMsg = "key length error";
			retData = null;
		}
		else
		{
			try 
			{
				// Decryption uses the same checks and trimming as desEncrypt, so the 8-byte
				// ciphertext from there is the expected input.
				retData = DES.decrypt(data, key);
				if(null == retData)
				{
					errCode = 62021;	//parameter error
					errMsg = "parameter error";
					retData = null;
				}
				else
				{
					if(retData.length > 8)
					{
						retData = Util.subbytes(retData, 0, 8);
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				errCode = 62020;
				errMsg = e.getMessage();
				retData = null;
			}
		}
		return retData;
	}
	
	/**
	 * 使用三重DES算法加密数据（数据为8、16、24位，密钥必须为16位）
	 * 
	 * @param data
	 * @param key
	 * @return byte[]
	 **/
	public byte[] threeDesEncrypt(byte[] data,byte[] key)
	{
		byte[] retData = null;
		if(null == data)
		{
			errCode = 62016;
			errMsg = "data null";
			retData = null;
		}
		else if(null == key)
		{
			errCode = 62017;
			errMsg = "key null";
			retData = null;
		}
		else if((data.length != 8)&&(data.length != 16)&&(data.length != 24))
		{
			errCode = 62018;
			errMsg = "data length error";
			retData = null;
		}
		else if(key.length != 16)
		{
			errCode = 62019;
			errMsg = "key length error";
			retData = null;
		}
		else
		{
			try 
			{
				// ThreeDes.encrypt takes key first and data second, the reverse of DES.encrypt. A
				// new ThreeDes is built for every call.
				ThreeDes threeDes = new ThreeDes();
				retData = threeDes.encrypt(key, data);
				if(null == retData)
				{
					errCode = 62021;	//parameter error
					errMsg = "parameter error";
					retData = null;
				}
				else
				{
					// Output is trimmed to data.length, so 8, 16 or 24 bytes in gives the same
					// count out. For example, a 16-byte block that comes back as 24 bytes keeps
					// its first 16.
					if(retData.length > data.length)
					{
						retData = Util.subbytes(retData, 0, data.length);//取前data.length位保存。
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				errCode = 62020;
				errMsg = e.getMessage();
				retData = null;
			}
		}
		return retData;
	}
	
	/**
	 * 使用三重DES算法解密数据（数据为8、16、24位，密钥必须为16位）
	 * 
	 * @param data
	 * @param key
	 * @return byte[]
	 **/
	public byte[] threeDesDecrypt(byte[] data,byte[] key)
	{
		byte[] retData = null;
		if(null == data)
		{
			errCode = 62016;
			errMsg = "data null";
			retData = null;
		}
		else if(null == key)
		{
			errCode = 62017;
			errMsg = "key null";
			retData = null;
		}
		else if((data.length != 8)&&(data.length != 16)&&(data.length != 24))
		{
			errCode = 62018;
			errMsg = "data length error";
			retData = null;
		}
		else if(key.length != 16)
		{
			errCode = 62019;
			errMsg = "key length error";
			retData = null;
		}
		else
		{
			try 
			{
				ThreeDes threeDes = new ThreeDes();
				// Uses the same key-first argument order as threeDesEncrypt, and the plaintext is
				// trimmed back to the ciphertext's length.
				retData = threeDes.decrypt(key, data);
				if(null == retData)
				{
					errCode = 62021;	//parameter error
					errMsg = "parameter error";
					retData = null;
				}
				else
				{
					if(retData.length > data.length)
					{
						retData = Util.subbytes(retData, 0, data.length);
					}									
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				errCode = 62020;
				errMsg = e.getMessage();
				retData = null;
			}
		}
		return retData;
	}
	
	/**
	 * 使用BASE64进行base64编码
	 * 
	 * @param data
	 * 			需要进行BASE64编码的数据
	 * @return 调用成功 返回 编码后的数据
	 * 		 失败 return null
	 * 错误码1：
	 * 62021	parameter error
	 **/
	public byte[] base64Encode(byte[] data)
	{
		// No null check is made here; a null result from BASE64, for whatever reason, is reported
		// as 62021.
		byte[]  retData = BASE64.base64Encode(data);
		if(null == retData)
		{
			errCode = 62021;
			errMsg = "parameter error";
		}
		return retData;
	}
	
	/**
	 * 使用BASE64进行base64解码
	 * 
	 * @param data
	 * 			需要进行BASE64解码的数据
	 * @return retData
	 *		 	调用成功 return data 解码的数据 
	 * 				     失败 return null
	 * 错误码1：
	 * 62021	parameter error
	 **/

	public byte[] base64Decode(byte[] data)
	{
		byte[] retData = BASE64.base64Decode(data);
		if(null == retData)
		{
			errCode = 62021;
			errMsg = "parameter error";
		}
		return retData;
	}
	
	/**
	 * Returns 0 if no call on this instance has failed yet.
	 */
	public int getErrCode()
	{
		return errCode;
	}
	
	public String getErrMsg()
	{
		return errMsg;
	}

}
