package com.selsario.skywalk.service.snapshots.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.SnapshotSchedulerService;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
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
	private SnapshotSchedulerService snapSchedulerService;

	@Autowired
	private AuthenticationService authService;

	@Autowired
	private EventCreatorIF eventCreatorIF;

	@Autowired
	private MigrationService migrationService;

	@Autowired
	private SyncReplicationService syncRepService;

	enum SnapshotActionType{
		CLONE,
		ROLLBACK
	}
	/**
	 * Keyed by ZFS dataset name. Workers remove their entry from their own thread, so the map must
	 * be concurrent.
	 */
	private final ConcurrentHashMap<String, String> manualSnapWorkerProgressTracker = new ConcurrentHashMap<String, String>();

	class ManualSnapshotWorker implements Runnable {

		private final String zfsDatasetName;
		private final String snapshotName;
		private final boolean project;
		private final boolean quiesce;

		public ManualSnapshotWorker(String zfsDatasetName, String snapshotName, boolean project, boolean quiesce) {
			this.zfsDatasetName = zfsDatasetName;
			this.snapshotName = snapshotName;
			this.project = project;
			this.quiesce = quiesce;
		}

		@Override
		public void run() {
			// Declared outside the try so the failure event below can report it. It stays null if
			// the failure happens before the type is resolved.
			String datasetType = null;
			try {
				// The worker makes its ZFS and service calls under the system role.
				SnapshotService.this.authService.grantSystemRole();
				String projectPath = project ? zfsDatasetName : null;
				if (quiesce) {
					String jobID = UUID.randomUUID().toString();
					// in case of multiple array, dataset names can be duplicated. Hence adding dataset path in title along with dataset name
					String snapshotTitle = snapshotName + " {" + zfsDatasetName + "}";
					if (project) {
						// The in-progress event is sent only for projects. A single dataset gets
						// no start event on the quiesce path.
						SnapshotService.this.snapSchedulerService.sendProjectSnapshotsCreatedEvent(jobID, projectPath, zfsDatasetName , snapshotTitle, 
								null, SnapshotEventTypeIF.SNAPSHOT_CREATION_IN_PROGRESS, true);
					}
					//List to hold all projects and sub-projects where snapshots need to be taken.
					List<String> subProjectList = new ArrayList<>();
					ZFSObject zfsObject = null;
					try {
						zfsObject = SnapshotService.this.libzfs.open(zfsDatasetName);
						datasetType = ProjectServiceHelper.getObjectType(zfsObject);
						// Only the names are kept. Each child object is disposed as soon as its
						// name is read.
						List<ZFSObject> list = zfsObject.filesystems(true);
						for (ZFSObject z : list ) {
							subProjectList.add(z.getName());
							z.dispose();
						}
					} finally {
						if (zfsObject != null) {
							zfsObject.dispose();
						}
					}
					// For a single dataset, the dataset itself is appended after its descendants.
					// For a project, the project path is passed separately as projectPath.
					if (!project) {
						subProjectList.add(zfsDatasetName);
					}
					// The final argument is true only for a single dataset rather than a project.
					List<Triplet<String, String, String>> snapshotWithQuiesceGrouping = 
							SnapshotService.this.snapSchedulerService.createSnapshotWithQuiesceGrouping(projectPath, subProjectList, snapshotName, true, !project);
					if (project) {
						Map<String, String> snapshotToQuiesceStatus = createSnapshotToQuiesceStatus(snapshotWithQuiesceGrouping);
						// A null or empty grouping result means no snapshot was reported, so the
						// project event is sent as failed.
						if ((snapshotToQuiesceStatus != null) && !snapshotToQuiesceStatus.isEmpty()) {
							SnapshotService.this.snapSchedulerService.sendProjectSnapshotsCreatedEvent(jobID, projectPath, zfsDatasetName, snapshotTitle, snapshotToQuiesceStatus, 
									SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY, true);
						} else {
							SnapshotService.this.snapSchedulerService.sendProjectSnapshotsCreatedEvent(jobID, projectPath, zfsDatasetName, snapshotTitle, snapshotToQuiesceStatus, 
									SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED, true);
						}
					}
				} else {
					ZFSObject zfsObject = null;
					DatasetPath datasetPath = new DatasetPath(zfsDatasetName);
					String projectName = datasetPath.getProjectName();
					String poolName = datasetPath.getPoolName();
					String containerName = datasetPath.getContainerName();
					String datasetName = datasetPath.getDatasetName();
					Project proj = SnapshotService.this.projectService.getProject(datasetPath.getProjectPath());
					SyncReplicationConfig config = null;
					if (proj != null) {
						// look up the sync replication config of the owning project, if any
						config = SnapshotService.this.syncRepService.getSyncReplicationConfigByGuid(poolName, proj.getGuid());
					} 
					// This exception is caught by the outer handler, which sends a
					// SNAPSHOT_CREATION_FAILED event and logs it.
					if ((config != null) && (!config.isActive())) {
						// dataset is managed by sync replication, snapshot is not allowed on the standby system
						throw new ZebiException("Snapshot creation is not allowed on standby array.");
					}
					try {
						if (config == null) {
							// non syncrep case open dataset and create snapshot
							zfsObject = SnapshotService.this.libzfs.open(zfsDatasetName);
							ZFSSnapshot snapshot = zfsObject.createSnapshot(snapshotName, true);
							snapshot.dispose();
						} else {
							// syncrep case create snapshot using syncrep config specific method
							SnapshotService.this.syncRepService.takeSyncrepSnapshots(config, zfsDatasetName, snapshotName, true);
						}
						datasetType = ProjectServiceHelper.getObjectType(zfsObject);
						String snapshotTitle = snapshotName + " {" + zfsDatasetName + "}";
						Map<String, String> eventDescriptionParameters = new HashMap<>();
						eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
						EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), snapshotTitle, 
								"snapshot-service-scheduler", eventDescriptionParameters);
						SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATED_SUCCESSFULLY;
						SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType,
								datasetName, snapshotName, "no", true);
						SnapshotService.this.eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
					} finally {
						if (zfsObject != null) {
							zfsObject.dispose();
						}
					}
				}
			} catch(Exception e) {
				// The dataset path is parsed again because the values from the try block are not
				// in scope here.
				DatasetPath datasetPath = new DatasetPath(zfsDatasetName);
				String projectName = datasetPath.getProjectName();
				String poolName = datasetPath.getPoolName();
				String containerName = datasetPath.getContainerName();
				String datasetName = datasetPath.getDatasetName();
				String snapshotTitle = snapshotName + " {" + zfsDatasetName + "}";
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
				String quiesceStatus = null;
				// Quiesce status is "no" only when quiesce was not requested. With quiesce the
				// outcome is unknown here, so null is sent.
				if (!quiesce) {
					quiesceStatus = "no";
				}
				EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), snapshotTitle, 
						"snapshot-service-scheduler", eventDescriptionParameters);
				SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CREATION_FAILED;
				SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, datasetType,
						datasetName, snapshotName, quiesceStatus, true);
				NotificationEventIF event = SnapshotService.this.eventCreatorIF.createAndSendEvent
						(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
				String eventDescription = event.getEventDescription();
				SnapshotService.this.logger.error(eventDescription, e);
			} finally {
				// The entry for this dataset is removed in finally, so it is cleared after
				// success, after a failure event, and after a standby rejection alike.
				SnapshotService.this.manualSnapWorkerProgressTracker.remove(zfsDatasetName);
			}
		}

		/**
		 * Helper method to create snapshot Names along with quiesce status mapping
		 */
		private Map<String, String> createSnapshotToQuiesceStatus(List<Triplet<String, String, String>> snapshotWithQuiesceGrouping) {
			// LinkedHashMap keeps the order of the grouping. A repeated title overwrites the
			// earlier entry, so the last status wins. Example: ("snap1", "pool/proj/vol", "yes")
			// gives the key "snap1 {pool/proj/vol}" with value "yes".
			Map<String, String> snapshotToQuiesceStatusMap = new LinkedHashMap<>();
			for (Triplet<String, String, String> nameToPathToQuiesce : snapshotWithQuiesceGrouping) {
				// construct snapshot name and path. In case of multiple array setup,
				// same dataset name may exist. Hence using full dataset path of this array
				String snapshotTitle = nameToPathToQuiesce.getFirst() + " {" + nameToPathToQuiesce.getSecond() + "}";

				snapshotToQuiesceStatusMap.put(snapshotTitle, nameToPathToQuiesce.getThird());
			}
			return snapshotToQuiesceStatusMap;
		}
	}
	/**
	 * Runs a clone or rollback off the caller's thread. A sub-project only supports ROLLBACK, and
	 * CLONE with a sub-project does nothing. Failures are only logged.
	 */
	class SnapshotActionWorker implements Runnable
	{
		private SubProject subProject = null;
		private Project project = null;
		private String snapshotName;
		private final SnapshotActionType action;
		boolean cloneFromProjectSettings;
		private final String jobID;

		public SnapshotActionWorker(SubProject subProject, String snapshotName, SnapshotActionType type, String jobID) {
			this.subProject = subProject;
			this.snapshotName = snapshotName;
			this.action = type;
			this.jobID = jobID;
		}
		public SnapshotActionWorker(Project project, boolean cloneFromProjectSettings, SnapshotActionType type, String jobID) {
			this.project = project;
			this.cloneFromProjectSettings = cloneFromProjectSettings;
			this.action = type;
			this.jobID = jobID;
		}
		public SnapshotActionWorker(Project project, String snapshotName, SnapshotActionType type, String jobID) {
			this.project = project;
			this.snapshotName = snapshotName;
			this.action = type;
			this.jobID = jobID;
		}

		@Override
		public void run() {
			try {
				SnapshotService.this.authService.grantSystemRole();
				// A sub-project takes precedence. The project is used only when no sub-project was
				// given.
				if(subProject != null)
				{
					if(SnapshotActionType.ROLLBACK.equals(action))
					{
						rollbackToSubProjectSnapshot(subProject, snapshotName);
					}
				} else if(project != null) {
					if(SnapshotActionType.CLONE.equals(action)) {
						cloneProjectSnapshot(project, cloneFromProjectSettings, jobID);
					} else if(SnapshotActionType.ROLLBACK.equals(action)) {
						rollbackToProjectSnapshot(project, snapshotName);
					}
				}
			} catch (Exception e) {
				SnapshotService.this.logger.error("Error in Run method of Snapshot action worker", e);
			}
		}
		void rollbackToSubProjectSnapshot(SubProject subProject, String snapshotName) {
			// Full snapshot name in dataset@snapshot form, for example "pool/proj/share@daily".
			String path = subProject.getZfsDataSetName() + "@" + snapshotName;
			String snapshotTitle = snapshotName + " {" + subProject.getZfsDataSetName() + "}";
			Map<String, String> eventDescriptionParameters = new HashMap<>();
			String subProjectType = subProject.getType();
			String subProjectName = subProject.getName();
			String errorMsg = "Error while rollback ";
			// The migration check runs before any event is sent for this rollback.
			SnapshotService.this.migrationService.checkMigrationStatusForDataset(subProject.getZfsDataSetName(), errorMsg, false);

			eventDescriptionParameters.put("<data_type>", subProjectType);
			eventDescriptionParameters.put("<snapshot_name>", snapshotTitle);
			eventDescriptionParameters.put("<datastore>", subProjectName);
			SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_STARTED;
			EventGeneralData eventGeneralData = new EventGeneralData(this.jobID, subProject.getZfsDataSetName(), 
					"snapshot-service", eventDescriptionParameters);
			SnapshotEventData snapshotEventData = new SnapshotEventData(subProject.getPoolName(), subProject.getContainerName(),
					subProject.getProjectName(), subProject.getType(), subProjectName, snapshotName, null, null);
			SnapshotService.this.eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);

			boolean success = true;
			ZFSObject zfsSubProjectSnapshot = SnapshotService.this.libzfs.open(path);
			String progressMessage = "Rollback in progress for Sub Project: " + subProjectName + " Snapshot: " + snapshotName;
			eventDescriptionParameters.put("<progress_message>", progressMessage);
			snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_IN_PROGRESS;
			SnapshotService.this.eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
			try {
				// With descendant filesystems, the rollback goes through unmount, per-dataset
				// rollback and remount. Every descendant holding a snapshot of the same name is
				// rolled back too.
				if (subsharesExist(subProject.getZfsDataSetName())) {
					performRecursiveUmountAndRollback(subProject.getZfsDataSetName(), snapshotName);
				} else {
					zfsSubProjectSnapshot.rollback(true);	
				}
			} catch (Exception e) {
				String errorMessage = "Rollback failed for " + subProjectType + ": " + subProjectName 
						+ " snapshot: " + snapshotName + ".";
				eventDescriptionParameters.put("<error_message>", errorMessage);
				String message = "Error while rollback " + subProject.getZfsDataSetName() + ". Reason: " + e.getMessage();
				SnapshotService.this.logger.error(message, e);
				success = false;
				eventGeneralData.setErrorMessage(errorMessage);
			}
			// Rollback errors are caught above, so the snapshot handle is disposed on both
			// outcomes.
			zfsSubProjectSnapshot.dispose();
			// The final event reuses eventGeneralData. On failure it carries the error message set
			// in the catch.
			snapshotEventTypeIF = success ? SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_COMPLETED : SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_FAILED;
			SnapshotService.this.eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData, snapshotEventData);
		}

		/**
		 * Rolls back a share that contains sub-shares, one dataset at a time:
		 * 1. Unmount the dataset and all its descendants, capturing the nfs and smb share properties of shared datasets.
		 * 2. Roll back the parent and each descendant that has the snapshot (non recursive rollback).
		 * 3. Mount and share each dataset again and restore its nfs and smb share properties.
		 */
		private void performRecursiveUmountAndRollback(String parentZfsDatasetName, String snapshotName) {
			// Keyed by full dataset name and filled only for datasets that were shared. A null
			// property value means it was inherited.
			HashMap<String,HashMap<String,String>> sharingMap = new HashMap<>();
			try {
				performUnmountOfDatasets(parentZfsDatasetName, sharingMap);
			} catch(Exception e){
				// Datasets unmounted before the failure are mounted and shared again before the
				// rollback is abandoned.
				remountDatasets(parentZfsDatasetName, sharingMap); //unmount failed, trying to put back datasets 
				throw new ZebiException("Unmount of one of the shares failed. Unable to rollback to snapshot.");
			}
			
			ZFSObject parentObject = SnapshotService.this.libzfs.open(parentZfsDatasetName);
			try {
				ZFSFileSystem zfsFileSystem = (ZFSFileSystem)parentObject;
				//Rollback on parent snapshot
				String snapshotPath = parentZfsDatasetName + "@" + snapshotName;
				// The parent is rolled back only if it has a snapshot of this name. Children
				// without one are skipped the same way.
				if(SnapshotService.this.libzfs.exists(snapshotPath)) {
					ZFSObject snapshotObject = SnapshotService.this.libzfs.open(snapshotPath);
					snapshotObject.rollback(true);	
					snapshotObject.dispose();
				}
				
				//Rollback on child snapshot
				List<ZFSObject> childFilesystems = zfsFileSystem.filesystems(true);
				for (ZFSObject childFilesystem : childFilesystems) {
					String childSnapshotPath = childFilesystem.getName() + "@" + snapshotName;
					if(SnapshotService.this.libzfs.exists(childSnapshotPath)) {
						ZFSObject snapshotObject = SnapshotService.this.libzfs.open(childSnapshotPath);
						snapshotObject.rollback(true);
						snapshotObject.dispose();
					}
					childFilesystem.dispose();
				}
				parentObject.dispose();
			} catch (Exception e) {
				throw new ZebiException("Error during recursive rollback of share containing sub-shares", e);
			} finally { 
				try {
					remountDatasets(parentZfsDatasetName, sharingMap) ;
				}catch (Exception e) {
					SnapshotService.this.logger.error("Unable to remount datasets", e);
				}
			}
		}
		
		private void remountDatasets(String parentZfsDatasetName, HashMap<String, HashMap<String, String>> sharingMap) {
			ZFSObject zfsObject = SnapshotService.this.libzfs.open(parentZfsDatasetName);
			ZFSFileSystem zfsFileSystem = (ZFSFileSystem)zfsObject;
			// Only datasets that are not mounted are mounted and shared. Share properties are
			// restored only when a captured entry exists for this dataset.
			if (!zfsFileSystem.isMounted()) {
				zfsFileSystem.mount();
				if (!zfsFileSystem.isShared()) {
					zfsFileSystem.share();
					HashMap<String, String> sharePropsMap = sharingMap.get(parentZfsDatasetName);
					if(sharePropsMap != null){
						String sharenfs = sharePropsMap.get("sharenfs");
						// A null captured value means the property was inherited before unmount,
						// so it is inherited again rather than set.
						if(sharenfs != null){
							zfsFileSystem.setProperty("sharenfs", sharenfs);
						}else{
							zfsFileSystem.inheritProperty("sharenfs", false);
						}
						String sharesmb = sharePropsMap.get("sharesmb");
						if(sharesmb != null){
							zfsFileSystem.setProperty("sharesmb", sharesmb);
						}else{
							zfsFileSystem.inheritProperty("sharesmb", false);
						}
					}
				}
			}
			List<ZFSObject> childFilesystems = zfsFileSystem.filesystems();
			for (ZFSObject childFilesystem : childFilesystems) {
				// Each child is handled recursively with the same map, so nested datasets are
				// remounted parent first.
				remountDatasets(childFilesystem.getName(), sharingMap);
				childFilesystem.dispose();
			}
			zfsObject.dispose();
		}
		
		//Retrieve each dataset properties and unmount the dataset
		private void performUnmountOfDatasets(String parentZfsDatasetName, HashMap<String,HashMap<String,String>> sharingMap){
			ZFSObject zfsObject = SnapshotService.this.libzfs.open(parentZfsDatasetName);
			ZFSFileSystem zfsFileSystem = (ZFSFileSystem)zfsObject;
			// Share properties are captured only for shared datasets. Inherited values are stored
			// as null so the remount step re-inherits them.
			if (zfsFileSystem.isShared()) {
				ZFSProperty shareNFSPropertyObj = zfsFileSystem.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARENFS);
				String sharenfs = null;
				if ((shareNFSPropertyObj.getSource() != zprop_source_t.ZPROP_SRC_INHERITED)) {
					sharenfs = zfsFileSystem.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
				}
				ZFSProperty shareSMBPropertyObj = zfsFileSystem.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB);
				String sharesmb = null;
				if ((shareSMBPropertyObj.getSource() != zprop_source_t.ZPROP_SRC_INHERITED)) {
					sharesmb  = zfsFileSystem.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
				}
				HashMap<String,String> sharingProps = new HashMap<>();
				sharingProps.put("sharenfs", sharenfs);
				sharingProps.put("sharesmb", sharesmb);
				sharingMap.put(parentZfsDatasetName, sharingProps);
			}
			
			// Children are unmounted before their parent, because a parent cannot be unmounted
			// while a child is mounted beneath it.
			List<ZFSObject> childFilesystems = zfsFileSystem.filesystems();
			for (ZFSObject childFilesystem : childFilesystems) {
				performUnmountOfDatasets(childFilesystem.getName(), sharingMap);
				childFilesystem.dispose();
			}
			
			// The dataset is unshared before the forced unmount. A dataset already unmounted is
			// left alone.
			if (zfsFileSystem.isMounted()) {
				zfsFileSystem.unshare();
				// force unmount flag
				zfsFileSystem.unmount(1024);
			}	
			zfsObject.dispose();
		}
		
		private boolean subsharesExist(String parentZfsDatasetName) {
			ZFSObject zfsObject = SnapshotService.this.libzfs.open(parentZfsDatasetName);
			List<ZFSObject> filesystems = zfsObject.filesystems(true);
	        // True when the dataset has at least one descendant filesystem. Every returned child
	        // is disposed before returning.
	        boolean subSharesExist = filesystems.size() > 0;
	        for (ZFSObject filesystem : filesystems) {
				filesystem.dispose();
			}
	        zfsObject.dispose();
	        return subSharesExist;
		}
	}
}
