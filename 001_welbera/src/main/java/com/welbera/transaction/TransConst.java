/*
 * Holds a shared status constant.
 */
package com.welbera.transaction;

public class TransConst {
	/**
	 * Zero, the same value an unset int field such as TransResult's errCode holds.
	 */
	public static final int SUCC = 0x00;
}
