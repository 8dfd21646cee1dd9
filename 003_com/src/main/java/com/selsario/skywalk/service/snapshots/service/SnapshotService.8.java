package com.selsario.skywalk.service.snapshots.service;

import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.project.dto.DatasetDependencyResult;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;
import com.selsario.skywalk.service.scheduler.dao.ScheduleProfileDao;
import com.selsario.skywalk.service.scheduler.dto.Schedule;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.share.dto.Share;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.ZFSType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("snapshotService")
@RemotingDestination
public class SnapshotService extends BaseZFSService implements ISnapshotService {
	/**
	 * One LibZFS handle for this bean, used by every call.
	 */
	private final LibZFS libzfs = new LibZFS();

	@Autowired
	private ProjectService projectService;

	@Autowired
	private ScheduleProfileDao scheduleProfileDao;

	@RemotingInclude
	@Secured("method#data#read")
	public Map<String, List<SnapshotSchedule>> getAllSnapshotProfiles() {
		Map<String, List<Schedule>> apm = scheduleProfileDao.getAllProfilesMap();
		Map<String, List<SnapshotSchedule>> result = new HashMap<String, List<SnapshotSchedule>>();
		// Midnight UTC of the current day. Every schedule built in this call gets the same start
		// date.
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		for (Entry<String, List<Schedule>> entry : apm.entrySet()) {
			List<SnapshotSchedule> ssList = new ArrayList<SnapshotSchedule>();
			for (Schedule schedule : entry.getValue()) {
				SnapshotSchedule ss = new SnapshotSchedule();
				ss.setIntervalType(schedule.getIntervalType());
				ss.setRepeatInterval(schedule.getRepeatInterval());
				ss.setHh(schedule.getHh());
				ss.setMm(schedule.getMm());
				ss.setDay(schedule.getDay());
				ss.setDayOfMonth(schedule.getDayOfMonth());
				ss.setDaysOfWeek(schedule.getDaysOfWeek());
				ss.setEndTime(schedule.getEndTime());
				ss.setMaxNumberOfSnapshots(schedule.getMaxNumberOfSnapshots());
				ss.setRetentionPeriod(schedule.getRetentionPeriod());
				ss.setQuiesce("Off");
				ss.setStartDate(new Timestamp(today.getTimeInMillis()));
				ssList.add(ss);
			}

			List<SnapshotSchedule> ssQuiesceList = new ArrayList<SnapshotSchedule>();
			for (Schedule schedule : entry.getValue()) {
				SnapshotSchedule ss = new SnapshotSchedule();
				ss.setIntervalType(schedule.getIntervalType());
				ss.setRepeatInterval(schedule.getRepeatInterval());
				ss.setHh(schedule.getHh());
				ss.setMm(schedule.getMm());
				ss.setDay(schedule.getDay());
				ss.setDayOfMonth(schedule.getDayOfMonth());
				ss.setDaysOfWeek(schedule.getDaysOfWeek());
				ss.setEndTime(schedule.getEndTime());
				ss.setMaxNumberOfSnapshots(schedule.getMaxNumberOfSnapshots());
				ss.setRetentionPeriod(schedule.getRetentionPeriod());
				ss.setQuiesce("On");
				ss.setStartDate(new Timestamp(today.getTimeInMillis()));
				ssQuiesceList.add(ss);
			}

			result.put(entry.getKey(), ssList);
			// Each profile yields two entries with the same rules, one under its own name with
			// quiesce off and one under name + "+Quiesce" with quiesce on. Callers may look up
			// either key.
			result.put(entry.getKey() + "+Quiesce", ssQuiesceList);
		}
		return result;
	}

	private String getFullDisplayString(SnapshotSchedule ss) {
		String displayString = SchedulerUtils.getRuleDisplayString(ss);
		displayString += " Keep for " + ss.getRetentionPeriod();

		// The switch throws NullPointerException on a null interval type. The retention unit is
		// one step coarser than the interval, but Minute and Hour both use days. Hour with
		// retention 3 gives "... Keep for 3 Day(s)."; other types get no unit.
		switch (ss.getIntervalType()) {
		case "Minute":
			displayString += " Day(s).";
			break;
		case "Hour":
			displayString += " Day(s).";
			break;
		case "Day":
			displayString += " Week(s).";
			break;
		case "Week":
			displayString += " Month(s).";
			break;
		case "Month":
			displayString += " Year(s).";
			break;
		}

		if ("On".equals(ss.getQuiesce()))
			displayString += " Quiesce.";

		return displayString;
	}

	@RemotingInclude
	@Secured("method#data#read")
	public Map<String, List<String>> getAllSnapshotTemplateRules() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		Map<String, List<SnapshotSchedule>> profiles = getAllSnapshotProfiles();

		for (Entry<String, List<SnapshotSchedule>> entry : profiles.entrySet()) {
			List<String> labels = new ArrayList<String>();
			for (SnapshotSchedule ss : entry.getValue()) {
				labels.add(getFullDisplayString(ss));
			}
			result.put(entry.getKey(), labels);
		}

		return result;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public List<String> getProjectSnapshotRulesDisplayList(Project project) {
		List<SnapshotSchedule> snapSchedules = fetchSnapshotSchedulesForProject(project);
		List<String> ruleDisplayList = new ArrayList<String>();
		// An empty schedule list still yields one display line rather than an empty result.
		if (snapSchedules.size() < 1) {
			ruleDisplayList.add("No snapshots.");
		} else {
			for (SnapshotSchedule ss : snapSchedules) {
				ruleDisplayList.add(getFullDisplayString(ss));
			}
		}
		return ruleDisplayList;
	}

	public List<SnapshotSchedule> getSnapshotSchedulesFromTemplateRuleName(String ruleName) {
		Map<String, List<SnapshotSchedule>> profiles = getAllSnapshotProfiles();
		// An unknown or null name gives a new empty list. Profiles are rebuilt on every call, so
		// the returned list is never shared between calls.
		if (!profiles.containsKey(ruleName))
			return new ArrayList<SnapshotSchedule>();
		return profiles.get(ruleName);
	}

	public void createDefaultSnapshotRules(Project project) {
		// Any non-null list, even an empty one, counts as existing rules, so the template is not
		// applied.
		if (project.getSnapshotScheduleList() != null) // Already rules exists
														// for this object
			return;

		String groupName = project.getSnapshotTemplateGroupName();
		List<SnapshotSchedule> scheduleList = getSnapshotSchedulesFromTemplateRuleName(groupName);

		// Null, "None" and "Custom" skip saving. Any other name without a matching profile saves
		// an empty array.
		if (groupName == null || "None".equals(groupName) || "Custom".equals(groupName)) {
			// Do nothing, if group is custom or none
			return;
		} else {
			saveSnapshotSchedulesOfProjectOps(scheduleList.toArray(new SnapshotSchedule[scheduleList.size()]), project);
		}

	}

	public void createDefaultSnapshotRules(SubProject subProject) {
		// Same rule as for projects: a non-null list, even an empty one, stops the template from
		// being applied.
		if (subProject.getSnapshotScheduleList() != null) // Already rules
															// exists for this
															// object
			return;

		String groupName = subProject.getSnapshotTemplateGroupName();
		List<SnapshotSchedule> scheduleList = getSnapshotSchedulesFromTemplateRuleName(groupName);

		if (groupName == null || "None".equals(groupName) || "Custom".equals(groupName)) {
			// Do nothing, if group is custom or none
			return;
		} else {
			saveSnapshotSchedulesOfSubProjectOps(
					scheduleList.toArray(new SnapshotSchedule[scheduleList.size()]), subProject);
		}

	}

	public Map<String, List<String>> getAllDatasetsHavingProjectSnapshot(Project project, String snapshotName,
			boolean recurseFileSystems, final boolean subProjectAbsolutePathRequired) {
		Map<String, List<String>> resMap = new HashMap<>();
		List<String> shareList = new ArrayList<>();
		List<String> volumeList = new ArrayList<>();
		ZFSObject zfsProject = libzfs.open(project.getZfsDataSetName());
		// The public two-argument overload passes true, so nested datasets are included.
		List<ZFSObject> zfsSubProjectList = zfsProject.filesystems(recurseFileSystems);
		for (ZFSObject zfsSubProject : zfsSubProjectList) {
			String subProjectSnapshot = zfsSubProject.getName() + "@" + snapshotName;
			// Only datasets that hold a snapshot of the same name are listed. Filesystems go to
			// "shares", volumes to "volumes", other types are dropped.
			if (libzfs.exists(subProjectSnapshot)) {
				String baseName = project.getPoolName() + "/" + project.getContainerName() + "/"
						+ project.getProjectName();

				String subProjectName;

				if (subProjectAbsolutePathRequired) {
					subProjectName = zfsSubProject.getName();
				} else {

					// Cuts the "pool/container/project/" prefix, so "pool1/c1/p1/fs10" becomes
					// "fs10". Every listed dataset name must start with that prefix plus a
					// separator, or substring throws.
					subProjectName = zfsSubProject.getName().substring(baseName.length() + 1,
							zfsSubProject.getName().length());
				}

				if (zfsSubProject.getType() == ZFSType.FILESYSTEM)
					shareList.add(subProjectName);
				else if (zfsSubProject.getType() == ZFSType.VOLUME)
					volumeList.add(subProjectName);

			}
			// Released for every listed dataset, including those without the snapshot, so no
			// native handle is left open.
			zfsSubProject.dispose();
		}
		resMap.put("shares", shareList);
		resMap.put("volumes", volumeList);
		zfsProject.dispose();
		return resMap;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public Map<String, List<String>> getAllDatasetsHavingProjectSnapshot(Project project, String snapshotName) {
		return getAllDatasetsHavingProjectSnapshot(project, snapshotName, true, false);
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public DatasetDependencyResult getAllDataSetsUnderEffectOnRollbackToProjectSnapshot(Project project,
			String snapshotName) {
		DatasetDependencyResult dependencyResult = new DatasetDependencyResult();
		Map<String, Integer> shareToDeletableSnapshotCountMap = new HashMap<>();
		Map<String, Integer> volumeToDeletableSnapshotCountMap = new HashMap<>();
		List<DatasetSnapshotCount> deletableShareToSnapshotCountList = new ArrayList<>();
		List<DatasetSnapshotCount> deletableVolumeToSnapshotCountList = new ArrayList<>();

		long totalSize = 0l;
		String projectPath = project.getZfsDataSetName();
		String projectSnapshotPath = projectPath + "@" + snapshotName;
		List<String> snapshots = getSnapshotsAfter(projectSnapshotPath);

		// project snapshot count
		dependencyResult.setProjectSnapshotCount(snapshots.size());

		// The rollback target's own size is counted along with the clone dependents.
		totalSize += projectService.getSize(projectSnapshotPath);

		Map<String, List<String>> datasetMap = getAllDatasetsHavingProjectSnapshot(project, snapshotName);
		for (String shareName : datasetMap.get("shares")) {
			// Rebuilds the full dataset path from the relative name that the two-argument lookup
			// returns, since it asks for names without the project prefix.
			String sharePath = projectPath + "/" + shareName;
			List<String> snapshotList = getSnapshotsAfter(sharePath + "@" + snapshotName);
			if (!snapshotList.isEmpty()) {
				// snapshots to be deleted count for share
				shareToDeletableSnapshotCountMap.put(sharePath, snapshotList.size());

				// deletable share and its snapshot count
				snapshotList.retainAll(getSubProjectSnapshotsHavingClones(sharePath));
				for (String snap : snapshotList) {
					Map<String, Object> tempMap = projectService.getDependents(snap);
					deletableShareToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("shares"));
					totalSize += (long) tempMap.get("TotalSize");
				}
			}
		}

		for (String volumeName : datasetMap.get("volumes")) {
			String volumePath = projectPath + "/" + volumeName;
			List<String> snapshotList = getSnapshotsAfter(volumePath + "@" + snapshotName);
			if (!snapshotList.isEmpty()) {
				// snapshots to be deleted count for volume
				volumeToDeletableSnapshotCountMap.put(volumePath, snapshotList.size());
				// deletable volume and its snapshot count
				snapshotList.retainAll(getSubProjectSnapshotsHavingClones(volumePath));
				for (String snap : snapshotList) {
					Map<String, Object> tempMap = projectService.getDependents(snap);
					deletableVolumeToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("volumes"));
					totalSize += (long) tempMap.get("TotalSize");
				}
			}
		}

		dependencyResult.setTotalSize(totalSize);
		dependencyResult.setSnapshotCountForShares(convertToDatasetSnapshotCountList(shareToDeletableSnapshotCountMap, false));
		dependencyResult.setSnapshotCountForVolumes(convertToDatasetSnapshotCountList(volumeToDeletableSnapshotCountMap, false));
		dependencyResult.setClonedShares(deletableShareToSnapshotCountList);
		dependencyResult.setClonedVolumes(deletableVolumeToSnapshotCountList);

		return dependencyResult;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public DatasetDependencyResult getAllDependentsForProjectSnapshot(Project project, Snapshot[] deleteSnapshotList) {
		DatasetDependencyResult dependencyResult = new DatasetDependencyResult();
		Map<String, Integer> snapshotCountForShares = new HashMap<>(); // eg: /pool1/p1/share/fs10@snap10
																		// : 2->
																		// 2
																		// shares
																		// on
																		// fs10
																		// is
																		// cloned
																		// on
																		// snap10
		Map<String, Integer> snapshotCountForVolumes = new HashMap<>();
		Map<String, Integer> clonedShares = new HashMap<>(); // eg: /pool1/p2/share/fs10 : 3 --> 3
																// shares out
																// of fs10 is
																// cloned. Based
																// on selected
																// snapshot size
		Map<String, Integer> clonedVolumes = new HashMap<>();
		long totalSize = 0l;

		// The project snapshot count is the number of snapshots the caller selected, not a count
		// read from ZFS.
		dependencyResult.setProjectSnapshotCount(deleteSnapshotList.length);
		for (Snapshot snap : deleteSnapshotList) {
			String snapshotName = snap.getSnapshotName();
			totalSize += projectService.getSize(snap.getPath()+"@"+snap.getSnapshotName());

			// shares and volumes having snapshots for the project of a snapshot
			// artifact.
			Map<String, List<String>> datasetMap = getAllDatasetsHavingProjectSnapshot(project, snapshotName, true,
					true);
			for (String sharePath : datasetMap.get("shares")) {
				// Counts how many selected snapshots each dataset holds. Two selected snapshots
				// both on fs10 give fs10 : 2.
				if (snapshotCountForShares.containsKey(sharePath)) {
					snapshotCountForShares.put(sharePath, snapshotCountForShares.get(sharePath) + 1);
				} else {
					snapshotCountForShares.put(sharePath, 1);
				}

				String shareSnapshotPath = sharePath + "@" + snapshotName;
				// The raw variant returns maps keyed by dataset path, not lists. A later
				// snapshot's entry for the same key replaces the earlier one.
				Map<String, Object> tempMap = projectService.getRawDependents(shareSnapshotPath);
				totalSize += (long) tempMap.get("TotalSize");
				clonedShares.putAll((Map<String, Integer>) tempMap.get("shares"));
			}
			for (String volumePath : datasetMap.get("volumes")) {
				if (snapshotCountForVolumes.containsKey(volumePath)) {
					snapshotCountForVolumes.put(volumePath, snapshotCountForVolumes.get(volumePath) + 1);
				} else {
					snapshotCountForVolumes.put(volumePath, 1);
				}

				String volumeSnapshotPath = volumePath + "@" + snapshotName;
				Map<String, Object> tempMap = projectService.getRawDependents(volumeSnapshotPath);
				totalSize += (long) tempMap.get("TotalSize");
				clonedVolumes.putAll((Map<String, Integer>) tempMap.get("volumes"));
			}
		}

		// remove non deletable shares from snapshotCountForShares list
		for (String sharePath : clonedShares.keySet()) {
			snapshotCountForShares.remove(sharePath);
		}
		// remove non deletable volumes from snapshotCountForVolumes list
		for (String volPath : clonedVolumes.keySet()) {
			snapshotCountForVolumes.remove(volPath);
		}

		dependencyResult.setSnapshotCountForShares(convertToDatasetSnapshotCountList(snapshotCountForShares, false));
		dependencyResult.setSnapshotCountForVolumes(convertToDatasetSnapshotCountList(snapshotCountForVolumes, false));
		dependencyResult.setClonedShares(convertToDatasetSnapshotCountList(clonedShares, true));
		dependencyResult.setClonedVolumes(convertToDatasetSnapshotCountList(clonedVolumes, true));
		dependencyResult.setTotalSize(totalSize);
		return dependencyResult;
	}

	@Override
	@AutoForward
	@Secured("object#data#read")
	public boolean projectContainsDependentsAfterSnapshot(Project project, String snapshotName) {
		String snapshotPath = project.getZfsDataSetName() + "@" + snapshotName;
		List<String> snapshots = getSnapshotsAfter(snapshotPath);
		// A later snapshot on the project itself is enough, so the per-dataset scan only runs when
		// there is none.
		if (snapshots.size() > 0)
			return true;

		else {
			Map<String, List<String>> datasetMap = getAllDatasetsHavingProjectSnapshot(project, snapshotName);
			for (String shareName : datasetMap.get("shares")) {
				String sharePath = project.getZfsDataSetName() + "/" + shareName;
				List<String> snapshotList = getSnapshotsAfter(sharePath + "@" + snapshotName);
				if (!snapshotList.isEmpty()) {
					return true;
				}
			}
			for (String volumeName : datasetMap.get("volumes")) {
				String volumePath = project.getZfsDataSetName() + "/" + volumeName;
				List<String> snapshotList = getSnapshotsAfter(volumePath + "@" + snapshotName);
				if (!snapshotList.isEmpty()) {
					return true;
				}
			}
		}

		return false;

	}

	@Override
	@AutoForward
	@Secured("object#data#read")
	public boolean subprojectContainsDependentsAfterSnapshot(SubProject subProject, String snapshotName) {

		String snapshotPath = subProject.getZfsDataSetName() + "@" + snapshotName;
		List<String> snapshotList = getSnapshotsAfter(snapshotPath);
		if (!snapshotList.isEmpty())
			return true;

		return false;
	}

	@Override
	@AutoForward
	@Secured("object#data#read")
	public DatasetDependencyResult getAllDataSetsUnderEffectOnDeleteSubProject(SubProject subProject) {
		DatasetDependencyResult dependencyResult = new DatasetDependencyResult();
		Map<String, Integer> subProjectToDeletableSnapshotCountMap = new HashMap<>();
		List<DatasetSnapshotCount> deletableSubProjectToSnapshotCountList = new ArrayList<>();

		// Deleting the dataset removes all of its snapshots, so every snapshot is counted, not
		// only those after a given one. No total size is set here.
		ZFSObject fs = libzfs.open(subProject.getZfsDataSetName());

		List<String> snapshotList = new ArrayList<>();

		for (ZFSSnapshot zfsSnapshot : fs.snapshots()) {
			snapshotList.add(zfsSnapshot.getName());
			// Released right after its name is read. Only the names are used after this loop.
			zfsSnapshot.dispose();
		}
		fs.dispose();

		if (!snapshotList.isEmpty()) {
			// snapshots to be deleted count for the sub project
			subProjectToDeletableSnapshotCountMap.put(subProject.getZfsDataSetName(), snapshotList.size());

			Set<String> snapsHavingClones = getSubProjectSnapshotsHavingClones(subProject.getZfsDataSetName());
			snapshotList.retainAll(snapsHavingClones);
			// deletable subprojects and its snapshot count
			for (String snap : snapshotList) {
				Map<String, Object> tempMap = projectService.getDependents(snap);
				deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("shares"));
				deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("volumes"));
			}
			// Results are filled only for a Share or a Volume. Any other subproject type returns
			// an empty result.
			if (subProject instanceof Share) {
				dependencyResult.setSnapshotCountForShares(convertToDatasetSnapshotCountList(subProjectToDeletableSnapshotCountMap, false));
				dependencyResult.setClonedShares(deletableSubProjectToSnapshotCountList);
			} 
			else if (subProject instanceof Volume) {
				dependencyResult.setSnapshotCountForVolumes(convertToDatasetSnapshotCountList(subProjectToDeletableSnapshotCountMap, false));
				dependencyResult.setClonedVolumes(deletableSubProjectToSnapshotCountList);			
			}
		}
		return dependencyResult;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public DatasetDependencyResult getAllDataSetsUnderEffectOnRollbackToSubProjectSnapshot(SubProject subProject,
			String snapshotName) {
		DatasetDependencyResult dependencyResult = new DatasetDependencyResult();
		Map<String, Integer> subProjectToDeletableSnapshotCountMap = new HashMap<>();
		List<DatasetSnapshotCount> deletableSubProjectToSnapshotCountList = new ArrayList<>();

		long totalSize = 0l;
		String snapshotPath = subProject.getZfsDataSetName() + "@" + snapshotName;
		List<String> snapshotList = getSnapshotsAfter(snapshotPath);

		// The rollback target's own size is counted even when no later snapshots exist.
		totalSize += projectService.getSize(snapshotPath);

		if (!snapshotList.isEmpty()) {
			// snapshots to be deleted count for the sub project
			subProjectToDeletableSnapshotCountMap.put(subProject.getZfsDataSetName(), snapshotList.size());

			Set<String> snapsHavingClones = getSubProjectSnapshotsHavingClones(subProject.getZfsDataSetName());
			snapshotList.retainAll(snapsHavingClones);
			// deletable subprojects and its snapshot count
			for (String snap : snapshotList) {
				Map<String, Object> tempMap = projectService.getDependents(snap);
				deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("shares"));
				deletableSubProjectToSnapshotCountList.addAll((List<DatasetSnapshotCount>) tempMap.get("volumes"));
				totalSize += (long) tempMap.get("TotalSize");
			}
			if (subProject instanceof Share) {
				dependencyResult.setSnapshotCountForShares(convertToDatasetSnapshotCountList(subProjectToDeletableSnapshotCountMap, false));
				dependencyResult.setClonedShares(deletableSubProjectToSnapshotCountList);
			} 
			else if (subProject instanceof Volume) {
				dependencyResult.setSnapshotCountForVolumes(convertToDatasetSnapshotCountList(subProjectToDeletableSnapshotCountMap, false));
				dependencyResult.setClonedVolumes(deletableSubProjectToSnapshotCountList);			
			}
		}
		dependencyResult.setTotalSize(totalSize);

		return dependencyResult;

	}
	
}
