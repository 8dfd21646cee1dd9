/*
 * Declares storage of quorum witness configurations for sync replication: listing, adding,
 * editing, finding one by host name, and deleting.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;

import java.util.List;

public interface SyncRepQuorumDao extends BaseDao<SyncRepQuorumConfig>{
	
	public List<SyncRepQuorumConfig> getQuorumList();

	public void addSyncRepQuorumWitness(SyncRepQuorumConfig quorumConfig);

	SyncRepQuorumConfig findByHost(String hostName);

	public void deleteSyncRepQuorum();

	public void editQuorumWitness(SyncRepQuorumConfig quorumConfig);

}
