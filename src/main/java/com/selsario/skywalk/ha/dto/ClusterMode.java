/*
 * Lists cluster states, each bound to an integer code; the two negative codes mark credential or
 * certificate failures.
 */
package com.selsario.skywalk.ha.dto;

public enum ClusterMode
{
	BAD_CERTIFICATE(-2),
	BAD_CREDENTIAL(-1),
	UNKNOWN(0),
	STANDALONE(1),
	INSTALLED(2),
	CONFIGURING(3),
	CONFIGURED(4),
	BOOT_AS_CLUSTER(5),
	BOOT_AS_NONCLUSTER(6),
	BOOT_AS_PRECLUSTER(7);
	
	public final int code;
	private ClusterMode(int c) {
		code = c;
	}
	/**
	 * Scans constants in order; an unmatched code such as 8 yields null, not UNKNOWN, so callers
	 * must check for null.
	 */
	public static ClusterMode fromCode(int c) {
		for (ClusterMode t: ClusterMode.class.getEnumConstants()) {
			if (t.code == c)
				return t;
		}
		return null;
	}	
}
