/*
 * Decodes a vendor-specific byte block into a serial string, a model name, a backplane location
 * and a node-serial flag. The constructor stores the array and blanks the strings, so parseVsData
 * must run before the getters or toString give real values. A null array or a version byte other
 * than 1 or 2 makes parsing return false and leaves every field untouched.
 */
package com.selsario.solaris.lib.ses;

public class VendorSpecificData {

	private byte[]	vsData;
	private String	deviceSerial;
	private String	deviceModel;
	private String	bkpLocation;
	/**
	 * Set true by a version-2 parse when byte 8 is '-'. Parsing never resets it, so it stays true
	 * across later calls unless setNodeSerialPresent clears it.
	 */
	private boolean	nodeSerialPresent;

	public VendorSpecificData(byte[] vs) {
		setVsData(vs);

		deviceSerial = "";
		deviceModel = "";
		bkpLocation = "";
	}

	public byte[] getVsData() {
		return vsData;
	}

	public void setVsData(byte[] vsData) {
		this.vsData = vsData;
	}

	/**
	 * Parse the device serial, model and backplane location from the array of
	 * bytes stored in vsData.
	 * 
	 * @return true if the data version is supported and was parsed
	 */
	public boolean parseVsData() {
		boolean supported = false;

		if (vsData == null) {
			return supported;
		}

		// Byte 0 is read with no length check, so an empty array throws
		// ArrayIndexOutOfBoundsException. Bytes 1 to 4 are also read unchecked, so a supported
		// block needs at least five bytes, and eight for version 2.
		byte vsDataVersion = vsData[0];
		int snPart = 0;
		int snYearPart;
		int snMonthPart;

		// Only support version 1 and version 2.
		if (vsDataVersion != 0x01 && vsDataVersion != 0x02) {
			return supported;
		}

		// This is a big-endian 16-bit number, and masking with 0xff stops sign extension. For
		// example, bytes 0x01 and 0x2C give 256 + 44 = 300, so the serial is 300.
		snPart = ((vsData[1] & 0xff) << 8) + (vsData[2] & 0xff);
		deviceSerial = Integer.toString(snPart);

		// Codes 0x01 to 0x2A each map to a fixed name; any other value, zero included, gives
		// Unknown.
		if (vsData[3] == 0x01) {
			deviceModel = "ES2400";
		}
		else if (vsData[3] == 0x02) {
			deviceModel = "ES4000";
		}
		else if (vsData[3] == 0x03) {
			deviceModel = "ES4100";
		}
		else if (vsData[3] == 0x04) {
			deviceModel = "ES2300";
		}
		else if (vsData[3] == 0x05) {
			deviceModel = "ES2130";
		}
		else if (vsData[3] == 0x06) {
			deviceModel = "ES3800";
		}
		else if (vsData[3] == 0x07) {
			deviceModel = "ES4800";
		}
		else if (vsData[3] == 0x07) {
			deviceModel = "ES4800";
		}
		else if (vsData[3] == 0x08) {
			deviceModel = "J1100";
		}
		else if (vsData[3] == 0x09) {
			deviceModel = "J2100";
		}
		else if (vsData[3] == 0x0A) {
			deviceModel = "ES2800";
		}
		else if (vsData[3] == 0x0B) {
			deviceModel = "ES2840";
		}
		else if (vsData[3] == 0x0C) {
			deviceModel = "ES4140";
		}
		else if (vsData[3] == 0x0D) {
			deviceModel = "ESH-25";
		}
		else if (vsData[3] == 0x0E) {
			deviceModel = "ESH-35";
		}
		else if (vsData[3] == 0x0F) {
			deviceModel = "ESH-20";
		}
		else if (vsData[3] == 0x10) {
			deviceModel = "ESH-65";
		}
		else if (vsData[3] == 0x11) {
			deviceModel = "ESF-10";
		}
		else if (vsData[3] == 0x12) {
			deviceModel = "ESF-25";
		}
		else if (vsData[3] == 0x13) {
			deviceModel = "ESF-50";
		}
		else if (vsData[3] == 0x14) {
			deviceModel = "ESF-145";
		}
		else if (vsData[3] == 0x15) {
			deviceModel = "ESF-5";
		}
		else if (vsData[3] == 0x16) {
			deviceModel = "HE-25";
		}
		else if (vsData[3] == 0x17) {
			deviceModel = "HE-50";
		}
		else if (vsData[3] == 0x18) {
			deviceModel = "FE-5";
		}
		else if (vsData[3] == 0x19) {
			deviceModel = "FE-10";
		}
		else if (vsData[3] == 0x1A) {
			deviceModel = "FE-25";
		}
		else if (vsData[3] == 0x1B) {
			deviceModel = "FE-50";
		}
		else if (vsData[3] == 0x1C) {
			deviceModel = "E3U-25";
		}
		else if (vsData[3] == 0x1D) {
			deviceModel = "E3U-50";
		}
		else if (vsData[3] == 0x1E) {
			deviceModel = "E2U-5";
		}
		else if (vsData[3] == 0x1F) {
			deviceModel = "E2U-10";
		}
		else if (vsData[3] == 0x20) {
			deviceModel = "E2U-25";
		}
		else if (vsData[3] == 0x21) {
			deviceModel = "E2U-50";
		}
		else if (vsData[3] == 0x22) {
			deviceModel = "FE-100";
		}
		else if (vsData[3] == 0x23) {
			deviceModel = "FE-200";
		}
		else if (vsData[3] == 0x24) {
			deviceModel = "FE-300";
		}
		else if (vsData[3] == 0x25) {
			deviceModel = "FE-600";
		}
		else if (vsData[3] == 0x26) {
			deviceModel = "F2U-100";
		}
		else if (vsData[3] == 0x27) {
			deviceModel = "F2U-200";
		}
		else if (vsData[3] == 0x28) {
			deviceModel = "F4U-300";
		}
		else if (vsData[3] == 0x29) {
			deviceModel = "F4U-600";
		}
		else if (vsData[3] == 0x2A) {
			deviceModel = "FE-400";
		}
		else {
			deviceModel = "Unknown";
		}

		// The (byte) casts are needed because Java bytes are signed: as an int, 0xF1 is 241 and
		// would never equal a byte. Unmatched codes become 00.
		if (vsData[4] == (byte) 0xF1) {
			bkpLocation = "F1";
		}
		else if (vsData[4] == (byte) 0xF2) {
			bkpLocation = "F2";
		}
		else if (vsData[4] == (byte) 0xB1) {
			bkpLocation = "B1";
		}
		else {
			bkpLocation = "00";
		}

		// Version 2 extends VS Data to include year and serial number
		if (vsDataVersion == 0x02) {
			// Node information is present when byte 8 is '-'
			if (vsData.length > 8 && vsData[8] == '-') {
				this.nodeSerialPresent = true;
			}

			// set read device serial
			snYearPart = ((vsData[5] & 0xF0) >> 4) + 11;
			snMonthPart = (vsData[5] & (byte) 0x0F);
			snPart = ((vsData[6] & 0xff) << 8) + (vsData[7] & 0xff);
			deviceSerial = "TS" + String.valueOf(snYearPart);

			// Months below 10 are zero-padded, so 5 becomes 05.
			if (snMonthPart < 10) {
				deviceSerial += "0" + String.valueOf(snMonthPart);
			}
			else {
				deviceSerial += String.valueOf(snMonthPart);
			}

			// Byte 5 of 0x3A with bytes 6 and 7 of 0x00, 0x2A gives TS1410-0042, which replaces
			// the serial built from bytes 1 and 2.
			deviceSerial += "-" + String.format("%04d", snPart);
		}

		supported = true;

		return supported;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getBkpLocation() {
		return bkpLocation;
	}

	/**
	 * @return the isNodeSerialPresent
	 */
	public boolean isNodeSerialPresent() {
		return nodeSerialPresent;
	}

	public void setNodeSerialPresent(boolean nodeSerialPresent) {
		this.nodeSerialPresent = nodeSerialPresent;
	}

	@Override
	public String toString() {
		// Before a successful parse this returns ", -".
		return deviceSerial + ", " + deviceModel + "-" + bkpLocation;
	}
}
