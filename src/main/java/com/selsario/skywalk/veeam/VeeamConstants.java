/*
 * Shared string constants for Veeam clone names, volume types, snapshot name prefixes and the
 * default host group name.
 */
package com.selsario.skywalk.veeam;

public final class VeeamConstants {
	
	// Clone names matching this regex are created for Veeam rescan, backup and restore operations.
	public static final String VEEAM_CLONE_PREFIX = "Veeam-Clone-";
	/**
	 * The prefix must be followed by one of three upper-case operation words, a hyphen and at
	 * least one more character, so Veeam-Clone-BACKUP-x matches while Veeam-Clone-BACKUP- and
	 * Veeam-Clone-backup-x do not.
	 */
	public static final String VEEAM_CLONE_REGEX = "^"+VEEAM_CLONE_PREFIX+"(RESCAN|BACKUP|RESTORE)-.+$";

	public final class VolumeType {
		public static final String LUN = "LUN";
		public static final String SHARE = "SHARE";
	}
	
	public final class Snapshot {
		public static final String PRODUCTION_SNAPSHOT_PREFIX = "Production";
		public static final String AUXILIARY_SNAPSHOT_PREFIX = "AUX";
		public static final String MANUAL_SNAPSHOT_PREFIX = "Manual";
		public static final String VEEAM_SNAPSHOT_PREFIX = "Veeam";
	}
	
	public final class View {
		
		public final static String DEFAULT_VEEAM_HOST_GROUP_NAME = "Veeam-Builtin-Default-Initiator-Group";
	}
}
