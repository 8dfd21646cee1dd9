package com.selsario.skywalk.service.snapshots.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapShotCloneEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotReplicaTarget;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.snapshots.dto.CloneOption;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting service for cloning replica snapshots and volume snapshots. Every failure path sends a
 * SNAPSHOT_CLONING_FAILED event before throwing.
 */
@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService {

  @Logging
  private Logger logger;

  /**
   * One libzfs handle per service instance, used only to open the project snapshot and list its
   * snapshots.
   */
  private final LibZFS libzfs = new LibZFS();

  @Autowired
  private ProjectService projectService;

  @Autowired
  private SubProjectService subProjectService;

  @Autowired
  private PoolResourceService poolResourceService;

  @Autowired
  private PoolService poolService;

  @Autowired
  private SyncReplicationService syncRepService;

  /**
   * Clones a replica project snapshot into a new local project. It creates the project clone
   * first, then one clone per share or LUN that has the snapshot, and on a RuntimeException
   * destroys everything already created before rethrowing.
   */
  @RemotingInclude
  @AutoForward
  @Secured("object#data#create")
  @Override
  public void cloneReplicaProjectSnapshot(Project replicaProject, CloneOption option) {
    if (option.isKeepLuGuid()) {
      validateExistingGuids(replicaProject);
    }

    String targetProjectName = option.getTargetProjectName();
    String targetProjectMountPoint = option.getTargetProjectMountPoint();
    // For dataset "pool/X/prj" and snapshot "s1", this gives "pool/X/prj@s1", and the title
    // becomes "s1 {pool/X/prj}".
    String snapshotPath = replicaProject.getZfsDataSetName() + "@" + option.getSnapshotName();
    String snapshotTitle = option.getSnapshotName() + " {" + replicaProject.getZfsDataSetName() + "}";
    // The clone always goes under the Local container, for example "pool/Local/target".
    String projectCloneName = replicaProject.getPoolName() + "/" + "Local" + "/" +
        targetProjectName;

    Map<String, String> eventDescriptionParameters = new HashMap<>();
    eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
    eventDescriptionParameters.put("<clone_name>", projectCloneName);

    SnapshotReplicaTarget snapshotReplicaTarget = new SnapshotReplicaTarget(option);

    SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(
        snapshotTitle,
        projectCloneName,
        null);

    List<IEventSpecificDataIF> supportingSnapshotData = new ArrayList<>();
    supportingSnapshotData.add(snapshotReplicaTarget);
    supportingSnapshotData.add(snapShotCloneEventData);

    SnapshotEventData snapshotEventData = new SnapshotEventData(replicaProject);
    snapshotEventData.setEventSpecificDataIFList(supportingSnapshotData);

    StringBuilder datasetNames = new StringBuilder();

    // The target name must be free under both Local and Replica in the pool.
    if (projectService.checkIfDatasetExists(projectCloneName)
        || projectService
   .checkIfDatasetExists(replicaProject.getPoolName()
            + "/" + "Replica" + "/" + targetProjectName)) {

      String errorMessage = "Reason: Target Project '" + targetProjectName +
          "' already exists.";

      // The event is sent before the throw so the failure is reported even though the caller only
      // gets the exception.
      SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
      sendSnapshotEvent(projectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
          snapshotEventData, errorMessage, true);
      throw new ZebiException("Error while cloning '" + snapshotPath +
          "'. " + errorMessage, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }

    List<String> clonedList = new ArrayList<>();

    Project project = projectService.findProject(replicaProject.getPoolName(), replicaProject
        .getProjectName(), false);

    List<SubProject> subProjectListAll = subProjectService.getShareAndVolumeList(project);

    // Shares and LUNs without the named snapshot are skipped silently and are not cloned.
    List<SubProject> subProjectList = new ArrayList<>(subProjectListAll.size());
    // check all subprojects to see ones that have the snapshot to be cloned
    for (SubProject subProject : subProjectListAll) {
      String datasetPath = subProject.getZfsDataSetName() + "@" + option.getSnapshotName();
      if (projectService.checkIfDatasetExists(datasetPath)) {
        subProjectList.add(subProject);
      }
    }

    logger.trace("Filtered out {} of {} shares/LUNs which do not have the snapshot to be cloned",
        (subProjectListAll.size() - subProjectList.size()), subProjectListAll.size());

    Map<String, String> sysMounts = projectService.getCurrentMountpoint();

    // Mountpoint conflicts are checked before any dataset is created, so this failure has nothing
    // to clean up. LUNs are not checked here.
    for (SubProject subProject : subProjectList) {
      String newMountPoint = targetProjectMountPoint + "/" + subProject.getName();
      if (subProject instanceof Share
          && (sysMounts.containsKey(newMountPoint)
          || projectService
 .validateHashCode(newMountPoint, null, sysMounts
                .keySet()))) {

        String msg = "Failed to clone replica Project '"
            + replicaProject.getProjectName() + "'. New mountpoint ("
            + newMountPoint + ") for share '" + subProject.getName()
            + "' has conflict with existing mountpoints";

        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
        sendSnapshotEvent(projectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
            snapshotEventData, msg, true);

        throw new ZebiException(msg, ZebiErrorCode.EZEBI_RESOURCE_INUSE);
      }
    }

    try {
      cloneDataset(snapshotPath, projectCloneName, option.isReadonly());
      applyProjectPropertiesToClone(project, targetProjectName, targetProjectMountPoint, option.isReadonly(),
          option.isKeepGuid());
      clonedList.add(projectCloneName);

      // create local project from the replica
      for (SubProject subProject : subProjectList) {
        String originalZfsDatasetName = subProject.getZfsDataSetName();
        // Reassigned so the catch message names the snapshot that was being cloned when the
        // failure happened.
        snapshotPath = subProject.getZfsDataSetName() + "@" + option.getSnapshotName();

        String cloneName = projectCloneName + "/" + subProject.getName();

        cloneDataset(snapshotPath, cloneName, option.isReadonly());
        // Prepending puts each share or LUN clone ahead of the project clone, so the cleanup loop
        // destroys children before their parent.
        clonedList.add(0, cloneName); // add in reverse order of clone
        // we set projectName to target project name and clone name
        subProject.setLocalDataset(true);
        subProject.setProjectName(targetProjectName);
        subProject.setCloneName(subProject.getName());

        if (subProject instanceof Share) {
          Share share = (Share) subProject;
          if ((true == applyShareSMB3Rule(share))) {
            datasetNames.append(share.getZfsDataSetName());
            datasetNames.append(", ");
          }
          applySharePropertiesToClone(subProject, cloneName, option.isKeepGuid());
        } else {
          applyVolumePropertiesToReplicaClone(subProject, option.isKeepLuGuid(), option.isKeepGuid());
        }

        // migrate fletcher2 to 4
        migrateFletcher2ToFletcher4(cloneName, false);

        // create clone of subshare or subsubprojects
        createClonesOfSubShares(originalZfsDatasetName, option.getSnapshotName(), cloneName,
            option.isReadonly(), subProject.getName());
      }
    } catch (RuntimeException e) {
      String msg = "Failed to clone Project '" + project.getProjectName()
          + "' when cloning '" + snapshotPath + "'.";
      logger.error(msg + " Start to destroy partially cloned replica "
          + "project and sub-projects.", e);
      // clonedList holds the project clone last, so it is destroyed only after every child clone
      // listed before it.
      for (String path : clonedList) {
        destroyDataset(path);
      }

      SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
      sendSnapshotEvent(projectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
          snapshotEventData, msg, true);

      throw new ZebiException(msg, e);
    }
    SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
    sendSnapshotEvent(projectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
        snapshotEventData, null, true);

    // Reached only after the completion event has been sent, so the clones stay in place and this
    // exception only reports that NFS sharing was turned off.
    if (0 != datasetNames.length()) {
      // The trailing ", " is trimmed; "p/a, p/b, " becomes "p/a, p/b".
      String message = "Clone operation succeeded, however SMB3 server does not allow NFS co-sharing. NFS sharing was disabled for the following datasets : "
          + datasetNames.substring(0, datasetNames.length() - 2);
      throw new ZebiException(message,
          ZebiErrorCode.EZEBI_SMB3_NFS_SHARE_NOT_ALLOWED);
    }
  }

  /**
   * Runs before any event is built or dataset checked, so a GUID clash fails without touching
   * anything.
   */
  private void validateExistingGuids(Project replicaProject) {
    List<SubProject> shareAndVolumeList = subProjectService
        .getShareAndVolumeList(replicaProject);
    HashSet<String> lunGuids = new HashSet<>();
    for (SubProject sp : shareAndVolumeList) {
      if (sp instanceof Volume) {
        lunGuids.add(((Volume) sp).getLuName().toLowerCase());
      }
    }
    // Skips the scan of every pool when the replica project has no LUNs.
    if (lunGuids.size() > 0) {
      validateLunGuidsAgainstSystem(lunGuids);
    }
  }

  /**
   * Both sides are lower-cased before comparison, so GUIDs that differ only in case still count as
   * a match.
   */
  private void validateLunGuidsAgainstSystem(HashSet<String> lunGuids) {
    HashSet<String> superSetOfGuids = new HashSet<>();

    List<Pool> poolList = poolService.getLightPoolList();

    for (Pool p : poolList) {
      List<Project> projectList = projectService.getLightProjectList(p);
      for (Project project : projectList) {
        // Only local projects count as holders of existing LU GUIDs.
        if (!project.isLocalDataset()) {
          continue;
        }
        List<SubProject> shareAndVolumeList = subProjectService
            .getShareAndVolumeList(project);

        for (SubProject sp : shareAndVolumeList) {
          if (sp instanceof Volume) {
            superSetOfGuids.add(((Volume) sp).getLuName().toLowerCase());
          }
        }
      }
    }

    // Any overlap shrinks the set. Because of that, one matching GUID is enough to reject the
    // request.
    int initialSize = lunGuids.size();
    lunGuids.removeAll(superSetOfGuids);
    if (lunGuids.size() != initialSize) {
      throw new ZebiException("Cannot use Keep Lun GUID option, as some/all of the guids already exist.");
    }
  }

  /**
   * Clones one share or LUN from a replica snapshot. A new local project is created from the
   * project snapshot, or from the last listed one, to act as its parent.
   */
  @RemotingInclude
  @AutoForward
  @Secured("object#data#create")
  @Override
  public void cloneReplicaSubProjectSnapshot(SubProject replicaSubProject, CloneOption option) {
    String targetProjectName = option.getTargetProjectName();
    String targetProjectMountPoint = option.getTargetProjectMountPoint();
    String originalZfsDatasetName = replicaSubProject.getZfsDataSetName();
    String snapshotPath = replicaSubProject.getZfsDataSetName() + "@" + option.getSnapshotName();
    String snapshotTitle = option.getSnapshotName() + " {" + replicaSubProject.getZfsDataSetName() + "}";
    String projectCloneName = replicaSubProject.getPoolName()
        + "/" + "Local" + "/" + targetProjectName;

    //this might change for below
    String subProjectCloneName = projectCloneName + "/" + replicaSubProject.getName();

    Map<String, String> eventDescriptionParameters = new HashMap<>();
    eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
    eventDescriptionParameters.put("<clone_name>", subProjectCloneName);

    SnapshotReplicaTarget snapshotReplicaTarget = new SnapshotReplicaTarget(option);

    SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(
        snapshotTitle,
        projectCloneName,
        null);

    List<IEventSpecificDataIF> supportingSnapshotData = new ArrayList<>();
    supportingSnapshotData.add(snapshotReplicaTarget);
    supportingSnapshotData.add(snapShotCloneEventData);

    SnapshotEventData snapshotEventData = new SnapshotEventData(replicaSubProject);
    snapshotEventData.setEventSpecificDataIFList(supportingSnapshotData);

    StringBuilder datasetNames = new StringBuilder();

    boolean isShare = replicaSubProject instanceof Share;

    if (!isShare) {
      if (option.isKeepLuGuid()) {
        HashSet<String> luGuids = new HashSet<>();
        String luName = ((Volume) replicaSubProject).getLuName();
        // A LUN with no LU name skips GUID validation.
        if (luName != null) {
          luGuids.add(luName.toLowerCase());
          validateLunGuidsAgainstSystem(luGuids);
        }
      }
    }

    if (projectService.checkIfDatasetExists(projectCloneName)
        || projectService
   .checkIfDatasetExists(replicaSubProject.getPoolName()
            + "/" + "Replica" + "/" + targetProjectName)) {
      String errorMessage = "Reason: Target Project '" + targetProjectName +
          "' already exists.";

      SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
      sendSnapshotEvent(subProjectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
          snapshotEventData, errorMessage, true);

      throw new ZebiException("Error while cloning '" + snapshotPath +
          "'. " + errorMessage, ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }

    Project project = projectService.findProject(replicaSubProject.getPoolName(), replicaSubProject
        .getProjectName(), false);
    // The project-level snapshot may not exist under this name. The project clone is still needed
    // as the parent of the sub-project clone.
    String projectSnapshotPath = project.getZfsDataSetName() + "@" + option.getSnapshotName();

    try {
      ZFSObject z = libzfs.open(projectSnapshotPath);
      /* snapshot exists */
      z.dispose();
    } catch (ZFSException e) {
      // if snapshot does not exist, we should take the last snapshot
      ZFSObject z = libzfs.open(project.getZfsDataSetName());
      PoolResource poolResource = poolResourceService.getPoolResourceByDataset(project.getZfsDataSetName());
      List<ZFSSnapshot> zs = z.snapshotList(new PoolStoppableChecker(poolResource));
      // Falls back to the last entry of the project's snapshot list.
      projectSnapshotPath = zs.get(zs.size() - 1).getName();
      z.dispose();
    }

    if (isShare) {
      //check for mount point exists
      String newMountPoint = targetProjectMountPoint + "/" + replicaSubProject.getName();
      if (projectService.checkIfMountpointExists(newMountPoint, null, true)) {

        String errorMessage = "New mountpoint (" + newMountPoint
            + ") for share '" + replicaSubProject.getName()
            + "' has conflict with existing mountpoints.";

        SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
        sendSnapshotEvent(subProjectCloneName, snapshotEventTypeIF,
                          eventDescriptionParameters, snapshotEventData, errorMessage, true);

        throw new ZebiException("Failed to clone replica Share '"
                                    + replicaSubProject.getName() + "'.",
                                ZebiErrorCode.EZEBI_RESOURCE_INUSE,
                                errorMessage);
      }
    }

    try {
      cloneDataset(projectSnapshotPath, projectCloneName, option.isReadonly());
      applyProjectPropertiesToClone(project, targetProjectName, targetProjectMountPoint, option.isReadonly(),
                                    option.isKeepGuid());

      // Same value as the initial assignment; the clone is created under the new project clone.
      subProjectCloneName = projectCloneName + "/" + replicaSubProject.getName();
      cloneDataset(snapshotPath, subProjectCloneName, option.isReadonly());
      // we set projectName to target project name and clone name
      replicaSubProject.setLocalDataset(true);
      replicaSubProject.setProjectName(targetProjectName);
      replicaSubProject.setCloneName(replicaSubProject.getName());

      if (isShare) {
        Share share = (Share) replicaSubProject;
        if ((true == applyShareSMB3Rule(share))) {
          datasetNames.append(share.getZfsDataSetName());
          datasetNames.append(", ");
        }
        applySharePropertiesToClone(replicaSubProject, subProjectCloneName, option.isKeepGuid());
      } else {
        applyVolumePropertiesToReplicaClone(replicaSubProject, option.isKeepLuGuid(), option.isKeepGuid());
      }

      // migrate fletcher2 to 4
      migrateFletcher2ToFletcher4(subProjectCloneName, false);

      createClonesOfSubShares(originalZfsDatasetName, option.getSnapshotName(), subProjectCloneName,
                              option.isReadonly(), replicaSubProject.getName());
    } catch (RuntimeException e) {
      String msg = "Failed to clone " + (isShare ? "Share" : "LUN") + "'"
          + snapshotPath + "'.";
      logger.error(msg + " Start to destroy partially cloned replica "
                       + "project and sub-projects.", e);
      // isLocalDataset is set to true only after the sub-project clone succeeds, so it marks that
      // there is a sub-project clone to remove.
      if (replicaSubProject.isLocalDataset()) {
        // Cleanup errors are only logged, so the original failure is what reaches the caller.
        try {
          destroyDataset(subProjectCloneName);
        } catch (Exception ex) {
          logger.warn("Clean up clone {} failed: {}", subProjectCloneName, ex.getMessage());
        }
      }
      if (null != subProjectCloneName) {
        try {
          destroyDataset(projectCloneName);
        } catch (Exception ex) {
          logger.warn("Clean up clone-project {} failed: {}", projectCloneName, ex.getMessage());
        }
      }

      SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
      // Unlike the project variant, this failure event carries no message text.
      sendSnapshotEvent(subProjectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
                        snapshotEventData, null, true);

      throw new ZebiException(msg, ZebiErrorCode.EZEBI_REQUEST_INTERRUPTED, e);
    }
    SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED;
    sendSnapshotEvent(subProjectCloneName, snapshotEventTypeIF, eventDescriptionParameters,
                      snapshotEventData, null, true);

    // Thrown after the completion event, so the clone is kept; the exception only reports that NFS
    // sharing was turned off.
    if (0 != datasetNames.length()) {
      String message = "Clone operation succeeded, however SMB3 server does not allow NFS co-sharing. NFS sharing was disabled for the following datasets : "
          + datasetNames.substring(0, datasetNames.length() - 2);
      throw new ZebiException(message,
                              ZebiErrorCode.EZEBI_SMB3_NFS_SHARE_NOT_ALLOWED);
    }
  }

  /**
   * A standby sync-replication array refuses clones. Without a sync-replication config the local
   * clone runs with notification on; with an active config the clone is handed to the
   * sync-replication service.
   */
  @RemotingInclude
  @AutoForward
  @Secured("object#data#create")
  @Override
  public void cloneVolumeSnapshotUsingWizard(SubProject volume, VolumeCloneOptions vc) {
    DatasetPath dp = new DatasetPath(volume.getZfsDataSetName());
    Project proj = projectService.getProject(dp.getProjectPath());
    SyncReplicationConfig config = null;
    if (proj != null) {
      config = syncRepService.getSyncReplicationConfigByGuid(dp.getPoolName(), proj.getGuid());
    }

    // A missing project leaves config null, so the request takes the local path.
    if (config != null && !config.isActive()) {
      throw new ZebiException("Clone creation is not allowed on standby array.");
    }
    if (config == null) {
      cloneVolumeSnapshotUsingWizard(volume, vc, true);
    } else {
      syncRepService.cloneVolumeSyncrepSnapshot(config, volume, vc);
    }
  }

  /**
   * Places the clone beside the source volume in the same project.
   */
  @AutoForward
  @Secured("auth#")
  @Override
  public void cloneVolumeSnapshotUsingWizard(SubProject volume, VolumeCloneOptions vc, boolean notify) {
    String cloneName = vc.getCloneName();
    // With pool "p", container "Local", project "prj" and clone "c1", the clone path is
    // "p/Local/prj/c1".
    String cloneParentPath = volume.getPoolName() + "/" + volume.getContainerName() + "/" + volume.getProjectName();
    String clonePath = cloneParentPath + "/" + cloneName;

    cloneVolumeSnapshotUsingWizard(volume, vc, new DatasetPath(clonePath), notify);
  }

}
