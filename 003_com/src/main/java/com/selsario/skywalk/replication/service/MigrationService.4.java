package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLuProp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Migration operations exposed through Flex remoting as "migrationService".
 */
@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

    @Autowired
    ClusterService clusterService;

    @Autowired
    SubProjectService subProjectService;

    @Autowired
    FcService fcService;

    @Autowired
    IscsiService iscsiService;

    @Autowired
    SnapshotService snapshotService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    private MigrationHelperService migrationHelperService;

    /**
     * For each source volume, marks its LU as the migration source, creates a matching volume on
     * the partner with internal mappings on both sides, and rescans the source LU.
     */
    @Override
    @AutoForward
    public void createDstVolume(MigrationConfig config, boolean isProjectCreated) {
	logger.info("Creating destination volumes...");
	List<String> srcVolumeNameList = config.getSrcDatasetList();
	IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
	// Views are overridden per volume unless the destination project was just created, or its
	// default iSCSI views or its default FC views match the configured list in size and content.
	// Because && binds tighter than ||, either match alone is enough. Volume-level migration
	// always overrides.
	boolean isOverrideViews = true;
	if (config.isProjectLevelMigration()) {
	    //Verify that destination project already has the views for the  project, if so then set override views flag to false
	    Project dstProject = service.getProjectByPath(config.getDstDatasetPath(null));
	    if (isProjectCreated) {
		isOverrideViews = false;
	    } else if (dstProject.getDefaultIscsiViews().size() == config.getViewList().size()
		    && dstProject.getDefaultIscsiViews().containsAll(config.getViewList())
		    || dstProject.getDefaultFcViews().size() == config.getViewList().size()
		    && dstProject.getDefaultFcViews().containsAll(config.getViewList())) {
		isOverrideViews = false;
	    }
	}
	for (String volumeName : srcVolumeNameList) {
	    String zfsPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + volumeName;
	    Volume srcVol = (Volume) subProjectService.getSubProject(zfsPath);
	    try {
		//update tpgid prefix on local array
		long remoteTpgID = srcVol.getTpgidPrefix() + 1000l;
		LibStmf.modifyLu(srcVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_TPGID_PREFIX, String.valueOf(remoteTpgID));

		// An empty or null destination host name marks a migration within the same array.
		if (StringUtils.isEmpty(config.getDstHostName())) {
		    //no destination host means same array migration
		    migrationHelperService.enableSameArrayMigration(srcVol.getZfsDataSetName());
		    srcVol.setSameArrayMigration(true);
		}

		LibStmf.modifyLu(srcVol.getLuName(), StmfLuProp.STMF_LU_PROP_REMOTE_SYNC_MODE, String.valueOf("SOURCE"));
		LibStmf.modifyLu(srcVol.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_TYPE, String.valueOf("LLM"));
		LibStmf.modifyLu(srcVol.getLuName(), StmfLuProp.STMF_LU_PROP_MIG_JOB_ID, config.getGuid());

		// Must stay before the next line: the original prefix becomes the destination's remote
		// prefix, so it has to be read before it is overwritten with the bumped value.
		srcVol.setRemoteTpgidPrefix(srcVol.getTpgidPrefix());
		srcVol.setTpgidPrefix(remoteTpgID);

		// From here srcVol no longer describes the source. It is rewritten into the destination
		// volume sent to the partner, so the source-side calls below use zfsPath instead.
		srcVol.setPoolName(config.getDstPoolName());
		srcVol.setProjectName(config.getDstProjectName());
		srcVol.setEdit(false);
		srcVol.setZfsDataSetName(null);

		if (config.isProjectLevelMigration()) {
		    if (isOverrideViews) {
			logger.trace("Updated override views flag to true for volume :{}.", volumeName);
			srcVol.setOverrideViews(true);
		    }
		    srcVol.setName(volumeName); //Name of source and destination sub project should be same.
		} else {
		    srcVol.setName(config.getDstDatasetName());
		    srcVol.setOverrideViews(true);
		}
		//If managementUrl is the local array's URL then set it to the partner array's management URL, else set it to empty
		if (srcVol.getMgmtUrl().equals(clusterService.getManagementAddress())) {
		    srcVol.setMgmtUrl(service.getManagementAddress());
		} else {
		    srcVol.setMgmtUrl("");
		}
		srcVol.setMigrationDestination(true);

		// Initiator groups are not carried to the destination volume.
		srcVol.setViewList(new ArrayList<>());//clear initiator groups information

		srcVol.setOverrideProjectSnapshotSettings(true);

		//Add internal mapping on the source volume
		addInternalMappingOnSrcVolume(zfsPath, config);

		service.createDstVolume(srcVol, config);
		// Reads the dataset name only after the partner call; before it, the name is the null set
		// above.
		addInternalMappingOnDstVolume(srcVol.getZfsDataSetName(), config);
		//scan on source to update the migration information
		migrationHelperService.scanLun(config.getSrcPoolName(), srcVol.getLuName());
	    } catch (Exception e) {
		// Any failure stops the loop, and volumes handled in earlier iterations keep their
		// changes. A ZebiException's message is carried into the new message; other causes are
		// kept only as the chained cause.
		if (e instanceof ZebiException) {
		    throw new ZebiException("Unable to create volume in migration partner. " + e.getMessage(), e);
		} else {
		    throw new ZebiException("Unable to create volume in migration partner. ", e);
		}
	    }
	}
    }

    /**
     * This method returns the MigrationConfig by migration config guid.
     *
     * @param poolName
     * @param guid
     * @return
     */
    @Override
    @RemotingInclude
    @Secured({"auth#"})
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public MigrationConfig getMigrationConfigByGuid(String poolName, String guid) {

	MigrationStatus migrationStatus = null;
	MigrationConfig migrationConfig = null;
	PoolResource poolResource = poolResourceService.getPoolResource(poolName);
	JdbcMigrationConfigDao dao = (JdbcMigrationConfigDao) poolResource.getDao(JdbcMigrationConfigDao.class);
	migrationConfig = dao.findByGuid(guid);
	if (migrationConfig != null) {
	    // Source and same-array configs take their status from this array; others ask the source
	    // host's partner service. A failure leaves the status null and is logged only for
	    // unfinished migrations.
	    try {
		//Update Status
		if (migrationConfig.isSourceConfig()) {
		    //Migration Task Status
		    migrationStatus = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
		} else if (migrationConfig.isLocalArrayMigration()) {
		    migrationStatus = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());

		} else {
		    IMigrationPartnerService service = getMigrationPartnerService(migrationConfig.getSrcHostGuid(), migrationConfig.getSrcHostName());
		    migrationStatus = service.getSourceMigrationStatus(migrationConfig.getSrcPoolName(), migrationConfig.getGuid());
		}
	    } catch (Exception e) {
		if (!migrationConfig.isMigrationCompleted()) {
		    logger.error("Unable to get status for migration config {} ", migrationConfig);
		}
	    }
	    // A found config always carries a status: an empty MigrationStatus when none was fetched,
	    // and UNKNOWN turned into COMPLETED for finished migrations. Null is returned only when no
	    // config has the guid.
	    migrationConfig.setStatus(migrationStatus);
	    if (null == migrationConfig.getStatus()) {
		migrationConfig.setStatus(new MigrationStatus());
	    }
	    if (migrationConfig.getStatus().getCurrentStatus() == MigrationStatus.State.UNKNOWN && migrationConfig.isMigrationCompleted()) {
		migrationConfig.getStatus().setCurrentStatus(MigrationStatus.State.COMPLETED);
		migrationConfig.setDisplayStatus(MigrationStatus.State.COMPLETED.getMessage());
	    }
	}
	return migrationConfig;
    }

    /**
     * This method returns the migration common config and migration task objects associated with a source project.
     *
     * @param poolName
     * @param projectName
     * @return
     */
    @Override
    @RemotingInclude
    @Secured({"auth#"})
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<MigrationConfig> getMigrationConfigByProject(String poolName, String projectName) {
	logger.trace("Getting all migration config for source project: {}, pool: {}", projectName, poolName);
	List<MigrationConfig> configList = new ArrayList<MigrationConfig>();
	List<MigrationConfig> srcConfigList = null;
	List<MigrationConfig> dstConfigList = null;
	MigrationStatus migrationStatus = null;
	try {
	    if (poolName.isEmpty() || projectName.isEmpty()) {
		logger.error("Pool name and/or project name is empty. Please provide correct values.");
		throw new ZebiException("Pool name and/or project name is empty. Please provide correct values.");
	    }
	    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
	    JdbcMigrationConfigDao dao = (JdbcMigrationConfigDao) poolResource.getDao(JdbcMigrationConfigDao.class);
	    // A project is matched both as source and as destination, so a config naming it on both
	    // sides appears twice in the result.
	    srcConfigList = dao.findBySrcProjectName(projectName);
	    dstConfigList = dao.findByDstProjectName(projectName);
	    configList.addAll(srcConfigList);
	    configList.addAll(dstConfigList);
	    if (configList != null && configList.size() > 0) {
		logger.trace("Found {} migration configs for project {}.", configList.size(), projectName);
		for (MigrationConfig config : configList) {
		    String displayStatus = "";
		    // A status failure for a source config is not caught here. It reaches the outer catch
		    // and fails the whole call, unlike the branch below.
		    if (config.isSourceConfig()) {
			//Migration Task Status
			migrationStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			config.setStatus(migrationStatus);
		    } else {
			try {
			    if (config.isLocalArrayMigration()) {
				migrationStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			    } else {
				IMigrationPartnerService service = getMigrationPartnerService(config.getSrcHostGuid(), config.getSrcHostName());
				migrationStatus = service.getSourceMigrationStatus(config.getSrcPoolName(), config.getGuid());
			    }
			    config.setStatus(migrationStatus);
			} catch (Exception e) {
			    if (!config.isMigrationCompleted()) {
				logger.error("Unable to get status for migration config {} ", config);
			    }
			    config.setDisplayStatus(MigrationStatus.State.UNKNOWN.getMessage());
			    MigrationStatus status = new MigrationStatus();
			    status.setCurrentStatus(MigrationStatus.State.UNKNOWN);
			    status.setErrMessageForUser("Unable to get migration status from source host.");
			    status.setErrMsg("Unable to get migration status from source host.");
			    status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
			    config.setStatus(status);
			}
		    }

		    if (config.getStatus() != null) {
			if ((config.getStatus().getCurrentStatus() == MigrationStatus.State.NOT_STARTED
				|| config.getStatus().getCurrentStatus() == MigrationStatus.State.PREPARED)) {
			    // Shows as scheduled only while the schedule time is still in the future; a past
			    // time shows as not started.
			    if (config.isSchedule() && config.getScheduleTime() - System.currentTimeMillis() > 0) {
				displayStatus = "Scheduled";
			    } else {
				displayStatus = MigrationStatus.State.NOT_STARTED.getMessage();
			    }
			} else if (config.getStatus().getCurrentStatus() == MigrationStatus.State.UNKNOWN) {
			    if (config.isMigrationCompleted()) {
				config.getStatus().setCurrentStatus(MigrationStatus.State.COMPLETED);
				displayStatus = MigrationStatus.State.COMPLETED.getMessage();
			    }
			    config.getStatus().setErrMessageForUser("Unable to get migration status from source host.");
			    config.getStatus().setErrMsg("Unable to get migration status from source host.");
			    config.getStatus().setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
			} else if ((config.getStatus().getCurrentStatus() == MigrationStatus.State.CONNECTED || config.getStatus().getCurrentStatus() == MigrationStatus.State.NOT_CONNECTED)
				&& Boolean.valueOf((String) config.getStatus().getMigrationConnected().get("manualCutoverInitiated"))) {
			    // Reached only when the manualCutoverInitiated entry holds the string "true"; a
			    // missing entry reads as false.
			    displayStatus = "Manual cutover is in progress";
			} else {
			    displayStatus = config.getStatus().getCurrentStatus().getMessage();
			}
			config.setDisplayStatus(displayStatus);
		    } else {
			MigrationStatus status = new MigrationStatus();
			if (config.isMigrationCompleted()) {
			    config.setDisplayStatus(MigrationStatus.State.COMPLETED.getMessage());
			    status.setCurrentStatus(MigrationStatus.State.COMPLETED);
			} else {
			    config.setDisplayStatus(MigrationStatus.State.UNKNOWN.getMessage());
			    status.setCurrentStatus(MigrationStatus.State.UNKNOWN);
			}
			status.setErrMessageForUser("Unable to get migration status from source host.");
			status.setErrMsg("Unable to get migration status from source host.");
			status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
			config.setStatus(status);
		    }
		}
	    }
	    return configList;
	} catch (Exception e) {
	    // Every failure, including the empty-name check above, is rethrown as a ZebiException with
	    // this generic message.
	    logger.error("Error in getting the list of migration config for project {}.", projectName, e);
	    throw new ZebiException("Error in getting the list of migration config.", e);
	}
    }

    public void updateConnectivityStatus(MigrationConfig migrationConfig, MigrationStatus status) {
	migrationHelperService.updateConnectivityStatus(migrationConfig.getSrcPoolName(), migrationConfig, status);
    }

    private List<Snapshot> getSrcFilteredSnapshotList(MigrationConfig config, MigrationTask task) {
	List<Snapshot> snapshotList = new ArrayList<Snapshot>();
	List<Snapshot> allSubProjectSnapshotList = new ArrayList<Snapshot>();
	// -1 means migrate no snapshots. A null task collects matching snapshots of every dataset in
	// the config; otherwise only those of the task's source path are collected.
	if (config.getSnapshotStartTime() == -1) {
	    logger.info("Migration is configured to migrate no snapshots.");
	} else if (task == null) {
	    logger.trace("Getting snapshot list for all sub projects ...");
	    for (String srcDataSet : config.getSrcDatasetList()) {
		String zfsPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + srcDataSet;
		Volume srcVolume = (Volume) subProjectService.getSubProject(zfsPath);
		ArrayList<Snapshot> subProjectSnapshotsList = snapshotService.getSnapshotListForShares(srcVolume);
		List<Snapshot> subProjectSnapshotList = filterSnapshot(config, subProjectSnapshotsList);
		allSubProjectSnapshotList.addAll(subProjectSnapshotList);
	    }
	    snapshotList.addAll(allSubProjectSnapshotList);
	} else {
	    logger.trace("Getting snapshot list for the current task...");
	    String zfsPath = task.getSrcPath();
	    Volume srcVolume = (Volume) subProjectService.getSubProject(zfsPath);
	    ArrayList<Snapshot> subProjectSnapshotsList = snapshotService.getSnapshotListForShares(srcVolume);
	    snapshotList = filterSnapshot(config, subProjectSnapshotsList);
	}
	return snapshotList;
    }

    /**
     * This function filters the snapshot list by snapshot creation time. It will pick all the snapshots created at or after the
     * snapshot start time of the migration config, skipping snapshots that should not be migrated.
     */
    private List<Snapshot> filterSnapshot(MigrationConfig config, ArrayList<Snapshot> allSnapshotsList) {
	logger.trace("Filter migration snapshot list based on snapshot start time configured.");
	logger.trace("Snapshot start time configured for migration: {} ", config.getSnapshotStartTime());
	List<Snapshot> snapshotList = new ArrayList<Snapshot>();
	// Reverses the caller's list in place, so the caller's list stays reversed and the result
	// follows the reversed order.
	Collections.reverse(allSnapshotsList);//reverse the order
	for (Snapshot s : allSnapshotsList) {
	    if (!isSnapshotUsedForMigration(s.getFullPath(), false)) {
		logger.trace("Snapshot {} skipped as it should not be migrated", s.getFullPath());
		continue;
	    }
	    String dateInString = s.getSnapshotCreationTime();
	    SimpleDateFormat sdf = SnapshotService.getSnapshotSimpleDateFormat();
	    Date date = null;
	    try {
		date = sdf.parse(dateInString);
	    } catch (ParseException e) {
		//snapshots with an unparseable creation time are skipped
	    }
	    // The start time is inclusive. Snapshots whose creation time could not be parsed are
	    // dropped.
	    if ((date != null) && (date.getTime() >= config.getSnapshotStartTime())) {
		logger.trace("Snapshot {} with creation date {} is added to migration list", s.getSnapshotName(), dateInString);
		snapshotList.add(s);
	    }
	}
	return snapshotList;
    }

    /**
     * Returns false for Veeam, VSS, copy and replication snapshots (and prime snapshots on delete), true otherwise.
     */
    public boolean isSnapshotUsedForMigration(String path, boolean isDeleteOperation) {
	DatasetPath datasetPath = new DatasetPath(path);
	String snapshotName = datasetPath.getSnapshotName();
	// Prime snapshots are excluded only for a delete; for migration itself they pass the name
	// check.
	if (snapshotName.startsWith("Veeam") || snapshotName.startsWith("copy-temp-")
		|| snapshotName.startsWith("replica-") || snapshotName.startsWith("from-replica-")
		|| snapshotName.startsWith("VSS-")
		|| (isDeleteOperation && (snapshotName.startsWith("preprime_snap") || snapshotName.startsWith("prime-snap")))) {
	    return false;
	}
	//check for any hidden VSS snapshot
	if (snapshotService.hasInternalVssSnapshot(path)) {
	    return false;
	}
	return true;
    }

    /**
     * This method return FC initiator list for a project.
     *
     * @param project
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<FcRemoteHbaPort> getSrcFcInitiatorListForProject(Project project) {
	return fcService.getFcRemoteHbaPortListForProject(project);
    }

    /**
     * This method returns ISCSI initiator list for a project.
     *
     * @param project
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<IscsiInitiator> getSrcIscsiInitiatorListForProject(Project project) {
	return iscsiService.getIscsiInitiatorListForProject(project);
    }

    /**
     * This method return FC initiator list for a volume.
     *
     * @param v
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<FcRemoteHbaPort> getSrcFcInitiatorListForVolume(Volume v) {
	return fcService.getFcRemoteHbaPortListForVolume(v);
    }

    /**
     * This method returns ISCSI initiator list for a volume.
     *
     * @param v
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<IscsiInitiator> getSrcIscsiInitiatorListForVolume(Volume v) {
	return iscsiService.getIscsiInitiatorListForVolume(v);
    }

    /**
     * This method returns the snapshots of every volume of a project, keyed by volume name.
     *
     * @param project
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public Map<String, List<Snapshot>> listAllSubProjectSnapshots(Project project) {
	// Keyed by volume name; a later volume with the same name replaces an earlier entry.
	Map<String, List<Snapshot>> snapshotMap = new HashMap<String, List<Snapshot>>();
	List<Volume> volumeList = subProjectService.getVolumeList(project);
	for (Volume v : volumeList) {
	    List<Snapshot> snapshotList = listSnapshotForSubProject(v);
	    snapshotMap.put(v.getName(), snapshotList);
	}
	return snapshotMap;
    }

    /**
     * This function return the list of all the snapshots for a project, with used and referenced space in bytes.
     *
     * @param project
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<Snapshot> listSnapshotForProject(Project project) {
	List<Snapshot> snapshotList = snapshotService.getSnapshotListForProjectWithOutReplica(project);
	for (Snapshot s : snapshotList) {
	    //convert used and referenced space to bytes
	    String[] space = s.getUsedSpace().split(" ");
	    String[] refSpace = s.getRefSpace().split(" ");
	    if (space != null && space.length > 0) {
		// Space strings hold a value and a unit separated by a space. For example, "1.5 g" gives
		// 1.5 and "G".
		s.setUsedSpaceInBytes(convertToBytes(Double.valueOf(space[0]), space[1].toUpperCase()));
	    }
	    if (refSpace != null && refSpace.length > 0) {
		s.setRefSpaceInBytes(convertToBytes(Double.valueOf(refSpace[0]), refSpace[1].toUpperCase()));
	    }
	}
	return snapshotList;
    }

    /**
     * This function return the list of all the snapshots for a sub project, with used and referenced space in bytes.
     *
     * @param subProject
     * @return
     */
    @RemotingInclude
    @Secured({"auth#"})
    public List<Snapshot> listSnapshotForSubProject(SubProject subProject) {
	List<Snapshot> snapshotList = snapshotService.getSnapshotListForShares(subProject);
	for (Snapshot s : snapshotList) {
	    //convert used and referenced space to bytes
	    String[] space = s.getUsedSpace().split(" ");
	    String[] refSpace = s.getRefSpace().split(" ");
	    if (space != null && space.length > 0) {
		s.setUsedSpaceInBytes(convertToBytes(Double.valueOf(space[0]), space[1].toUpperCase()));
	    }
	    if (refSpace != null && refSpace.length > 0) {
		s.setRefSpaceInBytes(convertToBytes(Double.valueOf(refSpace[0]), refSpace[1].toUpperCase()));
	    }
	}
	return snapshotList;
    }

    /**
     * Creates remote copies of the given iSCSI targets and their target groups, either locally or on the target host.
     *
     * @param iscsiTargetList targets to copy
     */
    private void createIscsiTargets(List<IscsiTarget> iscsiTargetList, boolean local, String targetHost) {
	logger.debug("Creating ISCSI target group and targets...");
	ArrayList<IscsiTarget> finalIscsiTargetList = new ArrayList<IscsiTarget>();
	IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
	String arrayGuid = "";
	// When local, targets are saved on this array and named with the partner's guid. Otherwise
	// they are saved on the target host and named with this array's guid. For example, "tgt1"
	// becomes "tgt1-remote-" followed by that guid.
	if (local) {
	    arrayGuid = service.getManagementGuid();
	} else {
	    arrayGuid = clusterService.getManagementGuid();
	}
	for (IscsiTarget tgt : iscsiTargetList) {
	    if (tgt.isRemoteTarget() || tgt.isInternalTarget()) { //If tgt. pointing to remote or internal target then skip.
		continue;
	    }
	    // Targets from the caller are renamed in place before the group check, so a target whose
	    // group is internal or remote is renamed yet not saved.
	    tgt.setRemoteTarget(true);
	    tgt.setTargetName(tgt.getTargetName() + "-remote-" + arrayGuid);
	    TargetGroup tgp = tgt.getTargetGroup();
	    if (tgp.isInternalTargetGroup() || tgp.isRemoteTargetGroup()) {
		continue;
	    }
	    tgp.setTargetGroupName(tgp.getTargetGroupName() + "-remote-" + arrayGuid);
	    tgt.setTargetGroup(tgp);
	    logger.debug("Remote ISCSI target: '{}' and target group '{}' will be created", tgt.getTargetName(), tgp.getTargetGroupName());
	    finalIscsiTargetList.add(tgt);
	}
	if (local) {
	    iscsiService.saveIscsiTargets(finalIscsiTargetList);
	} else {
	    try {
		// Only the remote save is wrapped; a failure of the local save propagates as thrown.
		service.saveIscsiTargets(finalIscsiTargetList);
	    } catch (Exception e) {
		throw new ZebiException("Unable to save the iSCSI target list in target host.", e);
	    }
	}
    }
}
