package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.upgrade.DBUpgradeException;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfLuProp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* LUN ForceAptpl property is enabled on all Pools (except the system pools)
 */
public class EmbeddedSchema_2_1_3_5 extends AbstractEmbeddedDBUpgrade {
	private static final Logger logger = LoggerFactory.getLogger(EmbeddedSchema_2_1_3_5.class);
	private final String[] upgradableVersions = {"2.1.3.4"};
	public static final String VERSION = "2.1.3.5";

	@Override
	public void upgrade() {
		if (previousVersion.equals(this.upgradableVersions[0])) {
			logger.info("Upgrade Database from version {} to {}", previousVersion, VERSION);
			upgradeDB();
		} else {
			logger.info("{} is not a supported version", previousVersion);
		}
	}

	@Override
	public void restore() {
		// Drop the system info table
		String sql = "";
		if (!tableExists("skywalk_system_info")) {
			return;
		} else {
			sql = "DROP TABLE skywalk_system_info";
			jdbc.update(sql);
		}
	}

	@Override
	public String[] getUpgradableVersions() {
		return upgradableVersions;
	}

	protected void upgradeDB() {
		updateLunForceAptpl();
		upgradeSystemInfo();
	}

	private void updateLunForceAptpl() {
		// Returns before any STMF call for the two named pools.
		if (this.poolName.equals("ZebiSystem") || this.poolName.equals("ZebiVarPool")) {
			return;
		}

		for (StmfLu lu : LibStmf.listLuByPool(this.poolName)) {
			// The value is passed as the string "true" for each unit, so a rerun simply sets the
			// same value again.
			LibStmf.modifyLu(lu.getLuName(), StmfLuProp.STMF_LU_PROP_FORCE_APTPL, String.valueOf(true));
		}

		logger.info("Pool {} LUN ForceAptpl property is enabled.", this.poolName);
	}

	protected void upgradeSystemInfo() {
		String tableName = "skywalk_system_info";
		if (!tableExists(tableName)) {
			throw new DBUpgradeException("Invalid Database: Table '" + tableName + "' does not exist.");
		}


		// If no row is named db_version, the update changes nothing and no error is raised.
		String sql = "UPDATE " + tableName + " SET value='" + VERSION + "' WHERE name='"
				+ "db_version" + "'";
		jdbc.update(sql);
		logger.info("Table '{}' is upgraded.", tableName);
	}
}
