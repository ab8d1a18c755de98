/*
 * Provides RSA key building, single-block encryption and decryption with PKCS#1 v1.5 padding, and
 * a segmented mode for data longer than one block. Keys come from decimal modulus and exponent
 * strings, from a Base64 X.509 public key string, from a fresh 1024-bit generator, or from the
 * built-in default pairs used by the one-argument overloads. The static single-block methods
 * validate through checkArgument and return null when it fails. cryptBigData cuts plaintext into
 * 117-byte pieces, encrypts each one to a 128-byte block and concatenates the blocks.
 * decryptBigData reverses this, so both sides depend on a 1024-bit key.
 */
package com.welbera.encrypt;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA 
{
	// 1024位RSA最大加密明文大小
	private static final int INITIALDATA_MAX = 117;
	// 1024位RSA加密后的密文分段大小
	private static final int ENCRYPT_SEPLENGTH = 128;
	
	/**
	 * ECB here means each doFinal call handles a single block. PKCS#1 v1.5 padding takes 11 bytes,
	 * which is why a 128-byte (1024-bit) block carries at most 117 bytes of plaintext.
	 */
	private static final String ALGORITHM = "RSA/ECB/PKCS1Padding";

	private static final String DEFAULT_PRIVATE_EXPONENT = "<PRIVATE_EXPONENT>";
	
	/**
	 * The default moduli and exponents are decimal strings, parsed by BigInteger each time a
	 * default key is requested.
	 */
	private static final String DEFAULT_PRIVATE_MODULUS = "99489489895497491348868555781736333721422192878729860756207701241428769267831178760708897439561871989217147794284640301993998628096748278244849340770644676658960788214192798058552559915783434124768998121212684117103178709757773340674695390998563259744123915170575863627742594911936667618836171022610296114059";
	
	private static final String DEFAULT_PUBLICKEY_EXPONENT = "65537";
	
	private static final String DEFAULT_PUBLICKEY_MODULUS = "118657754604976719947181977085873900999459435601616166007407560958657141225724084355752978239870977149994155920949348583431181474675250558569874758761799641637379807550341691442329700921142396694455392099789954616354114559085071880924240253421700038251150377870135881143688305201461509807026670166932247506769";
	/**
	 * 生成密钥
	 * 
	 * @return KeyPair
	 * @throws NoSuchAlgorithmException 
	 */
	public KeyPair generateKey() throws NoSuchAlgorithmException
	{
			KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
			// A 1024-bit key gives a 128-byte modulus, matching the 117 and 128 segment sizes used
			// by the big-data methods.
			keyPairGen.initialize(1024, new SecureRandom());
			KeyPair keyPair = keyPairGen.generateKeyPair();
			return keyPair;
	}
	
	/**
	 * 生成公钥
	 * 
	 * @param modulus,public_exponent
	 * @return PublicKey
	 */
	public PublicKey getPublicKey(String modulus, String publicExponent) throws Exception 
	{
		// Both strings are read as base-10 integers. Only the modulus is trimmed, so whitespace
		// around the exponent makes BigInteger throw NumberFormatException.
		BigInteger m = new BigInteger(modulus.trim());
		BigInteger e = new BigInteger(publicExponent);
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(keySpec);
		return publicKey;
	}

	/**
	 * 生成私钥
	 * 
	 * @param modulus,private_exponent
	 * @return PrivateKey
	 * 
	 */
	
	public PrivateKey getPrivateKey(String modulus, String privateExponent) throws Exception
	{
		// Uses the same decimal parsing as getPublicKey. The key is built from the modulus and
		// private exponent alone, without CRT values.
		BigInteger m = new BigInteger(modulus.trim());
		BigInteger e = new BigInteger(privateExponent);
		RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(m, e);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
		return privateKey;
	}
	
	/**
	 * 公钥加密
	 * 
	 * @param text
	 * @return 成功时为加密后的数据， 失败 null
	 */
	 
	public static byte[] publicKeyCrypt(byte[] text) throws Exception
	{	
		// Builds a new default public key on every call. The result is null when text is null or
		// empty.
		PublicKey publicKey = getDefaultPublicKey();
		return publicKeyCrypt(text, publicKey);
	}
	
	
	/**
	 * 公钥解密
	 * 
	 * @param text 加密后的数据
	 * @return 解密之后的数据
	 */
	
	public static byte[] publicKeyDescrypt(byte[] text) throws Exception
	{
		// Decrypting with the public key undoes a privateKeyCrypt done with the matching private
		// key.
		PublicKey publicKey = getDefaultPublicKey();
		return publicKeyDecrypt(text,publicKey);		
	}
	
	/**
	 * 得到默认的公钥
	 * @return PublicKey
	 * 			RSA公钥
	 * @throws Exception
	 */
	private static PublicKey getDefaultPublicKey() throws Exception
	{
			PublicKey publicKey = null;
			// getPublicKey is an instance method, so a throwaway RSA object is created to reach
			// it.
			RSA rsa = new RSA();
			publicKey = rsa.getPublicKey(DEFAULT_PUBLICKEY_MODULUS,DEFAULT_PUBLICKEY_EXPONENT);
		return publicKey;
	}
	
	/**
	 * 私钥加密
	 * 
	 * @param text
	 * @return 生成的加密数据
	 */
	
	public static byte[] privateKeyCrypt(byte[] text) throws Exception
	{
		PrivateKey privateKey = getDefaultPrivateKey();
		return privateKeyCrypt(text,privateKey);
	}
	
	/**
	 * 私钥解密
	 * 
	 * @param text
	 * @return 解密之后的数据
	 */
	
	public static byte[] privateKeyDescrypt(byte[] text) throws Exception
	{
		PrivateKey privateKey = getDefaultPrivateKey();
		return privateKeyDescrypt(text,privateKey);
	}
	
	/**
	 * 得到默认的私钥
	 * @return PrivateKey
	 * 			RSA私钥
	 * @throws Exception
	 */
	private static PrivateKey getDefaultPrivateKey() throws Exception
	{
		PrivateKey privateKey = null;
		RSA rsa = new RSA();
		privateKey = rsa.getPrivateKey(DEFAULT_PRIVATE_MODULUS, DEFAULT_PRIVATE_EXPONENT);
		return privateKey;
	}
	
//	生成加密的密文包括公钥加密,公钥解密,私钥加密,私钥解密	
	public static byte[] publicKeyCrypt(byte[] text, PublicKey pubRSA) throws Exception
	{
		byte[] retData = null;
		// On false, checkArgument has already printed the reason and the method returns null. A
		// plaintext longer than one block (117 bytes for a 1024-bit key) makes doFinal throw
		// instead.
		if (checkArgument(text, pubRSA)) 
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, pubRSA);
			retData = cipher.doFinal(text);		
		}
		return retData;
	}
	
	/**
	 * The method is generic only so that any key object can be null-checked. It prints a message
	 * and returns false for a null argument or empty text, and returns true otherwise.
	 */
	private static <T> boolean checkArgument(byte[] text, T pubRSA)
	{
		boolean retData = false;
		if ((text == null) ||(pubRSA==null))
		{
			System.out.println("Argument must be not null");
		}
		else if (text.length == 0) 
		{
			System.out.println("Argument must be not empty");
		} 
		else
		{
			retData = true;
		}

		return retData;
	}
	
	public static byte[] publicKeyDecrypt(byte[] text, PublicKey pubRSA) throws Exception
	{
		byte[] retData = null;
		if (checkArgument(text, pubRSA)) 
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, pubRSA);
			retData = cipher.doFinal(text);		
		}
		return retData;		
	}
	
	public static byte[] privateKeyCrypt(byte[] text, PrivateKey priRSA) throws Exception
	{
		byte[] retData = null;
		if (checkArgument(text,priRSA)) 
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, priRSA);
			retData = cipher.doFinal(text);		
		}
		return retData;
	}
	
	public static byte[] privateKeyDescrypt(byte[] text, PrivateKey priRSA) throws Exception
	{
		byte[] retData = null;
		if (checkArgument(text,priRSA)) 
		{
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, priRSA);
			retData = cipher.doFinal(text);		
		}
		return retData;
	}
//	以下对公钥私钥以及数据内容长度没有限制
	/**
	 * 使用默认公钥对超大明文数据进行加密 
	 * 
	 * @param data
	 * 			要加密的超大明文数据 
	 * @return byte[] 
	 * 			调用成功 return encryption 加密后的密文 
	 * 		失败 return null 
	 * @throws Exception
	 */
	 
	public byte[] publicKeyCryptBigData(byte[] data) throws Exception
	{
		// Output from this method decrypts with privateKeyDecryptBigData under the matching
		// private key.
		PublicKey publicKey = getDefaultPublicKey();
		return publicKeyCryptBigData(data,publicKey);
	}
	
	/**
	 * 使用指定公钥对超大明文数据进行加密 
	 * 
	 * @param data
	 * 			要加密的超大明文数据 
	 * @param publicKey
	 * 		 	公钥
	 * @return byte[] 
	 * 			调用成功 return encryption 加密后的密文 
	 * 		失败 return null 
	 * @throws Exception
	 */
	public byte[] publicKeyCryptBigData(byte[] data,PublicKey publicKey) throws Exception
	{
		return cryptBigData(data,publicKey);
	}
	
	/**
	 * 使用默认公钥对超大密文数据进行解密 
	 * 
	 * @param data
	 * 			需要进行解密的超大密文数据
	 * @return byte[]
	 * 			调用成功return encryption 解密后的明文数据
	 * 		失败 return null
	 * @throws Exception
	 */
	
	public byte[] publicKeyDecryptBigData(byte[] data) throws Exception 
	{
		PublicKey publicKey = getDefaultPublicKey();
		return publicKeyDecryptBigData(data, publicKey); 
	}
	/**
	 * 使用指定公钥对超大密文数据进行解密 
	 * 
	 * @param data
	 * 			需要进行解密的超大密文数据
	 * @return byte[]
	 * 			调用成功return encryption 解密后的明文数据
	 * 		失败 return null
	 * @throws Exception
	 */
	public byte[] publicKeyDecryptBigData(byte[] data,PublicKey publicKey) throws Exception
	{
		return decryptBigData(data,publicKey);
	}
	
		/**
		 * 分段解密大数据
		 * @param data
		 * 			待解密的数据源
		 * @param key
		 * 			公钥或私钥
		 * @return byte[]
		 * 			调用成功 return encryption解密后的明文数据
		 * 		失败 return null
		 * @throws Exception
		 */
		
		private <T> byte[] decryptBigData(byte[] data,T key) throws Exception
		{
			byte[] decrypted = null;
			if (checkArgument(data,key)) 
			{
				int inputLen = data.length;
				// Only whole 128-byte blocks are counted; for example, 384 bytes gives a divisor
				// of 3. Each block is then decrypted on its own through decryptData.
				int divisor = inputLen / ENCRYPT_SEPLENGTH;
				byte[][] decryptData = new byte[divisor][ENCRYPT_SEPLENGTH];
				byte[][] arrRSADescrypt = new byte[divisor][];
				/**
				 * 解密后的数据长度
				 */
				int length = 0;
				for (int i = 0; i < divisor; i++) 
				{ 
					System.arraycopy(data,i*ENCRYPT_SEPLENGTH,decryptData[i],0,ENCRYPT_SEPLENGTH);
					// decryptData chooses public or private decryption from the key's runtime
					// type.
					arrRSADescrypt[i] = decryptData(decryptData[i],key);
					length += arrRSADescrypt[i].length;
				}
				decrypted = new byte[length];
				int startLen = 0;
				// Every block except the last is copied to offset i*117, which relies on each of
				// them decrypting to exactly 117 bytes, as cryptBigData produces. In the 384-byte
				// example the blocks yield 117, 117 and 66 bytes, landing at 0, 117 and 234 for
				// 300 bytes in total.
				for (int i = 0; i < divisor-1; i++)
				{
					System.arraycopy(arrRSADescrypt[i], 0, decrypted, i*INITIALDATA_MAX,INITIALDATA_MAX);
					startLen+=INITIALDATA_MAX;
				}
				// The last block fills whatever remains of length, which covers a short final
				// segment.
				System.arraycopy(arrRSADescrypt[divisor-1],0,decrypted,startLen,length-startLen);				
			}
			return decrypted;
		}
		
		private <T> byte[] decryptData(byte[] data,T key) throws Exception
		{
			byte[] retData = null;
			// A key that is neither a PublicKey nor a PrivateKey leaves retData null.
			if (key instanceof PublicKey) 
			{
				retData = publicKeyDecrypt(data,(PublicKey)key);
			} 
			else if (key instanceof PrivateKey) 
			{
				retData = privateKeyDescrypt(data,(PrivateKey)key);
			}
			return retData;
		}
		
		/**
		 * 使用默认私钥对超大明文数据进行加密 
		 * 
		 * @param data
		 * 			要加密的超大明文数据 
		 * @return byte[] 
		 * 			调用成功 return encryption 加密后的密文 
		 * 			失败 return null 
		 * @throws Exception
		 */
		
		public byte[] privateKeyCryptBigData(byte[] data) throws Exception
		{
			PrivateKey privateKey = getDefaultPrivateKey();
			return privateKeyCryptBigData(data,privateKey); 
		}
		/**
		 * 使用指定私钥对超大明文数据进行加密 
		 * 
		 * @param data
		 * 		要加密的超大明文数据 
		 * @return byte[]
		 * 		调用成功 return encryption 加密后的密文 
		 * 		失败 return null 
		 * @throws Exception
		 */
		
		public byte[] privateKeyCryptBigData(byte[] data,PrivateKey privateKey) throws Exception
		{
			return cryptBigData(data,privateKey); 
		}
		private <T> byte[] cryptBigData(byte[] data,T key) throws Exception
		{
			byte[] reteryption = null;
			if (checkArgument(data,key)) 
			{
				//明文的长度
				int inputLen = data.length;
				//确定要分几段
				int num = (inputLen + INITIALDATA_MAX - 1)/INITIALDATA_MAX;
				// The count above is a ceiling division; for example, 300 bytes gives
				// (300+116)/117 = 3 segments of 117, 117 and 66 bytes.
				byte[][] arrData = new byte[num][];//用于保存每段的明文
				int i = 0,startSize=0;//startSize为已分段的明文长度
				for (i = 0; i < num-1; i++) 
				{
					arrData[i] = new byte[INITIALDATA_MAX];
					System.arraycopy(data,i*INITIALDATA_MAX,arrData[i],0,INITIALDATA_MAX);
					startSize += INITIALDATA_MAX;
				}
				// After the loop i equals num-1, so the last segment takes the remaining 1 to 117
				// bytes; for 300 bytes that is 66.
				arrData[i] = new byte[inputLen - startSize];
				System.arraycopy(data, startSize,arrData[i], 0,inputLen - startSize);
				// Each row is replaced by cryptData's result, so the preallocated 128-byte rows
				// are not what ends up stored.
				byte[][] arrRSACrypt = new byte[num][ENCRYPT_SEPLENGTH] ;

				for ( i = 0; i < num; i++)
				{
					arrRSACrypt[i] = cryptData(arrData[i],key);
				}

				// With a 1024-bit key each encrypted block has the full 128-byte modulus length,
				// so 3 segments give 384 bytes even though the last segment is short.
				reteryption = new byte[num*ENCRYPT_SEPLENGTH];
				for (i = 0; i < num; i++)
				{
					System.arraycopy(arrRSACrypt[i],0,reteryption,i*ENCRYPT_SEPLENGTH,ENCRYPT_SEPLENGTH);
				}
				
			}
			return reteryption; 
		}
		
		
		private <T> byte[] cryptData(byte[] data,T key) throws Exception
		{
			byte[] retData = null;
			// Encrypts with the private key when given one and otherwise with a public key. Any
			// other key type leaves the result null.
			if (key instanceof PrivateKey) 
			{
				retData = privateKeyCrypt(data,(PrivateKey)key);
			} 
			else if (key instanceof PublicKey) 
			{
				retData = publicKeyCrypt(data, (PublicKey)key);
			}
			return retData;
		}
		
		/**
		 * 使用默认私钥对超大密文数据进行解密 
		 * 
		 * @param data
		 * 			需要进行解密的密文数据 
		 * @return byte[] 
		 * 			调用成功 return encryption 解密后的数据 
		 * 		失败 return null 
		 * @throws Exception
		 */
		
		public byte[] privateKeyDecryptBigData(byte[] data) throws Exception 
		{
			PrivateKey privateKey = getDefaultPrivateKey();
			return privateKeyDecryptBigData(data,privateKey);
		}
		/**
		 * 使用指定私钥对超大密文数据进行解密 
		 * 
		 * @param data
		 * 			需要进行解密的密文数据 
		 * @return byte[] 
		 * 			调用成功 return encryption 解密后的数据 
		 * 		失败 return null 
		 * @throws Exception
		 */
		public byte[] privateKeyDecryptBigData(byte[] data,PrivateKey privateKey) throws Exception
		{
			return decryptBigData(data,privateKey);
		}
	
	/**
	 * 根据key生成一个公钥对象
	 * 
	 * @param key
	 * 			理论上是一个长这样的字符串:用BASE64编码格式生成的一个字符串
	 * @return公钥对象
	 */
	public PublicKey getPubKeyFromString(String key)
	{
		PublicKey publicKey = null;
		try 
		{
			byte[] keyBytes;
			// Decodes the Base64 text into DER bytes, which X509EncodedKeySpec reads as a
			// SubjectPublicKeyInfo structure.
			keyBytes=Base64.decode(key,Base64.DEFAULT);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec (keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(keySpec);
		}
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e) 
		{
			e.printStackTrace();
		}	
		// Returns null when the RSA algorithm is unavailable or the bytes are not a valid X.509
		// public key. A malformed Base64 string instead throws IllegalArgumentException from
		// Base64.decode.
		return publicKey;
	}
}
