package com.selsario.skywalk.service.snapshots.service;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapShotCloneEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.snapshot.SnapshotEventTypeIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.event.SnapshotSchedulerEvent;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.snapshots.dto.ProjectCloneStatus;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;
import com.selsario.skywalk.share.dto.Share;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService {
	@Logging
	private Logger logger;

	/**
	 * One instance is shared by the service and its worker class.
	 */
	private final org.jvnet.solaris.libzfs.LibZFS libzfs = new LibZFS();

	@Autowired
	private ProjectService projectService;

	@Autowired
	private SubProjectService subProjectService;

	@Autowired
	private EventCreatorIF eventCreatorIF;

	/**
	 * Maps the project dataset plus "/" plus the clone name to that project clone's status.
	 */
	private final ConcurrentHashMap<String, ProjectCloneStatus> projectClonePrgressTracker = new ConcurrentHashMap<String, ProjectCloneStatus>();

	public static final String SUCCESS = "success";

	public void notifyScheduleRemoved(SnapshotSchedule sch) {
		String path = sch.getDatasetPath();
		DatasetPath datasetPath = new DatasetPath(path);
		Project project = this.projectService.findProject(datasetPath.getPoolName(), datasetPath.getProjectName());
		// A project schedule reports the project itself. Otherwise the event carries a new
		// SubProject holding only the project and pool names.
		if (sch.isProjectSnapshot()) {
			fireEvent(new SnapshotSchedulerEvent(project, ServiceEventType.DELETED));
		} else {
			SubProject subproject = new SubProject();
			subproject.setProjectName(project.getProjectName());
			subproject.setPoolName(project.getPoolName());
			fireEvent(new SnapshotSchedulerEvent(subproject, ServiceEventType.DELETED));
		}

	}

	public void notifyScheduleAdded(Object obj) {
		fireEvent(new SnapshotSchedulerEvent(obj, ServiceEventType.ADDED));

	}

	class SnapshotActionWorker implements Runnable {
		private SubProject subProject = null;

		private String snapshotName;
		private final String jobID;

		/**
		 * Rolls back every descendant filesystem that has a snapshot with this worker's snapshot
		 * name. Failures are logged per filesystem and do not stop the loop.
		 */
		private void rollbackSubshareSnapshots(String parentZfsDatasetName) {
			org.jvnet.solaris.libzfs.ZFSObject zfsObject = libzfs.open(parentZfsDatasetName);
			List<ZFSObject> filesystems = zfsObject.filesystems(true);
			String subshareSnapPath = null;
			for (org.jvnet.solaris.libzfs.ZFSObject filesystem : filesystems) {
				try {
					subshareSnapPath = filesystem.getName() + "@" + this.snapshotName;
					if (libzfs.exists(subshareSnapPath)) {
						org.jvnet.solaris.libzfs.ZFSObject zfsSubShareSnapshot = libzfs.open(subshareSnapPath);
						zfsSubShareSnapshot.rollback(true);
						zfsSubShareSnapshot.dispose();
					}
				} catch (Exception e) {
					logger.error("Unable to rollback subshare snapshot for: {} parent-share: {}", subshareSnapPath,
							parentZfsDatasetName);
				} finally {
					// Each child is disposed whether or not its rollback succeeded.
					filesystem.dispose();
				}
			}
			zfsObject.dispose();
		}

		void cloneProjectSnapshot(Project project, boolean cloneFromProjectSettings, String jobID) {
			String poolName = project.getPoolName();
			String snapshotName = project.getManualSnapshotName();
			String cloneName = project.getCloneName();
			String containerName = project.getContainerName();
			String projectName = project.getProjectName();
			String errorMessage = null;
			boolean success = true;

			// The tracker key is the project dataset plus the clone name. For example,
			// "p1/local/projA" and "c1" give "p1/local/projA/c1". This key is used for every later
			// get in this method.
			String cloneStatusTrackerKey = project.getZfsDataSetName() + "/" + cloneName;
			String snapshotNameTitle = snapshotName + " {" + project.getZfsDataSetName() + "}";
			String cloneNameTitle = cloneName + " {" + project.getZfsDataSetName() + "}";

			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<snapshot_name>", snapshotNameTitle);
			eventDescriptionParameters.put("<clone_name>", cloneNameTitle);

			SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_STARTED;
			EventGeneralData eventGeneralData = new EventGeneralData(jobID, cloneNameTitle, "snapshot-service",
					eventDescriptionParameters);
			SnapShotCloneEventData snapShotCloneEventData = new SnapShotCloneEventData(snapshotNameTitle, cloneName,
					null);
			SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, null,
					null, null, null, null);
			snapshotEventData.setSnapShotCloneEventData(snapShotCloneEventData);

			List<String> childClones = new ArrayList<String>();

			eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
					snapshotEventData);
			try {
				List<SubProject> subProjects = subProjectService.getShareAndVolumeList(project);
				List<SubProject> clonableShares = new ArrayList<SubProject>();
				List<SubProject> clonableVolumes = new ArrayList<SubProject>();

				for (SubProject subProject : subProjects) {
					String subProjectSnapshotPath = subProject.getZfsDataSetName() + "@" + snapshotName;
					// Subprojects without this snapshot are skipped entirely. They count neither
					// toward the total nor as failures.
					if (libzfs.exists(subProjectSnapshotPath)) {
						if (subProject instanceof Share) {
							clonableShares.add(subProject);
						}
						if (subProject instanceof Volume) {
							clonableVolumes.add(subProject);
						}
					}
				}

				List<String> failedSubProjects = new ArrayList<String>();
				int remainingShares = clonableShares.size();
				int remainingVolumes = clonableVolumes.size();

				ProjectCloneStatus cloneStatus = new ProjectCloneStatus();
				cloneStatus.setTotalSubProjects(remainingShares + remainingVolumes);
				// The status entry is stored before any subproject is cloned, so it can be read
				// while cloning runs. Its total counts only subprojects whose snapshot exists.
				projectClonePrgressTracker.put(cloneStatusTrackerKey, cloneStatus);

				for (SubProject subProject : clonableShares) {

					// The counts are read before this share is attempted, and a failed share is
					// never decremented. For example, 2 shares and 1 volume give "2 share(s) and 1
					// volume(s) yet to be cloned." for the first share.
					String progressMessage = remainingShares + " share(s)"
							+ (remainingVolumes > 0 ? " and " + remainingVolumes + " volume(s)" : "")
							+ " yet to be cloned.";

					// The same parameter map is reused for every event, and only its progress
					// entry is overwritten each time.
					eventDescriptionParameters.put("<progress_message>", progressMessage);

					snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_PROGRESS;
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
							snapshotEventData);
					// Each child clone is named after its subproject, so "share1" with clone "c1"
					// becomes "share1-c1".
					String finalCloneName = subProject.getName() + "-" + cloneName;
					subProject.setCloneName(finalCloneName);
					subProject.setManualSnapshotName(snapshotName);
					// Cloning from share settings is always the opposite of cloning from project
					// settings. The volume inheritance flags below follow the same rule.
					subProject.setCloneFromShareSettings(!cloneFromProjectSettings);

					try {
						String result = cloneShareSnapshot(subProject, false);
						// A share can fail by an error result as well as by an exception. For a
						// volume, only an exception counts as failure.
						if (isMessageError(result)) {
							failedSubProjects.add(subProject.getName());
						} else {
							remainingShares--;
							childClones.add(finalCloneName);
						}
					} catch (Exception e) {
						failedSubProjects.add(subProject.getName());
					}
				}

				for (SubProject subProject : clonableVolumes) {
					String progressMessage = (remainingShares > 0 ? remainingShares + " share(s) and " : "")
							+ remainingVolumes + " volume(s) yet to be cloned.";

					eventDescriptionParameters.put("<progress_message>", progressMessage);
					snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_CLONE_PROGRESS;
					eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
							snapshotEventData);
					String finalCloneName = subProject.getName() + "-" + cloneName;
					VolumeCloneOptions vc = new VolumeCloneOptions();
					vc.setCloneName(finalCloneName);
					vc.setSnapshotName(snapshotName);
					vc.setInheritMappingsFromProject(cloneFromProjectSettings);
					vc.setInheritMappingsFromVolume(!cloneFromProjectSettings);
					// The protocol match is exact and case-sensitive, so only "iSCSI" enables the
					// iSCSI option.
					vc.setIscsiProtocol("iSCSI".equals(((Volume) subProject).getProtocol()));

					try {
						cloneVolumeSnapshotUsingWizard(subProject, vc, false);
						childClones.add(finalCloneName);
						remainingVolumes--;
					} catch (Exception e) {
						failedSubProjects.add(subProject.getName());
					}
				}

				if (failedSubProjects.size() > 0) {
					errorMessage = "Clone failed for SubProjects: " + failedSubProjects;
					logger.error(errorMessage);
					success = false;
					projectClonePrgressTracker.get(cloneStatusTrackerKey).setFailedSubProjects(failedSubProjects.size());
					// FAILURE only when every attempted subproject failed, otherwise PARTIAL. With
					// nothing to clone, none fail and the state is SUCCESS.
					if (failedSubProjects.size() == clonableShares.size() + clonableVolumes.size()) {
						projectClonePrgressTracker.get(cloneStatusTrackerKey)
								.setProjectCloneState(ProjectCloneStatus.State.FAILURE);
					} else {
						projectClonePrgressTracker.get(cloneStatusTrackerKey)
								.setProjectCloneState(ProjectCloneStatus.State.PARTIAL);
					}
				} else {
					projectClonePrgressTracker.get(cloneStatusTrackerKey)
							.setProjectCloneState(ProjectCloneStatus.State.SUCCESS);
				}
			} finally {
				snapShotCloneEventData.setChildCloneNameList(childClones);
				snapshotEventTypeIF = success ? SnapshotEventTypeIF.SNAPSHOT_CLONE_COMPLETED
						: SnapshotEventTypeIF.SNAPSHOT_CLONING_FAILED;
				// The closing event targets the project dataset, while the earlier events target
				// the clone title.
				eventGeneralData = new EventGeneralData(jobID, project.getZfsDataSetName(), "snapshot-service",
						eventDescriptionParameters, errorMessage);
				eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
						snapshotEventData);
			}
		}

		void rollbackToProjectSnapshot(Project project, String snapshotName) {
			String projectPath = project.getZfsDataSetName();
			String projectSnapshotPath = projectPath + "@" + snapshotName;
			String projectSnapshotTitle = snapshotName + " {" + projectPath + "}";
			DatasetPath datasetPath = new DatasetPath(projectPath);
			String poolName = datasetPath.getPoolName();
			String containerName = datasetPath.getContainerName();
			String projectName = datasetPath.getProjectName();
			String datasetName = datasetPath.getDatasetName();
			String errorMessage = null;

			boolean projectRollbackCompleted = false;
			boolean success = true;

			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<data_type>", "Project");
			eventDescriptionParameters.put("<snapshot_name>", projectSnapshotTitle);
			eventDescriptionParameters.put("<datastore>", projectName);
			SnapshotEventTypeIF snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_STARTED;
			EventGeneralData eventGeneralData = new EventGeneralData(jobID, projectPath, "snapshot-service",
					eventDescriptionParameters);
			SnapshotEventData snapshotEventData = new SnapshotEventData(poolName, containerName, projectName, "Project",
					datasetName, snapshotName, null, null);

			eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
					snapshotEventData);

			ZFSObject zfsProjectSnapshot = null;
			try {
				zfsProjectSnapshot = libzfs.open(projectSnapshotPath);
				zfsProjectSnapshot.rollback(true);
				projectRollbackCompleted = true;
			} catch (Exception e) {
				errorMessage = "Error while rollback " + projectSnapshotPath + ". Reason: " + e.getMessage();
				logger.error(errorMessage, e);
				success = false;
			}
			if (zfsProjectSnapshot != null) {
				zfsProjectSnapshot.dispose();
			}
			try {
				// Subprojects are rolled back only after the project itself was rolled back.
				if (projectRollbackCompleted) {
					Map<String, List<String>> subProjects = getAllDatasetsHavingProjectSnapshot(project, snapshotName,
							false, false);
					List<String> subProjectList = subProjects.get("shares");
					// Shares and volumes are merged into one list, which mutates the returned
					// shares list.
					subProjectList.addAll(subProjects.get("volumes"));
					int remainingSubProjects = subProjectList.size();
					List<String> failedSubProjects = new ArrayList<String>();
					boolean result = true;
					for (String subProjectName : subProjectList) {
						// After the first failure, progress events stop and the remaining count is
						// frozen. Later subprojects are still attempted.
						if (result) {
							String progressMessage = remainingSubProjects + " Sub-Projects yet to be rolled back.";

							eventDescriptionParameters.put("<progress_message>", progressMessage);
							snapshotEventTypeIF = SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_IN_PROGRESS;
							eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF,
									eventGeneralData, snapshotEventData);
						}

						String subProjectSnapshotPath = projectPath + "/" + subProjectName + "@" + snapshotName;
						String subProjectDataset = projectPath + "/" + subProjectName;
						ZFSObject zfsSubProjectSnapshot = null;
						try {
							// A subproject that has subshares goes through the recursive
							// unmount-and-rollback path instead of a single rollback.
							if (subsharesExist(subProjectDataset)) {
								performRecursiveUmountAndRollback(subProjectDataset, snapshotName);
							} else {
								zfsSubProjectSnapshot = libzfs.open(subProjectSnapshotPath);
								zfsSubProjectSnapshot.rollback(true);
							}
						} catch (Exception e) {
							errorMessage = "Error while rollback " + subProjectSnapshotPath + ". Reason: "
									+ e.getMessage();
							logger.error(errorMessage, e);
							failedSubProjects.add(subProjectName);
							result = false;
						}
						if (zfsSubProjectSnapshot != null) {
							zfsSubProjectSnapshot.dispose();
						}
						if (result) {
							remainingSubProjects--;
						}
					}
					if (failedSubProjects.size() > 0) {
						errorMessage = "Partial rollback for project, rollback failed for subProjects: "
								+ failedSubProjects;
						logger.error(errorMessage);
						success = false;
						// Only this partial-failure message is attached to the shared event data
						// for the closing event.
						eventGeneralData.setErrorMessage(errorMessage);
					}
				}
			} finally {
				snapshotEventTypeIF = success ? SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_COMPLETED
						: SnapshotEventTypeIF.SNAPSHOT_ROLLBACK_FAILED;
				eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
						snapshotEventData);
			}
		}

	}

	enum SnapshotActionType {
		CLONE, ROLLBACK
	}


	private void sendSnapshotEvent(String targetEntity, SnapshotEventTypeIF snapshotEventTypeIF,
			Map<String, String> eventDescriptionParameters, SnapshotEventData snapshotEventData, String errorMessage,
			boolean notify) {
		try {
			// When notify is false, nothing is built or sent.
			if (!notify) {
				return;
			}

			EventGeneralData eventGeneralData = null;
			if (errorMessage == null) {
				// Every event gets a fresh random id, so events sent here are not tied to a job
				// id.
				eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "snapshot-service",
						eventDescriptionParameters);
			} else {
				eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetEntity, "snapshot-service",
						eventDescriptionParameters, errorMessage);
			}

			eventCreatorIF.createAndSendEvent(SnapshotEventIF.class, snapshotEventTypeIF, eventGeneralData,
					snapshotEventData);
		} catch (Exception e) {
			logger.error("Unable to send Snapshot event. Please enable debug to see details.");
			logger.debug("Unable to send Snapshot event", e);
		}
	}

	/**
	 * Returns the text after the last "@". For example, "pool/proj/share@abc" gives "abc", and a
	 * trailing "@" gives an empty string. A blank value or one with no "@" is logged and rethrown.
	 */
	public String parseShadowIdFromSnapshotDevice(String snapshotDevice) {
		String vssShadowId = "";
		try {
			if (StringUtil.isWhite(snapshotDevice)) {
				throw new ZebiException("Invalid empty snapshot device parameter passed");
			}

			int snapIdx = snapshotDevice.lastIndexOf("@");
			if (snapIdx < 0) {
				throw new ZebiException("Invalid VSS snapshot deivce for snapshot: " + snapshotDevice);
			}

			vssShadowId = snapshotDevice.substring(snapIdx + 1);
		} catch (Throwable th) {
			logger.error("Unexpected error parsing snapshot device[{}] for smb snapshot disconnect", snapshotDevice);
			throw th;
		}

		logger.debug("found vssId:{} in {}", vssShadowId, snapshotDevice);
		return vssShadowId;
	}

	/**
	 * Returns false for a blank path, for negative flags and for any error opening the snapshot or
	 * reading its flags.
	 */
	public boolean hasInternalVssSnapshot(String zfsSnapshotPath) {
		boolean hasInternalVssSnapshotClone = false;
		ZFSObject zfsObjectSnapshot = null;
		try {
			if (!StringUtil.isWhite(zfsSnapshotPath)) {
				zfsObjectSnapshot = libzfs.open(zfsSnapshotPath);
				long flags = zfsObjectSnapshot.getUserPropertyLong("com.selsario.zebi:snapshot_flags");
				// bit 0 of the snapshot flags marks an internal VSS snapshot clone
				if (flags > -1L && (flags & 1L) == 1L) {
					hasInternalVssSnapshotClone = true;
				}
			}
		} catch (Exception ex) {
			logger.error("Error getting snapshot flags for " + zfsSnapshotPath + ". " + ex.getMessage(), ex);
			return hasInternalVssSnapshotClone;
		} finally {
			if (null != zfsObjectSnapshot) {
				zfsObjectSnapshot.dispose();
			}
		}
		return hasInternalVssSnapshotClone;
	}

	/**
	 * Blank arguments skip the check. A snapshot with dependent VSS clones rejects the operation
	 * as an invalid argument.
	 */
	private void checkForVssDependentClone(String zfsDatasetPath, String zfsSnapshotName, String operation) {
		if (StringUtil.isWhite(zfsDatasetPath) || StringUtil.isWhite(zfsSnapshotName)) {
			return;
		}

		DatasetPath zfsSnapshotPath = new DatasetPath(zfsDatasetPath);
		zfsSnapshotPath.setSnapshotName(zfsSnapshotName);

		if (hasInternalVssSnapshot(zfsSnapshotPath.toString())) {
			String msg = String.format(
					"Requested operation [%s] is not supported for this snapshot that has dependent VSS clones. Please use a different operation (e.g. clone) or a different snapshot.",
					operation);
			String details = String.format(
					"The operation [%s] can't be done on the snapshot [%s] due to dependencies.", operation,
					zfsSnapshotPath.toString());
			throw new ZebiException(msg, ZebiErrorCode.EZEBI_INVALID_ARGUMENT, details);
		}
	}

}
