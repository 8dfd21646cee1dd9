package com.selsario.skywalk.service.snapshots.service;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.snapshots.dto.ProjectCloneStatus;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.LibZFS;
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

@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService {

    @Logging
    private Logger logger;

    private final LibZFS libzfs = new LibZFS();

    @Autowired
    private ProjectService projectService;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    /**
     * Holds at most one in-progress snapshot name per dataset. A later put for the same dataset
     * replaces it. ConcurrentHashMap rejects null keys, so the lookups below throw on a null
     * dataset name.
     */
    private final ConcurrentHashMap<String, String> manualSnapWorkerProgressTracker = new ConcurrentHashMap<String, String>(); // Key:
    // DatasetName(DatasetPath)
    // Value:
    // SnapshotName

    private final ConcurrentHashMap<String, ProjectCloneStatus> projectClonePrgressTracker = new ConcurrentHashMap<String, ProjectCloneStatus>();

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#read")
    public Map<String, Object> getAllDependentsForSubProjectSnapshot(SubProject subProject, Snapshot[] deleteSnapshotList) {
        Map<String, Object> finaldependentsMap = new HashMap<>();
        List<DatasetSnapshotCount> dependentsList = new ArrayList<>();
        long totalSize = 0l;
        for (Snapshot snapshot : deleteSnapshotList) {
            // Each lookup uses the full snapshot path, for example "pool/Local/prj/ds@snap1". The
            // result must contain "shares" and "volumes" lists and a Long "TotalSize", or the
            // casts and unboxing below throw.
            Map<String, Object> dependentsMap = projectService.getDependents(subProject.getZfsDataSetName() + "@" + snapshot.getSnapshotName());
            dependentsList.addAll((List<DatasetSnapshotCount>) dependentsMap.get("shares"));
            dependentsList.addAll((List<DatasetSnapshotCount>) dependentsMap.get("volumes"));
            // Sizes are summed over all requested snapshots. For example, 100 and 250 give a
            // TotalSize of 350.
            totalSize += (Long) dependentsMap.get("TotalSize");
        }
        finaldependentsMap.put("TotalSize", totalSize);
        finaldependentsMap.put("Dependents", dependentsList);
        return finaldependentsMap;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public List<String> getAllClonesForSubProjectSnapshot(String subProjectSnapshotPath) {
        List<String> cloneList = new ArrayList<String>();
        DatasetPath datasetPath = new DatasetPath(subProjectSnapshotPath);
        String projectPath = datasetPath.getPoolName() + "/" + datasetPath.getContainerName() + "/" + datasetPath.getProjectName();
        ZFSObject zfsSubProject = libzfs.open(projectPath + "/" + datasetPath.getDatasetName());
        String subProjectType = zfsSubProject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
        // Only the type is needed from the source dataset, so it is disposed before the containers
        // are walked.
        zfsSubProject.dispose();
        ZFSObject poolZfsObject = libzfs.open(datasetPath.getPoolName() + "/" + datasetPath.getContainerName());
        if (poolZfsObject != null) {
            getAllContainerSpecificClonesForSubProjectSnapshot(cloneList, poolZfsObject, subProjectSnapshotPath, subProjectType);
            poolZfsObject.dispose();
        } else {
            logger.error("Failed to open {}", datasetPath.getPoolName() + "/" + datasetPath.getContainerName());
        }
        // Clones can live in the other container of the same pool, so both are searched. Any
        // container name other than "Replica" maps the other side to "Replica".
        String oppContainer = "Replica";
        if ("Replica".equals(datasetPath.getContainerName())) {
            oppContainer = "Local";
        }
        ZFSObject oppContanerPoolZfsObject = libzfs.open(datasetPath.getPoolName() + "/" + oppContainer);
        if (oppContanerPoolZfsObject != null) {
            getAllContainerSpecificClonesForSubProjectSnapshot(cloneList, oppContanerPoolZfsObject, subProjectSnapshotPath, subProjectType);
            oppContanerPoolZfsObject.dispose();
        } else {
            logger.error("Failed to open {}", datasetPath.getPoolName() + "/" + oppContainer);
        }
        return cloneList;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public Set<String> getSubProjectSnapshotsHavingClones(String subProjectPath) {
        DatasetPath datasetPath = new DatasetPath(subProjectPath);
        ZFSObject zfsSubProject = libzfs.open(subProjectPath);
        String subProjectType = zfsSubProject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
        zfsSubProject.dispose();
        Set<String> snaps = new HashSet<String>();
        ZFSObject zfsObject = libzfs.open(datasetPath.getPoolName() + "/" + datasetPath.getContainerName());
        if (zfsObject != null) {
            getContainerSpecificSubProjectSnapshotsHavingClones(snaps, zfsObject, subProjectPath, subProjectType);
            zfsObject.dispose();
        } else {
            logger.error("Failed to open {}", datasetPath.getPoolName() + "/" + datasetPath.getContainerName());
        }
        String oppContainer = "Replica";
        if ("Replica".equals(datasetPath.getContainerName())) {
            oppContainer = "Local";
        }
        ZFSObject oppContainerZfsObject = libzfs.open(datasetPath.getPoolName() + "/" + oppContainer);
        if (oppContainerZfsObject != null) {
            getContainerSpecificSubProjectSnapshotsHavingClones(snaps, oppContainerZfsObject, subProjectPath, subProjectType);
            oppContainerZfsObject.dispose();
        } else {
            logger.error("Failed to open {}", datasetPath.getPoolName() + "/" + oppContainer);
        }

        return snaps;
    }

    /**
     * Returns the snapshots listed after the given one, in the order fs.snapshots() yields them.
     * If the given snapshot is not found, the list is empty. Every snapshot object is disposed,
     * whether kept by name or not.
     */
    private List<String> getSnapshotsAfter(String snapshotPath) {
        String path = snapshotPath.split("@")[0];
        ZFSObject fs = libzfs.open(path);
        List<String> snapshotList = new ArrayList<String>();
        boolean found = false;
        for (ZFSSnapshot zfsSnapshot : fs.snapshots()) {
            if (found) {
                snapshotList.add(zfsSnapshot.getName());
            } else if (snapshotPath.equals(zfsSnapshot.getName()))
                found = true;
            zfsSnapshot.dispose();
        }
        fs.dispose();
        return snapshotList;
    }

    /**
     * Each element is disposed while it is counted, so the collection's snapshots must not be used
     * after this call.
     */
    public int getZfsSnapshotCollectionSize(Collection<ZFSSnapshot> collection) {
        int size = 0;
        for (Iterator<ZFSSnapshot> it = collection.iterator(); it.hasNext(); size++, it.next().dispose())
            ;
        return size;
    }

    private void getContainerSpecificSubProjectSnapshotsHavingClones(Set<String> snaps, ZFSObject zfsObject, String subProjectPath, String subProjectType) {
        List<ZFSFileSystem> list = zfsObject.children(ZFSFileSystem.class);
        for (ZFSObject zfsProject : list) {
            for (ZFSObject z : zfsProject.filesystems()) {
                if (subProjectType.equals(z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE))) {
                    String origin = z.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
                    // This compares the dataset part of the origin. For example, origin
                    // "p/Local/prj/ds@s1" matches subProjectPath "p/Local/prj/ds" and adds
                    // "p/Local/prj/ds@s1". The set keeps a snapshot once even when it has several
                    // clones.
                    if (origin != null && origin.split("@")[0].equals(subProjectPath)) {
                        snaps.add(origin);
                    }
                }
                z.dispose();
            }
        }
    }

    // Follows each dataset's origin chain so that clones of clones are collected too
    private void getAllContainerSpecificClonesForSubProjectSnapshot(List<String> cloneList, ZFSObject poolZfsObject, String subProjectSnapshotPath, String subProjectType) {
        List<ZFSFileSystem> projectList = poolZfsObject.children(ZFSFileSystem.class);
        for (ZFSObject zfsProject : projectList) {
            for (ZFSObject z : zfsProject.filesystems(true)) {
                // Only datasets of the same type as the source are considered. Clones of a
                // filesystem are looked for among filesystems, and clones of a volume among
                // volumes.
                if (subProjectType.equals(z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE))) {
                    String subProjectPath = z.getName();
                    String origin = z.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
                    // The walk goes from clone to origin dataset until some step has no origin. A
                    // dataset is added if the chain reaches the given snapshot. It is also added
                    // if the chain reaches a dataset already in the list, which cuts the walk
                    // short.
                    while (origin != null) {
                        if (subProjectSnapshotPath.equals(origin)) {
                            cloneList.add(subProjectPath);
                            break;
                        }
                        // An origin has the form "dataset@snapshot", so the part before "@" is the
                        // dataset to open for the next step up the chain.
                        String originSubProject = origin.split("@")[0];
                        if (cloneList.contains(originSubProject)) {
                            cloneList.add(subProjectPath);
                            break;
                        }
                        ZFSObject zfsOriginSubProject = libzfs.open(originSubProject);
                        origin = zfsOriginSubProject.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
                        zfsOriginSubProject.dispose();
                    }
                }
                z.dispose();
            }
        }
    }

    public List<DatasetSnapshotCount> convertToDatasetSnapshotCountList(Map<String, Integer> datasetToSnapshotCountMap, boolean extraInfoRequired) {
        List<DatasetSnapshotCount> datasetSnapshotCountList = new ArrayList<DatasetSnapshotCount>();
        // date and usedSize are declared outside the loop. An entry that is not refreshed below
        // keeps the values from the previous entry, or the current time and 0 for the first one.
        Long date = System.currentTimeMillis();
        long usedSize = 0;
        for (Map.Entry<String, Integer> entrySet : datasetToSnapshotCountMap.entrySet()) {
            String datasetPath = entrySet.getKey();
            if (extraInfoRequired) {
                ZFSObject zfsObj = libzfs.open(datasetPath);
                if (zfsObj != null) {
                    String type = zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                    if (type != null && "filesystem".equals(type)) {
                        try {
                            Path file = Paths.get(zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT));
                            BasicFileAttributes attrs = null;

                            attrs = Files.readAttributes(file, BasicFileAttributes.class);

                            date = attrs.lastAccessTime().toMillis();
                        } catch (Exception e) {
                            // Default set to Share creation Time in case of
                            // exception
                            date = Long.parseLong(zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION)) * TimeUnit.SECONDS.toMillis(1l);
                            logger.error("Last modified/accessed time could not be got for share: " + datasetPath);
                        }
                        usedSize = (long) getUsedSpace(zfsObj);
                    } else if (type != null && "volume".equals(type)) {
                        // Volumes have no mount point to read, so they carry a null date.
                        date = null;
                        usedSize = (long) getUsedSpace(zfsObj);
                    }
                    zfsObj.dispose();
                } else {
                    logger.error("Failed to open {}, Setting Date and Used Size to default values", datasetPath);
                }
            }
            datasetSnapshotCountList.add(new DatasetSnapshotCount(datasetPath, entrySet.getValue(), usedSize, date));
        }
        // The result is ordered by dataset name, independent of the map's iteration order.
        Collections.sort(datasetSnapshotCountList, new Comparator<DatasetSnapshotCount>() {

            @Override
            public int compare(DatasetSnapshotCount d1, DatasetSnapshotCount d2) {
                return d1.getDatasetName().compareTo(d2.getDatasetName());
            }
        });
        return datasetSnapshotCountList;
    }

    public boolean isSnapshotCreationInProgress(String zfsDatasetName) {
        if (manualSnapWorkerProgressTracker.containsKey(zfsDatasetName)) {
            return true;
        }
        return false;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public boolean isSnapshotCreationHAInProgress(String zfsDatasetName) {
        if (manualSnapWorkerProgressTracker.containsKey(zfsDatasetName)) {
            return true;
        }
        return false;
    }

    public boolean isSnapshotCreationInProgress(String zfsDatasetName, String snapshotName) {
        // The match ignores case. If the dataset has no entry and snapshotName is null,
        // StringUtils.equalsIgnoreCase(null, null) is true, so this returns true.
        if (StringUtils.equalsIgnoreCase(manualSnapWorkerProgressTracker.get(zfsDatasetName), snapshotName)) {
            return true;
        }
        return false;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public boolean isSnapshotCreationHAInProgress(String zfsDatasetName, String snapshotName) {
        if (StringUtils.equalsIgnoreCase(manualSnapWorkerProgressTracker.get(zfsDatasetName), snapshotName)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when no clone status is tracked for the dataset.
     */
    public ProjectCloneStatus getProjectCloneStatus(String datasetName) {
        return projectClonePrgressTracker.get(datasetName);
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public ProjectCloneStatus getProjectCloneStatusHA(String datasetName) {
        return projectClonePrgressTracker.get(datasetName);
    }

    // Appends a line separator once the last line of the message runs past 80
    // characters
    private String formatNotificationIntoLines(String message) {
        if (message == null) {
            return message;
        }
        String newLine = System.getProperty("line.separator");
        String formatedMessage = message;
        // Messages of 80 characters or fewer are returned unchanged. A null message is returned as
        // null.
        if (message.length() > 80) {
            // Only the text after the last separator is measured. For example, a 60-character line
            // followed by a 90-character line gets one more separator.
            int index = message.lastIndexOf(newLine);
            if (index == -1) {
                formatedMessage = message + newLine;
            } else { // there is a newLine in the message, but length is still >
                     // 80
                if (message.substring(index + 1).length() > 80) {
                    formatedMessage = message + newLine;
                }
            }
        } else {
            formatedMessage = message;
        }
        return formatedMessage;
    }

    private class DeleteSnapshotWorker implements Runnable {

        private SubProject subProject = null;
        private Project project = null;
        private final List<Snapshot> snapshots;
        private final String jobID;

        public DeleteSnapshotWorker(SubProject sp, List<Snapshot> snapshots, String jobID) {
            this.subProject = sp;
            this.snapshots = snapshots;
            this.jobID = jobID;
        }

        public DeleteSnapshotWorker(Project p, List<Snapshot> snapshots, String jobID) {
            this.project = p;
            this.snapshots = snapshots;
            this.jobID = jobID;
        }

        @Override
        public void run() {
            int totalSnaps = snapshots.size();
            try {
                // The system role is granted first, so that the event sends and deletions below
                // run with it on this worker thread.
                authService.grantSystemRole();

                String poolName = subProject != null ? subProject.getPoolName() : project.getPoolName();
                String containerName = subProject != null ? subProject.getContainerName() : project.getContainerName();
                String projectName = subProject != null ? subProject.getProjectName() : project.getProjectName();
                String type = subProject != null ? subProject.getType() : "Project";
                String dataSetName = subProject != null ? subProject.getName() : project.getProjectName();
                String dataSetTargetEntity = subProject != null ? subProject.getZfsDataSetName() : project.getZfsDataSetName();
                String errorMessage = "";
                String snapShotName = "";
                String errorDetails = "";
                int replicaSnaps = 0;
                int totalSnapCount = totalSnaps;

                Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
                String snapshotName = null;
                // A single snapshot is named in the event, and several are summarised by a label.
                // The full comma-separated list goes into the event data instead.
                if (project != null) {
                    if (snapshots.size() == 1) {
                        snapshotName = snapshots.get(0).getSnapshotName();
                    } else {
                        snapshotName = "Multiple Project's Snapshots";
                    }
                } else if (subProject != null) {
                    if (snapshots.size() == 1) {
                        snapshotName = snapshots.get(0).getSnapshotName();
                    } else {
                        snapshotName = "Multiple " + type + " Snapshots";
                    }
                } else {
                    snapshotName = "Multiple";
                }
                boolean firstTime = true;
                StringBuilder sb = new StringBuilder();
                for (Snapshot snapshot : snapshots) {
                    if (!firstTime) {
                        sb.append(", ");
                    } else {
                        firstTime = false;
                    }
                    sb.append(snapshot.getSnapshotName());
                }
                eventDescriptionParameters.put("<snapshot_name>", snapshotName + " {" + dataSetTargetEntity + "}");
                SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_STARTED;
                EventGeneralData eventGeneralData = new EventGeneralData(jobID, dataSetTargetEntity, "snapshot-service", eventDescriptionParameters);
                SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, type, dataSetName, sb.toString(), null, null);
                eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
                // Each snapshot leaves the remaining count one way: replica snapshots and
                // successful deletions decrement totalSnaps, and failures do not. After the loop,
                // totalSnaps equals the number of failed deletions.
                for (Snapshot ss : snapshots) {
                    boolean success = true;
                    snapShotName = ss.getSnapshotName();
                    try {
                        // The prefix match is case-sensitive. Such snapshots are skipped, not
                        // attempted, so they never add to errorMessage.
                        if (snapShotName.startsWith("replica-")) {
                            replicaSnaps++;
                            totalSnaps--;
                            continue;
                        }
                        if (subProject != null) {
                            // The name must be set on the shared object before the delete call,
                            // because the object carries which snapshot to remove. This overwrites
                            // it on every iteration.
                            subProject.setManualSnapshotName(snapShotName);
                            deleteShareSnapshot(subProject, false, jobID); // even
                                                                           // if
                                                                           // exception
                                                                           // happens
                                                                           // here
                                                                           // for
                                                                           // any
                                                                           // separate
                                                                           // snapshot
                                                                           // the
                                                                           // rest
                                                                           // will
                                                                           // continue
                                                                           // to
                                                                           // delete
                        } else {
                            project.setManualSnapshotName(snapShotName);
                            deleteProjectSnapshot(project, false, jobID); // even
                                                                          // if
                                                                          // exception
                                                                          // happens
                                                                          // here
                                                                          // for
                                                                          // any
                                                                          // separate
                                                                          // snapshot
                                                                          // the
                                                                          // rest
                                                                          // will
                                                                          // continue
                                                                          // to
                                                                          // delete
                        }
                    } catch (Exception e) {
                        if (errorMessage.length() > 0) {
                            // Earlier names are wrapped at 80 characters before the next failed
                            // name is appended.
                            errorMessage = formatNotificationIntoLines(errorMessage + ", ") + snapShotName; // Appending
                                                                                                            // failed
                                                                                                            // snapshot's
                                                                                                            // name
                                                                                                            // and
                                                                                                            // saving
                                                                                                            // it
                        } else {
                            errorMessage = snapShotName; // First failed
                                                         // snapshot's name
                        }
                        success = false;
                    }
                    // A progress event goes out only after a successful deletion, carrying the
                    // count still left, which includes any failures so far.
                    if (success) {
                        totalSnaps--;
                        String progressMessage = totalSnaps + " Snapshots yet to be deleted";
                        eventDescriptionParameters.put("<progress_message>", progressMessage);
                        snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_DELETE_IN_PROGRESS;
                        eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
                    }
                }
                // For example, with 5 snapshots of which 2 are replica and 1 fails, totalSnaps
                // ends at 1. The message is then "Unable to delete 1 snapshot(s)..." followed by
                // "Skipped deleting 2 replica snapshot(s).".
                if (totalSnaps == 0) {

                    if (replicaSnaps == 0) {
                        errorDetails = "";
                    } else if (replicaSnaps == totalSnapCount) {
                        errorDetails = "Can't delete replica snapshot(s) for " + type + " " + dataSetName;
                    } else {
                        errorDetails = "Skipped deleting " + replicaSnaps + " replica snapshot(s)";
                    }
                } else {
                    errorDetails = "Unable to delete " + totalSnaps + " snapshot(s). Error while deleting: " + errorMessage;
                    if (replicaSnaps > 0) {
                        errorDetails += ". Skipped deleting " + replicaSnaps + " replica snapshot(s).";
                    }
                    logger.error(errorDetails);
                }
                logger.debug(errorDetails);
                eventGeneralData.setErrorMessage(errorDetails);
                snapshotEventTypeIF = totalSnaps == 0 ? SnapshotEventTypeIF.SNAPSHOT_DELETED_SUCCESSFULLY : SnapshotEventTypeIF.SNAPSHOT_DELETE_FAILED;
                eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
            } catch (Exception e) {
                logger.error("Error in Run method of Delete snapshot worker", e);
            }
        }
    }
}
