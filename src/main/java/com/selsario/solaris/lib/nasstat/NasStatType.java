/*
 * Numeric protocol codes for NAS stats. byIndex does a linear scan, so byIndex(2) gives
 * NAS_STATS_PROTO_NFS and byIndex(5) gives null.
 */
package com.selsario.solaris.lib.nasstat;

public enum NasStatType {
	NAS_STATS_PROTO_SMB(1),
	NAS_STATS_PROTO_NFS(2),
	NAS_STATS_PROTO_VMNFS(3),
	NAS_STATS_PROTO_VMSMB(4);
		
	private int index;
	
	private NasStatType(int value) {
		index = value;
	}
	
	public int getIndex() {
		return index;
	}

	public static NasStatType byIndex(int i) {
		for (NasStatType t : NasStatType.class.getEnumConstants()) {
			if (t.index == i) {
				return t;
			}
		}
		return null;
	}
	
}
