package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;

public interface SyncReplicationConfigDao extends BaseDao<SyncReplicationConfig> {

	/**
	 * In the JDBC implementation, this returns null when no config has this guid.
	 */
	SyncReplicationConfig findByGuid(String guid);

	/**
	 * Updates the failback flag, preferredNode, quorum flag and auto takeover
	 * flag of a syncrep config.
	 * This only updates the DB values. Does not manipulate
	 * with the status of syncrep tasks, failovers etc.
	 */
	SyncReplicationConfig updateSRGConfigSettingsInDB(
			SyncReplicationConfig srgConfig);

	/**
	 * Update the active status of syncrep config.
	 */
	SyncReplicationConfig updateActiveStatus(SyncReplicationConfig config);
	
	/**
	 * Edits the scope option and the included and excluded dataset lists of the given SRG
	 * @param syncrepConfig
	 * @return updated SRG configuration
	 */
	SyncReplicationConfig editScope(SyncReplicationConfig syncrepConfig);

}
