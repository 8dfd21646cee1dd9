package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.DatasetDependencyResult;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Spring service, also exposed as a Flex remoting destination, that sets up the LUN views a volume
 * migration needs and decides whether a delete or rollback must be refused because a migration is
 * still running.
 */
@RemotingDestination
@Service("migrationService")
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

    @Autowired
    ClusterService clusterService;
    @Autowired
    ProjectService projectService;
    @Autowired
    SubProjectService subProjectService;
    @Autowired
    SnapshotService snapshotService;
    @Autowired
    private MigrationHelperService migrationHelperService;
    @Autowired
    VolumeService volumeService;
    @Autowired
    private DeleteService deleteService;

    /**
     * The source volume is mapped internally with the partner array's management guid.
     */
    public void addInternalMappingOnSrcVolume(String srcVolPath, MigrationConfig config) {
        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        String partnerArrayGuid = partnerService.getManagementGuid();
        migrationHelperService.addInternalMappingOnVolume(srcVolPath, partnerArrayGuid);
    }

    /**
     * The destination volume is mapped internally with this array's management guid, through the
     * partner.
     */
    public void addInternalMappingOnDstVolume(String dstVolPath, MigrationConfig config) {
        String arrayGuid = clusterService.getManagementGuid();
        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        partnerService.addInternalMappingOnVolumeAtDst(dstVolPath, arrayGuid);
    }

    /**
     * Order matters: the views created on the source volume by the first step are the ones
     * addExternalMappingsOnDstVolume later searches for to copy LUN numbers. Running it first
     * would leave those destination views without a LUN number.
     */
    private void addRemoteAndExternalMappings(String srcVolPath, String dstVolPath, MigrationConfig config) {

        // Map destination's external targets on the source volume.
        addRemoteMappingsOnSrcVolume(srcVolPath, config);

        // For destination volume, map the targets (from TGs respositories of source and destination
        // arrays) that are present on the source volume.
        addRemoteMappingsOnDstVolume(srcVolPath, dstVolPath, config);

        // For destination volume, map the destination's external views with plain TG names.
        addExternalMappingsOnDstVolume(srcVolPath, dstVolPath, config);
    }

    /**
     * Create a View on source volume for each destination view on the external target.
     *
     * @param srcVolPath
     * @param config
     */
    private void addRemoteMappingsOnSrcVolume(String srcVolPath, MigrationConfig config) {

        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        String arrayGuid = "";

        Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
        List<ITView> srcViews = srcVol.getViewList();

        // Collect list of external views on the source volume.
        List<ITView> srcExternalViews = new ArrayList<>();
        for (ITView srcView : srcViews) {
            // External means neither an internal target group nor a remote target group on the
            // source pool. Only these views produce new mappings.
            if (!srcView.getTargetGroup().isInternalTargetGroup()
                    && !migrationHelperService.isRemoteTargetGroup(config.getSrcPoolName(), srcView.getTargetGroup())) {
                srcExternalViews.add(srcView);
            }
        }

        // Collect list of destination view's target groups.
        List<ITView> dstExternalViews = new ArrayList<>();
        for (ITView dstView : config.getViewList()) {
            TargetGroup tg = dstView.getTargetGroup();
            if (!tg.isInternalTargetGroup() && !partnerService.isRemoteTargetGroup(config.getDstPoolName(), tg)) {
                dstExternalViews.add(dstView);
            }
        }

        // Create a map of host group and lun numbers.
        Map<String, HashSet<Short>> hgLunNbrMap = new HashMap<String, HashSet<Short>>();

        for (ITView srcView : srcExternalViews) {
            String hgName = srcView.getHostGroup().getHostGroupName();
            short lunNumber = srcView.getLunNbr();

            if (!hgLunNbrMap.containsKey(hgName)) {
                HashSet<Short> set = new HashSet<>();
                set.add(lunNumber);
                hgLunNbrMap.put(hgName, set);
            } else {
                hgLunNbrMap.get(hgName).add(lunNumber);
            }
        }

        // Keyed by target group name. Destination views sharing a target group collapse into one
        // entry, and the last view's read-only flag wins.
        Map<String, Boolean> remoteTgMap = new HashMap<>();

        for (ITView dstView : dstExternalViews) {
            String tgName;
            if (config.isLocalArrayMigration()) {
                tgName = dstView.getTargetGroup().getTargetGroupName();
            } else {
                arrayGuid = partnerService.getManagementGuid();
                // For example, target group "tg1" becomes "tg1-remote-<partner guid>", named after
                // the destination array.
                tgName = dstView.getTargetGroup().getTargetGroupName() + "-remote-" + arrayGuid;
            }
            remoteTgMap.put(tgName, dstView.getReadOnly());
        }
        // Every source host group is paired with every destination target group. For example, 2
        // host groups and 3 target groups give up to 6 views.
        for (String hgName : hgLunNbrMap.keySet()) {
            for (Map.Entry<String, Boolean> entry : remoteTgMap.entrySet()) {
                String tgName = entry.getKey();
                boolean readonly = entry.getValue();

                ITView remoteView = new ITView();
                HostGroup hg = new HostGroup();
                hg.setHostGroupName(hgName);
                TargetGroup remoteTg = new TargetGroup();
                remoteTg.setTargetGroupName(tgName);
                remoteView.setHostGroup(hg);
                remoteView.setTargetGroup(remoteTg);
                remoteView.setReadOnly(readonly);
                // The candidate has no LUN number yet when compared with the existing views (via
                // ITView.equals). A view already present is not added again.
                if (!srcViews.contains(remoteView)) {
                    // Recovers the plain target group name. For example, "tg1-remote-<guid>" gives
                    // "tg1", and a name without the suffix is returned whole. A name that itself
                    // contains "-remote" is cut at its first occurrence.
                    String dstTgName = tgName.split("-remote")[0];
                    // The LUN number is chosen by the partner against the destination pool, given
                    // the LUNs this host group already uses on the source.
                    Short lunNmbr = partnerService.getLunNumberPostValidationFrmDst(config.getDstPoolName(), hgLunNbrMap.get(hgName), hgName,
                            dstTgName, readonly);
                    remoteView.setLunNbr(lunNmbr);
                    volumeService.addViewToVolume(remoteView, srcVol, false);
                }
            }
        }
    }

    /**
     * Create a View on destination volume for each destination host group and each external target
     * group of the source volume.
     *
     * @param srcVolPath
     * @param dstVolPath
     * @param config
     */
    private void addRemoteMappingsOnDstVolume(String srcVolPath, String dstVolPath, MigrationConfig config) {

        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        String arrayGuid = "";

        Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
        List<ITView> srcViews = srcVol.getViewList();

        // Collect list of external views on the source volume.
        List<ITView> srcExternalViews = new ArrayList<>();
        for (ITView srcView : srcViews) {
            if (!srcView.getTargetGroup().isInternalTargetGroup()
                    && !migrationHelperService.isRemoteTargetGroup(config.getSrcPoolName(), srcView.getTargetGroup())) {
                srcExternalViews.add(srcView);
            }
        }

        // Collect list of destination view's target groups.
        List<ITView> dstViews = config.getViewList();
        List<ITView> dstExternalViews = new ArrayList<>();
        for (ITView dstView : dstViews) {
            if (!dstView.getTargetGroup().isInternalTargetGroup()
                    && !partnerService.isRemoteTargetGroup(config.getDstPoolName(), dstView.getTargetGroup())) {
                dstExternalViews.add(dstView);
            }
        }

        // Distinct host groups of the destination's external views. Duplicates collapse, so each
        // host group gets at most one view per target group.
        Set<String> hgSet = new HashSet<>();

        for (ITView dstView : dstExternalViews) {
            String hgName = dstView.getHostGroup().getHostGroupName();
            hgSet.add(hgName);
        }

        Map<String, Boolean> remoteTgMap = new HashMap<>();
        for (ITView srcView : srcExternalViews) {
            String tgName;
            if (config.isLocalArrayMigration()) {
                tgName = srcView.getTargetGroup().getTargetGroupName();
            } else {
                arrayGuid = clusterService.getManagementGuid();
                // Here the suffix carries this array's guid, because these target groups belong to
                // the source array and are named as seen from the destination.
                tgName = srcView.getTargetGroup().getTargetGroupName() + "-remote-" + arrayGuid;
            }
            remoteTgMap.put(tgName, srcView.getReadOnly());
        }

        Volume dstVol = partnerService.getVolumeByPath(dstVolPath);
        // Listed once, before the loop. Views added below are not in this list, so duplicates
        // within one run are avoided only by the set and map above.
        List<ITView> existingDstViews = dstVol.getViewList();
        for (String hgName : hgSet) {
            for (Map.Entry<String, Boolean> entry : remoteTgMap.entrySet()) {
                String tgName = entry.getKey();
                boolean readonly = entry.getValue();

                ITView remoteView = new ITView();
                HostGroup hg = new HostGroup();
                hg.setHostGroupName(hgName);
                TargetGroup remoteTg = new TargetGroup();
                remoteTg.setTargetGroupName(tgName);
                remoteView.setHostGroup(hg);
                remoteView.setTargetGroup(remoteTg);
                remoteView.setReadOnly(readonly);

                if (!existingDstViews.contains(remoteView)) {
                    String srcTgName = tgName.split("-remote")[0];
                    // The LUN number is taken from the first source view with the same host group
                    // and plain target group name. With no match, the view is added without a LUN
                    // number.
                    for (ITView srcView : srcViews) {
                        if (srcView.getHostGroup().getHostGroupName().equals(hgName)
                                && srcView.getTargetGroup().getTargetGroupName().equals(srcTgName)) {
                            remoteView.setLunNbr(srcView.getLunNbr());
                            break;
                        }
                    }
                    partnerService.addViewToVolumeAtDst(remoteView, dstVol);
                }
            }
        }
    }

    /**
     * Create a View on the destination volume for each external destination view of the config.
     *
     * @param srcVolPath
     * @param dstVolPath
     * @param config
     */
    private void addExternalMappingsOnDstVolume(String srcVolPath, String dstVolPath, MigrationConfig config) {

        IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
        String arrayGuid = "";

        Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
        List<ITView> srcViews = srcVol.getViewList();

        // Collect list of external views of the destination.
        List<ITView> dstExternalViews = new ArrayList<>();
        for (ITView dstView : config.getViewList()) {
            if (!dstView.getTargetGroup().isInternalTargetGroup()
                    && !partnerService.isRemoteTargetGroup(config.getDstPoolName(), dstView.getTargetGroup())) {
                dstExternalViews.add(dstView);
            }
        }

        Volume dstVol = partnerService.getVolumeByPath(dstVolPath);
        List<ITView> existingDstViews = dstVol.getViewList();
        // Views are taken from the config and changed in place by setLunNbr before being sent to
        // the partner.
        for (ITView view : dstExternalViews) {
            if (existingDstViews.contains(view)) {
                continue;
            }
            String srcTgName;
            // The name this destination target group has on the source volume, as created by
            // addRemoteMappingsOnSrcVolume. It is suffixed with the partner guid for cross-array
            // migrations.
            if (config.isLocalArrayMigration()) {
                srcTgName = view.getTargetGroup().getTargetGroupName();
            } else {
                arrayGuid = partnerService.getManagementGuid();
                srcTgName = view.getTargetGroup().getTargetGroupName() + "-remote-" + arrayGuid;
            }

            for (ITView srcView : srcViews) {
                if (srcView.getHostGroup().getHostGroupName().equals(view.getHostGroup().getHostGroupName())
                        && srcView.getTargetGroup().getTargetGroupName().equals(srcTgName)) {
                    view.setLunNbr(srcView.getLunNbr());
                    break;
                }
            }
            partnerService.addViewToVolumeAtDst(view, dstVol);
        }
    }

    /**
     * Add the destination targets on the source dataset.
     *
     * @param config
     */
    private void copyDestinationTargetsOnLocal(MigrationConfig config) {

        logger.debug("Copying destination targets on local...");
        // Project-level migrations store the config views as the project's default iSCSI or FC
        // views. Volume-level migrations replace the view list of the volume.
        if (config.isProjectLevelMigration()) {
            // Paths have the form pool/Local/project[/volume], e.g. "pool1/Local/proj1/vol1".
            String srcProjectPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
            Project srcProject = projectService.getProject(srcProjectPath);
            // Only the first intended protocol decides. Anything other than exactly "iSCSI" is
            // treated as FC, and an empty protocol list throws.
            boolean iSCSI = srcProject.getIntendedProtocolList().get(0).equals("iSCSI");
            if (iSCSI) {
                srcProject.setDefaultIscsiViews(config.getViewList());
            } else {
                srcProject.setDefaultFcViews(config.getViewList());
            }
            copyDestinationTargetsOnLocalForProject(config.getDstHostName(), srcProject);
        } else {
            // Volume-level migration uses only the first entry of the source dataset list.
            String srcVolName = config.getSrcDatasetList().get(0);
            String srcVolPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + srcVolName;
            Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
            srcVol.setViewList(config.getViewList());
            copyDestinationTargetsOnLocalForVolume(config.getDstHostName(), srcVol);
        }
    }

    /**
     * Add the source targets on the destination.
     *
     * @param config
     */
    private void copyLocalTargetsOnDestination(MigrationConfig config) {

        logger.debug("Copying local targets on destination...");
        if (config.isProjectLevelMigration()) {
            String srcProjectPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName();
            Project srcProject = projectService.getProject(srcProjectPath);
            copyLocalTargetsOnDestinationForProject(config.getDstHostName(), srcProject);
        } else {
            String srcVolName = config.getSrcDatasetList().get(0);
            String srcVolPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName() + "/" + srcVolName;
            Volume srcVol = (Volume) subProjectService.getSubProject(srcVolPath);
            copyLocalTargetsOnDestinationForVolume(config.getDstHostName(), srcVol);
        }
    }

    /**
     * Return true if dataset is participating in the migration config.
     * @param config MigrationConfig
     * @param volumeName String
     * @return boolean
     */
    private boolean isMigrationConfigIncludeDataset(MigrationConfig config, String volumeName){
        // Source configs and destination project-level configs match against the source dataset
        // list (case-sensitive). A destination volume-level config matches its destination dataset
        // name, ignoring case.
        boolean isIncluded = false;
        if (config.isSourceConfig()) {
            if (config.getSrcDatasetList().contains(volumeName)) {
                isIncluded = true;
            }
        } else {
            if (config.isProjectLevelMigration()) {
            	if (config.getSrcDatasetList().contains(volumeName)) {
                    isIncluded = true;
                }
            } else {
                if (config.getDstDatasetName().equalsIgnoreCase(volumeName)) {
                    isIncluded = true;
                }
            }
        }
        return isIncluded;
    }

    public void checkIfMigrationIsActiveOnDatasetAndDependants(String zfsDatasetPath, String snapshotName, boolean isRollbackOperation) {

        boolean isMigrationActive = false;
        List<ZFSObject> childList = null;
        ZFSObject dataset = null;
        List<String> datasetList = new ArrayList<String>();
        String userMessageString = "";
        String dependantDatasetWithActiveMigration = null;
        String snapshotFullPath = zfsDatasetPath + "@" + snapshotName;
        boolean isDeleteSnapshotOperation = false;

        // Paths starting with "/" are share folders and skip all migration checks.
        if (zfsDatasetPath.startsWith("/")) {
            logger.debug("Dataset {} is a share folder. Ignoring migration checks for this dataset.", zfsDatasetPath);
            return;
        } else {
            if (isRollbackOperation) {
                userMessageString = "Unable to rollback to snapshot " + snapshotFullPath;
            } else {
            	if (snapshotName == null) {
            		userMessageString = "Unable to delete dataset " + zfsDatasetPath;
            	} else {
            		userMessageString = "Unable to delete snapshot " + snapshotFullPath;
            		isDeleteSnapshotOperation = true;
            	}
            }

            // Check migration status for the parent dataset.
            logger.trace("Checking migration status for parent dataset:{}", zfsDatasetPath);
            try {
            	// The third argument is false only when deleting a snapshot. It is true for
            	// dataset deletes and rollbacks.
            	if (isDeleteSnapshotOperation) {
            		checkMigrationStatusForDataset(zfsDatasetPath, userMessageString, false);
            	} else {
            		checkMigrationStatusForDataset(zfsDatasetPath, userMessageString, true);
            	}
            } catch (ZebiException e) {
                // A migration that has already completed to this dataset does not block the
                // operation. Any other ZebiException, and any other exception type, propagates.
                if (e.getZebiErrorCode() == ZebiErrorCode.EZEBI_DATASET_MIGRATED) {
                    // It is ok if volume is a destination volume after migration is completed.
                    // Continue to check dependants
                } else {
                    // Migration is active on the volume so we re-throw this exception
                    throw e;
                }
            }
            // Now process the dependants.
            if (snapshotName == null || snapshotName.isEmpty()) {
                // Check if migration is active on this dataset and all its dependants.
                try {
                    datasetList.add(zfsDatasetPath);
                    // get the list of dependants
                    dataset = libzfs_2.open(zfsDatasetPath);
                    childList = deleteService.getAllDependentsExceptSnapshot(dataset);
                } catch (Exception e) {
                    // If the dependants cannot be listed, only the parent path stays in
                    // datasetList and the operation is not blocked by dependants.
                    logger.error("Error getting list of dependants for datatset {}", zfsDatasetPath);
                } finally {
                    // Releases the native dataset handle even when listing the dependants failed.
                    if (dataset != null) {
                        dataset.dispose();
                    }
                }
                if (childList != null) {
                    for (ZFSObject obj : childList) {
                        logger.debug("Checking migration status for dependant dataset {}", obj.getName());
                        isMigrationActive = checkIfMigrationIsActiveOnDataset(obj.getName(), false);
                        if (isMigrationActive) {
                            logger.error("Cannot delete {} as migration is active on dependant dataset {}. ", zfsDatasetPath, obj.getName());
                            dependantDatasetWithActiveMigration = obj.getName();
                            break;
                        } else {
                            datasetList.add(obj.getName());
                        }
                    }
                    // Every child handle is released, including the ones left unchecked after a
                    // break.
                    for (ZFSObject obj : childList) {
                        obj.dispose();
                    }
                }
            } else {
                //Check if migration is active on clones of this snapshot
                if (isRollbackOperation) {
                    SubProject subProject = subProjectService.getSubProject(zfsDatasetPath);
                    // Only cloned volumes among the datasets affected by the rollback are checked
                    // for migrations.
                    DatasetDependencyResult dataDependancyResult = snapshotService.getAllDataSetsUnderEffectOnRollbackToSubProjectSnapshot(subProject, snapshotName);
                    //now check for migration status for all the dependant datasets.
                    logger.trace("Checking migration status for all dependant datasets of snapshot {}", snapshotFullPath);
                    List<DatasetSnapshotCount> clonedVolumeList = dataDependancyResult.getClonedVolumes();
                    for (DatasetSnapshotCount clonedVolume : clonedVolumeList) {
                        String cloneDatasetPath = clonedVolume.getDatasetName();
                        isMigrationActive = checkIfMigrationIsActiveOnDataset(cloneDatasetPath, false);
                        if (isMigrationActive) {
                            logger.error("Cannot rollback to {} as migration is active on dependant dataset {}. ", snapshotFullPath, cloneDatasetPath);
                            dependantDatasetWithActiveMigration = cloneDatasetPath;
                            break;
                        } else {
                            datasetList.add(cloneDatasetPath);
                        }
                    }
                } else {
                    // Check if migration is active on clones of this snapshot
                    Map<String, Object> tempMap = projectService.getDependents(snapshotFullPath);
                    //now check for migration status for all the clones
                    logger.trace("Checking migration status for all dependant datasets of snapshot {}", zfsDatasetPath);
                    // Unchecked cast. A missing "volumes" entry gives null and a
                    // NullPointerException in the loop below.
                    List<DatasetSnapshotCount> clonedVolumeList = (List<DatasetSnapshotCount>) tempMap.get("volumes");
                    for (DatasetSnapshotCount clonedVolume : clonedVolumeList) {
                        String cloneDatasetPath = clonedVolume.getDatasetName();
                        isMigrationActive = checkIfMigrationIsActiveOnDataset(cloneDatasetPath, false);
                        if (isMigrationActive) {
                            logger.error("Cannot delete {} as migration is active on dependant dataset {}. ", snapshotFullPath, cloneDatasetPath);
                            dependantDatasetWithActiveMigration = cloneDatasetPath;
                            break;
                        } else {
                            datasetList.add(cloneDatasetPath);
                        }
                    }
                }
            }
        }

        // isMigrationActive keeps the result of the last check. It can be true here only through
        // one of the breaks above.
        if (isMigrationActive) {
            throw new ZebiException(userMessageString + ". Reason: Dependent dataset '"
                    + dependantDatasetWithActiveMigration
                    + "' under migration. Please abort the migration job or wait until it finishes and then try again.",
                    ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS);
        } else {
            // Second pass, reached only when no dependant is busy. DB records are cleaned for the
            // parent or clones and all checked dependants only after everything has been checked,
            // so a refused operation leaves all records in place.
            for (String datasetPath : datasetList) {
                checkIfMigrationIsActiveOnDataset(datasetPath, true);
            }
        }

    }

    /**
     * Returns true only when at least one matching migration config is not in a final state. Any
     * exception is logged and the method returns false, so a failed lookup reads as "no active
     * migration". With deleteDBRecords set, migration DB entries are removed only when every
     * matching config is finished.
     */
    public boolean checkIfMigrationIsActiveOnDataset(String zfsDatasetPath, boolean deleteDBRecords) {
        boolean isProject = false;
        String poolName = "";
        String projectName = "";
        List<MigrationConfig> configList = new ArrayList<>();

        try {
            logger.trace("Checking if migration is active on dataset '{}'", zfsDatasetPath);
            DatasetPath dataset = new DatasetPath(zfsDatasetPath);
            poolName = dataset.getPoolName();
            projectName = dataset.getProjectName();

            // A project path takes every config of the project. A dataset path takes only configs
            // that include that dataset.
            if (dataset.isProject()) {
                isProject = true;
                configList = getMigrationConfigByProject(poolName, projectName);
            } else {
                for (MigrationConfig config : getMigrationConfigByProject(poolName, projectName)) {
                    if (isMigrationConfigIncludeDataset(config, dataset.getDatasetName())) {
                        configList.add(config);
                    }
                }
            }
            if (configList.size() > 0) {
            	boolean migInProgress = false;
                for (MigrationConfig c : configList) {
                	// One unfinished config is enough to report the migration as active.
                	if (!isDatasetReadyForDelete(c)) {
                		migInProgress = true;
                		break;
                	}
                }

                if (migInProgress) {
                    return true;
                } else {
                	if (deleteDBRecords) {
                		for (MigrationConfig c : configList) {
                			boolean deleteConfig = true;
                			logger.info("Migration for {} dataset is completed Hence deleting migration_config,migration_status and migration_task "
                					+ "entries from DB.", c.getSrcDatasetList().toString());
                			// Check if all datasets which are part of migration config are deleted or not.
                			if (!isProject && c.isProjectLevelMigration()) {
                				boolean isSourceConfig = c.isSourceConfig();
                				for (String srcDataset : c.getSrcDatasetList()) {
                					// Exact, case-sensitive match skips the dataset being deleted.
                					if (srcDataset.compareTo(dataset.getDatasetName()) == 0) {
                						continue;
                					}
                					String path = "";
                					if (isSourceConfig) {
                						path = c.getSrcDatasetPath(srcDataset);
                					} else {
                						path = c.getDstDatasetPath(srcDataset);
                					}
                					if (projectService.dataSetPathExists(path)) {
                						deleteConfig = false;
                						break;
                					}
                				}
                				/*
                				 * If all other datasets are deleted, clean up all migration entries; otherwise
                				 * only a partial cleanup is done for this dataset.
                				 */
                				if (deleteConfig) {
                					cleanupMigrationDBData(c, poolName, false, "");
                				} else {
                					cleanupMigrationDBData(c, poolName, true, zfsDatasetPath);
                				}
                			} else {
                				cleanupMigrationDBData(c, poolName, false, "");
                			}
                		}
                	}
                }
            } else {
                logger.trace("No migration is configure on {} dataset.", zfsDatasetPath);
                return false;
            }
        } catch (Exception e) {
            logger.error("Failed during migration DB cleanup.", e);
        }
        return false;
    }

    /**
     * Return true if Dataset is ready for delete operation and migration config can be used for clean-up.
     * @param config
     * @return boolean
     */
    private boolean isDatasetReadyForDelete(MigrationConfig config) {
        // Only COMPLETED, ABORTED, ERROR, UNKNOWN and ABORTING count as ready. A null config or
        // null status counts as still in progress and blocks the delete.
        if (config == null) {
            return false;
        } else {
        	if (config.getStatus() != null) {
        		if (config.getStatus().getCurrentStatus() != MigrationStatus.State.COMPLETED
                        && config.getStatus().getCurrentStatus() != MigrationStatus.State.ABORTED
                        && config.getStatus().getCurrentStatus() != MigrationStatus.State.ERROR
                        && config.getStatus().getCurrentStatus() != MigrationStatus.State.UNKNOWN
                        && config.getStatus().getCurrentStatus() != MigrationStatus.State.ABORTING) {
                    return false;
                }
            } else {
            	return false;
            }
        }
        return true;
    }

}
