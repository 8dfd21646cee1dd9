/*
 * Decodes a vendor-specific inquiry byte block from an enclosure into a device serial, a model
 * name and a backplane location string. The caller constructs the object with the raw bytes, calls
 * parseVsData, then reads the results through the getters. Until a successful parse, the three
 * strings are empty and nodeSerialPresent is false. The model names produced match model strings
 * of SesDeviceModel constants, and the static isModelUsingVendorSpecificInquiry reads that enum's
 * per-model flag. toString joins the three results.
 */
package com.selsario.solaris.lib.ses;

public class VendorSpecificData {

    /**
     * The array is held by reference, not copied, so any change the caller makes to it before
     * parseVsData affects the result.
     */
    private byte[] vsData;
    private String deviceSerial;
    private String deviceModel;
    private String bkpLocation;
    /**
     * Parsing only ever sets this to true and never clears it, so the setter is the only way to
     * reset it.
     */
    private boolean nodeSerialPresent;

    public VendorSpecificData(byte[] vs) {
        setVsData(vs);
        this.deviceSerial = "";
        this.deviceModel = "";
        this.bkpLocation = "";
    }

    public byte[] getVsData() {
        return vsData;
    }

    public void setVsData(byte[] data) {
        vsData = data;
    }

    /**
     * vendorId and productId are not read; the result is the model's own flag, or true when no
     * model was found.
     */
    public static boolean isModelUsingVendorSpecificInquiry(String vendorId,
            String productId, SesDeviceModel modelId) {
        boolean result = true;
        if (null != modelId) {
            result = modelId.useVendorSpecific;
        }
        return result;
    }

    /**
     * Returns false and leaves every field unchanged when the data is null, shorter than 5 bytes,
     * or has a version other than 1 or 2.
     */
    public boolean parseVsData() {
        boolean supported = false;
        // At least five bytes are required because bytes 0 to 4 are read below without further
        // checks.
        if (vsData != null && vsData.length >= 5) {
            byte vsDataVersion = vsData[0];
            if (vsDataVersion == 1 || vsDataVersion == 2) {
                // Bytes 1 and 2 form an unsigned big-endian 16-bit number, and & 0xFF stops Java's
                // signed bytes from sign-extending; 0x01, 0x2C give 256 + 44 = 300, stored as
                // "300".
                deviceSerial = Integer.toString(((vsData[1] & 0xFF) << 8)
                        + (vsData[2] & 0xFF));

                // Byte 3 selects the model name, so 0x0A gives "ES2800"; any code not listed
                // yields "Unknown" but parsing still succeeds.
                byte modelByte = vsData[3];
                if (modelByte == 0x01) {
                    this.deviceModel = "ES2400";
                } else if (modelByte == 0x02) {
                    this.deviceModel = "ES4000";
                } else if (modelByte == 0x03) {
                    this.deviceModel = "ES4100";
                } else if (modelByte == 0x04) {
                    this.deviceModel = "ES2300";
                } else if (modelByte == 0x05) {
                    this.deviceModel = "ES2130";
                } else if (modelByte == 0x06) {
                    this.deviceModel = "ES3800";
                } else if (modelByte == 0x07) {
                    this.deviceModel = "ES4800";
                } else if (modelByte == 0x07) {
                    this.deviceModel = "ES4800";
                } else if (modelByte == 0x08) {
                    this.deviceModel = "J1100";
                } else if (modelByte == 0x09) {
                    this.deviceModel = "J2100";
                } else if (modelByte == 0x0A) {
                    this.deviceModel = "ES2800";
                } else if (modelByte == 0x0B) {
                        this.deviceModel = "ES2840";
                } else if (modelByte == 0x0C) {
                        this.deviceModel = "ES4140";
                } else  if (modelByte == 0x0D) {
                        this.deviceModel = "ESH-25";
                } else  if (modelByte == 0x0E) {
                        this.deviceModel = "ESH-35";
                } else  if (modelByte == 0x0F) {
                        this.deviceModel = "ESH-20";
                } else  if (modelByte == 0x10) {
                        this.deviceModel = "ESH-65";
                } else  if (modelByte == 0x11) {
                        this.deviceModel = "ESF-10";
                }else  if (modelByte == 0x12) {
                        this.deviceModel = "ESF-25";
                } else  if (modelByte == 0x13) {
                        this.deviceModel = "ESF-50";
                } else  if (modelByte == 0x14) {
                        this.deviceModel = "ESF-145";
                } else  if (modelByte == 0x15) {
                        this.deviceModel = "ESF-5";
                } else  if (modelByte == 0x16) {
                        this.deviceModel = "HE-25";
                } else  if (modelByte == 0x17) {
                        this.deviceModel = "HE-50";
                } else if (modelByte == 0x18) {
                	this.deviceModel = "FE-5";
                } else if (modelByte == 0x19) {
                	this.deviceModel = "FE-10";
                } else if (modelByte == 0x1A) {
                	this.deviceModel = "FE-25";
                } else if (modelByte == 0x1B) {
                	this.deviceModel = "FE-50";
                }  else if (modelByte == 0x1C) {
                	this.deviceModel = "E3U-25";
                } else if (modelByte == 0x1D) {
                	this.deviceModel = "E3U-50";
                } else if (modelByte == 0x1E) {
                	this.deviceModel = "E2U-5";
                } else if (modelByte == 0x1F) {
                	this.deviceModel = "E2U-10";
                } else if (modelByte == 0x20) {
                	this.deviceModel = "E2U-25";
                } else if (modelByte == 0x21) {
                	this.deviceModel = "E2U-50";
                } else if (modelByte == 0x22) {
                        this.deviceModel = "FE-100";
                } else if (modelByte == 0x23) {
                        this.deviceModel = "FE-200";
                } else if (modelByte == 0x24) {
                        this.deviceModel = "FE-300";
                } else if (modelByte == 0x25) {
                        this.deviceModel = "FE-600";
                } else if (modelByte == 0x26) {
                        this.deviceModel = "F2U-100";
                } else if (modelByte == 0x27) {
                        this.deviceModel = "F2U-200";
                } else if (modelByte == 0x28) {
                        this.deviceModel = "F4U-300";
                } else if (modelByte == 0x29) {
                        this.deviceModel = "F4U-600";
                } else if (modelByte == 0x2A) {
                        this.deviceModel = "FE-400";
                } else {
                    this.deviceModel = "Unknown";
                }

                byte bkpByte = vsData[4];
                // The (byte) casts matter because Java bytes are signed: without the cast, the
                // byte would be compared with the int 241 and never match. Any other value gives
                // "00".
                if (bkpByte == (byte)0xF1) {
                    bkpLocation = "F1";

                } else if (bkpByte == (byte)0xF2) {
                    bkpLocation = "F2";
                } else if (bkpByte == (byte) 0xB1) {
                	bkpLocation = "B1";
                } else {
                    bkpLocation = "00";
                }

                // Version 2 needs at least 8 bytes to read bytes 5 to 7; shorter version-2 data
                // keeps the serial decoded from bytes 1 and 2.
                if (vsDataVersion == 2 && vsData.length > 7) {
                    // Byte 8 is checked only when it exists, which means the data is at least 9
                    // bytes long.
                    if (vsData.length > 8 && vsData[8] == 0x2D) {
                        nodeSerialPresent = true;
                    }
                    
                    // Build system serial from year/month and serial number
                    byte yearMonth = vsData[5];
                    // The high nibble plus 11 gives the year and the low nibble gives the month,
                    // so 0x53 gives 5 + 11 = 16 and month 3.
                    int year = ((yearMonth & 0xF0) >> 4) + 11;
                    int month = (yearMonth & 0x0F);
                    int serialNumber = ((vsData[6] & 0xFF) << 8) + (vsData[7] & 0xFF);
                    
                    // The month is zero-padded only below 10, so nibble values 10 to 15 print as
                    // two digits, and the serial is padded to four digits. Example: bytes 0x53,
                    // 0x00, 0x2A give "TS1603-0042".
                    this.deviceSerial = "TS" + year +
                    		((month < 10) ? ("0" + month) : month) + "-" +
                    		String.format("%04d", serialNumber);
                }

                // Any version 1 or 2 block counts as supported, even when the model or location
                // byte was not recognised.
                supported = true;
            }
        }
        return supported;
    }

    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public String getBkpLocation() {
        return this.bkpLocation;
    }

    public boolean isNodeSerialPresent() {
        return this.nodeSerialPresent;
    }

    public void setNodeSerialPresent(boolean nodeSerialPresent) {
        this.nodeSerialPresent = nodeSerialPresent;
    }

    @Override
    public String toString() {
        // Prints as "serial, model-location", for example "TS1603-0042, ES2400-F1"; before any
        // parse it prints ", -".
        return (this.deviceSerial + ", "
                + this.deviceModel + "-"
                + this.bkpLocation);
    }
}
