/*
 * Declares the helper operations for one side of a sync replication pair. They cover saving and
 * deleting configuration and status records scoped by pool name, wiring iSCSI targets and internal
 * mappings, and driving per-volume LU sync transitions. They also handle snapshots and rollbacks,
 * heartbeats, pool pairs and the quorum witness. The interface has no fields, so each method takes
 * the pool, group, srg or volume it acts on as arguments. Several lookups take a group and an srg
 * String in different orders, so check argument order per method. Many operations have a
 * counterpart with the same parameters in ISyncReplicationPartnerService.
 */
package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationTask;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ISyncReplicationHelperService {

	/**
	 * Returns a SyncReplicationConfig rather than void, so callers get an object back from the
	 * save; deleteConfiguration below takes the same pool name and config pair.
	 */
	public SyncReplicationConfig saveConfiguration(String poolName, SyncReplicationConfig srg);

	public void deleteConfiguration(String poolName, SyncReplicationConfig srg);

	/**
	 * saveStatus handles one status per call, while saveStatusList takes and returns a list for
	 * the same pool; saveStatusAtPartner repeats this exact signature on the partner service.
	 */
	public SyncReplicationStatus saveStatus(String poolName, SyncReplicationStatus status);

	public void cleanupTarget(IscsiTarget target);

	/**
	 * Each ipList entry pairs an IPInterface with a String. The returned List<String> has the
	 * element type that the setTarget(List<String>) overload accepts, and Java picks between the
	 * two overloads by argument list alone.
	 */
	public List<String> setTarget(IscsiTarget localTgt, IscsiTarget remoteTgt, List<Pair<IPInterface, String>> ipList);

	/**
	 * Takes the same target pair and IP pair list as setTarget, plus a pool name;
	 * setTargetHAatPartner on the partner service declares the identical four parameters.
	 */
	public void setTargetHA(String poolName, IscsiTarget localTgt, IscsiTarget remoteTgt,
			List<Pair<IPInterface, String>> targetIPList);

	public List<SnapshotSchedule> listSnapshotSchedulesHelper(String projectPath);

	public void saveSyncRepPartner(SyncRepPartnerConfig syncRepPartner);

	public void saveQuorumWitness(SyncRepQuorumConfig quorumWitness);

	public void savePoolPair(List<SyncRepPoolPairConfig> sourcePoolInfo);

	public String getInternalInitiator();

	public List<SyncReplicationConfig> loadAllSyncrepConfig(String poolName);

	void setTarget(List<String> initiatorNames);

	public List<SyncReplicationStatus> saveStatusList(String poolName, List<SyncReplicationStatus> statusList);

	public String getLunMigrationState(Volume localVolume);

	public String getRemoteSyncMode(Volume localVolume);

	/**
	 * The list variant takes and returns a whole list per pool, while the two methods below work
	 * on one status at a time; all three have AtPartner counterparts with the same parameters.
	 */
	List<SyncReplicationStatus> updateAllDatasetLevelStatus(String poolName, List<SyncReplicationStatus> datasetStatusList);

	SyncReplicationStatus updateDatasetLevelStatus(String poolName, SyncReplicationStatus statusAtSource);

	SyncReplicationStatus updateProjectLevelStatus(String poolName, SyncReplicationStatus statusAtSource);

	public void setLuJobProps(Volume volumeToCreate, SyncReplicationConfig replicationConfigInfo);
	
	/**
	 * Each of the eight callLu methods in this block takes only a Volume. Further down,
	 * callLuSyncTakeOver and callLuSyncTakeOverForAllVolume also take a dataset or srg String
	 * alongside a volume or volume list.
	 */
	public void callLuSyncRecvDone(Volume targetDataset);

	public void callLuSyncStartRecv(Volume targetDataset);

	public void callLuSyncForceTakeOver(Volume targetDataset);

	public void callLuSyncBringDown(Volume targetDataset);

	public void callLuOutOfSyncStart(Volume targetDataset);

	public void callLuSyncGiveOverDone(Volume targetDataset);

	public void callLuSyncGiveOverStart(Volume targetDataset);

	public void callLuSyncReset(Volume targetDataset);

	public String scanLun(String lunPath,String type);

	public void addInternalMappingOnVolume(String volumeId, String tgtPgName);

	public void saveSRGConfigSettingsInDB(String poolName, SyncReplicationConfig srg);

	public List<Snapshot> getSnapshotList(SyncReplicationTask task); 

	public String getLatestCommonSnapAndRollback(String srg, List<String> dsList,SyncReplicationConfig srgConfig);

	public List<String> getSnapshotNameList(String snapPath);
	
	public List<String> getSnapshotNameListWithFilterSnapshots(String snapPath);

	/**
	 * The boolean matches the second parameter of cleanupSyncRepSnapshotAtPartner, so the same
	 * flag value can be given to both sides.
	 */
	public void cleanupSyncRepSnapshot(String dsPath, boolean filterSnapshots);

	public List<Volume> getIncludedDatasetList(SyncReplicationConfig srgConfig);

	public void deleteSyncReplicationConfig(String poolName, SyncReplicationConfig srgConfig);

	public void deleteSyncReplicationStatus(String poolName, SyncReplicationConfig srgConfig);

	public void setRsyncModeAndUpdateConfig(SyncReplicationConfig srgConfig, String mode);

	public boolean cleanUpLUNs(String srg, SyncReplicationConfig srgConfig);

	/**
	 * Takes srg first and group second, the same order as getHeartBeatStatus, but the reverse of
	 * getProjectLevelStatus(group, srg) below; swapping the two String arguments still compiles.
	 */
	public SyncReplicationStatus getSyncrepStatus(
			String srg,String group) ;
	
	public void deleteDstProject(String srg);

	public boolean getHeartBeatStatus(String srg, String group);

	public void deleteQuorumWitnessFromDB();

	public void callLuSyncTakeOver(String dataset, Volume targetvolume);

	public void giveOver(String poolName, SyncReplicationConfig srgConfig);

	public SyncReplicationConfig updateSyncrepConfig(String group, String status);

	public SyncReplicationConfig updateActiveStatus(String group, SyncReplicationConfig srgConfig);

	public void callLuSyncTakeOverForAllVolume(String srg, List<Volume> includeDataSets);

	/**
	 * The first parameter is a single partner address String followed by srg, unlike
	 * modifyHeartBeat, which starts with srg and group before the two hostname lists.
	 */
	public boolean registerHeartBeat(String partnerAddress, String srg, List<String> localhostnames,
			List<String> partnerHostnames);

	public void deRegisterHeartBeat(String srg, String peerAddress);

	public Map<String, List<String>> getHighSpeedConnectingIps(String poolName, List<String> localHostnameList,
			List<String> partnerHostnameList, List<Pair<IPInterface, String>> iscsiHSList);

	public void stopSyncReplicationConfig(String srgName, String poolName, boolean isForced);

	/**
	 * Returns a boxed Short, so the type allows null; the partner service declares
	 * getLunNumberPostValidationFrmPartner with the identical parameter list.
	 */
	public Short getLunNumberPostValidation(String poolName, Set<Short> usedLuns, String groupName, String hostGroupName, boolean reverseFilterByHostGroup);

	public void deletePoolPairFromDB();

	public void updateSyncrepPoolPair(List<SyncRepPoolPairConfig> poolPairInfo);

	public void deleteZebiSnapshot(String snapPath, boolean choice);
	
	public void takeZebiSnapshot(String snapshotName, String projectPath, boolean recursive);

	public void editQuorumWitness(SyncRepQuorumConfig quorumWitness);

	SyncReplicationConfig editScope(String srgName, SyncReplicationConfig srgConfig);

	public void saveSRGConfigSettingsHelper(String poolName, SyncReplicationConfig srgNew);

	/**
	 * Takes group before srg, the reverse of getSyncrepStatus; getDatasetLevelStatus below
	 * identifies a dataset by a GUID String and a long LU id instead.
	 */
	public SyncReplicationStatus getProjectLevelStatus(String group, String srg);

	public SyncReplicationStatus getDatasetLevelStatus(String selsarioGuid, long luId, String srg);

	Set<String> rescanHba(SyncReplicationConfig srgConf);

	void rollBackSyncRepSnapshot(String dsPath, String snapshotName);

	/**
	 * The ZebiException is a return value, not a throws clause, so callers must inspect the
	 * result; the partner variant returns void and takes the whole config instead of an srg name.
	 */
	public ZebiException refreshExternalServerStorage(String srgName);

	public void removeRecvCheckPoint(String vpath);

	public boolean getSyncrepGroupStatus(String groupName, String poolName);

	void takeover(String poolName, SyncReplicationConfig replicationConfigInfo);

	void updatepoolNetworkData(String poolName, SyncRepPoolPairConfig networkInfo);

	/**
	 * Declares the same four parameters, in the same order, as modifyHeartBeatAtPartner on the
	 * partner service.
	 */
	boolean modifyHeartBeat(String srg, String group, List<String> localhostnames, List<String> partnerHostnames);
}
