package com.selsario.skywalk.snmp.agent;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.folder.FolderEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.fm.FMEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCFMEventIF;
import com.selsario.skywalk.notificationSystem.events.san.fc.FCFMEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.snmp.service.ISNMPService;
import com.selsario.skywalk.snmp.service.SNMPAccessService;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.smi.VariableBinding;

/**
 * SNMP agent group that turns notification events into traps through the notifications object and
 * keeps the disk, dataset and SAN tables in step with each event. Each process method returns the
 * kind of table change the event caused, with NONE meaning a trap only.
 */
public class SelsarioSnmpAgent implements MOGroup {    

    private SNMPAccessService snmpAccessService;
    private SelsarioSnmpAgentNotifications notifications;
    Logger logger = LoggerFactory.getLogger(SelsarioSnmpAgent.class);
    private SnmpDiskTable         diskTable;
    private SnmpDatasetTables     datasetTable;
    private SnmpSanTables         sanTable;

    /**
     * Names the SNMP table an event touches; NONE means no table.
     */
    public enum TABLE_TYPE {
        ALL,
        DISK,
        POOL,
        PROJECT,
        VOL,
        SHARE,
        ISCSI_INITIATOR,
        ISCSI_TARGET,
        FC_INITIATOR,
        FC_TARGET,
        NIC,
        NET_LINK_AGGR,
        NET_IF_GRP,
        VMWARE,
        HYPERV,
        HA_RES,
        HOST_GROUP,
        TARGET_GROUP,
        NONE
    }

    /**
     * Kind of table change an event caused; NONE means only a trap was sent.
     */
    public enum RECONFIG_TYPE {
        ADD,
        DELETE,
        MODIFY,
        NONE
    }

    /**
     * Makes sure a project has a row in the SNMP project table and returns its index. If the
     * project already has a map index, that index is returned and nothing else happens. For a new
     * project the pool row, project map, iSCSI targets and HA peer are updated as well. Returns an
     * empty string when the project's pool has no row.
     */
    private String addProjectCloneEntry(final String projectPath) {
        logger.debug("updateProjectEntry enter : {}", projectPath);

        String index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", projectPath);
        if (StringUtil.isWhite(index)) {
            //new project, so add its entries
            Project project = snmpAccessService.projectService.getProject(projectPath);

            Pool pool = new Pool();
            pool.setPoolName(project.getPoolName());
            pool = snmpAccessService.poolService.getPool(pool);

            int idx = datasetTable.findPoolIndexByGuid(pool.getGuid());
            // This check runs before any database write. That way a project whose pool is unknown
            // leaves no map entry behind.
            if (-1 == idx) {
                logger.debug("error: could not find pool index for: {}", pool.getPoolName());
                return "";
            }

            // The pool's table index is stored as the third argument, as a string. The new project
            // index comes back from this call, so it must precede addProjectEntry.
            index = snmpAccessService.snmpPoolDbService.addSNMPEntry(projectPath, "PROJECT", String.valueOf(idx));
            datasetTable.addProjectEntry(project, index);
            datasetTable.updatePoolEntry(pool, String.valueOf(idx));
            addProjectMapEntry(project);

            sanTable.updateAllIscsiTargetEntries();

            //notify peer
            if (snmpAccessService.serviceManager.haSupported()) {
                snmpAccessService.serviceManager.getPeerService(ISNMPService.class)
                .renderSNMPTable(TABLE_TYPE.PROJECT, RECONFIG_TYPE.ADD, projectPath);
            }
        } else {
            logger.debug("project exists with index : {}", index);
        }
        logger.debug("updateProjectEntry exit");

        return index;
    }

    /**
     * Sends the trap for a snapshot event. A clone completion also adds table rows for the cloned
     * project, share or LUN. Returns NONE in every case, including clones that added rows.
     */
    private RECONFIG_TYPE processSnapshotEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        SnapshotEventTypeIF eventType = (SnapshotEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case SNAPSHOT_CREATED_SUCCESSFULLY:
                notifications.snapshotCreatedSuccessfully(vbs);
                break;
            case SNAPSHOT_CREATION_FAILED:
                notifications.snapshotCreationFailed(vbs);
                break;
            case SNAPSHOT_DELETED_SUCCESSFULLY:
                notifications.snapshotDeletedSuccessfully(vbs);
                break;
            case SNAPSHOT_DELETE_FAILED:
                notifications.snapshotDeleteFailed(vbs);
                break;
            case SNAPSHOT_CLONING_FAILED:
                notifications.snapshotCloningFailed(vbs);
                break;
            case SNAPSHOT_CLONE_COMPLETED:
                notifications.snapshotCloneCompleted(vbs);
                NotificationEventIF event = (NotificationEventIF)notificationEvent;
                SnapshotEventData eventData = (SnapshotEventData)event.getEventSpecificDataIF();
                String datasetType = eventData.getDatasetType();
                // A project name with no dataset type means a project-level clone, which covers
                // every share and volume in it. When both are blank, only the trap is sent.
                if (!StringUtil.isWhite(eventData.getProjectName()) && StringUtil.isWhite(datasetType)) {
                    //No dataset type => project level clone, which includes all share and volumes
                    logger.debug("project type encountered: lets add project ONLY");
                    // A project-level clone goes on to add every share and volume even when this
                    // returns empty. The failure is only logged here, unlike the dataset branch
                    // below.
                    String index = addProjectCloneEntry(notificationEvent.getEventTarget());
                    if (StringUtil.isWhite(index)) {
                        logger.debug("failed to add project entry for : {}", notificationEvent.getEventTarget());
                    }
                    Project project = snmpAccessService.projectService.getProject(notificationEvent.getEventTarget());
                    List<SubProject> subProjectList = snmpAccessService.subProjectService.getShareAndVolumeList(project);
                    for(SubProject subProject : subProjectList) {
                        // Sub-projects that are neither a Share nor a Volume are skipped.
                        if (subProject instanceof Share) {
                            addShareCloneEntry(subProject.getZfsDataSetName());                             
                        } else if (subProject instanceof Volume) {
                            //volume clone - lets add the volume
                            addLUNCloneEntry(subProject.getZfsDataSetName());                            
                        }
                    }   
                } else if (!StringUtil.isWhite(datasetType)) {                    
                    // Not a project type, must be either a share or a lun clone
                    DatasetPath datasetPath = new DatasetPath(notificationEvent.getEventTarget());
                    //Lets add the project first
                    logger.debug("lets add project first : {}", datasetPath.getProjectPath());
                    String index = addProjectCloneEntry(datasetPath.getProjectPath());
                    if (StringUtil.isWhite(index)) {
                        logger.error("failed to add project entry for : {}", datasetPath.getProjectPath());
                        // This break leaves the whole switch, not just the if. When the parent
                        // project row cannot be made, neither the share nor the volume is added,
                        // and the method still returns NONE.
                        break;
                    }
                    // The dataset type is compared case-insensitively. Any value other than Share
                    // or Volume adds only the project.
                    if (datasetType.equalsIgnoreCase("Share")) {
                        logger.debug("share type encountered, lets add share now : {}", notificationEvent.getEventTarget());
                        addShareCloneEntry(notificationEvent.getEventTarget());
                    } else if (datasetType.equalsIgnoreCase("Volume")) {
                        logger.debug("volume type encountered, lets add volume now : {}", notificationEvent.getEventTarget());                      
                        addLUNCloneEntry(notificationEvent.getEventTarget());                        
                    } else {
                        logger.debug("unknown dataset type encountered: {}", datasetType);
                    }
                }
                break;
            case SNAPSHOT_ROLLBACK_FAILED:
                notifications.snapshotRollbackFailed(vbs);
                break;
            case SNAPSHOT_ROLLBACK_COMPLETED:
                notifications.snapshotRollbackCompleted(vbs);
                break;
            default:
                // Unhandled snapshot types are logged with category and description. No trap is
                // sent and no table changes.
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * Sends the volume trap and keeps the LUN and project rows in step. Returns ADD on creation,
     * DELETE on deletion and NONE otherwise, including VOLUME_MODIFIED, which still updates its
     * LUN row.
     */
    private RECONFIG_TYPE processVolumeEvent(final VolumeEventIF notificationEvent, final VariableBinding[] vbs) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        VolumeEventTypeIF eventType = (VolumeEventTypeIF)notificationEvent.getEventType();
        Volume volume = null;
        Project project = null;
        String projectPath = "";
        String index = "";
        switch (eventType) {
            case VOLUME_CREATED_SUCCESSFULLY:
            case VOLUME_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE:
                // Both creation events share the table update below and differ only in which trap
                // is sent.
                if ( VolumeEventTypeIF.VOLUME_CREATED_SUCCESSFULLY == eventType ) {
                    notifications.volumeCreatedSuccessfully(vbs);
                } else {
                    notifications.volumeCreatedWithNonOptimalBlockSize(vbs);
                }

                reconfigType = RECONFIG_TYPE.ADD;
                // The LUN gets a new map entry with an empty parent value, unlike projects, which
                // store their pool index.
                index = snmpAccessService.snmpPoolDbService.addSNMPEntry(notificationEvent.getEventTarget(), "LUN", "");
                //find the corresponding volume & project
                volume = (Volume)snmpAccessService.subProjectService.getSubProject(notificationEvent.getEventTarget());
                project = getProjectFromProjectMap(volume.getProjectZfsPath());

                datasetTable.addLunEntry(project, volume, index);
                //update the project entry as well
                index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName());
                datasetTable.updateProjectEntry(project, index);
                break;
            case VOLUME_OFFLINE:
                notifications.volumeOffline(vbs);
                reconfigType = RECONFIG_TYPE.NONE;
                break;
            case VOLUME_ONLINE:
                notifications.volumeOnline(vbs);
                reconfigType = RECONFIG_TYPE.NONE;
                break;
            case VOLUME_MODIFIED:
                notifications.volumeModifyCompleted(vbs);
                // A modify reuses the LUN's existing map index; no new map entry is created.
                index = snmpAccessService.snmpPoolDbService.getSNMPMapIndex("LUN", notificationEvent.getEventTarget());
                volume = (Volume)snmpAccessService.subProjectService.getSubProject(notificationEvent.getEventTarget());
                project = getProjectFromProjectMap(volume.getProjectZfsPath());

                datasetTable.updateLunEntry(project, volume, index);
                break;
            case VOLUME_DELETE_COMPLETED:
                notifications.volumeDeleteCompleted(vbs);
                reconfigType = RECONFIG_TYPE.DELETE;
                datasetTable.removeLunEntry(notificationEvent.getEventTarget());
                //update the project entry as well
                projectPath = notificationEvent.getEventTarget();
                // Cuts the LUN name off the event target to get the project path, e.g.
                // "pool/Local/proj/vol1" gives "pool/Local/proj". The target must contain a "/",
                // since lastIndexOf returns -1 otherwise and substring then throws.
                projectPath = projectPath.substring(0, projectPath.lastIndexOf("/"));
                project = getProjectFromProjectMap(projectPath);
                // A project missing from the project map is only logged. The LUN row has already
                // been removed at this point.
                if (null != project) {
                    datasetTable.updateProjectEntry(project,
                        snmpAccessService.snmpPoolDbService.getSNMPMapIndex("PROJECT", project.getZfsDataSetName()));
                } else {
                    logger.debug("error, could not locate project for lun {} with path {}", notificationEvent.getEventTarget(), projectPath);
                }
                break;
            case VOLUME_DELETE_FAILED:
                notifications.volumeDeleteFailed(vbs);
                break;
            case VOLUME_EXCEED_THRESHOLD_WARNING:
            case VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING:
                notifications.volumeExceedsThresholdWarning(vbs);
                break;
            case VOLUME_QUOTA_FINISHED:
                notifications.volumeQuotaFinished(vbs);
                break;
            default:
                // Unhandled volume types send no trap and return NONE.
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }


    /**
     * Folder events only send traps; no table changes.
     */
    private RECONFIG_TYPE processFolderEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        FolderEventTypeIF eventType = (FolderEventTypeIF)notificationEvent.getEventType();
        switch (eventType) {
            case FOLDER_DELETED:
                notifications.deleteFolderCompleted(vbs);
                break;
            case FOLDER_DELETION_FAILED:
                notifications.deleteFolderFailed(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }

        return RECONFIG_TYPE.NONE;
    }

    /**
     * DISK_ERROR rebuilds the disk entries and reports ADD. The other state changes update the
     * existing entries and report MODIFY. DISK_SLOW_IO sends a trap only and changes no table.
     */
    private RECONFIG_TYPE processDiskEvent(final DiskEventIF notificationEvent, final VariableBinding[] vbs) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        DiskEventTypeIF eventType = (DiskEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case DISK_IS_ONLINE:
                notifications.diskIsOnline(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                diskTable.updateDiskEntries();
                break;
            case DISK_GONE_OFFLINE:
                notifications.diskGoneOffline(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                diskTable.updateDiskEntries();
                break;
            case SPARE_DISK_REPLACED:
                notifications.spareDiskReplaced(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                diskTable.updateDiskEntries();
                break;
            case DISK_ERROR:
                notifications.diskError(vbs);
                reconfigType = RECONFIG_TYPE.ADD;
                diskTable.createDiskEntries();
                break;
            case DISK_SLOW_IO:
                notifications.diskSlowIo(vbs);
                break;
            case POOL_DISK_REPLACED:
                notifications.poolDiskReplaced(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                diskTable.updateDiskEntries();
                break;
            default:
                // Unhandled disk types send no trap and leave the disk table unchanged.
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }

    /**
     * Replication events only send traps; no table changes.
     */
    private RECONFIG_TYPE processReplicationEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        ReplicationEventTypeIF eventType = (ReplicationEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case REPLICATION_TARGET_DELETED:
                notifications.replicationTargetDeleted(vbs);
                break;
            case REPLICATION_COMPLETE:
                notifications.replicationComplete(vbs);
                break;
            case REPLICATION_ABORTED:
                notifications.replicationAborted(vbs);
                break;
            case REPLICATION_ABANDONED:
                notifications.replicationAbandoned(vbs);
                break;
            case REPLICATION_RESUMED:
                notifications.replicationResumed(vbs);
                break;
            case REPLICATION_STARTED:
                notifications.replicationStarted(vbs);
                break;
            case REPLICATION_FAILED:
                notifications.replicationFailed(vbs);
                break;
            case REPLICATION_SOURCE_REGISTERED:
                notifications.replicationSourceRegistered(vbs);
                break;
            case REPLICATION_PAUSED:
                notifications.replicationPaused(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * Upgrade events only send traps; no table changes.
     */
    private RECONFIG_TYPE processUpgradeEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        UpgradeEventTypeIF eventType = (UpgradeEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case INTELLI_FLASH_UPGRADE_STARTED:
                notifications.intelliFlashUpgradeStarted(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_COMPLETED:
                notifications.intelliFlashUpgradeCompleted(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_FAILED:
                notifications.intelliFlashUpgradeFailed(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_TIMEOUT:
                notifications.intelliFlashUpgradeTimeout(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_DOWNLOAD_STARTED:
                notifications.intelliFlashUpgradeDownloadStarted(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_DOWNLOAD_COMPLETED:
                notifications.intelliFlashUpgradeDownloadCompleted(vbs);
                break;
            case INTELLI_FLASH_UPGRADE_DOWNLOAD_FAILED:
                notifications.intelliFlashUpgradeDownloadFailed(vbs);
                break;
            case TDPS_UPGRADE_COMPLETED:
                notifications.tdpsUpgradeCompleted(vbs);
                break;
            case TDPS_UPGRADE_FAILED:
                notifications.tdpsUpgradeFailed(vbs);
                break;
            case TDPS_UPGRADE_TIMEOUT:
                notifications.tdpsUpgradeTimeout(vbs);
                break;
            case TDPS_UPGRADE_DOWNLOAD_STARTED:
                notifications.tdpsUpgradeDownloadStarted(vbs);
                break;
            case TDPS_UPGRADE_DOWNLOAD_COMPLETED:
                notifications.tdpsUpgradeDownloadCompleted(vbs);
                break;
            case TDPS_UPGRADE_DOWNLOAD_FAILED:
                notifications.tdpsUpgradeDownloadFailed(vbs);
                break;
            case MANUALLY_UPLOADED_UPGRADE_FILES_PROCESSING_FAILED:
                notifications.intelliFlashUpgradeCantProcessFilesManually(vbs);
                break;
            case WEBDOCS_UPGRADE_DOWNLOAD_STARTED:
                notifications.webdocsUpgradeDownloadStarted(vbs);
                break;
            case WEBDOCS_UPGRADE_DOWNLOAD_COMPLETED:
                notifications.webdocsUpgradeDownloadCompleted(vbs);
                break;
            case WEBDOCS_UPGRADE_DOWNLOAD_FAILED:
                notifications.webdocsUpgradeDownloadFailed(vbs);
                break;   
            case WEBDOCS_UPGRADE_COMPLETED:
                notifications.webdocsUpgradeCompleted(vbs);
                break;   
            case WEBDOCS_UPGRADE_FAILED:
                notifications.webdocsUpgradeFailed(vbs);
                break;   
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }

    /**
     * Fault events only send traps; no table changes.
     */
    private RECONFIG_TYPE processFMEvent(final IEventIF notificationEvent, final VariableBinding[] vbs) {
        FMEventTypeIF eventType = (FMEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case MEMORY_FAILURE:
                notifications.memoryFailure(vbs);
                break;
            case SENSOR_FAILURE_EVENT:
                notifications.sensorFailureEvent(vbs);
                break;
            case UNKNOWN_SENSOR_EVENT:
                notifications.unknownSensorEvent(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return RECONFIG_TYPE.NONE;
    }


    /**
     * Only the two FC events that change a table map to a table type; everything else maps to
     * NONE. This must stay in step with the cases in processFCEvent that return ADD or MODIFY.
     */
    private TABLE_TYPE getFCEventTableType(final FCEventIF notificationEvent) {
        TABLE_TYPE tableType = TABLE_TYPE.NONE;
        FCEventTypeIF eventType = (FCEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case FC_INITIATOR_CREATE_COMPLETED:
                tableType = TABLE_TYPE.FC_INITIATOR;
                break;
            case FC_TARGET_RESET_HBA_PORT_COMPLETED:
                tableType = TABLE_TYPE.FC_TARGET;
                break;
            default:
                tableType = TABLE_TYPE.NONE;
                break;
        }

        return tableType;
    }

    /**
     * Initiator creation adds a row for the remote HBA port found by the event target, and the
     * target port reset updates that target's row. Failure events send a trap only and return
     * NONE.
     */
    private RECONFIG_TYPE processFCEvent(final FCEventIF notificationEvent, final VariableBinding[] vbs) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        FCEventTypeIF eventType = (FCEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case FC_INITIATOR_CREATE_COMPLETED:
                notifications.fcInitiatorCreateCompleted(vbs);
                FcRemoteHbaPort hbaPort = sanTable.findFcRemoteHbaPort(notificationEvent.getEventTarget());
                sanTable.addFcInitiatorEntry(hbaPort, "");

                reconfigType = RECONFIG_TYPE.ADD;
                break;
            case FC_TARGET_RESET_HBA_PORT_COMPLETED:
                notifications.fcTargetResetHbaPortCompleted(vbs);
                sanTable.updateFcTargetEntry(notificationEvent.getEventTarget());

                reconfigType = RECONFIG_TYPE.MODIFY;
                break;
            case FC_INITIATOR_CREATE_FAILED:
                notifications.fcInitiatorCreateFailed(vbs);
                break;
            case FC_TARGET_RESET_HBA_PORT_FAILED:
                notifications.fcTargetResetHbaPortFailed(vbs);
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }

    /**
     * Port online and offline both refresh the FC target row named by the event target and report
     * MODIFY.
     */
    private RECONFIG_TYPE processFCFMEvent(final FCFMEventIF notificationEvent, final VariableBinding[] vbs) {
        RECONFIG_TYPE reconfigType = RECONFIG_TYPE.NONE;
        FCFMEventTypeIF eventType = (FCFMEventTypeIF)notificationEvent.getEventType();

        switch (eventType) {
            case FC_PORT_OFFLINE:
                notifications.fcPortOffline(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                sanTable.updateFcTargetEntry(notificationEvent.getEventTarget());
                break;
            case FC_PORT_ONLINE:
                notifications.fcPortOnline(vbs);
                reconfigType = RECONFIG_TYPE.MODIFY;
                sanTable.updateFcTargetEntry(notificationEvent.getEventTarget());
                break;
            default:
                logger.error("default : "+notificationEvent.getEventCategory().getEventCategoryName()+
                    " : "+notificationEvent.getEventDescription());
                break;
        }
        return reconfigType;
    }
}
