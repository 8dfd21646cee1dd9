/*
 * Declares operations that act on the replication partner. Most mirror an
 * ISyncReplicationHelperService method with the same parameters under an AtPartner, Partner or
 * InPartner suffix, covering configuration and status records, iSCSI and FC target setup, and LU
 * sync transitions. They also cover snapshots and schedules, heartbeats, pool pairs and quorum
 * registration. The others read partner state such as pools, space usage, IP interfaces,
 * hostnames, internal initiators and target lists. The single constant is the interface's only
 * field.
 */
package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.solaris.lib.stmf.StmfLuProp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This service is called internally to make changes on the remote partner
 */
public interface ISyncReplicationPartnerService {

	  /**
	   * The leading zero makes 01L an octal literal, which still equals 1; as an interface field
	   * it is implicitly public, static and final, and the long value is autoboxed to Long.
	   */
	  Long OBJ_ID = 01L;
	  Long getSyncRepVersion();

	  /**
	   * Takes the same pool name and config as the helper's saveConfiguration; the delete, status
	   * and project status methods that follow mirror their helper counterparts in the same way.
	   */
	  public SyncReplicationConfig saveConfigurationAtPartner(String poolName, SyncReplicationConfig srg);
	  
	  public void deleteConfigurationAtPartner(String poolName, SyncReplicationConfig srg);
	  
	  public SyncReplicationStatus saveStatusAtPartner(String poolName, SyncReplicationStatus status);
	  
	  public SyncReplicationStatus updateProjectLevelStatusAtPartner(String poolName, SyncReplicationStatus status);

	  /**
	   * The second parameter is named iscsiTgtId here and tgtPgName on the helper's
	   * addInternalMappingOnVolume, but both are a plain String in the same position.
	   */
	  public void addInternalMappingOnVolumeAtPartner(String volumeId, String iscsiTgtId);
	  
	  public boolean partnerDataSetPathExists(String datasetPath);
	  
	  public void createPartnerProject(Project tProject);
	  
	  public void createPartnerVolume(Volume targetVolume, SyncReplicationConfig replicationConfigInfo);
	  
	  public Project getProjectByPath(String projectPath);
	  
	  public String getManagementAddress();

	  public String getManagementGuid();

	  public List<String> getInternalInitiatorList();

	  /**
	   * Takes a List<String> of the type getInternalInitiatorList returns, plus a group name;
	   * updateInternalTargetAtPartner below takes the same list type with a target group String.
	   */
	  public void createInternalInitiatorGroup(List<String> initiatorListFromSource, String groupName);

	  public void updateInternalTargetAtPartner(String tgroup, List<String> initiatorListFromSource);

	public void cleanupTargetHA(IscsiTarget srcTarget);

	/**
	 * Returns the List<Pair<IPInterface, String>> type that setTargetHAatPartner and the helper's
	 * setTarget accept as their IP list.
	 */
	public List<Pair<IPInterface, String>> getAllIPs();

	public IscsiTarget getIscsiInternalTarget(String defaultTgrName);

	public void setTargetHAatPartner(String poolName, IscsiTarget localTgt, IscsiTarget remoteTgt,
			List<Pair<IPInterface, String>> remoteIps);

	public boolean isRemoteTargetGroup(String tpgName, TargetGroup currentTargetGroup);

	public List<IscsiTarget> getIscsiTargetListForProject(Project remoteProject);

	public List<FcHbaPort> getNpivHbaPortListForProject(Project remoteProject);

	/**
	 * TargetGroup objects are map keys here, so any lookup in this map depends on TargetGroup's
	 * equals and hashCode.
	 */
	public void createFcTargets(Map<TargetGroup, List<BaseTarget>> targetGroups);

	public void saveIscsiTargets(List<IscsiTarget> srcIscsiTargetList);

	/**
	 * Takes FC HBA ports of the type the two getNpivHbaPortList methods return, and returns a
	 * Map<String, Integer> of exactly the type assignTpgId accepts.
	 */
	public Map<String, Integer> getTpgIds(List<FcHbaPort> hbaListToSync);

	public void assignTpgId(Map<String, Integer> tpgIdMapToSync);

	public Volume getVolumeByPath(String volPath);

	public void createSnapshotScheduleForProject(List<SnapshotSchedule> snapshotSchedule, String projectPath);

	public void createSnapshotScheduleForVolume(List<SnapshotSchedule> snapshotSchedule, String volumePath);

	public void setOverrideSnapshotSchedule(String projectPath, boolean overrideSnap);

	public List<SnapshotSchedule> listSnapshotSchedulesForPartnerProject(String projectPath);

	public List<Pool> listLightPools();

	/**
	 * Declares the concrete HashMap type rather than Map, so implementations must return a HashMap
	 * or a subclass of it.
	 */
	public HashMap<String, PoolSpaceUsageWidgetStat> getPoolSpaceUsage();

	public List<String> getLogicalHostnameListByPool(String poolName);

	public void saveSyncRepPairPartnerAtPartner(SyncRepPartnerConfig partnerData);

	public void saveSyncRepQuorumWitnessAtPartner(SyncRepQuorumConfig quorumWitness);

	public void savePoolPairAtPartner(List<SyncRepPoolPairConfig> destinationPoolVersionInfo);

	public List<SyncReplicationStatus> saveStatusListAtPartner(String poolName, List<SyncReplicationStatus> statusList);

	public String getLunMigrationStateFromPartner(Volume volume);

	public void callLuSyncStartRecvAtPartner(Volume volume);

	public void callLuSyncRecvDoneAtPartner(Volume volume);

	/**
	 * Unlike the per-volume LU calls around it, takes a pool name plus a list of volumes; the
	 * helper's callLuSyncTakeOverForAllVolume has the same shape but its String is an srg.
	 */
	public void callLuSyncTakeOverAtPartner(String poolNamePartner, List<Volume> volumeListForPartnerSrg);

	public String getLatestSnapshotName(String volPath);

	public SyncReplicationStatus updateDatasetLevelStatusAtPartner(String poolName, SyncReplicationStatus status);

	public void callLuOutOfSyncStartAtPartner(Volume volume);

	public void callLuSyncBringDownAtPartner(Volume volume);

	public void deleteSyncrepPartnerDBEntriesInRemote(String srg, String group);

	public void saveSRGConfigSettingsInDBAtPartner(String ps, SyncReplicationConfig srgNew);

	public Map<String, String> getArrayStatusAtPartner(String pool);

	public void deletePartnerProject(String srg) ;
	
	public void deleteSyncReplicationConfigAtPartner(String ps, SyncReplicationConfig srgConfig);

	public void deleteSyncReplicationStatusAtPartner(String ps, SyncReplicationConfig srgConfig);

	public void createNewGUIDAtPartner(SyncReplicationConfig srgConfig);

	public void cleanupInternalAndRemoteMappingsAtPartner(String srg, SyncReplicationConfig config);

	public boolean cleanUpLUNsAtPartner(String srg, SyncReplicationConfig srgConfig);

	/**
	 * Both quorum registration calls take only a pool name and return a String-to-String map.
	 */
	public Map<String, String> registerPartnerToQuorum(String poolName);

	public Map<String, String> UnRegisterPartnerToQuorum(String poolName);

	public void cleanupRemoteTargetsAtPartner(String srg);

	public String getLatestCommonSnapAtPartner(String srg, List<String> dsList, SyncReplicationConfig srgConfig);

	public List<SyncReplicationStatus> updateAllDatasetLevelStatusAtPartner(String poolName,
			List<SyncReplicationStatus> statusList);


	public void cleanupSyncRepSnapshotAtPartner(String dsPath, boolean filterSnapshots);

	public void deleteSyncRepQuorumWitnessAtPartner();

	public void addViewToVolumeAtPartner(ITView view, Volume remoteVolume);

	/**
	 * Same parameters in the same order as the helper's getLunNumberPostValidation, including the
	 * boxed Short result.
	 */
	public Short getLunNumberPostValidationFrmPartner(String poolName, Set<Short> usedLuns, String groupName,
			String hostGroupName, boolean reverseFilterByHostGroup);

	public List<IscsiTarget> getIscsiTargetListForVolume(Volume remoteVolume);

	public List<FcHbaPort> getNpivHbaPortListForVolume(Volume remoteVolume);

	/**
	 * The order is srg, group and two String lists, whereas the helper's registerHeartBeat starts
	 * with one partner address String and then srg.
	 */
	public boolean registerHeartBeatAtPartner(String srg, String group, List<String> localhostnames,
			List<String> partnerAddress);

	public void giveOverAtPartner(String srg, SyncReplicationConfig poolName);

	public void updateActiveStatusAtPartner(String srg,SyncReplicationConfig srgConfig) ;

	public void deRegisterHeartBeatAtPartner(String srg, String group);

	public void deleteReplicationTargetAtPartner(String poolName);

	/**
	 * Takes the pool name and GUID String in the same order as
	 * ISyncReplicationService.getSyncReplicationConfigByGuid.
	 */
	public SyncReplicationConfig getPartnerSyncReplicationConfigByGuid(String poolName, String syncReplicationGuid);

	/**
	 * Takes two group Strings, group and newGroup, whereas the service's moveSrgOutOfSync takes a
	 * pool name and a single group.
	 */
	public void moveSrgOutOfSyncAtPartner(SyncReplicationConfig config, String group, String newGroup);

	void resetLuAtPartner(String volPath);

    void stopSyncRepConfigAtPartner(String srgName, String poolName, boolean isForced);

	public void deleteSyncRepPoolPairAtPartner();

	public void takeZebiSnapshotInPartner(String snapshotName, String projectPath, boolean recursive);

	public SyncRepPoolPairConfig getSyncRepPoolPairByPoolNameInPartner(String poolName);

	public void editQuorumWitnessAtPartner(SyncRepQuorumConfig quorumWitness);

	public void deleteZebiSnapshotInPartner(String snapPath, boolean choice);

	public void updateSyncrepPoolPairAtPartner(List<SyncRepPoolPairConfig> poolPairInfo);

	public void editScopeAtPartner(String srgName, SyncReplicationConfig srgConfig);

	public List<Volume> getPartnerIncludedDatasetList(String group, String groupName);

	public String getRemoteSyncModeFromPartner(Volume localVolume);

	public void addRemoteMappingsAtPartner(Volume localVolume, Volume remoteVolume,
			String poolName);

	/**
	 * Takes srg before group, the same order as the helper's getSyncrepStatus and the reverse of
	 * getProjectLevelStatus.
	 */
	public SyncReplicationStatus getPartnerProjectStatus(String srg, String group);

	/**
	 * Argument order matches getDatasetLevelStatus(selsarioGuid, luId, srg) on the helper service.
	 */
	public SyncReplicationStatus findPartnerDatasetLevelStatus(String string, long l, String srg);

	/**
	 * The volume variant below takes a SubProject, while createSnapshotScheduleForVolume above
	 * identifies the volume by a path String instead.
	 */
	public void populateProjectSnapshotSchedule(Project remoteProject, List<SnapshotSchedule> snapshotSchedule);

	public void populateVolumeSnapshotSchedule(SubProject remoteVolume, List<SnapshotSchedule> snapshotSchedule);

	public boolean cloneVolumeInPartner(SyncReplicationConfig srgConfig, String rvPath,
			VolumeCloneOptions cloneOptions);

	/**
	 * Returns only a boolean for a lookup by name, not the Snapshot object itself.
	 */
	public boolean getSnapshotByName(String srg, String snapshotName);

	public Set<String> rescanHbaForDestinationVolume(SyncReplicationConfig srgConf);

	/**
	 * Identical signature to the helper's rollBackSyncRepSnapshot, so the same dataset path and
	 * snapshot name can be passed to both sides.
	 */
	public void rollBackSyncRepSnapshot(String dsPath, String snapshotName);

	/**
	 * The LU properties arrive as a StmfLuProp rather than a Volume, alongside the LU name and the
	 * pool name.
	 */
	public void modifyLuAtPartner(String lunName, StmfLuProp localGuid, String poolName);

	public void setPropertyInPartner(String propertyPath, String propertyName, String propertyValue);

	public void setSpaceUsageInPartnerProject(Project project, SpaceUsageThreshold spaceEvent);

	public void setSpaceUsageInPartnerVolume(Volume volume, SpaceUsageThreshold spaceEvent);

	/**
	 * Returns void and takes the full config, whereas the helper's refreshExternalServerStorage
	 * returns a ZebiException and takes an srg name.
	 */
	public void refreshExternalServerStorageAtPartner(SyncReplicationConfig srgConfig);

	public ZfsObjectSpaceInfo getPoolSpaceInfoAtPartner(Pool pool);

	public void removeRecvCheckPointFromZvol(String vpath);

	/**
	 * Takes a volume path String, while the helper's getSnapshotList takes a SyncReplicationTask.
	 */
	public List<Snapshot> getSnapshotList(String vpath);
	
	public boolean getSRGstatusAtPartner(String srgName, String poolName);

	/**
	 * Identical parameters, in the same order, to the helper's modifyHeartBeat.
	 */
	public boolean modifyHeartBeatAtPartner(String srg, String group, List<String> localhostnames,
			List<String> partnerHostnames);

	
}
