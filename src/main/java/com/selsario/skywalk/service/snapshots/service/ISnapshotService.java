/*
 * Declares the snapshot operations that other code calls on paths, projects and subprojects:
 * listing, creating, cloning, rolling back, renaming and deleting snapshots, managing their
 * schedules and retention overrides, and reporting dependents. Many methods come as overloads in
 * which the shorter form leaves out trailing arguments such as a user name, a replica flag or a
 * schedule list. Rollbacks, clones and deletes mostly return a String, and the implementation
 * decides what it contains. The interface declares no shared state and enforces no call order.
 * Checks such as projectContainsDependentsAfterSnapshot sit next to the rollbacks they relate to,
 * but nothing here ties them together.
 */
package com.selsario.skywalk.service.snapshots.service;

import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0;
import com.selsario.skywalk.project.dto.DatasetDependencyResult;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.service.snapshots.dto.CloneOption;
import com.selsario.skywalk.service.snapshots.dto.ProjectCloneStatus;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotFileChangeGUIResponse;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.dto.VolumeCloneOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ISnapshotService {

	/**
	 * Three overloads share this name: the later two add a list of SnapshotSchedule and a
	 * showReplicaSnaps boolean. Every listing method here returns a concrete ArrayList rather than
	 * a List.
	 */
	public ArrayList<Snapshot> getSnapshotListForPath(String path);

	public ArrayList<Snapshot> getSnapshotListForPath(String path, List<SnapshotSchedule> dbSchedules);

	public ArrayList<Snapshot> getSnapshotListForPath(String path,
			List<SnapshotSchedule> dbSchedules, boolean showReplicaSnaps);

	/**
	 * Takes only a path, like the first getSnapshotListForPath overload; the implementation fixes
	 * how its result differs from the filtered and replica-free variants.
	 */
	public ArrayList<Snapshot> getSnapshotListForPathAll(String path);

	/**
	 * The int argument is a count filter, and the second overload adds the same showReplicaSnaps
	 * flag that getSnapshotListForPath uses.
	 */
	public ArrayList<Snapshot> getSnapshotListForPathFiltered(String path,
			int snapshotCountFilter);

	public ArrayList<Snapshot> getSnapshotListForPathFiltered(String path,
			int snapshotCountFilter, boolean showReplicaSnaps);

	public ArrayList<Snapshot> getSnapshotListForPathWithoutReplica(
			String splitedPath);

	/**
	 * One method takes a dataset path string and the other a VMWareZebiDatastore; both report
	 * their outcome as a String.
	 */
	public String promoteCloneFromLatestSnapshot(String dataSetPath);

	public String promoteCloneFromLaterSnapshot(VMWareZebiDatastore Datastore);

	public ArrayList<Snapshot> getSnapshotListForProject(Project project);

	public ArrayList<Snapshot> getSnapshotListForShares(SubProject share);

	/**
	 * The second overload adds a parentRule string; getSnapshotRuleOverride below returns the
	 * matching boolean for a SubProject.
	 */
	public void setSnapshotRuleOverride(SubProject subProject,
			boolean forceOverride);

	public void setSnapshotRuleOverride(SubProject subProject,
			boolean forceOverride, String parentRule);

	public boolean getSnapshotRuleOverride(SubProject subProject);

	/**
	 * Saving a single schedule returns a long, while the array-based saves below return nothing;
	 * the project methods mirror this shape for Project.
	 */
	public long saveSnapshotScheduleOfSubProject(
			SnapshotSchedule defaultSchedule, SubProject subProject);

	public void saveSnapshotSchedulesOfSubProject(
			SnapshotSchedule[] snapshotSchedules, SubProject subProject);

	/**
	 * Same as the two-argument form plus a user string; deletes and target-retention overrides
	 * repeat this pattern.
	 */
	public void saveSnapshotSchedulesOfSubProject(
			SnapshotSchedule[] snapshotSchedules, SubProject subProject,
			String user);

	public void saveSnapshotSchedulesOfProject(
			SnapshotSchedule[] snapshotSchedules, Project project);

	public void saveSnapshotSchedulesOfProject(
			SnapshotSchedule[] snapshotSchedules, Project project, String user);

	public long saveSnapshotScheduleOfProject(
			SnapshotSchedule defaultSchedule, Project project);

	/**
	 * Takes no snapshot name, whereas rollbackToSubProjectSnapshot further down takes one
	 * explicitly.
	 */
	public String rollbackToShareSnapshot(SubProject subProject);

	/**
	 * Replica clone calls take a CloneOption object and return void, unlike cloneShareSnapshot,
	 * which returns a String.
	 */
	public void cloneReplicaProjectSnapshot(Project project,
			CloneOption cloneOption);

	public void cloneReplicaSubProjectSnapshot(SubProject subProject,
			CloneOption cloneOption);

	public String cloneShareSnapshot(SubProject subProject);

	/**
	 * readOnly and keepSnapshots are the two switches that the one-argument overload leaves out.
	 */
	public String cloneShareSnapshot(SubProject subProject, boolean readOnly,
			boolean keepSnapshots);

	/**
	 * Takes an array of Snapshot together with the owning SubProject;
	 * deleteShareSnapshotsAndPromote below adds a promote flag to the same arguments.
	 */
	public String deleteShareSnapshots(Snapshot[] snapshots,
			SubProject subproject);

	public String deleteShareSnapshots(Snapshot[] snapshots,
			SubProject subproject, String user);

	public void deleteShareSnapshotSchedule(SnapshotSchedule snapshotSchedule);

	/**
	 * Schedule lookups return List, not the ArrayList that the snapshot listings use.
	 */
	public List<SnapshotSchedule> fetchSnapshotSchedulesForShare(
			SubProject subProject);

	public List<SnapshotSchedule> fetchSnapshotSchedulesForProject(
			Project project);

	public List<String> getProjectSnapshotRulesDisplayList(Project project);

	public ArrayList<Snapshot> getSnapshotListForProjectWithOutReplica(
			Project project);

	public ArrayList<Snapshot> getSnapshotListForSharesWithOutReplica(
			SubProject subProject);

	/**
	 * The subproject variant returns a String while the project variant returns void;
	 * createFastSnapshotByPath needs only a path and a snapshot name.
	 */
	public String createManualSnapshot(SubProject subProject,
			String snapshotComment);

	public void createManualSnapshotForProject(Project project,
			String snapshotComment);

	public void createFastSnapshotByPath(String path, String snapshotName);

	/**
	 * These rollbacks return a String, while the synchronous pair below takes the same arguments
	 * and returns void.
	 */
	public String rollbackToProjectSnapshot(Project project,
			String snapshotName);

	public String rollbackToSubProjectSnapshot(SubProject subProject,
			String snapshotName);

	public void synchronousRollbackToProjectSnapshot(Project project,
			String snapshotName);

	public void synchronousRollbackToSubProjectSnapshot(SubProject subProject,
			String snapshotName);

	/**
	 * Boolean checks that take the same arguments as the project and subproject rollbacks above.
	 */
	public boolean projectContainsDependentsAfterSnapshot(Project project,
			String snapshotName);

	public boolean subprojectContainsDependentsAfterSnapshot(
			SubProject subProject, String snapshotName);

	/**
	 * The three-argument overload adds a wizardOptions boolean.
	 */
	public void cloneVolumeSnapshotUsingWizard(SubProject subproject,
			VolumeCloneOptions cloneOptions);

	public void cloneVolumeSnapshotUsingWizard(SubProject subproject,
			VolumeCloneOptions cloneOptions, boolean wizardOptions);

	public String cloneProjectSnapshot(Project project, boolean keepSnapshots);

	public String deleteProjectSnapshots(Snapshot[] snapshots, Project project);

	public String deleteProjectSnapshots(Snapshot[] snapshots, Project project,
			String user);

	/**
	 * Returns a map from String keys to lists of String for a project and a snapshot path.
	 */
	public Map<String, List<String>> getAllDatasetsHavingProjectSnapshot(
			Project project, String snapshotPath);

	/**
	 * The dependency queries return DatasetDependencyResult, except
	 * getAllDependentsForSubProjectSnapshot, which returns a Map of String to Object.
	 */
	public DatasetDependencyResult getAllDataSetsUnderEffectOnRollbackToProjectSnapshot(
			Project project, String snapPath);

	public DatasetDependencyResult getAllDependentsForProjectSnapshot(
			Project project, Snapshot[] selectedSnapshotList);

	public DatasetDependencyResult getAllDataSetsUnderEffectOnRollbackToSubProjectSnapshot(
			SubProject subProject, String snapName);

	public Map<String, Object> getAllDependentsForSubProjectSnapshot(
			SubProject subProject, Snapshot[] selectedSnapshotList);

	public DatasetDependencyResult getAllDataSetsUnderEffectOnDeleteSubProject(
			SubProject subProject);

	/**
	 * The two-argument form omits the shouldGetClones flag of the overload below.
	 */
	public Snapshot getSnapshotForPath(String pathoid, String snapName);

	public Snapshot getSnapshotForPath(String pathoid, String snapName,
			boolean shouldGetClones);

	/**
	 * Works from a snapshot name string rather than from Snapshot objects, with recursion and
	 * batch flags and a suffix.
	 */
	public void deleteSnapshotByName(String snapshotName, boolean shouldRecurse, boolean batchSnapshotDelete, String suffix);

	/**
	 * Takes a snapshot with the given comment for the specified path.
	 * 
	 * @param path
	 *            The path for which the snapshot is taken, e.g. pool/share
	 * @param snapshotComment
	 *            Snapshot name
	 * @param shouldRecurse
	 *            if true the snapshot action is operated recursively
	 * @param username
	 *            Owner of this snapshot
	 * @param shouldFlush
	 *            if true the cached content is flushed before taking the
	 *            snapshot
	 * @param exceptionPattern
	 *            Pattern matched against the snapshot name to identify the
	 *            cause of an exception
	 */
	public void createSnapshotByPath(String path, String snapshotComment,
			boolean shouldRecurse, String username, boolean shouldFlush,
			String exceptionPattern);
	/*
	 * to get all clones dependent on current share snapshot
	 */
	public List<String> getAllClonesForSubProjectSnapshot(String snapshotName);

	public Set<String> getSubProjectSnapshotsHavingClones(
			String subProjectName);

	/**
	 * These HA methods take project names and snapshot suffix strings instead of Project or
	 * SubProject objects.
	 */
	public ProjectCloneStatus getProjectCloneStatusHA(String projectName);

	public boolean isSnapshotCreationHAInProgress(String suffix);

	/**
	 * Overload that narrows the in-progress check with a topRateShareName string.
	 */
	public boolean isSnapshotCreationHAInProgress(String suffix,
			String topRateShareName);

	public void deleteSubshareSnapshotHA(String suffix,
			String parentProjectName, boolean isRecursive,
			boolean isSilent, String user);

	/**
	 * Declared without the public modifier, which changes nothing because interface methods are
	 * implicitly public.
	 */
	boolean checkIfExistingDatasetNamesClashWithNewClones(Project project,
			List<SubProject> list, String suffix);

	/**
	 * Rename a snapshot
	 * 
	 * @param pathOfSnapshot
	 * @param newName
	 */
	public void renameSnapshot(String pathOfSnapshot, String newName);

	/**
	 * setQuiesceResult identifies its target by a project-set UUID string; setQuiesceResultEx uses
	 * source project and subproject names and adds a description.
	 */
	public void setQuiesceResult(String snapshotName,
			String projectSetCommonUuid, String result);

	public void setQuiesceResultEx(String snapshotName,
			String sourceProjectName, String sourceSubprojectName,
			String result, String description);

	public boolean isInternalVssClone(String snapName);

	/**
	 * Uses the nested DisconnectSnapshot and DisconnectSnapshotResponse_V2 types of
	 * IAgentAPI_V2_0; the response object is passed in rather than returned.
	 */
	public void disconnectVssSnapshots(String projectName,
			Map<String, IAgentAPI_V2_0.DisconnectSnapshot> disconnectSnaps,
			IAgentAPI_V2_0.DisconnectSnapshotResponse_V2 response);

	public String deleteShareSnapshotsAndPromote(Snapshot[] snapshots,
			SubProject subproject, boolean promote);

	public void deleteSnapshotSchedules(String name);

	public boolean doesSnapshotSuffixExist(String projectName,
			String snapshotSuffix);

	/**
	 * The project variant takes a name string and the subproject variant a SubProject; the
	 * override setters below take only a project name.
	 */
	public boolean isTargetSnapshotRetentionOverriddenOnProject(
			String projectName);

	public boolean isTargetSnapshotRetentionOverriddenOnSubproject(
			SubProject project);

	public void overrideTargetSnapshotRetention(String projectName,
			boolean override);

	public void overrideTargetSnapshotRetention(String projectName,
			boolean override, String user);

	/**
	 * Takes the two snapshots as strings and returns a SnapshotFileChangeGUIResponse;
	 * resetPaginationFileChangeAPI takes a composite ID and a user.
	 */
	public SnapshotFileChangeGUIResponse getListOfChangedFilesBetweenSnapshots(
			String snapshot1, String snapshot2);

	public void resetPaginationFileChangeAPI(String compositeID,String user);



}
