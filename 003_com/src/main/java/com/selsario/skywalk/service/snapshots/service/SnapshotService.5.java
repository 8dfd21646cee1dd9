package com.selsario.skywalk.service.snapshots.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapShotCloneEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.ItViewWizardData;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.InitiatorTargetViewHelper;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.util.ArrayList;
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
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService {

    @Logging
    private Logger logger;
    private final LibZFS libzfs = new LibZFS();
    enum SnapshotActionType {
        CLONE, ROLLBACK
    }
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
    private MigrationService migrationService;
    @Autowired
    private SyncReplicationService syncRepService;
    private ExecutorService snapshotHelperExecutor;

    public void cloneVolumeSnapshotUsingWizard(SubProject volume, VolumeCloneOptions vc, DatasetPath cloneDataSetPath, boolean notify) {
        String parentZFSDatasetName = volume.getZfsDataSetName();
        String snapshotName = vc.getSnapshotName();
        String snapshotPath = parentZFSDatasetName + "@" + snapshotName;
        String snapshotTitle = snapshotName + " {" + parentZFSDatasetName + "}";
        String cloneName = cloneDataSetPath.getDatasetName();
        String cloneParentPath = volume.getProjectZfsPath();
        String clonePath = cloneDataSetPath.getDatasetPath();
        String cloneTitle = cloneName + " {" + cloneParentPath + "}";
        String errorMsg = "Failed to create clone for snapshot '" + snapshotName + "'";
        migrationService.checkMigrationStatusForDataset(volume.getZfsDataSetName(), errorMsg, false);
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
        eventDescriptionParameters.put("<clone_name>", cloneTitle);
        SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(snapshotTitle, cloneName, null);
        SnapshotEventData snapshotEventData = new SnapshotEventData(volume);
        snapshotEventData.setSnapShotCloneEventData(snapShotCloneEventData);
        try {
            snapshotPath=findVssAutoRecoverySnapshot(snapshotPath);
        }catch (ZFSException e){
            String errorMessage;
            if(e.getCode()== ErrorCode.EZFS_NOENT){
                errorMessage = "Dataset "+ snapshotPath +" does not exists";
            }else{
                errorMessage = "Unable to open dataset "+ snapshotPath +" for clone";
            }
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, errorMessage, notify);
            throw new ZebiException(errorMessage, e);
        }
        if(projectService.checkIfDatasetExists(clonePath)){
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            String message = "An entity with the same name already exists.";
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, message, notify);
            throw new ZebiException(message, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
        }
        String resultMessage = commandExecutor.executeCBCommandString(
                "cloneDataset " + snapshotPath + " " + clonePath + " false", "misc.pl");
        int returnCode = commandExecutor.getExitStatus();
        if (returnCode == 0 && "success".equals(resultMessage)) {
            Volume iVol = (Volume) volume;
            String parentVolumeProtocol = iVol.getProtocol();
            String newCloneProtocol = vc.isIscsiProtocol().booleanValue() ? "iSCSI" : "FC";
            iVol.setLocalDataset(cloneDataSetPath.isLocalDataset());
            iVol.setProjectName(cloneDataSetPath.getProjectName());
            iVol.setName(cloneName);
            iVol.setZfsDataSetName(null);
            iVol.setProtocol(newCloneProtocol);
            volumeService.createCloneLU(iVol, false);
            List<ITView> viewsToBeApplied = new ArrayList<>();
            boolean overrideViewsEnabled = false;
            if (vc.isInheritMappingsFromProject()) {
                viewsToBeApplied = fetchProjectViews(iVol, vc.isIscsiProtocol());
            } else if (vc.isInheritMappingsFromVolume()) {
                viewsToBeApplied = fetchVolumeViews(parentZFSDatasetName, parentVolumeProtocol, newCloneProtocol, true);
                // let the LU numbers be assigned anew for the clone
                for (ITView view : viewsToBeApplied) {
                    view.setLunNbr((short) -1);
                }
                overrideViewsEnabled = true;
            } else {
                ItViewWizardData itvwd = vc.getItvwd();
                if (itvwd != null) {
                    try {
                        volumeService.addComponentsRelatedToVolume(itvwd, false);
                    } catch (Exception e) {
                        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
                        sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, resultMessage, notify);
                        logger.error("Clone creation success. But unable to create target or initiator.", e);
                        throw new ZebiException("Clone creation success. But unable to create target or initiator.");
                    } finally {
                        baseSTMFService.updateCCR();
                    }
                    ITView itView = ProjectServiceHelper.getITViewFromWizard(itvwd);
                    List<ITView> itViewList = new ArrayList<>();
                    itViewList.add(itView);
                    viewsToBeApplied = itViewList;
                }
                overrideViewsEnabled = true;
            }
            setOverrideDefViewsProperty(iVol, overrideViewsEnabled);
            applyViewsToNewlyCreatedVolumeClone(viewsToBeApplied, iVol);
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, null, notify);
            return;
        }
        if (returnCode != 100 && resultMessage != null) {
            resultMessage = "Unknown error cloning volume.";
        } else {
            resultMessage = "Clone is in progress, listing will be updated once done.";
        }
        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
        sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, resultMessage, notify);
        throw new ZebiException(resultMessage);
    }

    private void setOverrideDefViewsProperty(Volume iVol, boolean overrideViewsEnabled) {
        ZFSObject zVol = libzfs.open(iVol.getZfsDataSetName());
        zVol.setProperty("com.selsario.zebi:override_def_views", "" + overrideViewsEnabled);
        zVol.dispose();
    }

    private void applyViewsToNewlyCreatedVolumeClone(List<ITView> viewsToBeApplied, Volume iVol) {
        for (ITView itView : viewsToBeApplied) {
            try {
                volumeService.addViewToVolume(itView, iVol);
            } catch (Exception e) {
                logger.error("Error while cloning views for the volume", e);
            }
        }
    }

    // a blank or "Unknown" existing protocol never counts as a mismatch
    private boolean isCurrentProtocolMismatch(String existingProtocol, String newProtocol) {
        if (!StringUtil.isWhite(existingProtocol) && !StringUtil.equals(existingProtocol, "Unknown")
                && !StringUtil.equals(existingProtocol, newProtocol)) {
            return true;
        }
        return false;
    }

    private List<ITView> fetchVolumeViews(String volumePath, String volumeProtocol, String newProtocol, boolean validate) {
        List<ITView> viewsToBeApplied = InitiatorTargetViewHelper.listViewsFromZFSProperty(volumePath, baseSTMFService,
                "com.selsario.zebi:stmfviews:");
        if (validate) {
            String viewProtocol = baseSTMFService.detectIntentProtocol(viewsToBeApplied);
            boolean viewMismatch = isCurrentProtocolMismatch(viewProtocol, newProtocol);
            boolean volumeMismatch = isCurrentProtocolMismatch(volumeProtocol, newProtocol);
            if (volumeMismatch || viewMismatch) {
                logger.warn("Protocol mismatch getn volume views. vol:{} volMismatch:{} viewMismatch:{} volProto:{} viewProto:{} newProto:{}",
                        new Object[]{volumePath, Boolean.valueOf(volumeMismatch), Boolean.valueOf(viewMismatch),
                        volumeProtocol, viewProtocol, newProtocol});
                viewsToBeApplied = new ArrayList<>();
            }
        }
        return viewsToBeApplied;
    }

    public List<ITView> fetchProjectViews(Volume iVol, Boolean iscsiProtocol) {
        if (iscsiProtocol == null) {
            iscsiProtocol = "iSCSI".equals(iVol.getProtocol());
        }
        Project p = projectService.findProject(iVol.getPoolName(), iVol.getProjectName());
        if (iscsiProtocol) {
            return p.getDefaultIscsiViews();
        }
        return p.getDefaultFcViews();
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create")
    public String cloneProjectSnapshot(Project project, boolean cloneFromProjectSettings) {
        if (syncRepService.isSyncReplicationConfigured(project.getZfsDataSetName())) {
            throw new ZebiException("Clone can not be done for project: " + project.getProjectName()
                    + ". Reason: Sync Replication is currently running on this dataset. Please delete the sync replication to perform clone on project.");
        }
        String jobID = project.getZfsDataSetName() + "_snapshot_clone";
        snapshotHelperExecutor.execute(new SnapshotActionWorker(project, cloneFromProjectSettings,
                SnapshotActionType.CLONE, jobID));
        return jobID;
    }

    @Override
    @AutoForward
    public boolean checkIfExistingDatasetNamesClashWithNewClones(Project project, List<SubProject> shareVolumes, String cloneName) {
        for (SubProject subProj : shareVolumes) {
            if (libzfs.exists(project.getPoolName() + "/" + project.getContainerName() + "/" + project.getProjectName()
                    + "/" + subProj.getName() + "-" + cloneName)) {
                return true;
            }
        }
        return false;
    }

    //convert a vss snapshot path to a unique snapshot that can be used for clones
    //E.g. tank/v@VSS-212345 -> tank/v-VssClone-212345@VSS-212345
    //returns "" for anything that is not a vss snapshot path
    public String generateVssCloneSnapshotPath(String initialVssSnapshotPath)
    {
        if (!StringUtil.isWhite(initialVssSnapshotPath)) {
            int i = initialVssSnapshotPath.indexOf("@");
            if (i > 0 && i < initialVssSnapshotPath.length() - 1) {
                String snapshotName = initialVssSnapshotPath.substring(i + 1);
                if (snapshotName.startsWith("VSS-")) {
                    String guid = snapshotName.substring(4);
                    String datasetPath = initialVssSnapshotPath.substring(0, i);
                    return datasetPath + "-VssClone-" + guid + "@" + snapshotName;
                }
            }
        }
        return "";
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create#all")
    public String cloneShareSnapshot(SubProject subproject) {
        return cloneShareSnapshot(subproject, true, false);
    }

    public String cloneShareSnapshot(SubProject subproject, boolean notify) {
        return cloneShareSnapshot(subproject, notify, false);
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#create#all")
    public String cloneShareSnapshot(SubProject subproject, boolean notify, boolean noNetworkAcls) {
        String cloneName = subproject.getCloneName();
        String cloneParentPath = subproject.getPoolName() + "/" + subproject.getContainerName() + "/" + subproject.getProjectName();
        String clonePath = cloneParentPath + "/" + cloneName;
        return cloneShareSnapshot(subproject, new DatasetPath(clonePath), notify, noNetworkAcls);
    }

    public String cloneShareSnapshot(SubProject subproject, DatasetPath cloneDataSetPath, boolean notify, boolean noNetworkAcls) {
        String originalZfsDatasetName = subproject.getZfsDataSetName();
        String snapshotPath = subproject.getZfsDataSetName() + "@" + subproject.getManualSnapshotName();
        String clonePath = cloneDataSetPath.getDatasetPath();
        String cloneName = cloneDataSetPath.getDatasetName();
        String cloneTitle = cloneName + " {" + subproject.getProjectZfsPath() + "}";
        String snapshotTitle = subproject.getManualSnapshotName() + " {" + subproject.getZfsDataSetName() + "}";
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
        eventDescriptionParameters.put("<clone_name>", cloneTitle);
        SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(snapshotTitle, cloneName, null);
        SnapshotEventData snapshotEventData = new SnapshotEventData(subproject);
        snapshotEventData.setSnapShotCloneEventData(snapShotCloneEventData);
        try {
            snapshotPath=findVssAutoRecoverySnapshot(snapshotPath);
        }catch (ZFSException e){
            String message;
            if(e.getCode()== ErrorCode.EZFS_NOENT){
                message = "Dataset "+ snapshotPath +" does not exists";
            }else{
                message = "Unable to open dataset "+ snapshotPath +" for clone";
            }
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, message, notify);
            throw new ZebiException(message, e);
        }
        if(projectService.checkIfDatasetExists(clonePath)){
            String message = "An entity with the same name already exists.";
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, message, notify);
            throw new ZebiException(message);
        }
        boolean inheritAllShareSettings = false;
        if (subproject instanceof Share) {
            inheritAllShareSettings = subproject.isCloneFromShareSettings();
        }
        boolean applyVolumeProperties = false;
        if (subproject instanceof Volume) {
            applyVolumeProperties = subproject.isCloneFromVolumeSettings();
        }
        String message = "success";
        try {
            String noAclString = noNetworkAcls ? " no_network_acls" : "";
            String resultMessage = commandExecutor.executeCBCommandString(
                    "cloneDataset " + snapshotPath + " " + clonePath + " " + subproject.isReadonlyClone() + noAclString, "misc.pl");
            int returnCode = commandExecutor.getExitStatus();
            subproject.setLocalDataset(cloneDataSetPath.isLocalDataset());
            subproject.setProjectName(cloneDataSetPath.getProjectName());
            if(returnCode == 0) {
                ZFSObject zfsObject = libzfs.open(clonePath);
                zfsObject.setProperty("com.selsario.zebi:guid", UUID.randomUUID().toString());
                zfsObject.dispose();
            }
            if (returnCode == 0 && inheritAllShareSettings) {
                if (subproject.isReadonlyClone()) {
                    subproject.setOverrideReadonly(true);
                    subproject.setReadonly("on");
                }
                applySharePropertiesToClone(subproject, clonePath);
            }

            if (returnCode == 0 && applyVolumeProperties) {
             applyVolumePropertiesToClone(subproject);
            }

            if (returnCode == 0 && subproject instanceof Share) {
                ZFSObject zfsObject = libzfs.open(clonePath);
                Share s = (Share) subproject;

                if ("Autohome".equals(s.getPurpose())) {
                    s.setName(s.getCloneName());
                    s.setZfsDataSetName(null);
                    String mountpoint = ((ZFSFileSystem) zfsObject).getMountPoint().toString();
                    s.setMountPoint(mountpoint);
                    UserACL userAcl = new UserACL();
                    userAcl.setAclType("Everyone");
                    userAcl.setAclMode("Deny");
                    userAcl.setAclInheritanceFlag("None");
                    userAcl.setAclVal(2032127);

                    ArrayList<UserACL> aclList = new ArrayList<UserACL>();
                    aclList.add(userAcl);
                    s.setAclList(aclList);
                    subProjectService.saveUserAclsOfShare(s);
                }
                zfsObject.dispose();

                createClonesOfSubShares(originalZfsDatasetName, subproject.getManualSnapshotName(), clonePath, subproject.isReadonlyClone(), s.getCloneName());
            }
            if (returnCode != 0 || !"success".equals(resultMessage)) {
                if (returnCode == 100 || resultMessage == null) {
                    resultMessage = "Clone is in progress, listing will be updated once done.";
                }
                message = resultMessage;
            }
        } catch(Exception e) {
            String errorMessage = e.getMessage();
            message = "Error while cloning: " + snapshotPath + ". Reason: " + errorMessage;
            SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
            sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, errorMessage, notify);
            logger.error(message, e);
        }
        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
        sendSnapshotEvent(clonePath, snapshotEventTypeIF, eventDescriptionParameters, snapshotEventData, null, notify);
        return message;

    }

}
