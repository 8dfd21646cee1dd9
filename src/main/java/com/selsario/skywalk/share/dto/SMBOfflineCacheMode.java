/*
 * Maps each SMB offline cache mode to a numeric string code and back. The reverse lookup returns
 * null for a null or unrecognised code.
 */
package com.selsario.skywalk.share.dto;

/**
 * Represents SMB offline cache modes.
 */
public enum SMBOfflineCacheMode {
	MANUAL("0"), AUTOMATIC("16"), PERFORMANCE("32"), NONE("48");

	public final String offlineCacheModeValue;

	private SMBOfflineCacheMode(String offlineCacheModeValue) {
		this.offlineCacheModeValue = offlineCacheModeValue;
	}

	/**
	 * Codes must match exactly, so "016" or " 16" yield null rather than AUTOMATIC.
	 */
	public static SMBOfflineCacheMode getOfflineCacheModeByValue(String offlineCacheModeValue) {
		if (offlineCacheModeValue == null) {
			return null;
		}
		switch (offlineCacheModeValue) {
		case "0":
			return MANUAL;
		case "16":
			return AUTOMATIC;
		case "32":
			return PERFORMANCE;
		case "48":
			return NONE;
		default:
			return null;
		}
	}
}
