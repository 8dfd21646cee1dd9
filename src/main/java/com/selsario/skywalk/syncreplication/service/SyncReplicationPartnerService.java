/*
 * Exposes, as a Spring service that is also a Flex remoting destination, operations that read or
 * change this array's own pools, projects, volumes, SCSI targets, snapshots, quorum entries and
 * sync-replication records. Nearly every method is a thin pass-through, most often to
 * SyncReplicationHelperService and otherwise to the project, volume, iSCSI, FC, snapshot, quorum,
 * cluster and network services, so real behaviour and failure modes are defined in those callees.
 * The few methods with logic of their own chain lookups: for example, they re-read this array's
 * replication config by the caller's partner pool name and the shared group guid before acting on
 * it. State shared between calls is limited to one LibZFS handle owned by this instance and the
 * static heartbeat-down list of SyncrepGroupManagerService, which one lookup polls before
 * answering. Most methods are gated by @Secured permission strings, read-level for queries and
 * all-level or auth-level for changes.
 */
package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.dto.IPInterface;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationTargetService;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.syncreplication.dao.SyncRepPoolPairDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncRepQuorumConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLuProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("syncReplicationPartnerService")
@RemotingDestination
public class SyncReplicationPartnerService implements ISyncReplicationPartnerService {
	@Logging
	Logger						logger;

	@Autowired
	DashboardService			dashboardService;

	/**
	 * Receives most of the calls below, so validation, persistence and exceptions for those
	 * methods are decided there, not in this class.
	 */
	@Autowired
	SyncReplicationHelperService syncReplicationHelperService;

	@Autowired
	SyncReplicationService		syncReplicationService;

	@Autowired
	ProjectService				projectService;

	@Autowired
	VolumeService				volumeService;

	@Autowired
	ClusterService				clusterService;

	@Autowired
	NetworkService				networkService;

	@Autowired
	PoolService					poolService;

	@Autowired
	BaseStmfService				baseSTMFService;

	@Autowired
	IscsiService				iscsiService;

	@Autowired
	FcService					fcService;

	@Autowired
	SnapshotService				snapshotService;

	@Autowired
	SubProjectService			subProjectService;

	@Autowired
	QuorumService				quorumService;

	@Autowired
	ReplicationConfigService	replicationConfigService;

	@Autowired
	private SyncRepPoolPairDao	syncRepPoolPairDao;

	@Autowired
	private ReplicationTargetService targetService;

	public static final int	VERSION	= 1;
	/**
	 * One LibZFS handle is created with the service and reused by every setPropertyInPartner call,
	 * rather than a new handle being opened per request.
	 */
	private final LibZFS	libzfs	= new LibZFS();

	@Override
	public Long getSyncRepVersion() {
		// Reports OBJ_ID, a constant reached through the implemented interface, since this class
		// extends nothing and has no static imports.
		return OBJ_ID;
	}

	@Override
	@Secured("auth#")
	public List<Pool> listLightPools() {
		List<Pool> poolList = new ArrayList<>();
		// Both false flags go to the cluster service unchanged, and the list it returns replaces
		// the empty one built above, so callers get exactly the cluster's pool list.
		poolList = clusterService
				.getClusterPoolList(false, false);
		return poolList;
	}

	@Override
	@Secured("method#replication#operate#read")
	public HashMap<String, PoolSpaceUsageWidgetStat> getPoolSpaceUsage() {
		// Reads the newest stored data of the space-usage dashboard widget and extracts the
		// per-pool entry from it.
		String widgetId = "SPACE_USAGE_WIDGET";
		HashMap<String, Object> spaceUsageWidgetMap = dashboardService
				.fetchLatestDataForWidget(widgetId);
		// Only the HashMap type is checked at runtime; the key and value types are not, so a
		// mismatch shows up only when a caller reads an entry. An absent key yields null.
		return (HashMap<String, PoolSpaceUsageWidgetStat>) spaceUsageWidgetMap
				.get("POOL_SPACE_USAGE_DATA");
	}

	@Override
	@Secured("auth#")
	public List<String> getLogicalHostnameListByPool(String poolName) {

		List<String> serviceIps = new ArrayList<String>();
		// Any failure from the cluster lookup is logged with its stack trace and rethrown as
		// SyncRepException, which carries only the cause's message, so remote callers see a single
		// exception type.
		try {
			serviceIps = clusterService.getLogicalHostnameListByPool(poolName);
		}
		catch (Exception ex) {
			logger.error("Unable to fetch logical hostname.", ex);
			throw new SyncRepException("Unable to fetch logical hostname. Reason: "
					+ ex.getMessage());
		}
		return serviceIps;
	}

	@Override
	@Secured("auth#")
	public void saveSyncRepPairPartnerAtPartner(SyncRepPartnerConfig targetEntity) {
		// Stores the given partner config through the helper. This method and the next three pass
		// their arguments through unchanged and return nothing.
		syncReplicationHelperService.saveSyncRepPartner(targetEntity);
	}

	@Override
	@Secured("auth#")
	public void saveSyncRepQuorumWitnessAtPartner(SyncRepQuorumConfig quorum) {
		syncReplicationHelperService.saveQuorumWitness(quorum);
	}

	@Override
	@Secured("auth#")
	public void savePoolPairAtPartner(List<SyncRepPoolPairConfig> SyncRepPoolPairConfigs) {
		syncReplicationHelperService.savePoolPair(SyncRepPoolPairConfigs);
	}

	@Override
	@Secured("auth#")
	public void updateActiveStatusAtPartner(String poolName, SyncReplicationConfig config) {
		syncReplicationHelperService.updateActiveStatus(poolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public SyncReplicationConfig saveConfigurationAtPartner(String poolName,
			SyncReplicationConfig config) {
		// Returns the helper's result after saving, not the argument that was passed in.
		return syncReplicationHelperService.saveConfiguration(poolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteConfigurationAtPartner(String poolName, SyncReplicationConfig config) {
		syncReplicationHelperService.deleteConfiguration(poolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public SyncReplicationStatus saveStatusAtPartner(String poolName,
			SyncReplicationStatus status) {
		return syncReplicationHelperService.saveStatus(poolName, status);
	}

	@Override
	@Secured("method#replication#operate#all")
	public SyncReplicationStatus updateProjectLevelStatusAtPartner(String poolName,
			SyncReplicationStatus status) {
		return syncReplicationHelperService.updateProjectLevelStatus(poolName, status);
	}

	@Override
	@Secured("method#replication#operate#all")
	public SyncReplicationStatus updateDatasetLevelStatusAtPartner(String poolName,
			SyncReplicationStatus status) {
		return syncReplicationHelperService.updateDatasetLevelStatus(poolName, status);
	}

	@Override
	@Secured("method#replication#operate#all")
	public List<SyncReplicationStatus> updateAllDatasetLevelStatusAtPartner(String poolName,
			List<SyncReplicationStatus> statusList) {
		return syncReplicationHelperService.updateAllDatasetLevelStatus(poolName, statusList);
	}

	@Override
	@Secured("method#replication#operate#all")
	public boolean partnerDataSetPathExists(String dataSetPath) {
		// True when a dataset already exists at the given path on this array, as decided by the
		// project service.
		return projectService.dataSetPathExists(dataSetPath);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createPartnerProject(Project project) {
		// The project service reports its outcome as a string instead of throwing; the false flag
		// is passed through unchanged.
		String message = projectService.saveGeneralPropertiesOfProject(project, false);
		// Any reply other than "success", compared without regard to case, becomes a
		// SyncRepException that embeds the returned text. For example, "SUCCESS" passes, while a
		// reply such as "Dataset exists" throws with that text appended.
		if (!message.equalsIgnoreCase("success")) {
			throw new SyncRepException(
					"Unable to create the project in sync replication partner. Reason: "
							+ message);
		}
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createPartnerVolume(Volume vol, SyncReplicationConfig config) {
		// The order of steps matters. The LU is scanned first so its peer name can be set on the
		// volume before saveVolume persists it. Only after the save can the volume be re-read at
		// the path that config.getPartnerDatasetPath derives from the volume's name, and that
		// re-read object, not the argument, receives the LU job properties.
		String peerName = syncReplicationHelperService.scanLun(vol.getPoolName(),
				vol.getLuName());
		vol.setMigrationPeerName(peerName);
		volumeService.saveVolume(vol, true, false);
		Volume remoteVol = getVolumeByPath(config.getPartnerDatasetPath(vol.getName()));
		syncReplicationHelperService.setLuJobProps(remoteVol, config);
	}

	@Override
	@Secured("method#replication#operate#read")
	public Project getProjectByPath(String path) {
		return projectService.getProject(path);

	}

	@Override
	@Secured("method#replication#operate#read")
	public String getManagementAddress() {
		return clusterService.getManagementAddress();
	}

	@Override
	@Secured("method#replication#operate#read")
	public String getManagementGuid() {
		return clusterService.getManagementGuid();
	}

	@Override
	public void addInternalMappingOnVolumeAtPartner(String volPath, String partnerArrayGuid) {
		syncReplicationHelperService.addInternalMappingOnVolume(volPath, partnerArrayGuid);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<String> getInternalInitiatorList() {
		return syncReplicationHelperService.getInternalInitiatorListAsync();
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createInternalInitiatorGroup(List<String> hostList, String arrayGuid) {
		syncReplicationHelperService.createInternalInitiatorGroup(hostList, arrayGuid);
	}

	@Override
	public void updateInternalTargetAtPartner(String poolName, List<String> floatingIps) {
		syncReplicationHelperService.updateInternalTarget(poolName, floatingIps);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void cleanupTargetHA(IscsiTarget remoteInternalTarget) {
		syncReplicationHelperService.cleanupTargetHA(remoteInternalTarget);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<Pair<IPInterface, String>> getAllIPs() {
		return networkService.getAllIPsHA();
	}

	@Override
	@Secured("method#replication#operate#read")
	public IscsiTarget getIscsiInternalTarget(String poolName) {
		// The true flag is forwarded to the pool service as-is; the returned target is whatever
		// that service resolves for the pool.
		return poolService.getDefaultIscsiTarget(poolName, true);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void setTargetHAatPartner(String poolName, IscsiTarget remoteInternalTarget,
			IscsiTarget localInternalTarget, List<Pair<IPInterface, String>> allIPs) {
		syncReplicationHelperService.setTargetHA(poolName, remoteInternalTarget,
				localInternalTarget, allIPs);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<IscsiTarget> getIscsiTargetListForVolume(Volume vol) {
		return iscsiService.getIscsiTargetListForVolume(vol);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<FcHbaPort> getNpivHbaPortListForVolume(Volume vol) {
		return fcService.getNpivHbaPortListForVolume(vol);
	}

	@Override
	public boolean isRemoteTargetGroup(String poolName, TargetGroup tg) {
		return syncReplicationHelperService.isRemoteTargetGroup(poolName, tg);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<IscsiTarget> getIscsiTargetListForProject(Project project) {
		return iscsiService.getIscsiTargetListForProject(project);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<FcHbaPort> getNpivHbaPortListForProject(Project project) {
		return fcService.getNpivHbaPortListForProject(project);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createFcTargets(Map<TargetGroup, List<BaseTarget>> fcMap) {
		syncReplicationHelperService.createFcTargets(fcMap);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void saveIscsiTargets(List<IscsiTarget> targets) {
		// Targets are saved one at a time in list order, with both flags false. If one save
		// throws, the earlier targets stay saved and the later ones are never attempted.
		for (IscsiTarget target : targets) {
			iscsiService.saveIscsiTarget(target, false, false);
		}
	}

	@Override
	@Secured("method#replication#operate#read")
	public Map<String, Integer> getTpgIds(List<FcHbaPort> fcTargetList) {
		return syncReplicationHelperService.getNpivTpgIds(fcTargetList);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void assignTpgId(Map<String, Integer> targetMap) {
		syncReplicationHelperService.assignRemoteTpgIds(targetMap);
	}

	@Override
	@Secured("method#replication#operate#read")
	public Volume getVolumeByPath(String path) {
		return syncReplicationHelperService.getVolumeByPathAsync(path);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createSnapshotScheduleForProject(List<SnapshotSchedule> schedule,
			String zfsDataPath) {
		// Resolves the project at the given ZFS path, then passes the schedules as an array
		// because the snapshot service takes SnapshotSchedule[]. An empty list gives an empty
		// array.
		Project remoteProject = projectService.getProject(zfsDataPath);
		SnapshotSchedule[] sch = schedule.toArray(new SnapshotSchedule[schedule.size()]);
		snapshotService.saveSnapshotSchedulesOfProjectOps(sch, remoteProject);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createSnapshotScheduleForVolume(List<SnapshotSchedule> schedule,
			String zfsDataPathPartner) {
		// The cast requires the subproject at this path to be a Volume. Any other SubProject type
		// fails with ClassCastException before any schedule is saved.
		SubProject volume = (Volume) subProjectService.getSubProject(zfsDataPathPartner);
		SnapshotSchedule[] sch = schedule.toArray(new SnapshotSchedule[schedule.size()]);
		snapshotService.saveSnapshotSchedulesOfSubProject(sch, volume);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void setOverrideSnapshotSchedule(String zfsDataPath, boolean override) {
		// Same Volume cast as above; the override flag is then applied to that volume by the
		// snapshot service.
		SubProject volume = (Volume) subProjectService.getSubProject(zfsDataPath);
		snapshotService.setSnapshotRuleOverrideOps(volume, override);
	}

	@Override
	@Secured("method#replication#operate#read")
	public List<SnapshotSchedule> listSnapshotSchedulesForPartnerProject(String ZfsDatasetPath) {
		return syncReplicationHelperService.listSnapshotSchedulesHelper(ZfsDatasetPath);
	}

	@Override
	@Secured("method#replication#operate#all")
	public List<SyncReplicationStatus> saveStatusListAtPartner(String poolName,
			List<SyncReplicationStatus> statusList) {
		return syncReplicationHelperService.saveStatusList(poolName, statusList);
	}

	@Override
	@Secured("method#replication#operate#read")
	public String getLunMigrationStateFromPartner(Volume partnerVolume) {
		return syncReplicationHelperService.getLunMigrationState(partnerVolume);
	}

	@Override
	@Secured("method#replication#operate#read")
	public String getRemoteSyncModeFromPartner(Volume partnerVolume) {
		return syncReplicationHelperService.getRemoteSyncMode(partnerVolume);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void callLuSyncStartRecvAtPartner(Volume volume) {
		syncReplicationHelperService.callLuSyncStartRecv(volume);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void callLuSyncRecvDoneAtPartner(Volume volume) {
		syncReplicationHelperService.callLuSyncRecvDone(volume);
	}

	@Override
	@Secured("method#replication#operate#read")
	public String getLatestSnapshotName(String zfsPath) {
		// The first list entry is taken as the answer, so the result depends on the order the
		// snapshot service returns. A path with no snapshots gives null rather than an exception.
		ArrayList<Snapshot> snapshotList = snapshotService.getSnapshotListForPath(zfsPath);
		if (snapshotList.size() > 0) {
			return snapshotList.get(0).getSnapshotName();
		}
		return null;
	}

	@Override
	@Secured("method#replication#operate#all")
	public void callLuOutOfSyncStartAtPartner(Volume volume) {
		syncReplicationHelperService.callLuOutOfSyncStart(volume);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void callLuSyncBringDownAtPartner(Volume volume) {
		syncReplicationHelperService.callLuSyncBringDown(volume);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void callLuSyncTakeOverAtPartner(String poolName, List<Volume> volume) {
		syncReplicationHelperService.callLuSyncTakeOverForAllVolume(poolName, volume);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void giveOverAtPartner(String poolName, SyncReplicationConfig config) {
		syncReplicationHelperService.giveOver(poolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteSyncrepPartnerDBEntriesInRemote(String hostName, String arrayGuid) {
		syncReplicationHelperService.deleteSyncrepPartnerDBEntries(hostName, arrayGuid);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void saveSRGConfigSettingsInDBAtPartner(String poolName,
			SyncReplicationConfig syConfig) {
		syncReplicationHelperService.saveSRGConfigSettingsInDB(poolName, syConfig);
	}

	@Override
	@Secured("method#replication#operate#all")
	public String getLatestCommonSnapAtPartner(String zfsPath, List<String> localSnapshotList,
			SyncReplicationConfig config) {
		// Passes the caller's list of local snapshot names along with the path and config, and
		// returns the single snapshot name the helper settles on.
		return syncReplicationHelperService.getLatestCommonSnapAndRollback(zfsPath,
				localSnapshotList, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void cleanupSyncRepSnapshotAtPartner(String path, boolean deleteOnlyPrime) {
		syncReplicationHelperService.cleanupSyncRepSnapshot(path, deleteOnlyPrime);
	}

	@Override
	@Secured("method#replication#operate#read")
	public Map<String, String> getArrayStatusAtPartner(String arrayGuid) {
		return quorumService.getArrayStatus(arrayGuid);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deletePartnerProject(String dstZFSdatasetPath) {
		syncReplicationHelperService.deleteDstProject(dstZFSdatasetPath);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteSyncReplicationConfigAtPartner(String poolName,
			SyncReplicationConfig config) {
		syncReplicationHelperService.deleteSyncReplicationConfig(poolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteSyncReplicationStatusAtPartner(String poolName,
			SyncReplicationConfig config) {
		syncReplicationHelperService.deleteSyncReplicationStatus(poolName, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void cleanupInternalAndRemoteMappingsAtPartner(String poolName,
			SyncReplicationConfig config) {
		syncReplicationService.cleanupInternalAndRemoteMappingsFromSrc(config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void createNewGUIDAtPartner(SyncReplicationConfig config) {
		syncReplicationService.createNewGUID(config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public boolean cleanUpLUNsAtPartner(String poolname, SyncReplicationConfig config) {
		return syncReplicationHelperService.cleanUpLUNs(poolname, config);
	}

	@Override
	@Secured("method#replication#operate#all")
	public Map<String, String> registerPartnerToQuorum(String arrayGuid) {
		// Registration here and unregistration below both key only on the array guid and return
		// the quorum service's string map unchanged.
		return quorumService.registerArray(arrayGuid);

	}

	@Override
	@Secured("method#replication#operate#all")
	public void cleanupRemoteTargetsAtPartner(String guid) {
		syncReplicationHelperService.cleanupRemoteTargets(guid);
	}

	@Override
	@Secured("method#replication#operate#all")
	public Map<String, String> UnRegisterPartnerToQuorum(String arrayGuid) {
		return quorumService.deleteArrayStatus(arrayGuid);

	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteSyncRepQuorumWitnessAtPartner() {
		syncReplicationHelperService.deleteQuorumWitnessFromDB();
	}

	@Override
	@Secured("method#replication#operate#all")
	public void addViewToVolumeAtPartner(ITView view, Volume vol) {
		volumeService.addViewToVolume(view, vol, false);       
	}

	@Override
	public Short getLunNumberPostValidationFrmPartner(String poolname, Set<Short> lunNumSet,
			String hostGroupName, String targetGroupName, boolean readOnly) {
		return syncReplicationHelperService.getLunNumberPostValidation(poolname, lunNumSet,
				hostGroupName, targetGroupName, readOnly);
	}

	@Override
	public boolean registerHeartBeatAtPartner(String poolName, String guid,
			List<String> localFloatingIPList, List<String> partnerFloatingIpList) {
		return syncReplicationHelperService.registerHeartBeat(poolName, guid, localFloatingIPList,
				partnerFloatingIpList);
	}

	@Override
	public void deRegisterHeartBeatAtPartner(String poolName, String guid) {
		syncReplicationHelperService.deRegisterHeartBeat(poolName, guid);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteReplicationTargetAtPartner(String hostname) {
		replicationConfigService.deleteReplicationTarget(hostname, false);
	}

	@Override
	@Secured("method#replication#operate#all")
	public SyncReplicationConfig getPartnerSyncReplicationConfigByGuid(String poolName,
			String guid) {
		// Logs the whole active list, then blocks the calling thread while this group's guid is
		// present in the static list kept by SyncrepGroupManagerService. The config is therefore
		// read only after the group has left that list.
		logger.debug("Active srg list for heeartbeat down event in progress {}",
				SyncrepGroupManagerService.heartbeatDownEventActiveSrgList.toString());
		// Wait until the group has finished handling a heartbeat down event
		while (SyncrepGroupManagerService.heartbeatDownEventActiveSrgList.contains(guid)) {
			logger.debug(
					"Srg {} is active processing heartbeat down event. Retrying to fetch partner status...",
					guid);
			// Polls once a second with no upper limit. If the guid leaves the list 2.5 s after the
			// first check, the checks at 0, 1 and 2 s still find it, and the check at about 3 s
			// lets the method continue.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before turning the interruption into
				// SyncRepException, so code further up can still see that the thread was
				// interrupted.
				Thread.currentThread().interrupt();
				throw new SyncRepException(
						"Interrupted while waiting for heartbeat down event processing of srg "
								+ guid);
			}
		}
		// If the guid was never in the list, this read happens at once without any sleep.
		return syncReplicationService.getSyncReplicationConfigByGuid(poolName, guid);
	}

	@Override
	@Secured("method#replication#operate#read")
	public SyncRepPoolPairConfig getSyncRepPoolPairByPoolNameInPartner(String peerPoolName) {
		return syncReplicationHelperService.getSyncRepPoolPairByPoolName(peerPoolName);

	}

	@Override
	@Secured("method#replication#operate#all")
	public void moveSrgOutOfSyncAtPartner(SyncReplicationConfig config, String genId,
			String ownerGuid) {
		// The incoming config is the caller's. This array's own record is found by the caller's
		// partner pool name plus the shared group guid, and that local record, together with genId
		// and ownerGuid, is what gets moved out of sync.
		SyncReplicationConfig partnerConfig = syncReplicationService
				.getSyncReplicationConfigByGuid(config.getPartnerPoolName(), config.getGuid());
		syncReplicationService.moveSrgOutOfSync(partnerConfig, genId, ownerGuid);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void resetLuAtPartner(String zfsPath) {
		// The cast requires the subproject at zfsPath to be a Volume; the LU reset is then issued
		// for that volume.
		Volume partnerVol = (Volume) subProjectService.getSubProject(zfsPath);
		syncReplicationHelperService.callLuSyncReset(partnerVol);

	}

	@Override
	@Secured("method#replication#operate#all")
	public void stopSyncRepConfigAtPartner(String poolName, String guid,
			boolean keepPartnerDatasetFlag) {
		syncReplicationHelperService.stopSyncReplicationConfig(poolName, guid,
				keepPartnerDatasetFlag);
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteSyncRepPoolPairAtPartner() {
		syncReplicationHelperService.deletePoolPairFromDB();
	}

	@Override
	@Secured("method#replication#operate#all")
	public void deleteZebiSnapshotInPartner(String path, boolean recursive) {
		syncReplicationHelperService.deleteZebiSnapshot(path, recursive);
	}

	@Override
	@Secured("auth#")
	public void editQuorumWitnessAtPartner(SyncRepQuorumConfig config) {
		syncReplicationHelperService.editQuorumWitness(config);

	}

	@Override
	@Secured("auth#")
	public void editScopeAtPartner(String poolName, SyncReplicationConfig config) {
		syncReplicationHelperService.editScope(poolName, config);

	}

	@Override
	@Secured("auth#")
	public void updateSyncrepPoolPairAtPartner(List<SyncRepPoolPairConfig> configList) {
		syncReplicationHelperService.updateSyncrepPoolPair(configList);
	}

	@Override
	public void takeZebiSnapshotInPartner(String zfsDatasetName, String snapshotName,
			boolean recursive) {
		syncReplicationHelperService.takeZebiSnapshot(zfsDatasetName, snapshotName, recursive);
	}

	@Override
	public List<Volume> getPartnerIncludedDatasetList(String poolName, String configGuid) {
		// Loads this array's config by pool name and guid, then returns the volumes the helper
		// lists as included in it.
		SyncReplicationConfig config = syncReplicationService.getSyncReplicationConfigByGuid(
				poolName, configGuid);
		return syncReplicationHelperService.getIncludedDatasetList(config);

	}

	@Override
	public void addRemoteMappingsAtPartner(Volume localVol, Volume partnerVol, String configGuid) {
		syncReplicationService.addRemoteMappings(localVol, partnerVol, configGuid);

	}

	@Override
	public SyncReplicationStatus getPartnerProjectStatus(String poolName, String guid) {
		return syncReplicationHelperService.getProjectLevelStatus(poolName, guid);

	}

	@Override
	public SyncReplicationStatus findPartnerDatasetLevelStatus(String poolName, long parentId,
			String datasetPath) {
		return syncReplicationHelperService.getDatasetLevelStatus(poolName, parentId, datasetPath);

	}

	@Override
	public void populateProjectSnapshotSchedule(Project project,
			List<SnapshotSchedule> projectSchedules) {
		targetService.populateProjectSnapshotSchedule(project, projectSchedules);

	}

	@Override
	public void populateVolumeSnapshotSchedule(SubProject partnerVolume,
			List<SnapshotSchedule> volumeSchedules) {
		targetService.populateSubProjectSnapshotSchedule(partnerVolume, volumeSchedules);

	}
	
	@Override
	@Secured("auth#")
	public boolean cloneVolumeInPartner(SyncReplicationConfig config,
			String zfsDatasetName, VolumeCloneOptions vc){
		// Starts false and is set true only after the clone call returns, so every path that skips
		// the clone reports false.
		boolean isCloneDone = false;
        // The subproject at zfsDatasetName must be a Volume or the cast throws; its ZFS dataset
        // name is wrapped in a DatasetPath for the status lookup.
        Volume vol = (Volume)subProjectService.getSubProject(zfsDatasetName);
		DatasetPath dp = new DatasetPath(vol.getZfsDataSetName());
        // Looks up this array's copy of the group using the caller's partner pool name and the
        // shared guid, then the status recorded for this volume's dataset under that config.
        SyncReplicationConfig partnerConfig = syncReplicationService.getSyncReplicationConfigByGuid(config.getPartnerPoolName(),config.getGuid());
	    SyncReplicationStatus partnerStatus = syncReplicationService.getSyncRepStatusOnDataset(dp.getDatasetPath(), partnerConfig);
		// Cloning is allowed only when a status exists and its state is INSYNC. A null status or
		// any other state returns false without touching snapshots.
		if(partnerStatus!=null && partnerStatus.getCurrentState() == SyncReplicationStatus.State.INSYNC){   
			String snapshotPath = vol.getZfsDataSetName() +"@"+vc.getSnapshotName();
			// The clone runs with the third argument false. An exception from it propagates to the
			// caller instead of producing a false result.
			snapshotService.cloneVolumeSnapshotUsingWizard(vol, vc, false);
			isCloneDone = true;
			return isCloneDone;
		}else{
		return isCloneDone;
		}
	}

	@Override
	public boolean getSnapshotByName (String zfsDataSetName, String snapshotName) {
		// Existence check only: true when the snapshot service finds snapshotName under
		// zfsDataSetName, false when it returns null.
		Snapshot snap = snapshotService.getSnapshotForPath(zfsDataSetName, snapshotName);
		if(null != snap){
			return true;
		}
		return false;
	}
	
	@Override
	@Secured("method#replication#operate#read")
	public Set<String> rescanHbaForDestinationVolume(SyncReplicationConfig config) {
		return syncReplicationHelperService.rescanHba(config);
	}

	@Override
	public void rollBackSyncRepSnapshot(String partnerDatasetPath, String snapshotName) {
		syncReplicationHelperService.rollBackSyncRepSnapshot(partnerDatasetPath, snapshotName);
	}

	@Override
	public void modifyLuAtPartner(String partnerVolName, StmfLuProp prop, String value) {
		// Calls the STMF library directly with the given LU name, property and value, bypassing
		// the helper and volume services used elsewhere in this class.
		LibStmf.modifyLu(partnerVolName, prop, value);
	}
	
	@Override
	public void  setPropertyInPartner(String partnerDatasetPath, String key, String value ) {
		// Opens the dataset through the shared LibZFS handle and sets one property as a string
		// key/value pair. The value is not checked here, so the ZFS layer decides whether it is
		// accepted.
		logger.debug("Setting the property in partner"+partnerDatasetPath);
		ZFSObject partnerObj = libzfs.open(partnerDatasetPath);
		partnerObj.setProperty(key, value);
	}

	@Override
	public void setSpaceUsageInPartnerProject(Project partnerProj, SpaceUsageThreshold spaceUsageThreshold) {
		// Projects and volumes both go through subProjectService.saveSpaceUsageThreshold; only the
		// static type of the first argument differs between this method and the volume variant
		// below.
		subProjectService.saveSpaceUsageThreshold(partnerProj, spaceUsageThreshold);
	}

	@Override
	public void setSpaceUsageInPartnerVolume(Volume partnerVol, SpaceUsageThreshold spaceUsageThreshold) {
		subProjectService.saveSpaceUsageThreshold(partnerVol, spaceUsageThreshold);
	}
	
	@Override
	@Secured("method#replication#operate#all")
	public void refreshExternalServerStorageAtPartner(SyncReplicationConfig config) {
		try {
			// The pool name comes from the config's partner pool field, not from a separate
			// parameter.
			syncReplicationHelperService.refreshExternalServerStorage(config.getPartnerPoolName());
		} catch (Exception ex) {
			// Refresh is best effort: any exception is logged at debug level and swallowed, so
			// callers never see a failure from this method.
			logger.debug("Unexpected error executing refresh storage on peer array", ex);
		}
	}

	@Override
	@Secured("method#replication#operate#read")
	public ZfsObjectSpaceInfo getPoolSpaceInfoAtPartner(Pool pool) {
		// Space figures come from the pool service for the Pool object the caller supplies.
		return poolService.getPoolSpaceInfo(pool);
	}
	
	   @Override
	    @Secured("method#replication#operate")
	    public void removeRecvCheckPointFromZvol(String dataset) {
	        // Hands the dataset name to the helper unchanged; the method returns nothing, so
	        // callers learn of problems only through exceptions.
	        syncReplicationHelperService.removeRecvCheckPoint(dataset);
	    }

	@Override
	@Secured("method#replication#operate#read")
	public List<Snapshot> getSnapshotList(String dstZfspath) {
		// Unlike getLatestSnapshotName, returns the full list for the path in the order the
		// snapshot service gives it, including an empty list.
		return snapshotService.getSnapshotListForPath(dstZfspath);
	}

	@Override
	@Secured("method#replication#operate#read")
	public boolean getSRGstatusAtPartner(String poolname, String srgID) {
		// Returns the helper's boolean state for the group identified by poolname and srgID.
		return syncReplicationHelperService.getSyncrepGroupStatus(poolname, srgID);
	}

	@Override
	public boolean modifyHeartBeatAtPartner(String poolName, String guid,
			List<String> localFloatingIPList, List<String> partnerFloatingIpList) {
		// Takes the same arguments as registerHeartBeatAtPartner, forwards them to the helper's
		// modify call and returns the helper's boolean unchanged.
		return syncReplicationHelperService.modifyHeartBeat(poolName, guid, localFloatingIPList,
				partnerFloatingIpList);

	}
}
