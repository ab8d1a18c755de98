/*
 * Groups a device's serial numbers, software version and parameter, key and list version strings
 * with its DeviceCapability flags, as a plain holder filled through setters.
 */
package com.welbera.transaction;

public class DeviceInfo {
	/**
	 * The six string fields start as empty strings rather than null, so their getters return ""
	 * until set. No setter checks its argument, so null can still be stored.
	 */
	private String deviceSN = "";
	private String hardwareSN = "";
	private String deviceSoftVer = "";
	private String emvParamVersion = "";
	private String publicKeyVersion = "";
	private String blackListVersion = "";
	/**
	 * Unlike the strings, capability has no default and stays null until setCapability runs, so
	 * callers of getCapability must allow for null.
	 */
	private DeviceCapability capability;

	public String getDeviceSN() {
		return deviceSN;
	}

	public void setDeviceSN(String deviceSN) {
		this.deviceSN = deviceSN;
	}

	public String getHardwareSN() {
		return hardwareSN;
	}

	public void setHardwareSN(String hardwareSN) {
		this.hardwareSN = hardwareSN;
	}

	public String getEmvParamVersion() {
		return emvParamVersion;
	}

	public void setEmvParamVersion(String emvParamVersion) {
		this.emvParamVersion = emvParamVersion;
	}

	public String getPublicKeyVersion() {
		return publicKeyVersion;
	}

	public void setPublicKeyVersion(String publicKeyVersion) {
		this.publicKeyVersion = publicKeyVersion;
	}

	public String getBlackListVersion() {
		return blackListVersion;
	}

	public void setBlackListVersion(String blackListVersion) {
		this.blackListVersion = blackListVersion;
	}

	public String getDeviceSoftVer() {
		return deviceSoftVer;
	}

	public void setDeviceSoftVer(String deviceSoftVer) {
		this.deviceSoftVer = deviceSoftVer;
	}

	public DeviceCapability getCapability() {
		return capability;
	}

	public void setCapability(DeviceCapability capability) {
		this.capability = capability;
	}
}
