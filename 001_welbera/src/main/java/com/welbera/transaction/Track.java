/*
 * Holds the data from reading a card's tracks. It stores up to three plain tracks, one combined
 * encrypted track and three per-track encrypted forms as byte arrays, plus owner name, expiry date
 * and service code as strings. All fields start null and change only through their setters, with
 * arrays kept by reference. toString lists all ten fields, one per line: byte arrays go through
 * Util.BytesToString and strings are concatenated directly.
 */
package com.welbera.transaction;

import com.welbera.util.Util;

public class Track {
	private byte[] track1;
	private byte[] track2;
	private byte[] track3;
	/**
	 * encryptedTrack is a separate field from encryptedTrack1 to encryptedTrack3. Nothing here
	 * keeps them consistent, so a caller may fill the combined form, the per-track forms or both.
	 */
	private byte[] encryptedTrack;
	private byte[] encryptedTrack1;
	private byte[] encryptedTrack2;
	private byte[] encryptedTrack3;
	private String ownerName;
	private String expiryDate;
	private String serviceCode;

	@Override
	public String toString() {
		// Unlike DeviceCapability.toString, the last line (serviceCode) has no trailing newline. A
		// null string field prints as the text null.
		return "track1:" + Util.BytesToString(track1) + "\n" + "track2:" + Util.BytesToString(track2) + "\n" +
			   "track3:" + Util.BytesToString(track3) + "\n" + "encryptedTrack:" + Util.BytesToString(encryptedTrack) + "\n" +
			   "encryptedTrack1:" + Util.BytesToString(encryptedTrack1) + "\n" + "encryptedTrack2:" + Util.BytesToString(encryptedTrack2) + "\n" +
			   "encryptedTrack3:" + Util.BytesToString(encryptedTrack3) + "\n" + "ownerName:" + ownerName + "\n" +
			   "expiryDate:" + expiryDate + "\n" + "serviceCode:" + serviceCode;
	}

	public void setTrack1(byte[] track1) {
		this.track1 = track1;
	}

	public byte[] getTrack1() {
		return this.track1;
	}

	public void setTrack2(byte[] track2) {
		this.track2 = track2;
	}

	public byte[] getTrack2() {
		return this.track2;
	}

	public void setTrack3(byte[] track3) {
		this.track3 = track3;
	}

	public byte[] getTrack3() {
		return this.track3;
	}

	public void setEncryptedTrack(byte[] encryptedTrack) {
		this.encryptedTrack = encryptedTrack;
	}

	public byte[] getEncryptedTrack() {
		return this.encryptedTrack;
	}

	public void setEncryptedTrack1(byte[] encryptedTrack1) {
		this.encryptedTrack1 = encryptedTrack1;
	}

	public byte[] getEncryptedTrack1() {
		return this.encryptedTrack1;
	}

	public void setEncryptedTrack2(byte[] encryptedTrack2) {
		this.encryptedTrack2 = encryptedTrack2;
	}

	public byte[] getEncryptedTrack2() {
		return this.encryptedTrack2;
	}

	public void setEncryptedTrack3(byte[] encryptedTrack3) {
		this.encryptedTrack3 = encryptedTrack3;
	}

	public byte[] getEncryptedTrack3() {
		return this.encryptedTrack3;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerName() {
		return this.ownerName;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getExpiryDate() {
		return this.expiryDate;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getServiceCode() {
		return this.serviceCode;
	}
}
