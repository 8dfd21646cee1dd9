package com.selsario.smi.library;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.smi.providers.blockservices.StorageVolumeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.cim.CIMInstance;

import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.ZFSException;
import org.slf4j.Logger;

/**
 * Stateless static helpers that walk pools, projects, shares, volumes and snapshots through the
 * services passed in. The only thing kept between calls is a pool map that the caller may pass.
 */
public class StorageVolumeLibrary {

	/**
	 * Get all the volumes on all the pools present on the ZS
	 * 
	 * @param poolsMap
	 *            - Optional map that is filled with the pools by name, so that subprojects can later be cross
	 *            referenced to their pools
	 * @param poolService
	 *            - Reference to the list of pools on the Skywalk utilities layer
	 * @param subProjectService
	 *            - Reference to the list of subprojects in a pool on the Skywalk utilities layer
	 * @return The list of all volumes on all the pools from the ZS, aggregated at once
	 */
	static public List<SubProject> getAllVolumes(HashMap<String, Pool> poolsMap, PoolService poolService,
			SubProjectService subProjectService) {
		List<Pool> pools = StoragePoolLibrary.getSmiPoolList(poolService);
		// The map receives every pool, the system pool included, before that pool is skipped
		// below.
		if (null != poolsMap) {
			for (Pool pool : pools) {
				poolsMap.put(pool.getPoolName(), pool);
			}
		}
		List<SubProject> subProjects = new ArrayList<SubProject>();
		for (Pool pool : pools) {
			if (StoragePoolLibrary.isSystemPool(pool)) {
				continue;
			}
			List<SubProject> vols = subProjectService.getVolumeList(pool);
			if (null != vols) {
				for (SubProject sub : vols) {
					// Entries of the volume list are cast to Volume, and only local datasets are
					// returned.
					Volume vol = (Volume) sub;
					if (vol.isLocalDataset()) {
						subProjects.add(vol);
					}
				}
			}
		}
		return subProjects;
	}

	/**
	 * Get all the shares of the non-system pools, together with their SMB enabled sub-shares and folders
	 */
	static public List<SubProject> getAllShares(PoolService poolService, SubProjectService subProjectService) {

		boolean inheritedOnly = false;
		List<Pool> pools = poolService.getLightPoolListHA(inheritedOnly);
		List<SubProject> subProjects = new ArrayList<SubProject>();
		for (Pool pool : pools) {
			// Here the system pool is recognised by its name, ignoring case.
			if ("ZebiSystem".equalsIgnoreCase(pool.getPoolName())) {
				continue;
			}
			List<SubProject> shareList = subProjectService.getShareList(pool);
			if (null != shareList) {
				// Top-level shares are added whether or not SMB is enabled; only their sub-shares
				// and folders are filtered on SMB.
				subProjects.addAll(shareList);
				// Unroll the share list with the SMB enabled sub-shares and folders of each share
				for (SubProject share : shareList) {
					List<SubProject> subSharesAndFolders = subProjectService.getSubSharesAndFolders((Share) share);
					for (SubProject subShare : subSharesAndFolders) {
						if (((Share) subShare).isSMBEnabled()) {
							subProjects.add(subShare);
						}
					}
				}
			}
		}
		return subProjects;
	}

	/**
	 * Get the shares of the non-system pools that are SMB enabled or have an SMI-S filesystem name
	 */
	static public List<com.selsario.skywalk.share.dto.Share> getAllSharesLight(PoolService poolService,
			ProjectService projectService, SubProjectService subProjectService) {

		boolean inheritedOnly = false;
		List<Pool> pools = poolService.getLightPoolListHA(inheritedOnly);
		List<com.selsario.skywalk.share.dto.Share> subProjects = new ArrayList<com.selsario.skywalk.share.dto.Share>();
		for (Pool pool : pools) {
			if ("ZebiSystem".equalsIgnoreCase(pool.getPoolName())) {
				continue;
			}

			List<Project> projectList = projectService.getLightProjectList(pool);
			for (Project project : projectList) {
				List<SubProject> shareList = subProjectService.getLightShareAndVolumeListHA(project, true, false, true);
				if (null != shareList) {
					List<com.selsario.skywalk.share.dto.Share> smbShares = new ArrayList<com.selsario.skywalk.share.dto.Share>();
					for (SubProject subProject : shareList) {
						// The type check drops volumes from the list. A share is kept if SMB is
						// enabled or it has a non-empty SMI-S filesystem name.
						if (subProject instanceof com.selsario.skywalk.share.dto.Share
								&& (((com.selsario.skywalk.share.dto.Share) subProject).isSMBEnabled()
										|| !StringUtils.isEmpty(((com.selsario.skywalk.share.dto.Share) subProject)
												.getSmisFilesystemName()))) {
							smbShares.add((com.selsario.skywalk.share.dto.Share) subProject);
						}
					}
					subProjects.addAll(smbShares);
				}
			}
		}
		return subProjects;
	}

	/**
	 * Look up a share by its dataset path, returns null if it cannot be found
	 */
	static public com.selsario.skywalk.share.dto.Share getShareByName(ProjectService projectService,
			SubProjectService subProjectService, String poolName, String projectName, String name) {

		DatasetPath datasetPath = new DatasetPath();
		datasetPath.setPoolName(poolName);
		// The container segment is always "Local".
		datasetPath.setContainerName("Local");
		datasetPath.setProjectName(projectName);
		datasetPath.setDatasetName(name);

		try {
			return (com.selsario.skywalk.share.dto.Share) subProjectService.getSubProject(datasetPath.getDatasetPath());
		} catch (ZebiException e) {
			return null;
		}
	}

	/**
	 * Look up a share by its dataset path, falling back to a search of the project for a share with the given SMI-S
	 * filesystem name; returns null if none is found
	 */
	static public com.selsario.skywalk.share.dto.Share getShareByFSName(ProjectService projectService,
			SubProjectService subProjectService, String poolName, String projectName, String name) {

		DatasetPath datasetPath = new DatasetPath();
		datasetPath.setPoolName(poolName);
		datasetPath.setContainerName("Local");
		datasetPath.setProjectName(projectName);
		datasetPath.setDatasetName(name);

		try {
			return (com.selsario.skywalk.share.dto.Share) subProjectService
					.getSubProject(datasetPath.getDatasetPath());
		} catch (ZebiException | ZFSException e) {

			// Did not find in the legacy or synthesized stored path ? then lets expand all share names in the project
			// and see what we can find based upon the unique SMB share name
			Project project = projectService.getProject(datasetPath.getProjectPath());
			List<SubProject> shareList = subProjectService.getLightShareAndVolumeListHA(project, true, false, true);
			if (null != shareList) {

				// Lets search through the list of shares if the share names match up or not
				List<com.selsario.skywalk.share.dto.Share> smbShares = new ArrayList<com.selsario.skywalk.share.dto.Share>();
				for (SubProject subProject : shareList) {

					if (subProject instanceof com.selsario.skywalk.share.dto.Share) {
						// Names are compared exactly, case included, and the first matching share
						// is returned.
						if (StringUtils.equals(
								((com.selsario.skywalk.share.dto.Share) subProject).getSmisFilesystemName(), name)) {
							return (com.selsario.skywalk.share.dto.Share) subProject;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Get the projects of all the non-system pools
	 */
	static public List<Project> getAllProjects(PoolService poolService, ProjectService projectService) {

		boolean inheritedOnly = false;
		List<Pool> pools = poolService.getLightPoolListHA(inheritedOnly);
		List<Project> projects = new ArrayList<Project>();
		for (Pool pool : pools) {
			if ("ZebiSystem".equalsIgnoreCase(pool.getPoolName())) {
				continue;
			}
			List<Project> projectsInPool = projectService.getProjectList(pool);
			projects.addAll(projectsInPool);
		}
		return projects;
	}

	/**
	 * The volume, share or clone at a dataset path (a StorageVolume DeviceID).
	 */
	public static SubProject findStorageVolume(PoolService poolService, SubProjectService subProjectService,
			String deviceID) {
		return subProjectService.getSubProject(deviceID);
	}

	/**
	 * The volume data a StorageVolume instance carries: its DeviceID (a dataset path), names, and
	 * the pool named in that path as PoolID.
	 */
	public static StorageVolumeData getVolumeDataFromInstance(CIMInstance instance, String[] propertyList) {
		StorageVolumeData volumeData = new StorageVolumeData(propertyList);
		String deviceID = (String) instance.getPropertyValue("DeviceID");
		volumeData.setDeviceID(deviceID);
		volumeData.setElementName((String) instance.getPropertyValue("ElementName"));
		volumeData.setName((String) instance.getPropertyValue("Name"));
		volumeData.setPoolID(new DatasetPath(deviceID).getPoolName());
		return volumeData;
	}

	/**
	 * A plain volume: a StorageVolume instance whose Usage is Unrestricted.
	 */
	public static boolean isInstanceVolume(CIMInstance instance) {
		return hasUsage(instance, SMIConst.StorageUsage.Unrestricted);
	}

	/**
	 * A snapshot, which StorageVolumeProvider reports as a delta replica target.
	 */
	public static boolean isInstanceSnapshot(CIMInstance instance) {
		return hasUsage(instance, SMIConst.StorageUsage.DeltaReplicaTarget);
	}

	/**
	 * A clone, which StorageVolumeProvider reports as a local replica target.
	 */
	public static boolean isInstanceClone(CIMInstance instance) {
		return hasUsage(instance, SMIConst.StorageUsage.LocalReplicaTarget);
	}

	/**
	 * Usage holds the ordinal of the SMIConst.StorageUsage constant; a null instance or Usage
	 * matches nothing.
	 */
	private static boolean hasUsage(CIMInstance instance, SMIConst.StorageUsage usage) {
		Object value = null == instance ? null : instance.getPropertyValue("Usage");
		return value instanceof Number && ((Number) value).intValue() == usage.ordinal();
	}

	/**
	 * Get the GUID of the pool that holds the volume with the given dataset path
	 */
	public static String getPoolIDForVolume(PoolService poolService, String deviceID) {

		// deviceID is read as a dataset path, and only its pool name is used.
		DatasetPath path = new DatasetPath(deviceID);
		Pool pool = StoragePoolLibrary.findPool(poolService, path.getPoolName());

		return pool.getGuid();
	}

	/**
	 * Get all the volumes on all the pools present on the Zebi Appliance by redundancy type
	 * 
	 * @param poolsMap
	 *            - Optional map that is filled with the matching pools by name, so that subprojects can later be cross
	 *            referenced to their pools
	 * @param redundancyType
	 *            - The redundancy setting of the pools to include
	 * @param poolService
	 *            - Reference to the list of pools on the Skywalk Utilities layer
	 * @param subProjectService
	 *            - Reference to the list of subprojects in a pool on the Skywalk Utilities layer
	 * @return The list of all volumes on the pools with the given redundancy type, aggregated at once
	 */
	static public List<SubProject> getStorageVolumesByRedundancy(HashMap<String, Pool> poolsMap, String redundancyType,
			PoolService poolService, SubProjectService subProjectService) {
		List<Pool> pools = StoragePoolLibrary.getSmiPoolList(poolService);
		List<SubProject> subProjects = new ArrayList<SubProject>();
		for (Pool pool : pools) {
			// Only pools whose redundancy type matches, ignoring case, go into the map. A null
			// redundancyType matches no pool.
			if (pool.getRedundancyType().equalsIgnoreCase(redundancyType)) {
				if (null != poolsMap) {
					poolsMap.put(pool.getPoolName(), pool);
				}
				List<SubProject> vols = subProjectService.getVolumeList(pool);
				if (null != vols) {
					for (SubProject sub : vols) {
						Volume vol = (Volume) sub;
						if (vol.isLocalDataset()) {
							subProjects.add(vol);
						}
					}
				}
			}
		}
		return subProjects;
	}

	/**
	 * Get the list of storage volumes present on the Zebi Appliance from the given pool name
	 * 
	 * @param poolsMap
	 *            - Optional map of pools by name, used as a cache for the pool lookup and updated with the pool found
	 * @param poolName
	 *            - The name of the pool for which the volumes have been requested
	 * @param poolService
	 *            - Reference to the list of pools on the Skywalk Utilities layer
	 * @param subProjectService
	 *            - Reference to the list of subprojects (volumes) in a pool on the Skywalk Utilities layer
	 * @return The list of all local volumes in the given pool
	 */
	static public List<SubProject> getStorageVolumesInPool(HashMap<String, Pool> poolsMap, String poolName,
			PoolService poolService, SubProjectService subProjectService) {
		Pool pool = null;
		// A pool already in the map is used without a lookup, and the pool found is stored back
		// for later calls.
		if (null != poolsMap) {
			if (poolsMap.containsKey(poolName)) {
				pool = poolsMap.get(poolName);
			} else {
				pool = StoragePoolLibrary.findPool(poolService, poolName);
			}
			poolsMap.put(poolName, pool);
		} else {
			pool = StoragePoolLibrary.findPool(poolService, poolName);
		}
		List<SubProject> subProjects = new ArrayList<SubProject>();
		List<SubProject> vols = subProjectService.getVolumeList(pool);
		if (null != vols) {
			for (SubProject sub : vols) {
				Volume vol = (Volume) sub;
				if (vol.isLocalDataset()) {
					subProjects.add(vol);
				}
			}
		}
		return subProjects;
	}

	/**
	 * Get the list of storage volumes present on the Zebi Appliance from the given pool name
	 * 
	 * @param poolName
	 *            - The name of the pool for which the volumes have been requested
	 * @param poolService
	 *            - Reference to the list of pools on the Skywalk Utilities layer
	 * @param subProjectService
	 *            - Reference to the list of subprojects (volumes) in a pool on the Skywalk Utilities layer
	 * @return The list of all local volumes in the given pool
	 */
	static public List<SubProject> getStorageVolumesInPool(String poolName, PoolService poolService,
			SubProjectService subProjectService) {

		return getStorageVolumesInPool(null, poolName, poolService, subProjectService);
	}

	/**
	 * Retrieve the redundancy type of this volume from the Zebi Appliance
	 * 
	 * @param otherInfoKeys
	 *            - A list of the vendor specific keys that describe addition identifiable parameters about this volume
	 * @param otherInfoValues
	 *            - A list of the vendor specific values to provide details to the above keys of this volume
	 * @return The actual Zebi Appliance redundancy type
	 */
	static public String getVolumeRedundancyType(String[] otherInfoKeys, String[] otherInfoValues) {
		final String redundancyTypeKey = "redundancyType";
		String redundancyTypeOut = "unknown";
		// Both arrays are required; a null in either one throws rather than returning "unknown".
		if (null != otherInfoValues && null != otherInfoKeys) {
			int index = 0;
			// Keys and values are parallel arrays, with the value for a key at the same index.
			// Empty or null keys are skipped but still advance the index, so the positions stay
			// aligned.
			for (String keyName : otherInfoKeys) {
				if (!StringUtils.isEmpty(keyName)) {
					// The key match ignores case and the first matching key wins. With no match
					// the result stays "unknown".
					if (redundancyTypeKey.equalsIgnoreCase(keyName)) {
						// A key with no value at its index means the two arrays are out of step.
						if (index >= otherInfoValues.length) {
							throw new ZebiException("Unexpected size of volume other info identifiers");
						}
						redundancyTypeOut = otherInfoValues[index];
						break;
					}
				}
				index++;
			}
		} else {
			throw new ZebiException("Unexpected null other attribute names or values for volume");
		}

		return redundancyTypeOut;
	}

	/**
	 * Find the snapshots of a volume; all of them when no snapshot name is given, otherwise the one with that name
	 */
	static public List<Snapshot> findSnapshotByPath(String datasetVolumePath, String snapshotNameLeafToFind,
			SnapshotService snapshotService, Logger loggerIn) {
		List<Snapshot> snapshotsOut = new ArrayList<Snapshot>();
		try {
			DatasetPath path = new DatasetPath(datasetVolumePath);
			// An empty name returns every snapshot of the parsed path. Otherwise a single lookup
			// is made with the path as given.
			if (StringUtil.isEmpty(snapshotNameLeafToFind)) {
				List<Snapshot> snapshotsFound = snapshotService.getSnapshotListForPath(path.getDatasetPath());
				if (null == snapshotsFound) {
					return snapshotsOut;
				}
				for (Snapshot snapshot : snapshotsFound) {
					if (!StringUtil.isEmpty(snapshotNameLeafToFind)
							&& !snapshot.getSnapshotName().equalsIgnoreCase(snapshotNameLeafToFind)) {
						continue;
					}
					snapshotsOut.add(snapshot);
				}
			} else {
				Snapshot snapshotFound = snapshotService.getSnapshotForPath(datasetVolumePath,
						snapshotNameLeafToFind);
				if (null != snapshotFound) {
					snapshotsOut.add(snapshotFound);
				}
			}
		} finally {
			// Logged in finally, so the debug line is written even when a lookup throws.
			if (null != loggerIn) {
				loggerIn.debug(String.format("TDBG-SNAP, Finding snapshot %s", snapshotNameLeafToFind));
			}
		}
		return snapshotsOut;
	}

	/**
	 * Find the snapshot of the parent volume that a clone was created from; returns an empty string if the volume is
	 * not a clone or the snapshot cannot be found
	 */
	static public String findVolumeParentSnapshot(SubProject subProjectVolumeToCheck,
			SnapshotService snapshotService, Logger loggerIn) {
		String snapshotPathFound = "";
		// A non-clone returns the empty string without any service call.
		if (!subProjectVolumeToCheck.isClone()) {
			return snapshotPathFound;
		}
		try {
			DatasetPath clonePath = new DatasetPath(subProjectVolumeToCheck.getZfsDataSetName());
			DatasetPath parentPath = new DatasetPath(clonePath.getDatasetPath());
			// The parent is looked up beside the clone. The clone's path is kept and only its
			// dataset name is replaced by the parent's, so the parent is expected in the same
			// pool, container and project.
			parentPath.setDatasetName(subProjectVolumeToCheck.getParentSubProject());
			Set<String> snapsWithClones = snapshotService
					.getSubProjectSnapshotsHavingClones(parentPath.getDatasetPath());
			if (null != snapsWithClones && snapsWithClones.size() > 0) {
				// A snapshot matches when its clone list holds this clone's path, compared
				// ignoring case. The first match ends both loops.
				for (String snapPath : snapsWithClones) {
					if (!StringUtil.isEmpty(snapshotPathFound)) {
						break;
					}
					List<String> clonePaths = new ArrayList<String>();
					clonePaths = snapshotService.getAllClonesForSubProjectSnapshot(snapPath);

					if (null != clonePaths && clonePaths.size() > 0) {
						for (String cloneDatasetPath : clonePaths) {
							if (!StringUtil.isEmpty(snapshotPathFound)) {
								break;
							}
							if (cloneDatasetPath.equalsIgnoreCase(clonePath.getDatasetPath())) {
								snapshotPathFound = snapPath;
								break;
							}
						}
					}
				}
			} else {
				// Thrown only to reach the catch below, which logs it and returns the empty
				// string.
				throw new ZebiException(String.format("No snapshots found under parent(%s) of clone(%s) ",
						parentPath.getDatasetPath(), clonePath.getDatasetPath()));
			}
		} catch (Throwable th) {
			// Every failure, including a missing parent or a failed lookup, is logged and
			// swallowed, so callers only ever see an empty result.
			if (null != loggerIn) {
				loggerIn.error(String.format("failed to find parent snapshot for %s",
						subProjectVolumeToCheck.getZfsDataSetName()));
			}
		}
		return snapshotPathFound;
	}

	/**
	 * Find the parent snapshot of the clone volume with the given dataset path; returns an empty string on failure
	 */
	static public String findVolumeParentSnapshot(String pathVolumeToCheck,
			SnapshotService snapshotService, SubProjectService subProjectService, Logger loggerIn) {
		String snapshotPathFound = "";
		try {
			// Lookup failures are swallowed here as well, so the empty string also stands for a
			// path that could not be read.
			SubProject subProjectToCheck = subProjectService.getSubProject(pathVolumeToCheck);
			snapshotPathFound = findVolumeParentSnapshot(subProjectToCheck, snapshotService, loggerIn);
		} catch (Throwable th) {
			if (null != loggerIn) {
				loggerIn.error(String.format("failed to find parent snapshot for %s", pathVolumeToCheck));
			}
		}
		return snapshotPathFound;
	}

	/**
	 * Collect the dataset paths of all clones made from any snapshot of the given volume
	 */
	static public List<String> findChildClones(String parentVolumeToCheckPath,
			SnapshotService snapshotService, Logger loggerIn) {
		List<String> childClonePaths = new ArrayList<String>();
		try {
			DatasetPath parentPath = new DatasetPath(parentVolumeToCheckPath);
			Set<String> snapsWithClones = snapshotService
					.getSubProjectSnapshotsHavingClones(parentPath.getDatasetPath());
			if (null != snapsWithClones && snapsWithClones.size() > 0) {
				// Clones of every snapshot are gathered in the set's iteration order.
				for (String snapPath : snapsWithClones) {
					List<String> clonePaths = new ArrayList<String>();
					clonePaths = snapshotService.getAllClonesForSubProjectSnapshot(snapPath);
					if (null != clonePaths && clonePaths.size() > 0) {
						for (String cloneDatasetPath : clonePaths) {
							childClonePaths.add(cloneDatasetPath);
						}
					}
				}
			}
		} catch (Throwable th) {
			// Unlike the parent snapshot lookup, failures here are logged and rethrown.
			if (null != loggerIn) {
				loggerIn.error(String.format("failed to find child clones of %s", parentVolumeToCheckPath));
			}
			throw th;
		}
		return childClonePaths;
	}

	/**
	 * Get the dataset path of the volume a clone was made from; returns an empty string if the volume is not a clone
	 */
	static public String findCloneParentVolume(String pathVolumeToCheck, SubProjectService subProjectService,
			Logger loggerIn) {
		String cloneParentVolumePath = "";
		try {
			DatasetPath path = new DatasetPath(pathVolumeToCheck);
			SubProject subProject = subProjectService.getSubProject(pathVolumeToCheck);
			Volume volume = (Volume) subProject;
			// The result keeps the pool, container and project of the given path and takes the
			// parent's dataset name. It stays empty for a volume that is not a clone.
			if (volume.isClone()) {
				path.setDatasetName(volume.getParentSubProject());
				cloneParentVolumePath = path.toString();
			}
		} catch (Throwable th) {
			if (null != loggerIn) {
				loggerIn.error(String.format("failed to find parent snapshot for %s", pathVolumeToCheck));
			}
			// The failure is logged and then rethrown to the caller.
			throw th;
		}
		return cloneParentVolumePath;
	}

	/**
	 * Controls whether snapshots are treated as children of volumes
	 * 
	 * @return Zebi SMI stack support snapshot as child segment to volume
	 */
	static public boolean isSnapshotChildOfVolumeMode() {
		return false;
	}

	static public boolean isIncludeSnapshotCapabilities() {
		return false;
	}

	static public boolean isCloneChildOfVolumeMode() {
		return true;
	}

	/**
	 * Controls whether clones are treated as children of snapshots, the opposite of the clone-of-volume mode
	 */
	static public boolean isCloneChildOfSnapshotMode() {

		// This is derived from the clone-of-volume mode, so the two can never both be true, and
		// changing that flag flips this one.
		return false == isCloneChildOfVolumeMode();
	}

	/**
	 * Split a dataset path pattern into pool, container, project and dataset regex segments; missing segments match
	 * anything
	 */
	static public DatasetPath generateSearchDatasetPattern(String datasetPathPatternIn) {

		// Blank input yields ".*" for all four segments, which matches every name.
		if (StringUtil.isWhite(datasetPathPatternIn)) {
			datasetPathPatternIn = StringUtils.EMPTY;
		}
		if (datasetPathPatternIn.startsWith("/")) {
			datasetPathPatternIn = datasetPathPatternIn.substring(1);
		}

		// Example: "/p1/Local/proj" gives pool "p1", container "Local", project "proj" and dataset
		// ".*". Empty tokens are dropped, so "p1//proj" makes "proj" the container. Tokens past
		// the fourth are ignored.
		String[] tokens = Stream.of(datasetPathPatternIn.split("/")).filter(w -> !w.isEmpty()).toArray(String[]::new);
		DatasetPath pattern = new DatasetPath();
		for (int i = 0; i < 4; i++) {
			// Segments are regular expressions passed to String.matches, so they must match the
			// whole name; ".*" matches any name.
			String patternToken = ".*";
			if (tokens.length > i) {
				patternToken = tokens[i];
			}
			switch (i) {
			case 0:
				pattern.setPoolName(patternToken);
				break;
			case 1:
				pattern.setContainerName(patternToken);
				break;
			case 2:
				pattern.setProjectName(patternToken);
				break;
			case 3:
				pattern.setDatasetName(patternToken);
				break;
			default:
				break;
			}
		}
		return pattern;
	}

	/**
	 * Get the local volumes of the non-system pools whose pool, project and volume names match the given dataset path
	 * pattern; the optional pool map is refilled with all pools by name
	 */
	static public List<SubProject> getVolumes(HashMap<String, Pool> poolsMap, PoolService poolService,
			ProjectService projectService, SubProjectService subProjectService, String datasetPathPatternIn,
			Logger loggerIn) {

		List<SubProject> subProjects = new ArrayList<SubProject>();
		List<Pool> pools = StoragePoolLibrary.getSmiPoolList(poolService);
		if (null == pools) {
			return subProjects;
		}
		if (null != poolsMap) {
			// The map is cleared only once the pool list is known to be non-null; a null list
			// leaves it unchanged.
			poolsMap.clear();
		}

		DatasetPath pattern = generateSearchDatasetPattern(datasetPathPatternIn);
		for (Pool pool : pools) {

			// The map receives every pool, system pools and non-matching pools included, so it is
			// filled before the skip checks below.
			if (null != poolsMap) {
				poolsMap.put(pool.getPoolName(), pool);
			}
			if (StoragePoolLibrary.isSystemPool(pool)) {
				continue;
			}
			// Only pool, project and volume names are compared here; the container segment of the
			// pattern is not.
			if (!pool.getPoolName().matches(pattern.getPoolName())) {
				if (null != loggerIn) {
					loggerIn.info("get volume, skipping pool: {} on pattern {}", pool.getPoolName(),
							pattern.getPoolName());
				}
				continue;
			}

			List<Project> projects = projectService.getLightProjectList(pool);
			if (null == projects) {
				continue;
			}

			for (Project project : projects) {
				if (!project.getProjectName().matches(pattern.getProjectName())) {
					if (null != loggerIn) {
						loggerIn.info("get volume, skipping project: {} on pattern {}", project.getProjectName(),
								pattern.getProjectName());
					}
					continue;
				}
				List<Volume> vols = subProjectService.getVolumeList(project);
				if (null == vols) {
					continue;
				}

				for (SubProject sub : vols) {
					Volume vol = (Volume) sub;
					if (!vol.isLocalDataset()) {
						continue;
					}
					if (!vol.getName().matches(pattern.getDatasetName())) {
						if (null != loggerIn) {
							loggerIn.info("get volume, skipping volume: {} on pattern {}", vol.getZfsDataSetName(),
									pattern.getDatasetName());
						}
						continue;
					}
					subProjects.add(vol);
				}
			}
		}
		return subProjects;
	}

	/**
	 * Parse the replica source path and validate its leaf as a volume name
	 */
	static public DatasetPath validateReplicaSource(String datasetPath) {
		DatasetPath sourceDatasetPath = null;
		try {

			// Every failure, including null input and parse errors, is rethrown as a ZebiException
			// with an "Invalid replica source" prefix.
			if (null == datasetPath) {
				throw new ZebiException("Source volume object path to snapshot or clone was null or empty.");
			}
			sourceDatasetPath = new DatasetPath(datasetPath);
			// Only the last path segment is checked, against the volume naming rules.
			NameFormat.validateSubprojectName(sourceDatasetPath.getDatasetPathLeaf(), "Volume");
			return sourceDatasetPath;
		} catch (Throwable th) {
			String msg = String.format("Invalid replica source: %s ", th.getMessage());
			throw new ZebiException(msg);
		}
	}

	/**
	 * Validate the replica name as a snapshot name for associated copies, otherwise as a clone name
	 */
	static public String validateReplicaName(String value, SMIConst.StorageConfigurationCopyType copyType) {
		// The name is trimmed before validation and returned trimmed.
		String validName = StringUtil.safeTrim(value);
		try {
			switch (copyType) {
			// Associated copies are validated as snapshot names; every other copy type is
			// validated as a clone name.
			case UnSyncAssoc:
				NameFormat.validateSubprojectName(validName, "Snapshot");
				break;
			default:
				NameFormat.validateSubprojectName(validName, "Clone");
				break;
			}
			return validName;
		} catch (ZebiException exZebi) {
			String msgDetail = exZebi.getMessage();
			String msg = String.format("Invalid replica name: %s", msgDetail);
			throw new ZebiException(msg);
		}
	}

	/**
	 * Convert the numeric copy type, failing with a ZebiException if it is not supported
	 */
	static public SMIConst.StorageConfigurationCopyType validateCopyType(int copyTypeIn) {
		SMIConst.StorageConfigurationCopyType copyType = SMIConst.StorageConfigurationCopyType.UnSyncUnAssoc;
		try {
			// Any failure from fromInt, not only a ZebiException, is reported as an invalid copy
			// type.
			copyType = SMIConst.StorageConfigurationCopyType.fromInt(copyTypeIn);
			return copyType;
		} catch (Throwable th) {
			String msg = String.format("Invalid replica copy type: %s", th.getMessage());
			throw new ZebiException(msg);
		}
	}

	/**
	 * Delete the clone volume and the snapshot left over by a failed replica creation, logging but ignoring errors
	 */
	static public void cleanupCreateReplica(DatasetPath cleanupSnapshotPath, DatasetPath cleanupClonePath,
			VolumeService volumeService, SubProjectService subProjectService, SnapshotService snapshotService,
			Logger loggerIn) {
		try {
			// The clone is deleted before the snapshot because a snapshot that still has a
			// dependent clone cannot be destroyed. Each delete has its own catch, so a failed
			// clone delete still lets the snapshot delete run.
			try {
				// Either path may be null, which skips only that delete.
				if (null != cleanupClonePath) {
					Volume vol = (Volume) subProjectService.getSubProject(cleanupClonePath.getDatasetPath());
					volumeService.deleteVolume(vol);
				}
			} catch (Throwable th) {
				if (null != loggerIn) {
					// SLF4J takes a trailing throwable as the exception to log, so only the path
					// fills the placeholder.
					loggerIn.error("Unexpected error cleaning up replica, volume delete failed: {}",
							cleanupClonePath.getDatasetPath(), th);
				}
			}
			try {
				if (null != cleanupSnapshotPath) {
					snapshotService.deleteSnapshotByName(cleanupSnapshotPath.toString(), false, true, null);
				}
			} catch (Throwable th) {
				if (null != loggerIn) {
					loggerIn.error("Unexpected error cleaning up replica, snapshot delete failed: {}",
							cleanupSnapshotPath.toString(), th);
				}
			}
		} catch (Exception e) {

		}
	}

}
