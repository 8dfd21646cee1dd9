/*
 * Declares storage of sync replication pool pairs: listing them for a host guid, finding one by
 * pool name, and adding, updating or deleting them in bulk.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;

import java.util.List;

public interface SyncRepPoolPairDao extends BaseDao<SyncRepPoolPairConfig>{
	
	List<SyncRepPoolPairConfig> listSyncRepPoolPair(String hostGuid);

	void addSyncRepPoolPair(
			List<SyncRepPoolPairConfig> pairConfigList);

	SyncRepPoolPairConfig getSyncRepPoolPairByPoolName(String poolName);

	void deleteSyncRepPoolPair();

	void updateSyncrepPoolPair(List<SyncRepPoolPairConfig> pairs);

}
