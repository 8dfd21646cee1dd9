/*
 * String keys for server types, their storage roles and custom purposes, plus values for
 * compression, dedupe, log compression and cache settings.
 */
package com.selsario.skywalk.extServers;

public class Constants {
	public static final String SQL_SERVER = "sql_server";
	public static final String VIRTUAL_SERVER = "virtual_server";
	public static final String VMWARE_VDI = "vmware_vdi";
	public static final String HYPERV_VDI = "hyperv_vdi";
	public static final String EXCHANGE_2007_SERVER = "exchange_2007_server";
	public static final String EXCHANGE_2010_SERVER = "exchange_2010_server";
	public static final String WINDOW_HOME_DIRECTORY = "win_home_dir";
	public static final String VMWARE_VVOLs = "vmware_vvols";
	
	/**
	 * Each SQL Server and Exchange role key begins with its server key, e.g. sql_server_log starts
	 * with sql_server.
	 */
	public static final String CUSTOM = "custom";
	public static final String SQL_SERVER_DATABASE = "sql_server_database";
	public static final String SQL_SERVER_LARGE_OBJECT = "sql_server_large_object";
	public static final String SQL_SERVER_LOG = "sql_server_log";
	public static final String SQL_SERVER_TEMP_DB = "sql_server_temp_db";
	public static final String SQL_SERVER_TEMP_DB_LOG = "sql_server_temp_db_log";
	public static final String EXCHANGE_2007_SERVER_DATABASE = "exchange_2007_server_database";
	public static final String EXCHANGE_2007_SERVER_LOG = "exchange_2007_server_log";
	public static final String EXCHANGE_2010_SERVER_DATABASE = "exchange_2010_server_database";
	public static final String EXCHANGE_2010_SERVER_LOG = "exchange_2010_server_log";
	
	/**
	 * These values share the prefix custom_, which their names drop.
	 */
	public static final String DATABASE = "custom_database";
	public static final String STORAGE = "custom_storage";
	public static final String BACKUP = "custom_backup";
	public static final String FILE_SHARING = "custom_file_sharing";
	
	/**
	 * Unlike the other keys, this value is capitalised.
	 */
	public static final String AUTOHOME_PURPOSE = "Autohome";
	
	/**
	 * Values of the ZFS compression property; gzip-2 and gzip-9 fix the gzip level.
	 */
	public static final String COMPRESSION_LZ4   = "lz4";
	public static final String COMPRESSION_LZJB  = "lzjb";
	public static final String COMPRESSION_GZIP  = "gzip";
	public static final String COMPRESSION_GZIP2 = "gzip-2";
	public static final String COMPRESSION_GZIP9 = "gzip-9";
	public static final String COMPRESSION_OFF   = "off";
			
	/**
	 * COMPRESSION_OFF, DEDUPE_OFF and LOG_COMPRESSION_OFF are the same string "off", so a value
	 * alone does not tell which setting it came from.
	 */
	public static final String DEDUPE_OFF = "off";
	public static final String DEDUPE_ON = "on";
	
	public static final String LOG_COMPRESSION_OFF = "off";
	public static final String LOG_COMPRESSION_LZ4 = "lz4";
	
	
	/**
	 * Values of the ZFS cache properties, which accept none, all or metadata.
	 */
	public static final String CACHE_NONE  = "none";
	public static final String CACHE_ALL  = "all";
	public static final String CACHE_METADATA  = "metadata";
}
