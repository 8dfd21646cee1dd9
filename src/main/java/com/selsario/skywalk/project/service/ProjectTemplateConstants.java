/*
 * Defines the shared vocabulary for project templates: protocol names, compression classes and
 * algorithm strings, share, project and volume keys with their display labels, and enums for
 * snapshot schedules, deduplication, compression and protocols. Interface fields are implicitly
 * public static final, so classes use them by naming the interface or by implementing it. Each
 * enum stores the exact string that its toString returns, and a static lookup maps that string
 * back to the constant, returning null when nothing matches. Several plain string constants hold
 * the same text as enum labels, so they can be passed straight to those lookups.
 */
package com.selsario.skywalk.project.service;

import java.util.function.Function;

public interface ProjectTemplateConstants {

	/**
	 * These hold the same text as the Protocol labels, so getProtocol(PROTO_SMB) returns
	 * Protocol.SMB; the mixed case of "iSCSI" matters because the lookup matches exactly.
	 */
	public static final String PROTO_NFS = "NFS";
	public static final String PROTO_SMB = "SMB";
	public static final String PROTO_ISCSI = "iSCSI";
	public static final String PROTO_FC  = "FC";
	
	/**
	 * Compression class names, not algorithm values: none of these strings is a Compression label,
	 * so getCompression("OFF") returns null because that lookup only knows lowercase "off".
	 */
	public static final String OFF_COMPRESSION_CLASS = "OFF";
	public static final String OPTIMAL_PERFORMANCE_CLASS = "Optimal Performance";
	public static final String HIGH_COMPRESSION_CLASS = "High Compression";
	
	/**
	 * Pool-level names with no matching Compression constant; passing either one to getCompression
	 * returns null.
	 */
	public static final String POOL_OCOMPRESS = "ocompress";
	public static final String POOL_ZCOMPRESS = "zcompress";
	/**
	 * Each LEGACY_ and IGZIP string equals a Compression label, so
	 * getCompression(LEGACY_GZIP5_COMPRESSION) returns GZIP5; changing the text on one side
	 * without the other breaks that round trip.
	 */
	public static final String LEGACY_ON_COMPRESSION = "on";
	public static final String LEGACY_LZ4_COMPRESSION = "lz4";
	public static final String LEGACY_LZJB_COMPRESSION = "lzjb";
	public static final String LEGACY_GZIP_COMPRESSION = "gzip";
	public static final String LEGACY_GZIP1_COMPRESSION = "gzip-1";
	public static final String LEGACY_GZIP2_COMPRESSION = "gzip-2";
	public static final String LEGACY_GZIP3_COMPRESSION = "gzip-3";
	public static final String LEGACY_GZIP4_COMPRESSION = "gzip-4";
	public static final String LEGACY_GZIP5_COMPRESSION = "gzip-5";
	public static final String LEGACY_GZIP6_COMPRESSION = "gzip-6";
	public static final String LEGACY_GZIP7_COMPRESSION = "gzip-7";
	public static final String LEGACY_GZIP8_COMPRESSION = "gzip-8";
	public static final String LEGACY_GZIP9_COMPRESSION = "gzip-9";
	public static final String IGZIP_COMPRESSION = "igzip";
	public static final String IGZIP0_COMPRESSION = "igzip-0";

	
	
	/**
	 * Share template keys. Several values are the same as volume or project keys ("custom",
	 * "vmware_vdi", "hyperv_vdi", "virtual_server", "custom_backup", "custom_database"), so a bare
	 * string does not show which group it came from and callers must know the context.
	 */
	public static final String SHARE_CUSTOM_BACKUP = "custom_backup";
	public static final String SHARE_CUSTOM_DATABASE = "custom_database";
	public static final String SHARE_CUSTOM_FILE_SHARING = "custom_file_sharing";
	public static final String SHARE_VIRTUAL_SERVER = "virtual_server";
	public static final String SHARE_VMWARE_VDI  = "vmware_vdi";
	public static final String SHARE_HYPERV_VDI = "hyperv_vdi";
	public static final String SHARE_GENERIC = "custom";
	/**
	 * Unlike the other share keys this one is capitalized, and equality checks on these strings
	 * are case-sensitive.
	 */
	public static final String SHARE_AUTOHOME = "Autohome";
	public static final String SHARE_SQL_SERVER_SMB = "sql_server_smb";
	public static final String SHARE_VIRTUAL_SERVER_SMB = "virtual_server_smb";
	
	/**
	 * Human-readable labels; no map in this file ties a label to its key, so the matching constant
	 * names are the only link between them.
	 */
	public static final String UI_DISPLAY_CUSTOM_BACKUP = "Backup";
	public static final String UI_DISPLAY_CUSTOM_DATABASE = "Database";
	public static final String UI_DISPLAY_CUSTOM_FILE_SHARING  = "File Sharing";
	public static final String UI_DISPLAY_VIRTUAL_SERVER = "Virtual Server";
	public static final String UI_DISPLAY_VMWARE_VDI = "VMware VDI";
	public static final String UI_DISPLAY_HYPERV_VDI = "Hyper-V VDI";
	public static final String UI_DISPLAY_GENERIC  = "Generic";
	public static final String UI_DISPLAY_SQL_SERVER  = "SQL Server";
	public static final String UI_DISPLAY_EXCHANGE_2007_SERVER  = "Exchange Server 2007";
	public static final String UI_DISPLAY_EXCHANGE_2010_2013_SERVER  = "Exchange Server 2010/2013";
	
	/**
	 * Labels that match the VOLUME_ keys below by name, including the separate data, log, temp and
	 * large-object volumes of the SQL Server and Exchange kinds.
	 */
	public static final String UI_DISPLAY_CUSTOM_STORAGE  = "Storage";
	public static final String UI_DISPLAY_SQL_SERVER_DATABASE = "SQL Data";
	public static final String UI_DISPLAY_SQL_SERVER_BACKUP = "SQL Backup";
	public static final String UI_DISPLAY_SQL_SERVER_LOG = "SQL Log";
	public static final String UI_DISPLAY_SQL_SERVER_TEMP_DB = "SQL TempDB Data";
	public static final String UI_DISPLAY_SQL_SERVER_TEMP_DB_LOG = "SQL TempDB Log";
	public static final String UI_DISPLAY_SQL_SERVER_LARGE_OBJECT = 
					"SQL Large Object";
	public static final String UI_DISPLAY_EXCHANGE_2007_SERVER_DATABASE = 
					"Exchange Server 2007 Database";
	public static final String UI_DISPLAY_EXCHANGE_2007_SERVER_LOG = 
					"Exchange Server 2007 Log";
	public static final String UI_DISPLAY_EXCHANGE_2010_2013_SERVER_DATABASE = 
					"Exchange Server 2010/2013 Database";
	public static final String UI_DISPLAY_EXCHANGE_2010_2013_SERVER_LOG = 
					"Exchange Server 2010/2013 Log";
	
	/**
	 * Project keys. PROJECT_EXCHANGE_2010_2013_SERVER stores "exchange_2010_server", so compare
	 * against the constant rather than rebuilding the string from its name.
	 */
	public static final String PROJECT_SQL_SERVER = "sql_server";
	public static final String PROJECT_VMWARE_VDI  = "vmware_vdi";
	public static final String PROJECT_VIRTUAL_SERVER = "virtual_server";
	public static final String PROJECT_EXCHANGE_2007_SERVER = "exchange_2007_server";
	public static final String PROJECT_EXCHANGE_2010_2013_SERVER = "exchange_2010_server";
	public static final String PROJECT_HYPERV_VDI = "hyperv_vdi";
	public static final String PROJECT_GENERIC = "custom";
		
	/**
	 * Volume keys; the Exchange 2010/2013 ones likewise leave "2013" out of their stored text.
	 */
	public static final String VOLUME_CUSTOM_DATABASE = "custom_database";
	public static final String VOLUME_CUSTOM_STORAGE = "custom_storage";
	
	public static final String VOLUME_CUSTOM_BACKUP = "custom_backup";
	public static final String VOLUME_VIRTUAL_SERVER = "virtual_server";
	public static final String VOLUME_VMWARE_VDI  = "vmware_vdi";
	public static final String VOLUME_HYPERV_VDI = "hyperv_vdi";
	public static final String VOLUME_SQL_SERVER_DATABASE = 
					"sql_server_database";
	public static final String VOLUME_SQL_SERVER_BACKUP = 
					"sql_server_backup";
	public static final String VOLUME_SQL_SERVER_LOG = 
					"sql_server_log";
	public static final String VOLUME_SQL_SERVER_TEMP_DB = 
					"sql_server_temp_db";
	public static final String VOLUME_SQL_SERVER_TEMP_DB_LOG = 
					"sql_server_temp_db_log";
	public static final String VOLUME_SQL_SERVER_LARGE_OBJECT =
					"sql_server_large_object";
	public static final String VOLUME_EXCHANGE_2007_SERVER_DATABASE = 
					"exchange_2007_server_database";
	public static final String VOLUME_EXCHANGE_2007_SERVER_LOG = 
					"exchange_2007_server_log";
	public static final String VOLUME_EXCHANGE_2010_2013_SERVER_DATABASE = 
					"exchange_2010_server_database";
	public static final String VOLUME_EXCHANGE_2010_2013_SERVER_LOG = 
					"exchange_2010_server_log";
	public static final String VOLUME_GENERIC = "custom";

    /**
     * Nested enums of an interface are implicitly public and static, so callers refer to them as
     * ProjectTemplateConstants.Snapshot and likewise for the others.
     */
    enum Snapshot {
        THIRTYMINS_DAILY_WEEKLY("30Minutes-Daily-Weekly"),
        THIRTYMINS_DAILY_WEEKLY_QUIESCE("30Minutes-Daily-Weekly+Quiesce"),
        HOURLY_DAILY_WEEKLY("Hourly-Daily-Weekly"),
        HOURLY_DAILY_WEEKLY_QUIESCE("Hourly-Daily-Weekly+Quiesce"),
        DAILY_WEEKLY("Daily-Weekly"),
        DAILY_WEEKLY_QUIESCE("Daily-Weekly+Quiesce"),
        WEEKDAYS_MONTHLY("Weekdays-Monthly"),
        WEEKDAYS_MONTHLY_QUIESCE("Weekdays-Monthly+Quiesce"),
        CUSTOM("Custom"),
        NONE("None");

        /**
         * Display label for the constant; toString returns it in place of the constant name, so
         * printing THIRTYMINS_DAILY_WEEKLY gives "30Minutes-Daily-Weekly".
         */
        private final String snapshot;

        Snapshot(String snapshot) {
            this.snapshot = snapshot;
        }

        public String toString() {
            return this.snapshot;
        }

        /**
         * Reverse of toString by exact, case-sensitive match on the label. Unlike valueOf, which
         * expects the constant name and throws, an unknown label such as "daily-weekly" returns
         * null, so callers must check the result. A null argument throws NullPointerException
         * because a switch on a String dereferences it.
         */
        public static Snapshot getSnapshot(String snapshot){
            Snapshot snap = null;
            switch(snapshot){
                case "30Minutes-Daily-Weekly":
                    snap = THIRTYMINS_DAILY_WEEKLY;
                    break;
                case "30Minutes-Daily-Weekly+Quiesce":
                    snap = THIRTYMINS_DAILY_WEEKLY_QUIESCE;
                    break;
                case "Hourly-Daily-Weekly":
                    snap = HOURLY_DAILY_WEEKLY;
                    break;
                case "Hourly-Daily-Weekly+Quiesce":
                    snap = HOURLY_DAILY_WEEKLY_QUIESCE;
                    break;
                case "Daily-Weekly":
                    snap = DAILY_WEEKLY;
                    break;
                case "Daily-Weekly+Quiesce":
                    snap = DAILY_WEEKLY_QUIESCE;
                    break;
                case "Weekdays-Monthly":
                    snap = WEEKDAYS_MONTHLY;
                    break;
                case "Weekdays-Monthly+Quiesce":
                    snap = WEEKDAYS_MONTHLY_QUIESCE;
                    break;
                case "Custom":
                    snap = CUSTOM;
                    break;
                case "None":
                    snap = NONE;
                    break;
            }
            return snap;
        }
    }

    /**
     * Labels are lowercase, so the constant ON prints as "on" and the lookup expects that form.
     */
    enum Deduplication {
        OFF("off"),
        ON("on");

        private final String dedup;

        Deduplication(String deduplication) {
            this.dedup = deduplication;
        }

        public String toString() {
            return this.dedup;
        }

        /**
         * Returns null for anything other than exactly "off" or "on"; "ON" or "true" both give
         * null, and a null argument throws NullPointerException.
         */
        public static Deduplication getDeduplication(String deduplication){
            Deduplication dedup = null;
            switch(deduplication){
                case "off":
                    dedup = OFF;
                    break;
                case "on":
                    dedup = ON;
                    break;
            }
            return dedup;
        }
    }

    /**
     * The labels match the LEGACY_ and IGZIP constants above one for one; the pool names and
     * compression class names have no entry here.
     */
    enum Compression {
        ON("on"),
        OFF("off"),
        LZ4("lz4"),
        LZJB("lzjb"),
        GZIP("gzip"),
        GZIP1("gzip-1"),
        GZIP2("gzip-2"),
        GZIP3("gzip-3"),
        GZIP4("gzip-4"),
        GZIP5("gzip-5"),
        GZIP6("gzip-6"),
        GZIP7("gzip-7"),
        GZIP8("gzip-8"),
        GZIP9("gzip-9"),
        IGZIP("igzip"),
        IGZIP0("igzip-0");

        private final String compression;

        Compression(String compression) {
            this.compression = compression;
        }

        public String toString() {
            return this.compression;
        }
        
        /**
         * Converts a constant to its label for use in streams:
         * Arrays.stream(Compression.values()).map(mapper) yields "on", "off", "lz4" and onward in
         * declaration order.
         */
        public static Function<Compression, String> mapper = 
				new Function<Compression, String>() {
			@Override
			public String apply(Compression c) {
				return c.toString();
			}
		};

        /**
         * The same exact-match lookup as the other enums: "gzip-5" gives GZIP5, while "GZIP-5" or
         * "gzip5" gives null, and a null argument throws NullPointerException.
         */
        public static Compression getCompression(String compression){
            Compression comprsn = null;
            switch(compression){
                case "on":
                    comprsn = ON;
                    break;
                case "off":
                    comprsn = OFF;
                    break;
                case "lz4":
                    comprsn = LZ4;
                    break;
                case "lzjb":
                    comprsn = LZJB;
                    break;
                case "gzip":
                    comprsn = GZIP;
                    break;
                case "gzip-1":
                    comprsn = GZIP1;
                    break;
                case "gzip-2":
                    comprsn = GZIP2;
                    break;
                case "gzip-3":
                    comprsn = GZIP3;
                    break;
                case "gzip-4":
                    comprsn = GZIP4;
                    break;
                case "gzip-5":
                    comprsn = GZIP5;
                    break;
                case "gzip-6":
                    comprsn = GZIP6;
                    break;
                case "gzip-7":
                    comprsn = GZIP7;
                    break;
                case "gzip-8":
                    comprsn = GZIP8;
                    break;
                case "gzip-9":
                    comprsn = GZIP9;
                    break;
                case "igzip":
                    comprsn = IGZIP;
                    break;
                case "igzip-0":
                    comprsn = IGZIP0;

            }
            return comprsn;
        }

    }

    /**
     * Constant names equal their labels, so valueOf and getProtocol agree on valid input; they
     * differ only on unknown input, where valueOf throws IllegalArgumentException and getProtocol
     * returns null.
     */
    enum Protocol {
        iSCSI("iSCSI"),
        FC("FC"),
        NFS("NFS"),
        SMB("SMB");

        private final String protocol;

        Protocol(String protocol) {
            this.protocol = protocol;
        }

        public String toString() {
            return this.protocol;
        }

        /**
         * Matches case-sensitively: "iscsi" or "nfs" return null, while each PROTO_ string maps to
         * its constant.
         */
        public static Protocol getProtocol(String protocol){
            Protocol proto = null;
            switch(protocol){
                case "iSCSI":
                    proto = iSCSI;
                    break;
                case "FC":
                    proto = FC;
                    break;
                case "NFS":
                    proto = NFS;
                    break;
                case "SMB":
                    proto = SMB;
                    break;
            }

            return proto;
        }
    }

}
