/*
 * Writes local database tables and system settings into CCR resources through ResourceDao, and
 * loads table dumps back into the database. Table data goes from jdbcUtil.exportTables into one
 * colon-joined string, which sync and syncAdministrator pass to updateDatabaseResource.
 * importTables splits such a string back by position and hands the pieces to
 * jdbcUtil.importTables. All three sync methods first call readyToSync, which needs haSupported()
 * from the base class and the absence of a marker file. When that check fails they do nothing, and
 * the int-returning ones report 0.
 */
package com.selsario.skywalk.ha.service;

import com.selsario.skywalk.common.dao.PgJdbcUtil;
import com.selsario.skywalk.common.dto.Table;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dao.ResourceDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("ccrService")
public class CCRService extends BaseService {
	/**
	 * Optional injection, so this field can be null. sync and syncAdministrator check for that and
	 * return 1.
	 */
	@Autowired(required=false)
	public ResourceDao resourceDao;

	@Autowired
	@Qualifier("pgJdbcUtil")
	private PgJdbcUtil jdbcUtil;

	@Autowired
	@Qualifier("pgDataSource")
	private DataSource dataSource;

	/**
	 * Pairs each system setting with its resource name and the resource group it belongs to.
	 * syncSystemResource passes both to updateSystemResource. Only two groups appear: the user
	 * group and the network group.
	 */
	public enum SYSTEM_RESOURCE {
		SSL_CSR("sys_ssl_csr", "systemUserResourceGroup"),
		SSL_KEY("sys_ssl_key", "systemUserResourceGroup"),
		SSL_CERT("sys_ssl_cert", "systemUserResourceGroup"),
		SSL_KEYSTORE("sys_ssl_keystore", "systemUserResourceGroup"),
		SSL_TRUSTSTORE("sys_ssl_truststore", "systemUserResourceGroup"),
		SSL_EXTTRUSTSTORE("sys_ssl_exttruststore", "systemUserResourceGroup"),
		DISK_ENCRYPT_KEY("sys_diskencrypt_key", "systemUserResourceGroup"),
		CUSTOMER("sys_customer", "systemUserResourceGroup"),

		NTP("sys_ntp", "systemNetworkResourceGroup"),
		DNS("sys_dns", "systemNetworkResourceGroup"),
		TIMEZONE("sys_timezone", "systemNetworkResourceGroup"),
		SOCKS_PROXY("sys_socks_proxy", "systemNetworkResourceGroup"),

		COMPLIANCE("sys_compliance", "systemUserResourceGroup"),

		OPENLDAP_CERTDB("sys_openldap_certdb", "systemUserResourceGroup"),
		OPENLDAP_KEYDB("sys_openldap_keydb", "systemUserResourceGroup"),
		OPENLDAP_SECMODDB("sys_openldap_secmoddb", "systemUserResourceGroup");

		private String resourceName;
		private String groupName;

		private SYSTEM_RESOURCE(String rn, String gn) {
			this.resourceName = rn;
			this.groupName = gn;
		}

		public String getResourceName() {
			return resourceName;
		}

		public String getGroupName() {
			return groupName;
		}
	}

	// dump database and update or create CCR resource
	public int syncAdministrator() {
		// Stays 0 when readyToSync is false, so 0 means either synced or skipped.
		int rc = 0;
		if(readyToSync()) {
			// Seven colon-separated tables are dumped together and stored as one resource.
			String data = exportTables("useraccount:role:useraccount_role:authority:userpreference:ldap_domain:ldap_root_users");
			// sync only rejects a null dump, but this method also tests the dump with
			// StringUtil.isEmpty. A null dao or a rejected dump gives 1 without calling the dao.
			if(resourceDao != null && !StringUtil.isEmpty(data)) {
				try {
					resourceDao.updateDatabaseResource("sys_administrator", "systemDatabaseResourceGroup", data);
				} catch (Exception e) {
					rc = 1;
					logger.error(e.getMessage());
				}
			} else {
				rc = 1;
			}
		}
		return rc;
	}

	// dump database and update or create CCR resource
	public int sync(String table) {
		int rc = 0;

		if(readyToSync()) {
			String data = exportTables(table);
			// A null dump means the export failed. An empty string still passes and is sent.
			if (resourceDao != null && data != null) {
				try {
					// For example, table "pool" becomes "sys_pool". Only skywalk_common_info is
					// renamed, to "sys_common".
					String resourceName = "sys_" + table;
					if(table.equals("skywalk_common_info")) {
						resourceName = "sys_common";
					}
					resourceDao.updateDatabaseResource(resourceName, "systemDatabaseResourceGroup", data);
				} catch (Exception e) {
					rc = 1;
					logger.error(e.getMessage());
				}
			} else {
				rc = 1;
			}
		}
		return rc;
	}

	public String exportTables(String tableList) {
		// The -1 limit keeps trailing empty names, so "a:b:" yields three entries: "a", "b" and
		// "".
		String[] tables = tableList.split(":", -1);
		String result = "";
		try {
			List<String> list = jdbcUtil.exportTables(dataSource, tables, "[B]");
			boolean first = true;
			for(String data: list) {
				// The first dump is taken as is; every later one is joined with ':', even when
				// empty, so positions match the table list.
				if (first) {
					first = false;
					result = data;
				} else {
					result = result + ":" + data;
				}
			}
			// An empty list from jdbcUtil leaves the result as "".
			return result;
		} catch (Exception e) {
			logger.error(e.getMessage());
			// null signals failure, and sync turns it into return code 1.
			return null;
		}
	}

	public int importTables(String tableList, String contentList) {
		String[] tables = tableList.split(":", -1);
		String[] contents = contentList.split(":", -1);

		List<Table> list = new ArrayList<Table>();

		// The tables and the dumps must pair up one to one. If any dump contains a colon, it adds
		// a part, the counts differ, and the method returns 1 without touching the database.
		if (tables.length == contents.length) {
			for (int i = 0; i < tables.length; i++) {
				list.add(new Table(tables[i], contents[i]));
			}

			// Returns jdbcUtil's result code unchanged.
			return jdbcUtil.importTables(dataSource, list);
		} else {
			return 1;
		}
	}

	/**
	 * Returns nothing. Success and failure are only written to the log, and the caught exception
	 * is passed to the logger.
	 */
	public void syncSystemResource(SYSTEM_RESOURCE systemResource) {
		if(readyToSync()) {
			try {
				resourceDao.updateSystemResource(systemResource.getResourceName(), systemResource.getGroupName());
				logger.info("CCR sync Successed: resourceName={}, groupName={}", systemResource.getResourceName(), systemResource.getGroupName());
			} catch (Exception e) {
				logger.error("CCR sync failed: resourceName={}, groupName={}", systemResource.getResourceName(), systemResource.getGroupName(), e);
			}
		}
	}

	private boolean readyToSync() {
		boolean sync = false;

		// When HA is not supported, the method returns false without checking the marker file.
		if(haSupported()) {
			// marker file present while default resource groups are still being initialized
			File rgFile = new File("/etc/cluster/default_rg_needed");
			if (rgFile.exists()) {
				logger.error("Initialization of default resource groups is not completed yet, CCR sync can't be done.");
			} else {
				sync = true;
			}
		}

		return sync;
	}
}
