package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationPartner;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only checkMigrationReadiness declares a checked exception. Every other method here can report
 * failure only through unchecked exceptions, so callers get no compile-time prompt to handle
 * errors from them.
 */
public interface IMigrationPartnerService {

  /**
   * Interface fields are implicitly public static final. This value is shared by every
   * implementation and cannot be changed per instance.
   */
  public final static Long OBJ_ID = 1L;

  /**
   * Returns a boxed Long. Unboxing a null result, for example by comparing it with a primitive
   * long, throws NullPointerException.
   */
  public Long getMigrationVersion();

  /**
   *
   * @throws Exception 
   */
  public void checkMigrationReadiness() throws Exception;

  public List<Pool> listLightPools();

  /**
   * Same signature as listFcTargetGroup. Swapping the two calls still compiles and silently
   * returns the other protocol's target groups.
   */
  public List<TargetGroup> listIscsiTargetGroup(String poolName);

  /**
   * FC counterpart of listIscsiTargetGroup. Both take the same pool-name string.
   */
  public List<TargetGroup> listFcTargetGroup(String poolName);

  public List<Project> listAllProjects(String poolName);

  /**
   * Element type matches the list createFcInitiators accepts, so this result can be passed there
   * directly.
   */
  public List<FcRemoteHbaPort> getFcInitiatorList();

  /**
   * Element type matches the list createIscsiInitiators accepts.
   */
  public List<IscsiInitiator> getIscsiInitiatorList();

  public String getManagementGuid();

  /**
   * 
   * @param poolName
   * @param projectName
   * @param volumes
   * @return
   */
  public Map<String, String> getPoolErrorStatus(String poolName,
      String projectName, List<String> volumes);


  /**
   * Declared as the concrete HashMap, not Map. Implementations must build a HashMap, and changing
   * this to Map would break callers that assign the result to a HashMap.
   */
  public HashMap<String, PoolSpaceUsageWidgetStat> getPoolSpaceUsage();

  /**
   * 
   * @param project
   */
  public void createDstProject(Project project);

  /**
   * 
   * @param volume
   * @param migrationConfig
   */
  public void createDstVolume(Volume volume, MigrationConfig migrationConfig);

  /**
   * 
   * @param dataSetPath
   * @return
   */
  public boolean dstDataSetPathExists(String dataSetPath);

  /**
   * 
   * @param project
   * @return
   */
  public List<IscsiTarget> getIscsiTargetListForProject(Project project);

  /**
   * 
   * @param volume
   * @return
   */
  public List<IscsiTarget> getIscsiTargetListForVolume(Volume volume);

  /**
   * 
   * @param iscsiTargets
   */
  public void saveIscsiTargets(List<IscsiTarget> iscsiTargets);

  /**
   * 
   * @param iscsiInitiators
   */
  public void createIscsiInitiators(List<IscsiInitiator> iscsiInitiators);

  /**
   * 
   * @param projectPath
   * @return
   */
  public Project getProjectByPath(String projectPath);
  
  /**
   * 
   * @param volumePath
   * @return
   */
  public Volume getVolumeByPath(String volumePath);

  /**
   * 
   * @param target
   * @return
   */
  public IscsiTarget getIscsiInternalTarget(String target);

  /**
   * 
   * @param volume
   */
  public void callLuMigStartRecvAtDst(Volume volume);

  /**
   * 
   * @param volume
   */
  public void callLuMigSyncDoneAtDst(Volume volume);

  /**
   * @param volume
   */
  public void callLuMigSyncFinishAtDst(Volume volume);

  /**
   * 
   * @param guid
   * @param iscsiTarget
   * @param remoteTarget
   * @param viewIfPairs
   */
  public void setTargetHAatDst(String guid, IscsiTarget iscsiTarget,
      IscsiTarget remoteTarget, List<Pair<IPInterface, String>> viewIfPairs);

  /**
   * 
   * @param target
   */
  public void cleanupTargetHA(IscsiTarget target);

  /**
   * 
   * @param initiators
   * @param internalTarget
   */
  public void createInternalInitiatorGroup(List<String> initiators,
      String internalTarget);

  /**
   * 
   * @return initiatorList
   */
  public List<String> getInternalInitiatorList();

  /**
   * 
   * @param migrationConfig
   * @param retainOriginalGuid
   * @return
   */
  public Map<String, List<String>> getLunCutOverReadinessStatusAtDst(
      MigrationConfig migrationConfig, boolean retainOriginalGuid);

  /**
   * 
   * @param src
   * @param projectName
   * @return
   */
  public List<
      String> listSubProjectsExistOnDst(Map<String, String> src, 
          String projectName);

  /**
   * 
   * @param migrationConfig
   */
  public void cleanUpAtPartnerNodeForDst(MigrationConfig migrationConfig);

  /**
   * 
   * @param project
   * @return
   */
  public List<FcHbaPort> getNpivHbaPortListForProject(Project project);

  /**
   * 
   * @param volume
   * @return
   */
  public List<FcHbaPort> getNpivHbaPortListForVolume(Volume volume);

  /**
   * 
   * @param newNpivTpgIds
   */
  public void assignTpgId(Map<String, Integer> newNpivTpgIds);

  /**
   * 
   * @param projects
   * @return
   */
  public Map<String, Integer> getTpgIds(List<FcHbaPort> projects);

  /**
   * 
   * @param targetGroups
   */
  public void createFcTargets(Map<TargetGroup, List<BaseTarget>> targetGroups);
  
  /**
   * 
   * @param volumePath
   * @param migrationConfig
   */
  public boolean cleanUpLUNsAtPartnerNodeForDst(String volumePath, 
      MigrationConfig migrationConfig);

  /**
   * 
   * @param projectPath
   * @return
   */
  public String getSrcGUIDFromDestination(String projectPath);

  /**
   * 
   * @param projectPath
   */
  public void deleteDestinationProject(String projectPath);

  /**
   * 
   * @param snapshotSchedules
   * @param projectPath
   */
  public void createDstSnapshotScheduleForProject(
      List<SnapshotSchedule> snapshotSchedules, String projectPath);

  /**
   * 
   * @param snapshotSchedules
   * @param dstProjectPath
   */
  public void createDstSnapshotScheduleForVolume(
      List<SnapshotSchedule> snapshotSchedules, String dstProjectPath);

  /**
   * Set Override Snapshot schedule
   * @param dstProjectPath
   * @param override
   */
  public void setOverrideSnapshotSchedule(
      String dstProjectPath, boolean override);

  /**
   * 
   * @param fcHbaInitiatorList
   */
  public void createFcInitiators(List<FcRemoteHbaPort> fcHbaInitiatorList);

  /**
   * 
   * @param dstProject
   */
  public void saveDstProjectViews(Project dstProject);
  
  /**
   * Save LUN mapping information at destination
   * @param volume
   */
  public void saveDstVolumeViews(Volume volume);

  /**
   * 
   * @param volume
   * @return
   */
  public String getLunMigrationStateFromDst(Volume volume);

  /**
   * @param abosluteSourcePath
   * @param destinationPath
   * @param data
   */
  public void copyPgrFileToDst(String abosluteSourcePath,
      String destinationPath, byte[] data);

  /**
   * @param srcGuid
   * @param validLuns
   * @param legacyInitiatorHBAName
   * @param regExpression
   * @param groupLun 
   * @return
   */
  public Short getLunNumberPostValidationFrmDst(String srcGuid,
      Set<Short> validLuns, String legacyInitiatorHBAName,
      String regExpression, boolean groupLun);

  /**
   * @param matchingDataSetToDelete
   */
  public String getLatestSnapshotName(String matchingDataSetToDelete);

  /**
   * @param srcGuid
   * @param remoteTargetGroup
   * @return
   */
  public boolean isRemoteTargetGroup(String srcGuid,
      TargetGroup remoteTargetGroup);

  /**
   * @param guid
   */
  public void cleanupRemoteTargetsAtDst(String guid);

  /**
   * @param iView
   * @param volume
   */
  public void addViewToVolumeAtDst(ITView iView, Volume volume);

  /**
   * @param volumeDatasetPath
   * @param remoteTargetName
   */
  public void addInternalMappingOnVolumeAtDst(String volumeDatasetPath,
      String remoteTargetName);

  /**
   * 
   * @param migrationConfig
   */
  public void addExtMappingsOnDstProject(MigrationConfig migrationConfig);

  /**
   * 
   * @param targetAliasName
   */
  public void updateInternalTargetAtDst(String targetAliasName);

  public String getManagementAddress();

  /**
   * 
   * @param migrationPartner
   */
  public void saveMigrationPartnerAtDst(MigrationPartner migrationPartner);

  /**
   * @param targetLabel
   * @return
   */
  public TargetGroup getDstTargetGroup(String targetLabel);

  /**
   * @param abosluteSourcePath
   * @param migrationConfig
   * @param isVolume
   * @param fcEnabled
   * @return
   */
  public MigrationConfig saveConfigurationAtDst(String abosluteSourcePath,
      MigrationConfig migrationConfig, boolean isVolume, boolean fcEnabled);

  /**
   * @param abosluteSourcePath
   * @param destinationPath
   * @return
   */
  public MigrationStatus getSourceMigrationStatus(String abosluteSourcePath,
      String destinationPath);

  /**
   * @param abosluteSourcePath
   * @param migrationConfig
   */
  public void deleteDstMigrationConfig(String abosluteSourcePath,
      MigrationConfig migrationConfig);

  /**
   * @param abosluteSourcePath
   * @param migrationConfig
   */
  public void updateCompletedAtDst(String abosluteSourcePath,
      MigrationConfig migrationConfig);
  
  /**
   * 
   * @param abosluteSourcePath
   * @param migrationConfig
   */
  public void updateDstCleanupFlagAtDst(String abosluteSourcePath,
      MigrationConfig migrationConfig);

  /**
   * 
   * @param abosluteSourcePath
   * @param migrationConfig
   * @param migrationStatus
   */
  public void updateSourceConnectivityStatus(String abosluteSourcePath,
      MigrationConfig migrationConfig, MigrationStatus migrationStatus);

  /**
   * Element type matches the viewIfPairs parameter of setTargetHAatDst, so this list fits there
   * without conversion.
   */
  public List<Pair<IPInterface, String>> getAllIPs();

  /**
   * @param volumeFullName
   * @return
   */
  public MigrationConfig getSrcMigrationConfig(String volumeFullName, 
      String dstGuid);

  /**
   * @param migrationConfig
   */
  public void cleanUpAtDestinationInFailedState(MigrationConfig migrationConfig);

  /**
   * @param volume
   * @return
   */
  public String getRemoteSyncModeFromDst(Volume volume);

  /**
   * @param pool
   * @return
   */
  public ZfsObjectSpaceInfo getDstPoolSpaceInfo(Pool pool);

  /**
   * @param dataSetPath
   * @return List<Snapshot>
   */
  public List<Snapshot> getSnapshotList(String dataSetPath);
  
  /**
   * @param abosluteSourcePath
   * @param destinationPath
   */
  public void deleteMigrationPartnerDBEntriesInDst(String abosluteSourcePath, 
      String destinationPath);
  
  /**
   * @param dataSetPath
   */
  public void cleanupMigrationSnapshotAtDst(String dataSetPath);

  /**
   * @param dstVolume
   */
  public List<String> rescanHbaForDestinationVolume(Volume dstVolume);

  /**
   * 
   * @param guid
   * @return
   */
  public boolean checkCPUUtilisatonForMigrationAtDst(String guid);

  /**
   * 
   * @param migrationConfig
   */
  public void abortMigrationFromSource(MigrationConfig migrationConfig);

  /**
   * @param projectPath
   */
  public List<SnapshotSchedule> listSnapshotSchedulesForDstProject(String projectPath);
  
}
