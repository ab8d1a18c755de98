/*
 * Holds eight independent yes/no flags for the features a device reports, each with a plain getter
 * and setter. Nothing links one flag to another. Every flag starts false because Java
 * zero-initialises boolean fields, so a new instance reports no feature until its setter is
 * called. toString writes each flag as a name:value line.
 */
package com.welbera.transaction;

public class DeviceCapability {
	/**
	 * Because the fields keep their "is" prefix, the accessors are named like isSupportAudio and
	 * setSupportAudio. JavaBeans introspection derives the property name supportAudio from them.
	 */
	private boolean isSupportAudio;
	private boolean isSupportBlueTooth;
	private boolean isSupportUSB;
	private boolean isSupportMagCard;
	private boolean isSupportICCard;
	private boolean isSupportRFCard;
	private boolean isSupportPrint;
	private boolean isSupportElecSign;

	public boolean isSupportAudio() {
		return isSupportAudio;
	}

	public void setSupportAudio(boolean isSupportAudio) {
		this.isSupportAudio = isSupportAudio;
	}

	public boolean isSupportBlueTooth() {
		return isSupportBlueTooth;
	}

	public void setSupportBlueTooth(boolean isSupportBlueTooth) {
		this.isSupportBlueTooth = isSupportBlueTooth;
	}

	public boolean isSupportUSB() {
		return isSupportUSB;
	}

	public void setSupportUSB(boolean isSupportUSB) {
		this.isSupportUSB = isSupportUSB;
	}

	public boolean isSupportMagCard() {
		return isSupportMagCard;
	}

	public void setSupportMagCard(boolean isSupportMagCard) {
		this.isSupportMagCard = isSupportMagCard;
	}

	public boolean isSupportICCard() {
		return isSupportICCard;
	}

	public void setSupportICCard(boolean isSupportICCard) {
		this.isSupportICCard = isSupportICCard;
	}

	public boolean isSupportRFCard() {
		return isSupportRFCard;
	}

	public void setSupportRFCard(boolean isSupportRFCard) {
		this.isSupportRFCard = isSupportRFCard;
	}

	public boolean isSupportPrint() {
		return isSupportPrint;
	}

	public void setSupportPrint(boolean isSupportPrint) {
		this.isSupportPrint = isSupportPrint;
	}

	public boolean isSupportElecSign() {
		return isSupportElecSign;
	}

	public void setSupportElecSign(boolean isSupportElecSign) {
		this.isSupportElecSign = isSupportElecSign;
	}

	@Override
	public String toString() {
		// Every line, including the last, ends in a newline. A fresh instance prints eight lines
		// of the form isSupportAudio:false.
		return "isSupportAudio:" + isSupportAudio + "\n" + "isSupportBlueTooth:" + isSupportBlueTooth + "\n" +
			   "isSupportUSB:" + isSupportUSB + "\n" + "isSupportMagCard:" + isSupportMagCard + "\n" +
			   "isSupportICCard:" + isSupportICCard + "\n" + "isSupportRFCard:" + isSupportRFCard + "\n" +
			   "isSupportPrint:" + isSupportPrint + "\n" + "isSupportElecSign:" + isSupportElecSign + "\n";
	}
}
