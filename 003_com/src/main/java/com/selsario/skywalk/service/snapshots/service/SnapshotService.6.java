package com.selsario.skywalk.service.snapshots.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.InitiatorTargetViewHelper;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.share.dto.SubShare;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@RemotingDestination
@Service("snapshotService")
public class SnapshotService extends BaseZFSService implements ISnapshotService {

    @Logging
    private Logger logger;
    
    private final LibZFS libzfs = new LibZFS();
        
    @Autowired
    private CommandExecutor commandExecutor;
    
    @Autowired
    private ProjectService projectService;
    
    @Autowired
    private SubProjectService subProjectService;
    
    @Autowired
    private VolumeService volumeService;
    
    @Autowired
    private BaseStmfService baseSTMFService;
    
    @Autowired
    private AuthenticationService authService;
    
    @Autowired
    private EventCreatorIF eventCreatorIF;
    
    @Autowired
    private ReplicationService replicationService;
    
    @Autowired
    private MigrationService migrationService;    
    
    @Autowired
    private SyncReplicationService syncRepService;
    
    @Autowired
    private UserAccountService userAccountService;
    
    private ExecutorService snapshotHelperExecutor;

    /**
     * Recursively clones all the sub-shares of in the given parent dataset path
     * @param parentZfsDatasetName
     * @param snapshotName
     * @param cloneZfsDatasetName
     */
    private void createClonesOfSubShares(String parentZfsDatasetName, String snapshotName, String cloneZfsDatasetName, boolean readOnly, String cloneName) {
        ZFSObject parentZfsObject = libzfs.open(parentZfsDatasetName);
        DatasetPath datasetPath = new DatasetPath(cloneZfsDatasetName);
        String targetProjectName = datasetPath.getProjectName();
        List<ZFSObject> filesystems = parentZfsObject.filesystems(true);
        String childZfsDatasetName = null;
        for (ZFSObject childFilesystem : filesystems) {
            try {
                childZfsDatasetName = childFilesystem.getName();
                String relativeDatasetName = childZfsDatasetName.substring(parentZfsDatasetName.length() + 1, childZfsDatasetName.length());
                String justNameOfChildDataset = childZfsDatasetName.substring(childZfsDatasetName.lastIndexOf("/") + 1, childZfsDatasetName.length());
                String childSnapshotPath = childZfsDatasetName + "@" + snapshotName;
                String childClonePath = cloneZfsDatasetName + "/" + relativeDatasetName;

                commandExecutor.executeCBCommandString("cloneDataset " + childSnapshotPath + " " + childClonePath + " " + readOnly, "misc.pl");
                int returnCode = this.commandExecutor.getExitStatus();
                
                if (returnCode != 0) {
                    logger.error("Unable to clone sub-share {} of share {}", childZfsDatasetName, parentZfsDatasetName);
                } else {
                    SubShare ss = subProjectService.getSubShareByZfsPath(childZfsDatasetName);
                    
                    String parentHierarchy = ss.getParentHierarchy();
                    if (parentHierarchy.contains("/")) {
                        parentHierarchy = parentHierarchy.substring(parentHierarchy.indexOf("/") + 1, parentHierarchy.length());
                        parentHierarchy = cloneName + "/" + parentHierarchy;
                    } else {
                        parentHierarchy = cloneName;
                    }
                    
                    ss.setLocalDataset(true);
                    ss.setProjectName(targetProjectName);
                    ss.setParentHierarchy(parentHierarchy);
                    ss.setCloneName(justNameOfChildDataset);
                    applySharePropertiesToClone(ss, childClonePath);
                }
            } catch (Exception e) {
                logger.error("Exception when trying to clone sub-share {} of share {}", childZfsDatasetName, parentZfsDatasetName);
            } finally {
                childFilesystem.dispose();
            }
        }
        parentZfsObject.dispose();
    }
    
    private void applyVolumePropertiesToReplicaClone(SubProject vol ,boolean keepLuGuid,boolean keepGuid) {
        Volume iVol = (Volume) vol;
        vol.setZfsDataSetName(null);
        volumeService.createCloneLU(iVol, keepLuGuid, keepGuid);
    
}

    private void applyVolumePropertiesToClone(SubProject vol) {
        Volume iVol = (Volume)vol;
        
        List<ITView> parentVolumeViews = InitiatorTargetViewHelper.listViewsFromZFSProperty(iVol.getZfsDataSetName(),
                baseSTMFService, "com.selsario.zebi:stmfviews:");
        
        iVol.setName(iVol.getCloneName());
        iVol.setZfsDataSetName(null);
        volumeService.createCloneLU(iVol, false);
        for (ITView itView : parentVolumeViews) {
            try {
                itView.setLunNbr((short) -1);
                volumeService.addViewToVolume(itView, iVol);
            } catch (Exception e) {
                logger.error("Error while cloning views for the volume", e);
            }
        }
    }

    private void applySharePropertiesToClone(SubProject s, String clonePath) {
        applySharePropertiesToClone(s, clonePath, false);
    }
    
    private void applySharePropertiesToClone(SubProject s, String clonePath, boolean keepGuid) {
        logger.debug("Applying share properties to clone...");
        
        Share share = (Share)s;
        share.setName(s.getCloneName());
        share.setZfsDataSetName(null);

        ZFSObject zfsObject = libzfs.open(clonePath);
        String mountpoint = ((ZFSFileSystem)zfsObject).getMountPoint().toString();
        zfsObject.setProperty("sharenfs", "off");
        zfsObject.setProperty("sharesmb", "off");
        zfsObject.dispose();
        share.setMountPoint(mountpoint);
        share.setOverrideMountPoint(false);
        share.setEdit(true);
        if (!keepGuid) {
            String uuid = UUID.randomUUID().toString();
            share.setGuid(uuid);
        }
        share.setCifsDisplayName(null);
        
        SubProjectService subProjectService = this.subProjectService;
        if ("Autohome".equals(s.getPurpose())) {
            s.setPurpose("custom");
        }
        s.setReservationEnabled(false);
        String message = this.subProjectService.saveGeneralShareProperties(share, false);
        if (!"success".equals(message)) {
            throw new ZebiException(message);
        }
        this.subProjectService.saveNFSPropertiesOfShare(share, true);
        this.subProjectService.saveCIFSPropertiesOfShare(share, true);
     
    }

    private String deleteShareSnapshotsOps(Snapshot[] deleteSnapshotList,SubProject share){
       if(null != deleteSnapshotList){
            for(Snapshot snapshot: deleteSnapshotList){
                if(migrationService.isSnapshotUsedForMigration(snapshot.getFullPath(), true)){
                    migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(share.getZfsDataSetName(), snapshot.getSnapshotName(), false);
                }
            }
                     
            String jobID = share.getZfsDataSetName() + "_snapshot_delete";
            snapshotHelperExecutor.execute(new DeleteSnapshotWorker(share, Arrays.asList(deleteSnapshotList), jobID));
            return jobID;
        }
        return null;
    }
    
    @Override 
    @RemotingInclude
    @AutoForward(paramIndex = 1)
    @Secured("object#data#delete")
    public String deleteShareSnapshots(Snapshot[] deleteSnapshotList, SubProject share) {
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);
        return deleteShareSnapshotsOps(deleteSnapshotList, share);
    }
    
    @Override 
    @RemotingInclude
    @AutoForward(paramIndex = 1)
    @Secured("object#data#delete")    
    public String deleteShareSnapshots(Snapshot[] deleteSnapshotList, SubProject share, String verificationCode) {
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);
        authService.validate2FAVerificationCode(username, verificationCode, false);
        return deleteShareSnapshotsOps(deleteSnapshotList, share);
    }
    
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#delete")
    public String deleteShareSnapshotsAndPromote(Snapshot[] deleteSnapshotList, SubProject share, boolean promote) {
        if (promote) {
            long latestTimeStamp = 0L;
            ZFSObject cloneToPromote = null;
            String latestSnapshotName = null;
            for (Snapshot snapshot: deleteSnapshotList) {
                
                ZFSSnapshot snapshotObj = (ZFSSnapshot)libzfs.open(share.getZfsDataSetName() + "@" + snapshot.getSnapshotName());
                
                String creationTimeInEpoch = snapshotObj.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
                
                long timeInEpoch = Long.parseLong(creationTimeInEpoch);
                
                if (timeInEpoch > latestTimeStamp && snapshotObj.clones().size() > 0) {
                    latestTimeStamp = timeInEpoch;
                    cloneToPromote = (ZFSObject) snapshotObj.clones().get(0);
                    latestSnapshotName = snapshotObj.getName(); // used for the error message.
                }
                
                snapshotObj.dispose();
            }
            if (cloneToPromote != null) {
                String promotedCloneName = cloneToPromote.getName();
                try {
                    cloneToPromote.promote();
                } catch (Exception e) {
                    logger.error("Failed to promote clone: " + promotedCloneName + " for: " + latestSnapshotName + ". ", e);
                    throw new ZebiException("Failed to promote clone: " + promotedCloneName + " for: " + latestSnapshotName + ". ");
                } finally {
                    cloneToPromote.dispose();
                }
            }
        }
        return deleteShareSnapshots(deleteSnapshotList, share);
    }
    
    private String deleteProjectSnapshotsOps(Snapshot[] deleteSnapshotList,Project project){
        if(null != deleteSnapshotList){            
            String jobID = project.getZfsDataSetName() + "_snapshot_delete";
            snapshotHelperExecutor.execute(new DeleteSnapshotWorker(project, Arrays.asList(deleteSnapshotList), jobID));
            return jobID;
        }
        return null;
        
    }
    
    @Override
    @RemotingInclude
    @AutoForward(paramIndex = 1)    
    @Secured("object#data#delete")
    public String deleteProjectSnapshots(Snapshot[] deleteSnapshotList, Project project) {
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);
        return deleteProjectSnapshotsOps(deleteSnapshotList, project);
    }
    
    @Override
    @RemotingInclude
    @AutoForward(paramIndex = 1)    
    @Secured("object#data#delete")
    public String deleteProjectSnapshots(Snapshot[] deleteSnapshotList, Project project, String verificationCode) {
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);
        authService.validate2FAVerificationCode(username, verificationCode, false);
        return deleteProjectSnapshotsOps(deleteSnapshotList, project);
    }
    
    /**
     * Delete the manual snapshot configured, in the form of
     * <dataset>@<snapshotname>, and the snapshot of the same name on its sub-shares.
     * @param share The share whose manual snapshot is deleted.
     */
    @Secured("object#data#delete")
    private void deleteShareSnapshot(SubProject share, boolean notify, String jobID) {
        String path = share.getZfsDataSetName() + "@" + share.getManualSnapshotName();
        deleteSnapshotByName(path, true, notify, jobID);
        deleteSubshareSnapshot(share.getZfsDataSetName(), share.getManualSnapshotName(), notify, true, jobID);
    }
    
    /**
     * Delete the snapshot with the given name on every sub-share of the given
     * dataset where it exists.
     * @param parentZfsDatasetName
     * @param snapshotName 
     */
    public void deleteSubshareSnapshot(String parentZfsDatasetName, String snapshotName, boolean notify, boolean recursive, String jobID) {
        ZFSObject shareZfsObject = libzfs.open(parentZfsDatasetName);
        List<ZFSObject> filesystems = shareZfsObject.filesystems(true);
        for (ZFSObject filesystem: filesystems) {
            String snapshotPathForSubshare = filesystem.getName() + "@" + snapshotName;
            filesystem.dispose();
            // check if snapshot exists.
            if (libzfs.exists(snapshotPathForSubshare)) {
                deleteSnapshotByName(snapshotPathForSubshare, recursive, notify, jobID);
            }
        }
        shareZfsObject.dispose();
    }
    
    @Override
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    public void deleteSubshareSnapshotHA(String parentZfsDatasetName, String snapshotName, boolean notify, boolean recursive, String jobID){
      deleteSubshareSnapshot( parentZfsDatasetName, snapshotName, notify, recursive, jobID);        
    }
    /**
     * Delete the manual snapshot configured, in the form of
     * <dataset>@<snapshotName>, and the snapshot of the same name on its shares and volumes.
     * @param project A project instance.
     */
    @Secured("object#data#delete")
    private void deleteProjectSnapshot(Project project, boolean notify, String jobID) {
        String path = project.getZfsDataSetName() + "@" + project.getManualSnapshotName();
        deleteSnapshotByName(path, true, notify, jobID);
      
        String snapshotName = project.getManualSnapshotName();
        Map<String, List<String>> subProjectsMap = getAllDatasetsHavingProjectSnapshot(project, snapshotName);
        List<String> subProjects = subProjectsMap.get("shares");       
        subProjects.addAll(subProjectsMap.get("volumes"));
        for (String subProjectName: subProjects) {
            path = project.getZfsDataSetName() + "/" + subProjectName + "@" + snapshotName;
            deleteSnapshotByName(path, true, false, jobID);
        }
        
    }
    @Override
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    @Secured("path#data#delete")    
    public void deleteSnapshotByName(String path, boolean recursive, boolean notify, String jobID) {
        
        if (!libzfs.exists(path)) {
            // if its a VSS snapshot, it is possible that the VSS snapshot 
            // is re-named after a vss clone mounting.
            if (path.indexOf("@VSS-") <= 1) {
                throw new ZebiException("Invalid snapshot path " + path, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
            String renamedSnapshotPath = searchRenamedSnapshot(path);
            if (StringUtil.isEmpty(renamedSnapshotPath) || (!libzfs.exists(renamedSnapshotPath))) {
                throw new ZebiException("Invalid snapshot path " + path, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
            path = renamedSnapshotPath; 
        }
        // Get the actual path (except the '@<snapshotName>' part)
        String zfsPath = path.substring(0, path.indexOf("@"));
        // Get the dataset's type
        String type = ProjectServiceHelper.getObjectType(zfsPath);
        // Open the ZFSObject to cache the existing state.
        ZFSObject zfsObject;
        try {
            zfsObject = libzfs.open(path);
        } catch (ZFSException e) {
            if (e.getCode() == ErrorCode.EZFS_NOENT) {
                throw new ZebiException("Dataset " + path + " does not exists", e);
            }
            throw new ZebiException("Unable to open dataset " + path + " for deletion", e);
        }
        
        // We need these pieces of information to create the event data.
        DatasetPath datasetPath = new DatasetPath(path);
        String poolName = datasetPath.getPoolName();
        String containerName = datasetPath.getContainerName();
        String projectName = datasetPath.getProjectName();
        String datasetName = datasetPath.getDatasetName();
        String snapshotName = datasetPath.getSnapshotName();
        
        if (migrationService.isSnapshotUsedForMigration(path, true)) {
            migrationService.checkIfMigrationIsActiveOnDatasetAndDependants(zfsPath, snapshotName, false);            
        }

        // Lets calculate jobID
        if (jobID == null) {
            jobID = UUID.randomUUID().toString();
        }

        // Construct the event general data.
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        
        eventDescriptionParameters.put("<snapshot_name>", snapshotName + " {" + zfsPath + "}");
        
        EventGeneralData eventGeneralData = new EventGeneralData(jobID, zfsPath, "snapshot-service",
                eventDescriptionParameters);

        // Now create the event data for this snapshot
        SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, type, datasetName,
                snapshotName, null, null);
        
        if (replicationService.isReplicationInProgressForSnapshot(poolName, path)) {
           logger.error("Snapshot:{} is being currently used by replication service, not removable.", path); 
           if (zfsObject != null) {
                zfsObject.dispose();
                zfsObject = null;
            }
           throw new ZebiException("Unable to delete. Snapshot" + path + " is currently in use by the replication." , ZebiErrorCode.EZEBI_RESOURCE_INUSE);
        }
        
        try {
            Project proj = projectService.getProject(datasetPath.getProjectPath());
            SyncReplicationConfig config = null;
            if (proj != null) { 
                
                    config = syncRepService.getSyncReplicationConfigByGuid(poolName, proj.getGuid());
                    
            }
            if(config == null) {
                zfsObject.destroy(recursive);
                zfsObject.dispose();
                zfsObject = null;
            }
            else {
                syncRepService.deleteSnapshot(config, recursive, path);
            } 
        } catch (Exception e) {
            String errorMessage = "Reason: " + e.getMessage();
            // notify of the failure if required
            if (notify) {
                SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_FAILED;
                eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                        snapshotEventData);
            }
            logger.error("Unable to delete snapshot " + path + " " + errorMessage, e);
            throw new ZebiException("Unable to delete snapshot " + path, e);
        } finally {
			if (zfsObject != null) {
				zfsObject.dispose();
				zfsObject = null;
			}
		}

        try {
            // Lets validate if the snapshot is indeed destroyed
            zfsObject = libzfs.open(path);
        } catch (ZFSException e) {
            if (e.getCode() != ErrorCode.EZFS_NOENT) {
                // There are some snapshots which cannot be deleted.
                // e.g. the clone mounted snapshots.
                if (notify) {
                    String errorMessage = " Snapshot " + path + " failed to be destroyed, There may be clones depending on this snapshot.";
                    eventGeneralData.setErrorMessage(errorMessage);
                    
                    SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_FAILED;
                    eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                            snapshotEventData);
                }
                logger.debug("Unable to destroy snapshot : {}. There may be clones depending on this snapshot.", path);
                throw new ZebiException("Unable to delete dataset " + path, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND, e);
            }
            // notify when deleted successfully
            if (notify) {
                SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETED_SUCCESSFULLY;
                eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
                        snapshotEventData);
            }
            logger.debug("Destroyed snapshot : {}", path);
            
        } finally {
			if (zfsObject != null) {
				zfsObject.dispose();
				zfsObject = null;
			}
		}
    }

    @Override
    @RemotingInclude
    @AutoForward(paramType=AutoForward.ForwardType.DATA_OBJECT)
    @Secured("object#data#delete")
    public void deleteShareSnapshotSchedule(SnapshotSchedule sch) {
        String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(sch.getDatasetPath());
        JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(poolName);
        if (null != jdbcSnapshotScheduleDao.findActiveScheduleByIdVal(sch.getId())) {
            jdbcSnapshotScheduleDao.delete(sch.getId());
            notifyScheduleRemoved(sch);
        } else {
            throw new ZebiException("Specified schedule id does not exist.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }
    
}
