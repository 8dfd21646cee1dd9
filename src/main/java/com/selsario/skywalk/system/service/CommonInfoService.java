package com.selsario.skywalk.system.service;

import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.system.dao.CommonPropertyDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * Service class for the properties stored in the skywalk_common_info table
 */
@Service("commonInfoService")
public class CommonInfoService {

	@Autowired
	private CommonPropertyDao dao;

	@Autowired
	private CCRService ccrService;

	public static final String HA_MGMT_ADDRESS = "ha_mgmt_address";

	public static final String HA_MGMT_KEY = "ha_mgmt_key";

	public static final String HA_GUID = "ha_guid";

	public static final String ARRAY_MGMT_ADDRESS = "array_mgmt_address";

	public static final String ARRAY_MGMT_HOSTNAME = "array_mgmt_hostname";

	public static final String NETWORK_INTERFACE_SYNC = "network_interface_sync";

	public static final String REPLICAITON_PLAIN_PORT = "replication_plain_port";
	public static final String REPLICAITON_SECURED_PORT = "replication_secured_port";

	public static final String SUBSHARES_FEATURE = "subshares_feature";

	public static final String UPGRADE_DOWNLOAD_ENABLED = "upgrade_download_enabled";

	public static final String TOS_ACCEPTED = "tos_accepted";

	public static final String INTELLICARE_LAST_UPLOAD_TIME = "intellicare_last_upload_time";

	public static final String NPIV_MIGRATION_STATUS = "npiv_migration_status";

	public static final String SESSION_IDLE_TIMEOUT_MINUTES = "session_idle_timeout_minutes";

	public static final String SESSION_ABSOLUTE_TIMEOUT_MINUTES = "session_absolute_timeout_minutes";

	public static final String SRA_STORAGE_PORT_EXCLUDES = "sra_storage_port_excludes";

	public static final String RECYCLE_BIN_ENABLED = "recycle_bin_enabled";

	public static final String SMB_SERVERMODE_FEATURE = "is_servermode_changed";

	/**
	 * Get the property value from skywalk_common_info table
	 * @param name
	 * @return
	 */
	public String getProperty(String name) {
		return dao.getSystemProperty(name);
	}

	/**
	 * Set the property with name and value to table skywalk_common_info
	 * @param name
	 * @param value
	 * @param syncCCR whether to sync the CCRs afterwards
	 */
	public void setProperty(String name, String value, boolean syncCCR) {
		dao.setSystemProperty(name, value);
		if (syncCCR) {
			sync();
		}
	}

	/**
	 * Delete the property from common_info table
	 * @param name
	 */
	public void deleteProperty(String name) {
		dao.deleteSystemProperty(name);
		sync();
	}

	/**
	 * Sync the CCRs for common_info table
	 */
	public void sync() {
		ccrService.sync("skywalk_common_info");
	}
}
