/*
 * Declares the top-level sync replication operations: starting replication from a config, looking
 * up configs by pool and name, and validating states. It also covers abandoning by pool and moving
 * an srg out of sync, down, up or into manual takeover.
 */
package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;

public interface ISyncReplicationService {

	public SyncReplicationConfig startSyncReplication(SyncReplicationConfig replicationConfigInfo);

	/**
	 * This get method and the load method below take the same pool and name pair and both return a
	 * SyncReplicationConfig; their signatures alone do not distinguish them.
	 */
	SyncReplicationConfig getSyncReplicationConfigByGuid(String poolName, String rsgName);

	public void editPartnerData(SyncRepPartnerConfig partnerData, String poolName);

	public void addRemoteMappings(Volume localVolume, Volume remoteVolume, String poolName);

	boolean isSyncReplicationConfigured(String srgName);

	public SyncReplicationConfig loadSyncReplicationConfigByGuid(String pool, String srgName);

	/**
	 * Both state checks return a String rather than a boolean; the dataset variant adds group and
	 * dataset to the pool and srg.
	 */
	String checkSyncReplicationStateValidDataset(String pool, String srg, String group,String dataset);

	String checkSyncReplicationStateValid(String pool, String srgName);

	void abandonSyncrepByPool(String poolName);

	public void cleanupInternalAndRemoteMappingsFromSrc(SyncReplicationConfig srgConfig);

	public void createNewGUID(SyncReplicationConfig srgConfig);

	public void moveSrgOutOfSync(SyncReplicationConfig config, String poolName, String group);

	public void takeOverSrgOwnershipForManual(SyncReplicationConfig config, String genId);

	public void moveSrgDown(SyncReplicationConfig config);

	public void bringSrgUp(SyncReplicationConfig syncReplicationConfig);

}
