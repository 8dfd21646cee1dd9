/*
 * Exposes destination-side migration operations between two HA pairs as a Spring service that Flex
 * remoting can call. Through it a caller can check the cluster's HA readiness and read pools,
 * projects, initiators, targets, snapshots and space usage. It can also create projects, volumes,
 * targets, initiators, views and snapshot schedules, drive the LU migration steps, and clean up or
 * abort. Almost every method passes straight through to one injected service, mostly
 * MigrationHelperService, and many are guarded by @Secured with a read or operate#all authority.
 * The class keeps no state of its own between calls; only createDstVolume and
 * addExtMappingsOnDstProject combine several steps in a fixed order.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationPartner;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.solaris.lib.stmf.zbit.ItInitiator;
import com.selsario.solaris.lib.stmf.zbit.LibZebiIt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jvnet.solaris.libzfs.LibZFS;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Service layer for Migration between two HA pairs.
 */
@Service("migrationPartnerService")
@RemotingDestination
public class MigrationPartnerService implements IMigrationPartnerService {
	@Logging
	private Logger logger;
	/**
	 * Source of the HA readiness check, the cluster pool list and the management GUID and address
	 * returned to callers.
	 */
	@Autowired
	ClusterService clusterService;

	@Autowired
	protected LibZFS libzfs;

	@Autowired
	ProjectService projectService;

	@Autowired
	SubProjectService subProjectService;

	@Autowired
	DashboardService dashboardService;

	@Autowired
	HAService haService;

	@Autowired
	FcService fcService;

	@Autowired
	IscsiService iscsiService;

	@Autowired
	VolumeService volumeService;

	@Autowired
	AuthenticationService authService;

	@Autowired
	SnapshotService snapshotService;

	@Autowired
	private BaseStmfService baseSTMFService;

	@Autowired
	private PoolService poolService;

	@Autowired
	ZebiAnalyticService zebiAnalyticService;

	/**
	 * Receives most of the delegated migration work: LU migration steps, target HA setup, cleanup,
	 * configuration persistence and status queries.
	 */
	@Autowired
	private MigrationHelperService migrationHelperService;

	@Autowired
	private NetworkService networkService;
	
	/**
	 * Used only by abortMigrationFromSource; every other operation goes through
	 * migrationHelperService instead.
	 */
	@Autowired
	private  MigrationService migrationService;

	@Override
	@Secured("method#replication#operate#all")
	public void checkMigrationReadiness() {
		// The result is signalled by exception rather than a return value: a cluster that is not
		// HA ready raises ZebiException, so a normal return means the partner is ready.
		if (!clusterService.isHAReady()) {
			logger.error("Migration partner is not in HA Mode.");
			throw new ZebiException("Migration partner is not in HA Mode.");
		}
		logger.info("Migration partner is Ready.");
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<Pool> listLightPools() {
		List<Pool> poolList = new ArrayList<Pool>();
		// The empty list built on the line above is replaced here, so the caller gets exactly what
		// getClusterPoolList returns for these two false flags.
		poolList = clusterService.getClusterPoolList(false, false);
		return poolList;
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<Project> listAllProjects(String poolName) {
		List<Project> projectList = new ArrayList<Project>();
		// A bare Pool carrying only its name serves as the lookup key for getProjectList; its
		// other fields stay at their defaults.
		Pool pool = new Pool();
		pool.setPoolName(poolName);
		projectList = projectService.getProjectList(pool);
		return projectList;
	}

	@Override
	@Secured("method#replication#operate#read")
	public Long getMigrationVersion() {
		// The version is the interface constant OBJ_ID, not a value read from the running system.
		return IMigrationPartnerService.OBJ_ID;
	}

	@Override
	@Secured("method#replication#operate#read")
	public String getManagementGuid() {
		return clusterService.getManagementGuid();
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<FcRemoteHbaPort> getFcInitiatorList() {
		return fcService.getFcInitiatorList();
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<IscsiInitiator> getIscsiInitiatorList() {
		return iscsiService.getIscsiInitiatorList();
	}

	@Override
	@Secured("method#replication#operate#read")
	public Map<String, String> getPoolErrorStatus(String targetHost, String srcPoolName,
			List<String> srcFloatingIPs) {
		return migrationHelperService.getPoolErrorStatus(targetHost, srcPoolName, srcFloatingIPs);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<TargetGroup> listIscsiTargetGroup(String poolName) {
		return baseSTMFService.listIscsiTargetGroupByPool(poolName);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<TargetGroup> listFcTargetGroup(String poolName) {
		return fcService.listFcTargetGroupByPool(poolName,true);
	}

	@Override
	@Secured("method#replication#operate#read")
	public HashMap<String, PoolSpaceUsageWidgetStat> getPoolSpaceUsage() {
		final String widgetId = "SPACE_USAGE_WIDGET";
		// Reads the latest cached data of the space-usage dashboard widget rather than querying
		// the pools directly.
		HashMap<String, Object> spaceUsageWidgetMap = dashboardService.fetchLatestDataForWidget(widgetId);
		// Unchecked cast of the POOL_SPACE_USAGE_DATA entry; if the widget map lacks that key,
		// null is returned.
		return (HashMap<String, PoolSpaceUsageWidgetStat>) spaceUsageWidgetMap.get("POOL_SPACE_USAGE_DATA");
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createDstProject(Project project) {
		// The project service reports its outcome as a string. Any value other than "success"
		// (case ignored) becomes a ZebiException that carries the returned text as its reason.
		String message = projectService.saveGeneralPropertiesOfProject(project, false);
		if (!message.equalsIgnoreCase("success")) {
			throw new ZebiException("Unable to create the project in migration partner. Reason: " + message);
		}
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createDstVolume(Volume dstVol, MigrationConfig config) {
		// The LUN is scanned before the volume is saved so that the migration peer name found by
		// the scan is set on the volume and stored together with it.
		String migrationPeerName = migrationHelperService.scanLun(dstVol.getPoolName(), dstVol.getLuName());
		dstVol.setMigrationPeerName(migrationPeerName);
		volumeService.saveVolume(dstVol, true, false);
		// Re-reads the just-saved volume at the destination dataset path taken from the config.
		// This way setLuJobProps works on the stored volume rather than on the object passed in,
		// so it must follow saveVolume.
		Volume remoteVol = getVolumeByPath(config.getDstDatasetPath(dstVol.getName()));
		migrationHelperService.setLuJobProps(remoteVol, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public boolean dstDataSetPathExists(String dataSetPath) {
		return projectService.dataSetPathExists(dataSetPath);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<IscsiTarget> getIscsiTargetListForProject(Project project) {
		return iscsiService.getIscsiTargetListForProject(project);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<IscsiTarget> getIscsiTargetListForVolume(Volume vol) {
		return iscsiService.getIscsiTargetListForVolume(vol);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void saveIscsiTargets(List<IscsiTarget> targets) {
		// Each target is saved separately. If one save throws, the loop stops and the targets
		// before it stay saved.
		for (IscsiTarget target : targets) {
			iscsiService.saveIscsiTarget(target, false, false);
		}
	}

	@Override
	@Secured("method#replication#operate#all")
	public void callLuMigStartRecvAtDst(Volume volume) {
		// Thin pass-through: the receive-start, sync-done and sync-finish LU migration steps are
		// each carried out entirely by the helper for the given volume.
		migrationHelperService.callLuMigStartRecv(volume);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void callLuMigSyncDoneAtDst(Volume volume) {
		migrationHelperService.callLuMigSyncDone(volume);

	}

	@Override
	@Secured("method#replication#operate#all")
	public void callLuMigSyncFinishAtDst(Volume volume) {
		migrationHelperService.callLuMigSyncFinish(volume);
	}

	@Override
	@Secured("method#replication#operate#read")
	public Project getProjectByPath(String path) {
		return projectService.getProject(path);
	}

	@Override
	@Secured("method#replication#operate#read")
	public Volume getVolumeByPath(String path) {
		// The sub-project found at the path is cast to Volume; a sub-project of another type makes
		// the cast fail with ClassCastException.
		return (Volume) subProjectService.getSubProject(path);
	}

	@Override
	@Secured("method#replication#operate#read")
	public IscsiTarget getIscsiInternalTarget(String poolName) {
		return poolService.getDefaultIscsiTarget(poolName, true);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void setTargetHAatDst(String poolName, IscsiTarget remoteInternalTarget,
			IscsiTarget localInternalTarget, List<Pair<IPInterface, String>> allIPs) {
		migrationHelperService.setTargetHA(poolName, remoteInternalTarget, localInternalTarget, allIPs);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void cleanupTargetHA(IscsiTarget remoteInternalTarget) {
		migrationHelperService.cleanupTargetHA(remoteInternalTarget);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createInternalInitiatorGroup(List<String> hostList, String arrayGuid) {
		migrationHelperService.createInternalInitiatorGroup(hostList, arrayGuid);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<String> getInternalInitiatorList() {
		return migrationHelperService.getInternalInitiatorList();
	}

	@Override
	@Secured("method#replication#operate#read")
	public Map<String, List<String>> getLunCutOverReadinessStatusAtDst(MigrationConfig config, boolean log) {
		// The destination pool is taken from the config itself rather than from a separate
		// argument; the log flag is passed through unchanged.
		String dstPoolName = config.getDstPoolName();
		return migrationHelperService.getLunCutOverReadinessStatus(dstPoolName, config, log);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<FcHbaPort> getNpivHbaPortListForProject(Project project) {
		return fcService.getNpivHbaPortListForProject(project);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<FcHbaPort> getNpivHbaPortListForVolume(Volume vol) {
		return fcService.getNpivHbaPortListForVolume(vol);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void assignTpgId(Map<String, Integer> targetMap) {
		migrationHelperService.assignRemoteTpgIds(targetMap);

	}

	@Override
	@Secured("method#replication#operate#read")
	public Map<String, Integer> getTpgIds(List<FcHbaPort> fcTargetList) {
		return migrationHelperService.getNpivTpgIds(fcTargetList);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createFcTargets(Map<TargetGroup, List<BaseTarget>> fcMap) {
		migrationHelperService.createFcTargets(fcMap);

	}

	@Override
	@Secured("method#replication#operate#all")
	public List<String> listSubProjectsExistOnDst(Map<String, String> volPathGuidMap, String targetName) {
		return migrationHelperService.listSubProjectsExistOnDst(volPathGuidMap, targetName);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void cleanUpAtPartnerNodeForDst(MigrationConfig config) {
		// As in getLunCutOverReadinessStatusAtDst, the pool name comes from
		// config.getDstPoolName().
		String dstPoolName = config.getDstPoolName();
		migrationHelperService.cleanUpAtPartnerNode(dstPoolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createIscsiInitiators(List<IscsiInitiator> initiators) {
		for (IscsiInitiator initiator : initiators) {
			// The group name is read through getHostGroup(), so each initiator passed in must
			// carry a host group.
			String initiatorGroupName = initiator.getHostGroup().getHostGroupName();
			String initiatorName = initiator.getInitiatorName();
			// checkInitiatorExists returns true only when no known initiator has this name, so
			// only new initiators are created. Group membership below is added in both cases, so
			// an initiator that already exists is still put into the group.
			if(checkInitiatorExists(initiator)) {
				iscsiService.createInitiatorNoSync(initiator, false);
			}	
			baseSTMFService.addHostGroupMember(initiatorGroupName, initiatorName);
		}
	}

	/**
	 * Returns true when the initiator is not yet known and has to be created.
	 */
	private boolean checkInitiatorExists(IscsiInitiator initiator) {
		// Scans the full initiator list from LibZebiIt and compares names with case-sensitive
		// equals, stopping at the first match. For example, "iqn.a" is not matched by a listed
		// "IQN.A".
		boolean createNew = true;
		for (ItInitiator ini : LibZebiIt.listInitiator()) {
			if(ini.getName().equals(initiator.getInitiatorName())) {
				createNew = false;
				break;
			}
		}
		return createNew;
	}

	@Override
	@Secured("method#replication#operate#all")
	public boolean cleanUpLUNsAtPartnerNodeForDst(String poolname, MigrationConfig config) {
		return migrationHelperService.cleanUpLUNsAtPartnerNode(poolname, config);
	}

	@Override
	@Secured("method#replication#operate#read")
	public String getSrcGUIDFromDestination(String dstZfsDatasetPath) {
		return migrationHelperService.getSrcGUIDFromDst(dstZfsDatasetPath);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteDestinationProject(String dstZFSdatasetPath) {
		migrationHelperService.deleteDstProject(dstZFSdatasetPath);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createDstSnapshotScheduleForProject(List<SnapshotSchedule> schedule, String zfsDataPathDst) {
		Project dstProject = projectService.getProject(zfsDataPathDst);
		// The schedule list is copied into an array sized to match, because the snapshot service
		// takes an array; an empty list gives an empty array.
		SnapshotSchedule[] sch = schedule.toArray(new SnapshotSchedule[schedule.size()]);
		snapshotService.saveSnapshotSchedulesOfProjectOps(sch, dstProject);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createDstSnapshotScheduleForVolume(List<SnapshotSchedule> schedule, String zfsDataPathDst) {
		// The path is looked up as a sub-project and cast to Volume, while the variable keeps the
		// wider SubProject type expected by saveSnapshotSchedulesOfSubProject.
		SubProject dstVolume = (Volume) subProjectService.getSubProject(zfsDataPathDst);
		SnapshotSchedule[] sch = schedule.toArray(new SnapshotSchedule[schedule.size()]);
		snapshotService.saveSnapshotSchedulesOfSubProject(sch, dstVolume);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void setOverrideSnapshotSchedule(String zfsDataPathDst, boolean override) {
		// Same lookup and cast as above; the override flag is then applied to that volume's
		// snapshot rule.
		SubProject dstVolume = (Volume) subProjectService.getSubProject(zfsDataPathDst);
		snapshotService.setSnapshotRuleOverrideOps(dstVolume, override);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createFcInitiators(List<FcRemoteHbaPort> initiators) {
		// Unlike createIscsiInitiators, no FC initiator is created here; each one is only added as
		// a member of its host group.
		for (FcRemoteHbaPort initiator : initiators) {
			String initiatorGroupName = initiator.getHostGroup().getHostGroupName();
			String initiatorName = initiator.getInitiatorName();
			baseSTMFService.addHostGroupMember(initiatorGroupName, initiatorName);
		}
	}

	@Override
	@Secured("method#replication#operate#all")
	public void saveDstProjectViews(Project dstProject) {
		projectService.saveViewPropertiesOfProject(dstProject);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void saveDstVolumeViews(Volume dstVolume) {
		volumeService.updateViewsForVolume(dstVolume);

	}

	@Override
	@Secured("method#replication#operate#read")
	public String getLunMigrationStateFromDst(Volume dstVolume) {
		return migrationHelperService.getLunMigrationState(dstVolume);
	}

	@Override
	@Secured("method#replication#operate#read")
	public String getRemoteSyncModeFromDst(Volume dstVolume) {
		return migrationHelperService.getRemoteSyncMode(dstVolume);
	}

	@Override
	public Short getLunNumberPostValidationFrmDst(String poolname, Set<Short> lunNumSet,
			String hostGroupName, String targetGroupName, boolean readOnly) {
		return migrationHelperService.getLunNumberPostValidation(poolname, lunNumSet, hostGroupName,
				targetGroupName, readOnly);
	}

	@Override
	@Secured("method#replication#operate#read")
	public String getLatestSnapshotName(String dstZfspath) {
		ArrayList<Snapshot> snapshotList = snapshotService.getSnapshotListForPath(dstZfspath);
		// The first entry of the returned list is taken as the latest snapshot, so this depends on
		// the order getSnapshotListForPath returns. An empty list yields null.
		if (snapshotList.size() > 0) {
			return snapshotList.get(0).getSnapshotName();
		}
		return null;
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<Snapshot> getSnapshotList(String dstZfspath) {
		return snapshotService.getSnapshotListForPath(dstZfspath);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void copyPgrFileToDst(String poolName, String luName, byte[] pgrByteArray) {
		migrationHelperService.copyPgrFile(poolName, luName, pgrByteArray);
	}

	@Override
	public boolean isRemoteTargetGroup(String poolName, TargetGroup tg) {
		return migrationHelperService.isRemoteTargetGroup(poolName, tg);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void addViewToVolumeAtDst(ITView view, Volume vol) {
		volumeService.addViewToVolume(view, vol, false);
	}

	@Override
	public void addInternalMappingOnVolumeAtDst(String volPath, String partnerArrayGuid) {
		migrationHelperService.addInternalMappingOnVolume(volPath, partnerArrayGuid);

	}

	@Override
	public void addExtMappingsOnDstProject(MigrationConfig config) {
		// The project path is built from the config as pool + "/Local/" + project name. For
		// example, pool "p1" and project "prj" give "p1/Local/prj".
		String dstProjectPath = config.getDstPoolName() + "/Local/" + config.getDstProjectName();
		Project dstProject = projectService.getProject(dstProjectPath);
		// Only one protocol's defaults are filled. If the intended protocols include "FC", the FC
		// default views are set; otherwise the iSCSI defaults are. In each case the config's view
		// list is used only when the project has no default views of that kind, so existing
		// defaults are kept.
		if (dstProject.getIntendedProtocolList().contains("FC")) {
			if (dstProject.getDefaultFcViews().size() == 0) {
				dstProject.setDefaultFcViews(config.getViewList());
			}
		} else {
			if (dstProject.getDefaultIscsiViews().size() == 0) {
				dstProject.setDefaultIscsiViews(config.getViewList());
			}
		}
		// The helper receives the in-memory project, including any default views just copied from
		// the config.
		migrationHelperService.addExternalMappingsOnDstProject(dstProject);
	}

	@Override
	public void updateInternalTargetAtDst(String poolName) {
		migrationHelperService.updateInternalTarget(poolName);
	}

	@Override
	@Secured("method#replication#operate#read")
	public String getManagementAddress() {
		return clusterService.getManagementAddress();
	}

	@Override
	@Secured("method#replication#operate#all")
	public void cleanupRemoteTargetsAtDst(String guid) {
		migrationHelperService.cleanupRemoteTargets(guid);
	}

	@Override
	@Secured("method#replication#operate#read")
	public TargetGroup getDstTargetGroup(String tgName) {
		return baseSTMFService.getTargetGroup(tgName);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void saveMigrationPartnerAtDst(MigrationPartner entity) {
		migrationHelperService.saveMigrationPartner(entity);
	}

	@Override
	@Secured("method#replication#operate#all")
	public MigrationConfig saveConfigurationAtDst(String poolName, MigrationConfig config, boolean restart,
			boolean isSource) {
		// The helper returns the configuration it saved, which the caller gets back in place of
		// the one it sent.
		return migrationHelperService.saveConfiguration(poolName, config, restart, isSource);
	}

	@Override
	@Secured("method#replication#operate#read")
	public MigrationStatus getSourceMigrationStatus(String poolName, String guid) {
		// Status is looked up by pool name and configuration GUID.
		return migrationHelperService.getMigrationStatus(poolName, guid);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteDstMigrationConfig(String poolName, MigrationConfig config) {
		migrationHelperService.deleteMigrationConfigHelper(poolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void updateCompletedAtDst(String poolName, MigrationConfig config) {
		migrationHelperService.updateCompleted(poolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void updateDstCleanupFlagAtDst(String poolName, MigrationConfig config) {
		migrationHelperService.updateDstCleanupFlag(poolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void updateSourceConnectivityStatus(String poolName, MigrationConfig migrationConfig,
			MigrationStatus status) {
		migrationHelperService.updateConnectivityStatus(poolName, migrationConfig, status);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<Pair<IPInterface, String>> getAllIPs() {
		return networkService.getAllIPsHA();
	}

	@Override
	@Secured("method#replication#operate#read")
	public MigrationConfig getSrcMigrationConfig(String srcPoolName, String configGuid) {
		return migrationHelperService.getMigrationConfig(srcPoolName, configGuid);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void cleanUpAtDestinationInFailedState(MigrationConfig dstConfig) {
		// Cleanup for the failed state is handled by the helper's abort-state cleanup routine.
		migrationHelperService.cleanUpDstAtAbortState(dstConfig);
	}

	@Override
	@Secured("method#replication#operate#read")
	public ZfsObjectSpaceInfo getDstPoolSpaceInfo(Pool dstPool) {
		return poolService.getPoolSpaceInfo(dstPool);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteMigrationPartnerDBEntriesInDst(String hostName, String arrayGuid) {
		migrationHelperService.deleteMigrationPartnerDBEntries(hostName, arrayGuid);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void cleanupMigrationSnapshotAtDst(String dstDatasetPath) {
		// Passes a fixed true flag to the helper's snapshot cleanup together with the destination
		// dataset path.
		migrationHelperService.cleanupMigrationSnapshot(dstDatasetPath, true);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<String> rescanHbaForDestinationVolume(Volume volume) {
		return migrationHelperService.rescanHbaForVolume(volume);
	}

	@Override
	@Secured("method#replication#operate#read")
	public boolean checkCPUUtilisatonForMigrationAtDst(String poolName) {
		return migrationHelperService.checkCPUUtilisatonForMigration(poolName);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<SnapshotSchedule> listSnapshotSchedulesForDstProject(String dstZfsDatasetPath) {
		return migrationHelperService.listSnapshotSchedulesHelper(dstZfsDatasetPath);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void abortMigrationFromSource(MigrationConfig config) {
		// Abort is the one operation routed to MigrationService rather than to the helper.
		migrationService.abortMigration(config);
	}

}
