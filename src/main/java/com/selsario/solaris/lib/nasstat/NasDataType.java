/*
 * Numeric codes for NAS stat scopes. byIndex scans the constants linearly and returns null for an
 * unmatched code, so byIndex(3) gives NAS_STATS_TYPE_FILE and byIndex(0) gives null.
 */
package com.selsario.solaris.lib.nasstat;

public enum NasDataType {
	NAS_STATS_TYPE_GLOBAL(1),
	NAS_STATS_TYPE_SHARE(2),
	NAS_STATS_TYPE_FILE(3),
	NAS_STATS_TYPE_FILE_ENABLE(4);
	
	private int index;
	
	private NasDataType(int value) {
		index = value;
	}
	
	public int getIndex() {
		return index;
	}

	public static NasDataType byIndex(int i) {
		for (NasDataType t : NasDataType.class.getEnumConstants()) {
			if (t.index == i) {
				return t;
			}
		}
		return null;
	}

}
