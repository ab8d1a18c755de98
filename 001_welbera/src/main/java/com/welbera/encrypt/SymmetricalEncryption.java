/*
 * Base type for symmetric ciphers that take string or byte-array keys and data.
 */
package com.welbera.encrypt;

public abstract class SymmetricalEncryption
{
	public abstract byte[] decrypt(String strKey, String strSrc);
	
	public abstract byte[] encrypt(String strKey, String strSrc);
	
	/**
	 * Only validates: a null or empty key or source throws IllegalArgumentException, and valid
	 * input returns null, so real results come from subclass overrides.
	 */
	public byte[] encrypt(byte[] keybyte, byte[] src) 
	{
		if((keybyte == null)||(src == null))
		{
			throw new IllegalArgumentException("Argument must be not null");
		}
		else if((keybyte.length == 0)||(src.length == 0))
		{
			throw new IllegalArgumentException("Argument must be not empty");
		}
		return null;
	}
	
	public byte[] decrypt(byte[] keybyte, byte[] src) 
	{
		if((keybyte == null)||(src == null))
		{
			throw new IllegalArgumentException("Argument must be not null");
		}
		else if((keybyte.length == 0)||(src.length == 0))
		{
			throw new IllegalArgumentException("Argument must be not empty");
		}
		return null;
	}
}
