/*
 * Presents the ZFS children of a project (filesystems as Share or SubShare, volumes as Volume,
 * plus folders) as SubProject objects for remote callers, and creates, edits, shares, deletes and
 * bulk-creates them. Reads open a dataset through libzfs, walk its child filesystems, fill each
 * object through populateShareProperties or generateVolume, and dispose the handles they open.
 * Share writes go through saveGeneralShareProperties, which turns a Share into a ZFS property map
 * plus a set of properties to inherit, then through the CIFS, NFS and ACL savers, sending
 * notification events through eventCreatorIF. Space-usage thresholds are read from and written to
 * a shared concurrent map keyed by event code and dataset path, falling back from the dataset to
 * pool-wide and then default entries. The static autoHomeConfigured flag and the cached thread
 * pool used for multi-item template creation are state shared by every call.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.analytic.DashboardUtil;
import com.selsario.skywalk.api.controller.annotations.PublicWebMethod;
import com.selsario.skywalk.common.dto.NotificationThresholdConfigurationDto;
import com.selsario.skywalk.common.exception.DaoException;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.jna.Posix;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationThresholdKey;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationThresholdConfiguration;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationThresholdConfigurationServiceHelper;
import com.selsario.skywalk.notificationSystem.events.datasets.folder.FolderEventDataIF;
import com.selsario.skywalk.notificationSystem.events.datasets.folder.FolderEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.folder.FolderEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.subproject.SubProjectEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.subproject.SubProjectEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.subproject.SubProjectEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventTypeIF;
import com.selsario.skywalk.project.aclMigrator.ACLMigratorService;
import com.selsario.skywalk.project.dao.JdbcACLMigrationEntityDao;
import com.selsario.skywalk.project.dto.AutohomeACL;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DatasetSnapshotCount;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.ItViewWizardData;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Purpose;
import com.selsario.skywalk.project.dto.Size;
import com.selsario.skywalk.project.dto.SizeUnit;
import com.selsario.skywalk.project.dto.SpaceUsageThreshold;
import com.selsario.skywalk.project.dto.SpaceUsageThresholdStatus;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.replication.service.CopyService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.activeDirectory.service.ADService;
import com.selsario.skywalk.service.cifsAutoHome.dto.AhConfig;
import com.selsario.skywalk.service.cifsAutoHome.service.AutoHomeService;
import com.selsario.skywalk.service.localUserAccounts.service.LocalUserService;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Folder;
import com.selsario.skywalk.share.dto.SMBOfflineCacheMode;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.share.dto.SubShare;
import com.selsario.skywalk.share.dto.UserGroupQuota;
import com.selsario.skywalk.usageReports.UsageReportUtil;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import com.selsario.solaris.lib.stmf.StmfStatus;
import com.selsario.solaris.lib.sys.ACL;
import com.selsario.solaris.lib.sys.ACLException;
import com.selsario.solaris.lib.sys.UserGroup;
import com.selsario.solaris.lib.sys.jna.ace_t;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Spring bean exposed as a Flex remoting destination; only methods marked RemotingInclude are
 * callable remotely, and Secured lists the authorities each needs. The libzfs handle, logger,
 * commandExecutor, the KB constant and the space helpers used throughout are not declared here, so
 * they come from the BaseZFSService hierarchy.
 */
@Service("subProjectService")
@RemotingDestination
public class SubProjectService extends BaseZFSService implements ISubProjectService {

	@Autowired
	private ProjectService projectService;
	@Autowired
	private DeleteService deleteService;
	@Autowired
	private ACLMigratorService aclMigratorService;
	@Autowired
	private PoolResourceService poolResourceService;
	@Autowired
	private VolumeService volumeService;
	@Autowired
	private AutoHomeService ahService;
	@Autowired
	private ADService adService;
	@Autowired
	private AuthenticationService authService;
	/**
	 * Used by the share-creation path for snapshot schedules and the override flag; clone
	 * promotion goes through snapshotService instead, which has the same type.
	 */
	@Autowired
	private SnapshotService snapService;
	@Autowired
	private HAService haService;
	@Autowired
	private FolderService folderService;
	@Autowired
	private PoolService poolService;
	@Autowired
	private EventCreatorIF eventCreatorIF;

	@Autowired
	private ServiceManager serviceManager;

	@Autowired
	private SnapshotService snapshotService;

	@Autowired
	private SMBService smbService;

	@Autowired
	private ResourceDao resourceDao;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private BaseStmfService baseSTMFService;

	@Autowired
	private CopyService copyService;

	@Autowired
	private NotificationThresholdConfigurationServiceHelper notificationThresholdConfigurationServiceHelper;

	@Autowired
	private NotificationThresholdConfiguration notificationThresholdConfiguration;

	@Autowired
	private LocalUserService localUsrService;
	
  @Autowired
	private UserAccountService userAccountService;

	/**
	 * Purpose value that marks the single autohome share; compared against the share's purpose in
	 * every create, save and delete path.
	 */
	public static final String AH = "Autohome";
	/**
	 * Name of the ZFS user property that stores a dataset's purpose; read when building shares and
	 * volumes and written by gatherAllGeneralShareProperties.
	 */
	public static final String PURPOSE = "com.selsario.zebi:purpose";
	/**
	 * Key of the share list in the maps built by getShareAndVolumeListMap and
	 * getShareAndVolumeMap.
	 */
	public static final String SHARES = "shares";
	/**
	 * Key of the volume list in the same maps.
	 */
	public static final String VOLUMES = "volumes";

	/**
	 * Static, so one value is shared by all instances of the service; seeded after init, refreshed
	 * by getAutoHomeConfiguration and overwritten by setAutoHomeConfigured.
	 */
	private static boolean autoHomeConfigured = false;

	/**
	 * Runs the background worker of createSubProjectWithCount, the only place it is used; a cached
	 * pool creates threads as needed, so concurrent bulk jobs run side by side.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();

	/**
	 * Returns the cached flag without asking the autohome service, so it reflects the last refresh
	 * or explicit set.
	 */
	public boolean isAutohomeConfigured() {
		return autoHomeConfigured;
	}

	/**
	 * Seeds the shared flag from the autohome service once the bean is set up, so
	 * isAutohomeConfigured has a value before any remote call.
	 */
	@PostInitialize
	public void initConfigProps() {
		autoHomeConfigured = ahService.isAutoHomeConfigured();
	}

	/**
	 * Builds an AhConfig from two autohome properties; fields stay unset when a property is
	 * missing or blank.
	 */
	public AhConfig getAhDataset() {
		AhConfig config = new AhConfig();
		String ahDataset = ahService.getAHProp("com.selsario.zebi:ah_dataset");
		if (null != ahDataset && !"".equals(ahDataset.trim())) {
			// datasetName is pool/container/project/autohome dataset
			String[] arr = ahDataset.split("/");
			// The property is split on "/"; for "tank/Local/proj1/home" this gives pool "tank",
			// project "proj1" and dataset "home", skipping the container element. Values with
			// fewer than four parts leave pool, project and dataset unset.
			if (null != arr && arr.length >= 4) {
				config.setPoolName(arr[0]);
				config.setProjectName(arr[2]);
				config.setDatasetName(arr[3]);
			}
		}
		String ahPath = ahService.getAHProp("com.selsario.zebi:ah_path");
		if (null != ahPath && !"".equals(ahPath.trim())) {
			config.setPath(ahPath);
		}

		return config;
	}

	/**
	 * Only overwrites the shared flag; the Share argument is not read. A null Boolean fails when
	 * unboxed, and that exception is caught and logged so the flag keeps its old value.
	 */
	public void setAutoHomeConfigured(Boolean state, Share s) {
		try {
			autoHomeConfigured = state;
		} catch (Exception e) {
			logger.error("Error setting autohome state", e);
		}
	}

	/**
	 * Asks the autohome service again on every call, stores the answer in the shared flag and
	 * returns it under the single key "Autohome", which createSubProject reads back.
	 */
	@RemotingInclude
	@Secured("auth#")
	public Map<String, Boolean> getAutoHomeConfiguration() {
		Map<String, Boolean> resultMap = new HashMap<String, Boolean>();

		autoHomeConfigured = ahService.isAutoHomeConfigured();
		resultMap.put(AH, autoHomeConfigured);
		return resultMap;
	}

	/**
	 * Mutates the given objects and returns nothing: each non-clone is indexed by its dataset
	 * name, and each clone's name is appended to the clone list of the non-clone it was made from,
	 * when that parent is in the same input list. Clones whose parent is absent are ignored; with
	 * duplicate parent names the later entry wins.
	 */
	@Override
	@RemotingInclude
	@Secured("auth#")
	public void populateCloneListOnAllParentSubProjects(List<SubProject> subProjectList) {

		Map<String, SubProject> parentSubProjects = new HashMap<String, SubProject>();
		List<SubProject> clonedSubProjects = new ArrayList<SubProject>();

		// get separate lists
		for (SubProject subProj : subProjectList) {
			if (subProj.isClone())
				clonedSubProjects.add(subProj);
			else
				parentSubProjects.put(subProj.getZfsDataSetName(), subProj);
		}

		for (SubProject clonedSubProj : clonedSubProjects) {
			String origin = clonedSubProj.getOrigin();
			// The origin is a snapshot name; everything before "@" is the parent dataset, so
			// "tank/Local/p1/s1@snap1" maps to "tank/Local/p1/s1". An origin without "@" makes
			// indexOf return -1 and the substring call throw.
			String parentZfsDataSetName = origin.substring(0, origin.indexOf("@"));

			SubProject parentSubProj = null;
			if ((parentSubProj = parentSubProjects.get(parentZfsDataSetName)) != null) {
				parentSubProj.getCloneList().add(clonedSubProj.getZfsDataSetName());
			}
		}
	}

	/**
	 * Returns space figures for one share, or null when opening the dataset or reading its savings
	 * fails; such failures are only logged, so callers store whatever comes back. If the failure
	 * happens after getSpaceSavings, the partly filled object is returned.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("auth#")
	public ZfsObjectSpaceInfo getShareSpaceInfo(Share share) {
		logger.debug("in getShareSpaceInfo for {}/local?{}/{}/{}", share.getPoolName(), share.isLocalDataset(),
				share.getProjectName(), share.getName());
		ZfsObjectSpaceInfo info = null;
		ZFSObject zfsObject = null;
		try {
			zfsObject = libzfs.open(share.getZfsDataSetName());
			info = getSpaceSavings(zfsObject);
			info.setObjectName(share.getName());

			// Thin savings are cleared for shares; volume space info keeps them.
			info.setThinSaving(null);
			if (SubProjectService.AH.equals(share.getPurpose())) {
				info.setNumAutohomeUsers(ahService.getNumAutohomeUsers());
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			// The handle is disposed on every path, including failures, because the finally block
			// always runs.
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
		return info;
	}

	/**
	 * Same as getShareSpaceInfo for a volume: null on failure, handle always disposed, and no
	 * autohome or thin-saving adjustments.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("auth#")
	public ZfsObjectSpaceInfo getLunSpaceInfo(Volume vol) {
		logger.debug("in getLunSpaceInfo for {}/local?{}/{}/{}", vol.getPoolName(), vol.isLocalDataset(),
				vol.getProjectName(), vol.getName());
		ZfsObjectSpaceInfo info = null;
		ZFSObject zfsObject = null;
		try {
			zfsObject = libzfs.open(vol.getZfsDataSetName());
			info = getSpaceSavings(zfsObject);
			info.setObjectName(vol.getName());
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
		return info;
	}

	/**
	 * Keeps the older three-argument form; SMB details are not loaded.
	 */
	public List<SubProject> getLightShareAndVolumeList(Project p, boolean includeDescendants,
			boolean relativeSubshareNames) {
		return getLightShareAndVolumeList(p, includeDescendants, relativeSubshareNames, false);
	}

	/**
	 * Builds lightweight Share and Volume objects with names, pool, project and local flag only,
	 * skipping space info, ACLs and delete marks, which makes it the cheap way to list or count
	 * children. Child datasets that are neither filesystems nor volumes are skipped, and each
	 * child handle is disposed after use.
	 */
	public List<SubProject> getLightShareAndVolumeList(Project project, boolean includeDescendants,
			boolean useRelativeSubshareNames, boolean includeSMBDetails) {
		List<SubProject> l = new ArrayList<SubProject>();

		ZFSObject zfsObject = libzfs.open(project.getZfsDataSetName());
		List<ZFSObject> list = zfsObject.filesystems(includeDescendants);

		for (ZFSObject z : list) {
			String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
			String zfsDatasetName = z.getName();
			if (null != type && "filesystem".equals(type)) {
				// filesystem
				Share s = new Share();
				s.setZfsDataSetName(zfsDatasetName);
				s.setLocalDataset(project.isLocalDataset());

				String shareName = null;
				// Relative names keep the path below the project: for pool "tank", container
				// "Local", project "p1" and dataset "tank/Local/p1/a/b", the prefix
				// "tank/Local/p1/" is cut, giving "a/b". Otherwise only the last component, "b",
				// is used.
				if (useRelativeSubshareNames) {
					String nameUntilProject = project.getPoolName() + "/"
							+ project.getContainerName() + "/" + project.getProjectName() + "/";
					shareName = zfsDatasetName.substring(nameUntilProject.length(), zfsDatasetName.length());
				}
				else {
					shareName = zfsDatasetName.substring(zfsDatasetName.lastIndexOf("/") + 1);
				}

				s.setName(shareName);
				s.setProjectName(project.getProjectName());
				s.setPoolName(project.getPoolName());
				s.setMountPoint(z.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT));

				// SMB details add the sharesmb value, the parsed SMB network ACLs and the stored
				// SMI-S filesystem name.
				if (includeSMBDetails) {
					s.setSharesmb(z.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB));
					ProjectServiceHelper.loadShareObjNetworkACLs(s, null,
							z.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB));
					s.setSmisFilesystemName(z.getUserProperty("com.selsario.zebi:smis_share_fs_name"));
				}

				l.add(s);
			}
			else if (null != type && "volume".equals(type)) {
				// volume case
				Volume vol = new Volume();
				vol.setZfsDataSetName(zfsDatasetName);
				vol.setLocalDataset(project.isLocalDataset());
				String volName = zfsDatasetName.substring(zfsDatasetName.lastIndexOf("/") + 1);
				vol.setName(volName);
				vol.setProjectName(project.getProjectName());
				vol.setPoolName(project.getPoolName());
				l.add(vol);
			}
			z.dispose();
		}
		zfsObject.dispose();
		return l;

	}

	/**
	 * Direct children only, absolute names, no SMB details; used by checkIfSubProjectExists.
	 */
	public List<SubProject> getLightShareAndVolumeList(Project p) {
		return getLightShareAndVolumeList(p, false, false);
	}

	/**
	 * Same listing as the one-argument form, but carrying read or replication authorities for
	 * callers that need the Secured check.
	 */
	@Override
	@AutoForward
	@Secured({ "object#data#read", "method#replication#operate" })
	public List<SubProject> getLightShareAndVolumeListHA(Project p) {
		return getLightShareAndVolumeList(p, false, false);
	}

	/**
	 * Secured pass-through to the four-argument listing.
	 */
	@Override
	@AutoForward
	@Secured({ "object#data#read", "method#replication#operate" })
	public List<SubProject> getLightShareAndVolumeListHA(Project p, boolean includeDescendants,
			boolean relativeSubshareNames, boolean includeSMBDetails) {
		return getLightShareAndVolumeList(p, includeDescendants, relativeSubshareNames, includeSMBDetails);
	}

	/**
	 * Builds a full SubShare for one dataset path. The local flag comes from the container name
	 * being exactly "Local". Properties must be populated before setParentHierarchy runs, because
	 * that method reads the pool, container, project and name that populateShareProperties sets.
	 */
	public SubShare getSubShareByZfsPath(String subShareZfsDatasetName) {
		DatasetPath dp = new DatasetPath(subShareZfsDatasetName);
		ZFSObject zfsObject = libzfs.open(subShareZfsDatasetName);
		SubShare subShare = new SubShare();
		subShare.setZfsDataSetName(subShareZfsDatasetName);
		if ("Local".equals(dp.getContainerName())) {
			subShare.setLocalDataset(true);
		}
		else {
			subShare.setLocalDataset(false);
		}
		// Current mountpoints are fetched so populateShareProperties can tell whether this share's
		// mountpoint is a parent of another.
		Map<String, String> mps = projectService.getCurrentMountpoint();
		populateShareProperties(subShare, dp.getPoolName(), dp.getProjectName(), zfsObject, mps,
				false, dp.getContainerName());
		subShare.setMarkedForDelete(deleteService.isMarkedForDelete(subShare.getZfsDataSetName()));
		subShare.setSpaceInfo(getShareSpaceInfo(subShare));
		setParentHierarchy(subShare, subShareZfsDatasetName);
		zfsObject.dispose();
		return subShare;
	}

	/**
	 * Lists the direct child subshares of a share and then its folders. A Folder argument skips
	 * the ZFS walk and yields folders only. Copy information is looked up once and its task GUIDs
	 * are copied onto every returned item.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("auth#")
	public List<SubProject> getSubSharesAndFolders(Share s) {
		List<SubProject> l = new ArrayList<SubProject>();
		// Mountpoints of the subshares found here are handed to the folder service so the same
		// directories are not listed again as folders.
		Set<String> processedMountPoints = new HashSet<>();
		String copyReceivingTaskGuid = null;
		List<String> copySourceTaskGuids = null;
		boolean fetchedCopyInfo = false;

		SubProject subProject = new SubProject();
		subProject.setZfsDataSetName(s.getZfsDataSetName());
		subProject.setName(s.getName());
		subProject.setProjectName(s.getProjectName());
		subProject.setPoolName(s.getPoolName());
		subProject.setLocalDataset(s.isLocalDataset());
		if (!(s instanceof Folder)) {
			ZFSObject zfsObject = libzfs.open(s.getZfsDataSetName());
			List<ZFSObject> list = zfsObject.filesystems();

			Map<String, String> mps = projectService.getCurrentMountpoint();

			for (ZFSObject z : list) {
				String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
				String zfsDatasetName = z.getName();
				if (null != type && "filesystem".equals(type)) {
					// filesystem case
					SubShare subShare = new SubShare();
					subShare.setZfsDataSetName(zfsDatasetName);
					subShare.setLocalDataset(s.isLocalDataset());
					populateShareProperties(subShare, s.getPoolName(), s.getProjectName(), z, mps, false,
							s.getContainerName());
					subShare.setMarkedForDelete(
							deleteService.isMarkedForDelete(subShare.getZfsDataSetName()));
					subShare.setSpaceInfo(getShareSpaceInfo(subShare));
					setParentHierarchy(subShare, zfsDatasetName);

					processedMountPoints.add(subShare.getMountPoint());

					try {
						// The copy lookup uses the name before the first "/", e.g. "a/b" becomes
						// "a". The flag is set even when the lookup throws, so a failure is not
						// retried and the GUIDs stay null for every item.
						if (!fetchedCopyInfo) {
							subProject.setName(StringUtils.substringBefore(subProject.getName(), "/"));
							this.copyService.populateCopyInfo(subProject);
							copyReceivingTaskGuid = subProject.getCopyReceivingTaskGuid();
							copySourceTaskGuids = subProject.getCopySourceTaskGuids();
						}
						fetchedCopyInfo = true;
					} catch (Exception e) {
						logger.warn("Error populating the copy status of dataset: '{}'", s.getName(), e);
						fetchedCopyInfo = true;
					} finally {
						subShare.setCopyReceivingTaskGuid(copyReceivingTaskGuid);
						subShare.setCopySourceTaskGuids(copySourceTaskGuids);
					}

					l.add(subShare);
				}
				z.dispose();
			}
			zfsObject.dispose();
		}

		// Folders are listed for both Share and Folder arguments; for a Folder the copy lookup
		// below uses its parent subproject name instead of its own.
		List<Folder> folderList = folderService.getChildren(s, processedMountPoints);

		for (Folder folder : folderList) {
			try {
				if (!fetchedCopyInfo) {
					if (s instanceof Folder) {
						subProject.setName(s.getParentSubProject());
					} else {
						subProject.setName(StringUtils.substringBefore(subProject.getName(), "/"));
					}
					this.copyService.populateCopyInfo(subProject);
					copyReceivingTaskGuid = subProject.getCopyReceivingTaskGuid();
					copySourceTaskGuids = subProject.getCopySourceTaskGuids();
				}
				fetchedCopyInfo = true;
			} catch (Exception e) {
				logger.warn("Error populating the copy status of dataset: '{}'", s.getName(), e);
				fetchedCopyInfo = true;
			} finally {
				// Runs whether the copy lookup succeeded or not, so every folder gets project,
				// local flag and parent subproject from the wrapper object, plus whatever GUIDs
				// were obtained.
				folder.setProjectName(subProject.getProjectName());
				folder.setLocalDataset(subProject.isLocalDataset());
				folder.setParentSubProject(subProject.getName());
				folder.setCopyReceivingTaskGuid(copyReceivingTaskGuid);
				folder.setCopySourceTaskGuids(copySourceTaskGuids);
			}
		}
		l.addAll(folderList);
		return l;
	}

	/**
	 * Needs the share's pool, container, project and name already set. Example: for
	 * "tank/Local/p1/a/b/c" with name "c", cutting "tank/Local/p1/" leaves "a/b/c", and dropping
	 * the name and its slash leaves "a/b". The dataset must sit at least one level below the
	 * project; for "tank/Local/p1/c" the end index would be -1 and substring throws.
	 */
	private void setParentHierarchy(SubShare subShare, String zfsDatasetName) {
		String poolName = subShare.getPoolName();
		String projectName = subShare.getProjectName();
		String containerName = subShare.getContainerName();
		String subShareName = subShare.getName();
		// compute parent hierarchy
		String baseHierarchy = poolName + "/" + containerName + "/" + projectName + "/";
		String parentHierarchy = zfsDatasetName.substring(baseHierarchy.length(),
				zfsDatasetName.length());
		parentHierarchy = parentHierarchy.substring(0,
				parentHierarchy.length() - subShareName.length() - 1);
		subShare.setParentHierarchy(parentHierarchy);
	}

	/**
	 * Wraps the single result in a list so the list-based indicator helper can fill it, then
	 * returns that same object.
	 */
	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public SubProject getSubProjectWithIndicators(String path) {
		List<SubProject> subProjectList = new ArrayList<>();
		SubProject subProject = getSubProject(path);
		if (null == subProject) {
			return subProject;
		}
		subProjectList.add(subProject);
		populateSubProjectIndicators(subProjectList);
		return subProjectList.get(0);

	}

	/**
	 * Resolves a dataset path to a Share, SubShare or Volume with space info. A filesystem whose
	 * dataset name contains "/" is treated as a subshare and rebuilt through getSubShareByZfsPath;
	 * any other filesystem becomes a Share. Volume build errors and any other dataset type end in
	 * a ZebiException naming the path, so this method never returns null.
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@RemotingInclude
	@Secured("auth#")
	public SubProject getSubProject(String path) {
		DatasetPath datasetPath = new DatasetPath(path);
		Project p = new Project(datasetPath);

		ZFSObject z = null;
		SubProject subProject = null;
		try {
			z = libzfs.open(datasetPath.getDatasetPath());
			String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
			String zfsDatasetName = z.getName();
			if (null != type && "filesystem".equals(type)) {
				// filesystem case
				if (datasetPath.getDatasetName().contains("/")) {
					subProject = getSubShareByZfsPath(path);
				}
				else {
					Map<String, String> mps = projectService.getCurrentMountpoint();
					Share s = new Share();
					s.setZfsDataSetName(zfsDatasetName);
					s.setLocalDataset(p.isLocalDataset());
					populateShareProperties(s, p.getPoolName(), p.getProjectName(), z, mps, false,
							p.getContainerName());
					s.setSpaceInfo(getShareSpaceInfo(s));
					s.setMarkedForDelete(
							deleteService.isMarkedForDelete(s.getZfsDataSetName()));
					subProject = s;
				}
			}
			else if (null != type && "volume".equals(type)) {
				// volume case
				try {
					Volume vol = generateVolume(p, z, zfsDatasetName);
					vol.setSpaceInfo(getLunSpaceInfo(vol));
					subProject = vol;
				} catch (Exception e) {
					// Wraps any volume build failure, including a missing LU name from
					// getZfsLuName, as an invalid path error.
					throw new ZebiException(path + " is an invalid dataset path", e);
				}
			}
		} finally {
			if (z != null) {
				z.dispose();
			}
		}
		if (null == subProject) {
			throw new ZebiException(path + " is an invalid dataset path");
		}

		// A snapshot part of the path is kept on the result as its manual snapshot name, so
		// callers can tell which snapshot was asked for.
		if (datasetPath.getSnapshotName() != null) {
			subProject.setManualSnapshotName(datasetPath.getSnapshotName());
		}

		return subProject;
	}

	/**
	 * Full share properties and delete marks, but no space info; volumes whose build throws are
	 * logged and left out instead of failing the whole list.
	 */
	@Override
	@AutoForward
	@Secured({ "object#data#read", "method#replication#operate" })
	public List<SubProject> getShareAndVolumeList(Project p, boolean includeDescendants,
			boolean relativeSubshareNames) {
		logger.debug("Parent name: {}/{}", p.getPoolName(), p.getProjectName());

		List<SubProject> l = new ArrayList<SubProject>();
		ZFSObject zfsObject = libzfs.open(p.getZfsDataSetName());
		List<ZFSObject> list = zfsObject.filesystems(includeDescendants);

		// Fetched once before the loop, not per child, because every share is checked against the
		// same mountpoint map.
		Map<String, String> mps = projectService.getCurrentMountpoint();
		for (ZFSObject z : list) {
			String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
			String zfsDatasetName = z.getName();
			if (null != type && "filesystem".equals(type)) {
				// filesystem
				Share s = new Share();
				s.setZfsDataSetName(zfsDatasetName);
				s.setLocalDataset(p.isLocalDataset());
				populateShareProperties(s, p.getPoolName(), p.getProjectName(), z, mps,
						relativeSubshareNames, p.getContainerName());
				s.setMarkedForDelete(deleteService.isMarkedForDelete(s.getZfsDataSetName()));
				l.add(s);
			}
			else if (null != type && "volume".equals(type)) {
				Volume vol = null;
				try {// volume case
					vol = generateVolume(p, z, zfsDatasetName);
				} catch (Exception e) {
					// The child handle is disposed before continue, since the dispose at the end
					// of the loop body is skipped on this path.
					logger.warn("Invalid volume (luname) " + z.getName(), e);
					z.dispose();
					continue;
				}
				l.add(vol);
			}
			z.dispose();
		}
		zfsObject.dispose();
		return l;
	}

	/**
	 * Collects volumes project by project using the light project list, so per-project rules from
	 * getVolumeList(Project) apply, including skipping volumes that fail to build.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public List<SubProject> getVolumeList(Pool pool) {
		List<SubProject> l = new ArrayList<SubProject>();
		List<Project> projects = projectService.getLightProjectList(pool);
		for (Project p : projects) {
			l.addAll(getVolumeList(p));
		}
		return l;
	}

	/**
	 * Direct children only; each volume also gets LUN space info. Children that are not volumes
	 * are only disposed.
	 */
	@Override
	@AutoForward
	public List<Volume> getVolumeList(Project p) {
		List<Volume> l = new ArrayList<Volume>();
		ZFSObject zfsObject = libzfs.open(p.getZfsDataSetName());
		List<ZFSObject> list = zfsObject.filesystems();
		for (ZFSObject z : list) {
			String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
			if (null != type && "volume".equals(type)) {
				// volume case
				Volume vol = null;
				try {
					vol = generateVolume(p, z, z.getName());
					vol.setSpaceInfo(getLunSpaceInfo(vol));
				} catch (Exception e) {
					logger.warn("Invalid volume (luname) " + z.getName(), e);
					z.dispose();
					continue;
				}
				l.add(vol);
			}
			z.dispose();
		}
		zfsObject.dispose();
		return l;
	}

	/**
	 * Lists shares of every project in the pool with names relative to the project, mountpoint,
	 * space info and SMB network ACLs. A share whose setup throws is logged and left out.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public List<SubProject> getShareList(Pool pool) {
		List<SubProject> l = new ArrayList<SubProject>();
		List<Project> projects = projectService.getLightProjectList(pool);
		for (Project p : projects) {
			ZFSObject zfsObject = libzfs.open(p.getZfsDataSetName());
			List<ZFSObject> list = zfsObject.filesystems();

			for (ZFSObject z : list) {
				String zfsDatasetName = z.getName();
				String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
				if (null != type && "filesystem".equals(type)) {
					// filesystem
					Share s = new Share();
					try {
						s.setZfsDataSetName(zfsDatasetName);
						String shareName = null;

						String nameUntilProject = p.getPoolName() + "/"
								+ p.getContainerName() + "/" + p.getProjectName() + "/";
						shareName = zfsDatasetName.substring(nameUntilProject.length(),
								zfsDatasetName.length());

						s.setName(shareName);
						s.setMountPoint(z.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTPOINT));
						s.setSpaceInfo(getShareSpaceInfo(s));
						ProjectServiceHelper.loadShareObjNetworkACLs(s, null,
								z.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SHARESMB));

					} catch (Exception e) {
						logger.warn("Invalid share name " + z.getName(), e);
						z.dispose();
						continue;
					}
					l.add(s);
				}
				z.dispose();
			}
			zfsObject.dispose();
		}
		return l;
	}

	/**
	 * Direct children, absolute names; the two-flag overload does the work.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#read", "method#replication#operate" })
	public List<SubProject> getShareAndVolumeList(Project p) {
		return getShareAndVolumeList(p, false, false);
	}

	/**
	 * Adds pool indicators to every entry of both lists returned by getShareAndVolumeListMap.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public Map<String,List<SubProject>> getShareAndVolumeListMapWithIndicators(Project p) {

		Map<String, List<SubProject>> resMap = getShareAndVolumeListMap(p);
		for (Map.Entry<String, List<SubProject>> entry : resMap.entrySet()) {
			populateSubProjectIndicators(entry.getValue());
		}
		return resMap;
	}

	/**
	 * Returns a map with exactly two keys, "shares" and "volumes". Shares marked for delete skip
	 * the full property, space and copy load and only try to read their GUID. Copy info failures
	 * are logged and the dataset is still listed, but a volume whose build or space lookup throws
	 * is left out.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public Map<String,List<SubProject>> getShareAndVolumeListMap(Project p) {
		logger.debug("Parent name: {}/{}", p.getPoolName(), p.getProjectName());

		Map<String, List<SubProject>> resMap = new HashMap<String, List<SubProject>>();
		List<SubProject> shareList = new ArrayList<SubProject>();
		List<SubProject> volumeList = new ArrayList<SubProject>();
		ZFSObject zfsObject = libzfs.open(p.getZfsDataSetName());
		Map<String, String> mps = projectService.getCurrentMountpoint();
		List<ZFSObject> list = zfsObject.filesystems();
		for (ZFSObject z : list) {
			String zfsDatasetName = z.getName();
			String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
			if (null != type && "filesystem".equals(type)) {
				// filesystem
				String canMount = z.getZfsProperty(zfs_prop_t.ZFS_PROP_CANMOUNT);
				logger.debug("can mount {}", canMount);
				if (null != canMount && "off".equals(canMount)) {
					String purpose = z.getUserProperty(PURPOSE);
					logger.debug("purpose {}", purpose);
				}

				Share s = new Share();
				s.setZfsDataSetName(zfsDatasetName);
				s.setLocalDataset(p.isLocalDataset());
				s.setPoolName(p.getPoolName());
				s.setProjectName(p.getProjectName());

				String shareName = z.getName();

				shareName = shareName.substring(shareName.lastIndexOf("/") + 1);

				s.setName(shareName);
				boolean markedForDelete = deleteService.isMarkedForDelete(s.getZfsDataSetName());
				s.setMarkedForDelete(markedForDelete);
				if (!markedForDelete) {
					populateShareProperties(s, p.getPoolName(), p.getProjectName(), z, mps, false,
							p.getContainerName());
					s.setSpaceInfo(getShareSpaceInfo(s));
					try {
						this.copyService.populateCopyInfo(s);
					} catch (Exception e) {
						logger.warn("Error populating the copy status of dataset: '{}'", s.getName(), e);
					}
				}
				else {
					// Best effort: a missing or unreadable GUID is swallowed and the share is
					// listed without it.
					try {
						s.setGuid(z.getUserProperty("com.selsario.zebi:guid"));
					} catch (Exception e) {
					}
				}
				shareList.add(s);
			}
			else if (null != type && "volume".equals(type)) {
				// volume case
				Volume vol = null;
				try {
					vol = generateVolume(p, z, zfsDatasetName);
					vol.setSpaceInfo(getLunSpaceInfo(vol));
					try {
						this.copyService.populateCopyInfo(vol);
					} catch (Exception e) {
						logger.warn("Error populating the copy status of dataset: '{}'", vol.getName(), e);
					}
				} catch (Exception e) {
					logger.warn("Invalid volume (luname) " + z.getName(), e);
					z.dispose();
					continue;
				}
				volumeList.add(vol);
			}
			z.dispose();
		}
		resMap.put(SHARES, shareList);
		resMap.put(VOLUMES, volumeList);
		zfsObject.dispose();
		return resMap;
	}

	/**
	 * Populates indicator information of each subproject.
	 * @param subProjects subprojects to populate
	 */
	private void populateSubProjectIndicators(List<SubProject> subProjects) {
		subProjects.forEach(
				subProject -> subProject.setIndicatorList(poolService.getIndicators(subProject.getZfsDataSetName())));
	}

	/**
	 * Filters projects by name, where "*" matches every project and any other value must equal the
	 * project name exactly. Uses the full project list rather than the light one.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "method#role#update_authority", "method#admin#update_authority", "method#data#read" })
	public List<SubProject> getShareAndVolumeList(Pool poolFilter, Project projectFilter) {
		logger.debug("Filter name: {}/{}", poolFilter.getPoolName(), projectFilter.getProjectName());

		List<SubProject> l = new ArrayList<SubProject>();

		List<Project> projectList = projectService.getProjectList(poolFilter);
		Map<String, String> mps = projectService.getCurrentMountpoint();
		for (Project project : projectList) {
			if (!projectFilter.getProjectName().equals("*")
					&& !projectFilter.getProjectName().equals(project.getProjectName())) {
				continue;
			}
			ZFSObject zfsObject = libzfs.open(project.getZfsDataSetName());
			List<ZFSObject> list = zfsObject.filesystems();
			for (ZFSObject z : list) {
				String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
				String zfsDatasetName = z.getName();
				if (null != type && "filesystem".equals(type)) {
					Share s = new Share();
					s.setZfsDataSetName(zfsDatasetName);
					populateShareProperties(s, project.getPoolName(), project.getProjectName(), z, mps,
							false, project.getContainerName());
					s.setMarkedForDelete(deleteService.isMarkedForDelete(s.getZfsDataSetName()));

					l.add(s);
				}
				else if (null != type && "volume".equals(type)) {
					// volume case
					Volume vol = null;
					try {
						vol = generateVolume(project, z, zfsDatasetName);
					} catch (Exception e) {
						logger.warn("Invalid volume (luname) " + z.getName(), e);
						z.dispose();
						continue;
					}
					l.add(vol);
				}

				z.dispose();
			}
			zfsObject.dispose();
		}
		return l;

	}

	/**
	 * Passes the ACL list straight to the autohome service; no validation happens here.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public void saveAutohomeAclsOfShare(Share s) {
		// save autohome Acls.
		ArrayList<AutohomeACL> autohomeAclList = s.getAutohomeAclList();
		ahService.saveAutohomeAcls(autohomeAclList);
	}

	/**
	 * Fills the given share with autohome state and returns the same object. Workgroup mode is set
	 * unless an AD configuration exists with join mode "DOMAIN", and the enabled flag is stored as
	 * the strings "on" or "off".
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public Share getAutohomeInfo(Share s) {
		boolean autohomeEnabled = ahService.isAutoHomeConfigured();
		ArrayList<AutohomeACL> autohomeAclList = ahService.getAutohomeAclList();
		ActiveDirectory ad = adService.getCurrentActiveDirectoryConfig();
		if (ad != null && "DOMAIN".equals(ad.getJoinMode()))
			s.setWorkgroupMode(false);
		else
			s.setWorkgroupMode(true);
		if (autohomeEnabled)
			s.setAutohomeEnabled("on");
		else
			s.setAutohomeEnabled("off");
		s.setAutohomeAclList(autohomeAclList);
		return s;
	}

	/**
	 * Returns "success" or a user-facing message instead of throwing. Steps run in order: SMB must
	 * be configured, general properties are saved, the autohome config is saved with the share's
	 * mountpoint, the ACL list is cut down, and for a new share a default autohome ACL is stored.
	 * The shared flag is set true only when every step returns.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public String createAutohomeShare(Share s) {

		if (!adService.isCIFSConfigured()) {
			return "Please configure SMB either in Domain or Workgroup mode before trying to create autohome share.";
		}

		ActiveDirectory ad = adService.getCurrentActiveDirectoryConfig();
		String message = saveGeneralPropertiesOfShare(s);
		if (!"success".equals(message)) {
			setAutoHomeConfigured(false, s);
			return message;
		}
		message = ahService.saveAutoHomeConfig(s.getMountPoint());
		// When the autohome config cannot be saved for a new share, the flag is cleared and the
		// just-created dataset is destroyed, so no half-made autohome share remains; on edit the
		// dataset is kept.
		if (!"success".equals(message)) {
			if (!s.isEdit()) {
				setAutoHomeConfigured(false, s);
				destroyDataset(s.getZfsDataSetName());
			}
			return message;
		}

		ArrayList<UserACL> userAclList = getAclListForShares(s);
		ArrayList<UserACL> requiredACLList = new ArrayList<UserACL>();
		// Only Owner and Everyone entries are kept; Everyone entries get the fixed value set here
		// before the list is written back to the share.
		for (UserACL acl : userAclList) {
			String aclType = acl.getAclType();
			if (null != aclType && aclType.equals("Owner")) {
				requiredACLList.add(acl);
			}
			else if (null != aclType && aclType.equals("Everyone")) {
				acl.setAclVal(1179816);
				requiredACLList.add(acl);
			}
		}
		s.setAclList(requiredACLList);

		saveUserAclsOfShare(s);

		// For a new share the autohome ACL starts with one Everyone/Allow entry scoped to the AD
		// domain name in DOMAIN mode, otherwise to the workgroup name.
		if (!s.isEdit()) {
			String domainOrWorkgroup = null;

			if ("DOMAIN".equals(ad.getJoinMode()))
				domainOrWorkgroup = ad.getDomainName();
			else
				domainOrWorkgroup = ad.getWorkgroup();

			ArrayList<AutohomeACL> aclList = new ArrayList<AutohomeACL>();
			AutohomeACL ahAcl = new AutohomeACL();
			ahAcl.setAclType("Everyone");
			ahAcl.setAclMode("Allow");
			ahAcl.setDomainOrWorkgroup(domainOrWorkgroup);
			aclList.add(ahAcl);
			ahService.saveAutohomeAcls(aclList);
		}
		setAutoHomeConfigured(true, s);
		return "success";
	}

	/**
	 * Enables autohome for the share's mountpoint; the shared flag is left unchanged.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public void enableAutohome(Share s) {
		ahService.enableAutohome(s.getMountPoint());
	}

	/**
	 * Disables autohome for the share's mountpoint; the shared flag is left unchanged.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public void disableAutohome(Share s) {
		ahService.disableAutohome(s.getMountPoint());
	}

	/**
	 * Remote entry point that always sends the create or modify event.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public String saveGeneralPropertiesOfShare(Share s) {
		return saveGeneralShareProperties(s, true);
	}

	/**
	 * Remote entry point letting the caller turn the create or modify event off.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public String saveGeneralPropertiesOfShare(Share s, boolean notify) {
		return saveGeneralShareProperties(s, notify);
	}

	/**
	 * Creates or edits a share filesystem depending on isEdit. Any exception inside the main block
	 * is caught and returned as "Error while saving: <name>. Reason: <message>", so callers must
	 * compare the result with "success". Event sending afterwards cannot change the result.
	 */
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public String saveGeneralShareProperties(Share s, boolean notify) {
		boolean isSubShare = false;
		if (s instanceof SubShare)
			isSubShare = true;

		// Fills in the computed mountpoint when it is not overridden; this must come before
		// gathering properties, which read getMountPoint.
		adjustShareMountpoint(s);
		boolean autohome = SubProjectService.AH.equals(s.getPurpose());
		
		if (!autohome) { // If purpose is AH we need to enforce the setting of a valid mountpoint.
			// Clears the override flag when the UI value equals the computed path, so such a share
			// ends up inheriting its mountpoint.
			fixMountpointOverride(s);
		}

		HashSet<String> inheritedProps = new HashSet<String>();
		// After this call every general property is either in the map with an explicit value or in
		// inheritedProps to be inherited; on edit "mountpoint" can be in both and the code below
		// decides which one wins.
		Map<String, String> properties = gatherAllGeneralShareProperties(s, inheritedProps);
		String message = "success";
		boolean optimalBlockSize = true;
		try {
			// A false result does not stop the save; it only selects the non-optimal block size
			// event for a new share.
			optimalBlockSize = this.projectService.validateBlockSize(s.getZfsDataSetName(),
					s.getRecordSize(), s.isForceRecordSize(), s.isOverrideDedup(),
					s.getDedup(), s.isEdit(),
					s.isOverrideRecordSize());
			// Enabling both NFS and SMB while SMB3 is on is refused; the thrown exception is
			// caught below and returned as the error message.
			if (s.isNFSEnabled() && (s.isSMBEnabled() && smbService.isSMB3Enabled())) {
				if (s.isEdit()) {
					message = "Can't save share as 'SMB-3' is Enabled and both SMB and NFS are set enabled in Share.";
				} else {
					message = "Can't create share as 'SMB-3' is Enabled and both SMB and NFS are set enabled in Share.";
				}
				throw new ZebiException(message);
			}

			if (s.isEdit()) {
				ZFSObject share = libzfs.open(s.getZfsDataSetName());
				ZFSFileSystem fs = (ZFSFileSystem) share;
				try {
				// An overridden compression is derived from the pool, the requested class and
				// value, and the current value; otherwise compression is inherited.
				if (s.isOverrideCompression()) {
					String currentCompression = share.getZfsProperty(zfs_prop_t.ZFS_PROP_COMPRESSION);
					s.setCompression(
							projectService.deriveCompressionAlgorithm(s.getPoolName(), s.getCompressionClass(),
									s.getCompression(), currentCompression));
					properties.put("compression", s.getCompression());
				}
				else {
					inheritedProps.add("compression");
				}

				// share edit case
				boolean mountpointChanged = false;
				boolean nbMandChanged = false;
				logger.debug("Mountpoint obtained as {} {}", properties.get("mountpoint"),
						fs.getMountPoint().toString());
				// Three cases, checked in order: an overridden mountpoint that differs is
				// validated as a new path; an inherited one that differs is validated against the
				// parent and removed from the map so inheritance sets it; only when neither
				// applies is a nbmand change looked for.
				if (!fs.getMountPoint().toString().equals(properties.get("mountpoint"))
						&& s.isOverrideMountPoint()) {
					logger.debug("Share mountpoint is overriden");
					String newMntPoint = properties.get("mountpoint");
					ProjectServiceHelper.validateMountpoint(newMntPoint, projectService,
							isSubShare, fs.getMountPoint().toString());
					mountpointChanged = true;
				}
				else if (!fs.getMountPoint().toString().equals(properties.get("mountpoint"))
						&& inheritedProps.contains("mountpoint")) {
					logger.debug("The mountpoint of share and subshare needs to be inherited from project or share/subshare respectively.");
					ProjectServiceHelper.validateMountpointUsingParent(s, libzfs,
							projectService, fs.getMountPoint().toString());
					properties.remove("mountpoint");
					mountpointChanged = true;
				}

				// NBMAND property has changed which requires forcing remount of
				// share over prtocol if its already shared.
				else if (ProjectServiceHelper.isNBMandChanged(s, share)) {
					logger.debug("NBMAND property has changed hence forcing remount of share");
					nbMandChanged = true;
				}

				// A mountpoint change is refused while the dataset is shared over NFS or SMB; the
				// exception becomes the returned error message.
				if (ProjectServiceHelper.isDatasetSharedOverNFSOrCIFS(share)
						&& mountpointChanged == true) {
					throw new Exception(
							"Dataset has been shared over smb or nfs. Please unshare before attempting to change the mountpoint.");
				}
				// nbmand only takes effect on remount, so an SMB-shared filesystem is unmounted,
				// updated, remounted and shared again. An NFS-only share is refused; an unshared
				// one simply gets nbmand through setProperties below.
				if (nbMandChanged == true) {
					String sharedOverCIFS = share.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
					String sharedOverNFS = share.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
					if (null != sharedOverCIFS && !"off".equals(sharedOverCIFS)) {
						fs.unmount(true);
						share.setProperty("nbmand", s.getNbmand());
						fs.mount(true);
						fs.share();
					}
					else if (null != sharedOverNFS && !"off".equals(sharedOverNFS)) {
						throw new Exception(
								"Dataset has been shared only over nfs but not smb, mandatory locking(NBMAND) cannot be changed."
										+ " Please use SMB protocol with NBMAND.");
					}
				}
				// The filesystem is unmounted before the new mountpoint is set; if unmount fails
				// it is remounted and the error passed on. Without a change, mountpoint and
				// canmount are removed so setProperties leaves them alone.
				if (mountpointChanged) {
					try {
						fs.unmount(true);
					} catch (Exception e) {
						fs.mount(true);
						throw e;
					}
				}
				else {
					properties.remove("mountpoint");
					properties.remove("canmount");
				}
				// Explicit values are set first and inherited ones reset after, so a property in
				// the inherit set ends up inherited.
				share.setProperties(properties);
				if (inheritedProps.size() > 0) {
					ProjectServiceHelper.inheritProperties(share, inheritedProps, s);
				}
				// Remounts at the new mountpoint only after the properties are in place.
				if (mountpointChanged) {
					fs.mount(true);
				}

				// For the autohome share the per-user quota is carried over through the helper
				// after the properties change.
				if (autohome) {
					ProjectServiceHelper.migrateAHUserQuotaValue(share, s, ahService,
							adService);
				}

				// set space usage threshold
				setShareSpaceUsageThresholdProperties(s);
				logger.debug("ProjectService: Share: {} properties changed", s.getName());
				} finally {
					// share and fs are the same object, so this single dispose frees the handle on
					// success and failure.
					fs.dispose();
				}
			}
			else {
				// share create case
				if (projectService.checkIfDatasetExists(s.getZfsDataSetName())) {
					throw new ZebiException("A share/volume with the same name already exists.",
							ZebiErrorCode.EZEBI_RESOURCE_EXIST);
				}
				// A subshare whose mountpoint directory already exists on disk is refused, as is a
				// CIFS display name already used for a new shared share.
				validateIfFolderAlreadyExistsForSubshare(s);
				validateCIFSDisplayName(s);

				// autohome properties to be set at creation
				if (autohome) {
					properties.put("mountpoint", s.getMountPoint());
				}

				// With no explicit mountpoint the path that would be inherited from the parent is
				// validated instead.
				if (properties.get("mountpoint") != null) {
					// use mount point string value if its available
					ProjectServiceHelper.validateMountpoint(properties.get("mountpoint"),
							projectService, isSubShare, null);
				}
				else {
					// inhert mount point property from
					// parent.
					ProjectServiceHelper.validateMountpointUsingParent(s, libzfs,
							projectService, null);
				}
				if (s.isOverrideCompression()) {
					s.setCompression(
							projectService.deriveCompressionAlgorithm(s.getPoolName(), s.getCompressionClass(),
									s.getCompression(), null));
					properties.put("compression", s.getCompression());
				}
				if (!StringUtil.isEmpty(s.getSmisFilesystemName())) {
					properties.put("com.selsario.zebi:smis_share_fs_name", s.getSmisFilesystemName());
				}
				logger.debug("ProjectService: Trying to create this path: {}",
						s.getZfsDataSetName());
				// The filesystem is created with all gathered properties in one call and then
				// mounted, so the CIFS, NFS and ACL steps below can work on a mounted path.
				ZFSObject newShare = libzfs.create(s.getZfsDataSetName(), ZFSType.FILESYSTEM,
						properties);
				ZFSFileSystem fs = (ZFSFileSystem) newShare;
				fs.mount();
				fs.dispose();
				logger.debug("ProjectService: Share created: {}", s.getName());
				boolean shareCreation = true;
				// Passing true keeps the CIFS and NFS savers from sending their own ACL-modified
				// events during creation.
				saveCIFSPropertiesOfShare(s, shareCreation);
				saveNFSPropertiesOfShare(s, shareCreation);
				// Non-autohome shares are handed to nobody and get the requested ACLs; the
				// autohome share's ACLs are set later by createAutohomeShare.
				if (!autohome) {
					chownShareToNobody(s); // set owner as nobody
					saveUserAclsOfShare(s);
				}
				if (autohome) {
					setAutoHomeConfigured(true, s);
				}

				// Applying per dataset snapshot rule, if needed
				if (s.isOverrideProjectSnapshotSettings()) {
					if (s.getSnapshotScheduleList() != null) {
						for (SnapshotSchedule schedule : s.getSnapshotScheduleList()) {
							schedule.setId(null);
						}
						snapService.saveSnapshotSchedulesOfSubProjectOps(s.getSnapshotScheduleList(),
								s);
					} else {
						// Handle the case where no schedules are sent from UI
						snapService.createDefaultSnapshotRules(s);
					}
					// Now setting the override property
					snapService.setSnapshotRuleOverrideOps(s, true);
				}
			}
		} catch (Exception e) {
			message = "Error while saving: " + s.getName() + ". Reason: " + e.getMessage();
			logger.error(message, e);
			return message;
		}

		// The event carries space usage read before the share is reloaded through getSubProject,
		// so its data reflects what is now stored. Reassigning s only affects this method; event
		// failures are logged and the save still reports success.
		if (notify) {
			try {
				ZfsObjectSpaceInfo spaceInfo = getShareSpaceInfo(s);
				SubProjectUsageStat subProjectUsageStat = new SubProjectUsageStat();
				UsageReportUtil.setSubProjectUsageValues(subProjectUsageStat, spaceInfo, s, null, null);
				ShareEventTypeIF shareEventTypeIF;
				if (!s.isEdit()) {
					if (optimalBlockSize) {
						shareEventTypeIF = ShareEventTypeIF.SHARE_CREATED_SUCCESSFULLY;
					}
					else {
						shareEventTypeIF = ShareEventTypeIF.SHARE_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE;
					}
				}
				else {
					shareEventTypeIF = ShareEventTypeIF.SHARE_MODIFIED;
				}
				s = (Share) getSubProject(s.getZfsDataSetName());
				ShareEventData shareEventData = new ShareEventData(s, subProjectUsageStat);

				String shareName = s.getName();
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				String shareTitle = shareName + " [ " + s.getZfsDataSetName() + "]";
				eventDescriptionParameters.put("<share_name>", shareTitle);

				String targetEntity = s.getZfsDataSetName();
				EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
						targetEntity, "sub-project-service", eventDescriptionParameters);
				this.eventCreatorIF.createAndSendEvent(ShareEventIF.class, shareEventTypeIF, eventGeneralData,
						shareEventData);
			} catch (Exception e) {
				logger.error("error in triggering the share create/modify event");
				logger.debug("error in triggering the share create/modify event", e);
			}
		}

		return message;
	}

	/**
	 * Deletes the space usage threshold rules of the share if they were switched off,
	 * otherwise saves the configured thresholds.
	 * @param s dataset
	 */
	public void setShareSpaceUsageThresholdProperties(Share s) {
		// Three cases: a threshold that was configured and is now off deletes the stored rules; a
		// threshold that is on is upserted; anything else, including a null threshold, changes
		// nothing. "Configured" here means a warning entry exists for the dataset path.
		if (isSpaceUsageThresholdConfigured(s, s.getZfsDataSetName()) && null != s.getSpaceUsageThreshold()
				&& !s.getSpaceUsageThreshold().isConfigured()) {
			// previously configured, now OFF, delete threshold rules from db
			deleteSpaceUsageThresholdRules(s, s.getSpaceUsageThreshold());
			logger.trace("set space threshold disabled");
		}
		else if (null != s.getSpaceUsageThreshold() && s.getSpaceUsageThreshold().isConfigured()) {
			// update values in db
			SpaceUsageThreshold spaceThreshold = s.getSpaceUsageThreshold();
			logger.trace("Set space threshold enabled, critical:{} warn:{} enabled:{}",
					spaceThreshold.getConfiguredCriticalThreshold(), spaceThreshold.getConfiguredWarningThreshold(),
					spaceThreshold.isConfigured());
			saveSpaceUsageThreshold(s, s.getSpaceUsageThreshold());
		}
	}
	
	/**
	 * Writes only the quota: e.g. quota 10 with metric "G" becomes "10G", and a disabled quota
	 * becomes "none". The map always holds the quota, so the isEmpty check always passes. Failures
	 * are rethrown as a RuntimeException with the cause message.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public void saveReplicaPropertiesOfShare(Share s) {
		Map<String, String> properties = new HashMap<String, String>();
		ZFSObject share = null;

		if (s.isQuotaEnabled()) {
			properties.put("quota", s.getQuota() + s.getQuotaMetric());
		}
		else {
			properties.put("quota", "none");
		}
		if (!properties.isEmpty()) {
			try {
				share = libzfs.open(s.getZfsDataSetName());
				share.setProperties(properties);
			} catch (Exception e) {
				// throw exception when there was property
				// change but failed to set properties
				String message = "Error setting share properties. error:" + e.getMessage();
				throw new RuntimeException(message);
			} finally {
				if (share != null) {
					share.dispose();
				}
			}
		}
	}

	/**
	 * Applies only to SubShare instances; a plain share is not checked.
	 */
	private void validateIfFolderAlreadyExistsForSubshare(Share s) {
		if (s instanceof SubShare) {
			String mountpoint = s.getMountPoint();
			File f = new File(mountpoint);
			if (f.exists()) {
				throw new ZebiException("A folder with the same name already exists.",
						ZebiErrorCode.EZEBI_RESOURCE_EXIST);
			}
		}
	}

	/**
	 * Runs only on create with the SMB override on and a non-blank display name. The sharing
	 * string comes from the SMB network ACLs, or the raw sharesmb value when that is blank; a
	 * share that stays "off" is not checked.
	 */
	private void validateCIFSDisplayName(Share s) {
		String cifsDisplayName = s.getCifsDisplayName();
		if (s.isOverrideSharesmb()
				&& !s.isEdit()
				&& null != cifsDisplayName
				&& !"".equals(cifsDisplayName.trim())) {
			String shareSMBString;
			// check if cifs display name is in use
			shareSMBString = ACLParseHelper.getNetworkSharingString(s.getSmbNetworkACLList(), "CIFS");
			if (StringUtil.isWhite(shareSMBString))
				shareSMBString = s.getSharesmb();
			if (!"off".equals(shareSMBString) && isCifsDisplayNameInUse(s, cifsDisplayName)) {
				throw new ZebiException("Display Name \"" + cifsDisplayName
						+ "\" is already in use.", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
			}
		}
	}

	/**
	 * Only a mounted share is changed; the uid and gid are looked up by the name "nobody" and
	 * applied to the mountpoint directory.
	 */
	private void chownShareToNobody(Share s) {
		ZFSObject share = libzfs.open(s.getZfsDataSetName());
		String mounted = share.getZfsProperty(zfs_prop_t.ZFS_PROP_MOUNTED);
		if (!"no".equals(mounted)) {
			ZFSFileSystem fs = (ZFSFileSystem) share;
			String mountpoint = fs.getMountPoint().toString();

			UserGroup usrGrp = new UserGroup();
			int uId = usrGrp.getUserUid("nobody");
			int gId = usrGrp.getGroupId("nobody");

			Posix.chown(mountpoint, uId, gId);
		}
		share.dispose();
	}

	/**
	 * With the override, a null readonly value is written as "off"; without it, readonly is
	 * inherited from the parent.
	 */
	@RemotingInclude
	@Secured({ "object#data#update_readonly" })
	public void saveReadonlyPropertiesOfShare(Share s) {
		// update readonly property
		ZFSObject share = libzfs.open(s.getZfsDataSetName());
		if (s.isOverrideReadonly()) {
			logger.debug("Share readonly override is true");
			String shareReadonlyString = s.getReadonly();
			if (shareReadonlyString == null) {
				shareReadonlyString = "off";
			}
			if (share == null) {
				throw new RuntimeException("Share dataset does not exist");
			}
			share.setProperty("readonly", shareReadonlyString);
		}
		else {
			share.inheritProperty("readonly", false);
		}
		share.dispose();
	}

	/**
	 * Delegates the NFS service check to the helper using this service's command executor.
	 */
	public boolean checkIfNFSEnabled() {
		return ProjectServiceHelper.checkIfNFSEnabled(commandExecutor);
	}

	/**
	 * Edit entry point; shareCreation false means the NFS ACL-modified event is sent.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_nfs", "object#data#create" })
	public boolean saveNFSPropertiesOfShare(Share s) {
		return saveNFSPropertiesOfShare(s, false);
	}

	/**
	 * Builds the sharenfs value and returns false without changing anything when SMB3 rules forbid
	 * NFS. Example: no ACL string, sharenfs "on", no Kerberos, anonymous id 1000 gives
	 * "anon=1000"; ACL string "rw=host1" with the same id gives "anon=1000,sec=sys,rw=host1"; with
	 * Kerberos and "on" the value is "anon=1000,sec=krb5". Without the override sharenfs is
	 * inherited, and the event then records "INHERITED" as the new value.
	 */
	@Override
	@AutoForward
	@Secured({ "object#data#update_nfs", "object#data#create" })
	public boolean saveNFSPropertiesOfShare(Share s, boolean shareCreation) {
		// update netowrk acl
		if (s.isNFSEnabled() && (s.isSMBEnabled() && smbService.isSMB3Enabled())) {
			logger.error("The NFS property of share '" + s.getZfsDataSetName()
					+ "' can't be enabled as mode is SMB3 and SMB property of share is already enabled.");
			return false;
		}
		if (AH.equals(s.getPurpose()) && !s.isEdit())
			s.setOverrideSharenfs(true);
		ZFSObject share = libzfs.open(s.getZfsDataSetName());
		// The previous value is kept only to report old and new values in the event.
		String orgShareNFSString = "";
		String shareNFSString = "INHERITED";
		if (null != share) {
			orgShareNFSString = share.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
		}

		if (s.isOverrideSharenfs()) {
			logger.debug("Share nfs override is true");
			shareNFSString = ACLParseHelper.getNetworkSharingString(s.getNfsNetworkACLList(), "NFS");

			if (StringUtil.isWhite(shareNFSString)) shareNFSString = s.getSharenfs();

			if (!"off".equals(shareNFSString)) {

				if ("on".equals(shareNFSString)) {
					if (s.isKrbStatus())
						shareNFSString = "sec=krb5";
				}
				else {
					if (s.isKrbStatus())
						shareNFSString = "sec=krb5," + shareNFSString;
					else
						shareNFSString = "sec=sys," + shareNFSString;
				}

				// An anon entry is added only for ids other than the default nobody id and above
				// the invalid marker; a plain "on" is replaced by the anon entry rather than kept
				// beside it.
				if (NetworkACL.USERID_DEFAULT_NOBODY.intValue() != s
						.getAnonymousId()
						&& s.getAnonymousId() > NetworkACL.USERID_INVALID.intValue()) {
					String anonField = String.format("%s=%d", "anon",
							s.getAnonymousId());
					shareNFSString = ("on".equals(shareNFSString)) ? anonField
							: anonField + "," + shareNFSString;
				}
			}
			if (share == null) {
				throw new RuntimeException("Share dataset does not exist");
			}
			share.setProperty("sharenfs", shareNFSString);
		}
		else {
			share.inheritProperty("sharenfs", false);
		}

		ZFSFileSystem fs = (ZFSFileSystem) share;

		// Same nbmand remount sequence as the general save, because the option only applies after
		// remount.
		if (ProjectServiceHelper.isNBMandChanged(s, share)) {
			fs.unmount(true);
			share.setProperty("nbmand", s.getNbmand());
			fs.mount(true);
			fs.share();
		}
		if (!shareCreation) {
			ShareEventData shareEventData = new ShareEventData(s.getPoolName(),
					s.getProjectName(), s.getContainerName(), s.getName(), orgShareNFSString,
					shareNFSString, "NFS");
			logger.debug("{}", shareEventData.getShareDetails());
			ShareEventTypeIF shareEventTypeIF = ShareEventTypeIF.SHARE_NFS_ACL_MODIFIED;

			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<share_name>", s.getName());
			String targetEntity = s.getZfsDataSetName();
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
					targetEntity, "sub-project-service", eventDescriptionParameters);
			this.eventCreatorIF.createAndSendEvent(ShareEventIF.class, shareEventTypeIF, eventGeneralData,
					shareEventData);
		}
		share.dispose();
		// Runs after every successful NFS save so the cluster side can bring up its NFS resource
		// for the pool.
		this.clusterService.checkAndEnableNFSResource(s.getPoolName());
		return true;
	}

	/**
	 * Loads the ACLs onto the passed share and returns that share's list, so the argument is
	 * changed too.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("auth#")
	public ArrayList<UserACL> getAclListForShares(Share s) {
		ProjectServiceHelper.populateUserAclsOnShare(s);
		return s.getAclList();
	}

	/**
	 * True when the pool's ACL migration table has an entry for the share's mountpoint.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	public boolean findIfACLMigrationIsInProgress(Share s) {
		JdbcACLMigrationEntityDao jdbcACLMigrationEntityDao = getJdbcAclMigrationEntityDao(
				s.getPoolName());
		boolean exists = jdbcACLMigrationEntityDao
				.findMountpointEntryInACLMigrationTable(s.getMountPoint());
		return exists;
	}

	/**
	 * Applies the share's ACL list to its mountpoint and returns the migration job id (null on
	 * create) with the ACLs read back. A null or empty list changes nothing and returns a null id
	 * with an empty list, and duplicates, as judged by UserACL equality, are refused.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_acl" })
	public Pair<String, ArrayList<UserACL>> saveUserAclsOfShare(Share share) {
		String mountPoint = share.getMountPoint();
		logger.debug("Inside saveUserAclsOfShare method for: " + mountPoint);

		ArrayList<UserACL> userAclList = share.getAclList(); // newer ACL
		if (userAclList != null && userAclList.size() >= 1) {// prevent
																	// saving
																	// empty
																	// acls -
																	// shares
																	// can have
																	// no acls,
																	// so won't
																	// let IT
																	// guys
																	// remove
																	// all acls.
			// first check if there are duplicate entries, and deny this
			// operation.
			Set<UserACL> newerAclSet = new HashSet<UserACL>();
			newerAclSet.addAll(userAclList);
			if (newerAclSet.size() < userAclList.size()) { // duplicate entries
															// count in newer
															// set
				throw new ZebiException("Can't add duplicate ACL entry");
			}

			// The current ACLs are read from disk before the new ones are set, because the
			// migration step and the event need both old and new lists.
			Share oldShare = new Share();
			oldShare.setMountPoint(mountPoint);
			oldShare.setZfsDataSetName(share.getZfsDataSetName());
			ProjectServiceHelper.populateUserAclsOnShare(oldShare);
			ArrayList<UserACL> olderAclList = oldShare.getAclList(); // older ACL

			ACL acl = new ACL(mountPoint);
			ace_t[] aclArray = ProjectServiceHelper
					.initACLDatastructureForSettingOnShares(userAclList, acl);
			String jobID = null;
			try {
				acl.setAcl(aclArray);
				// On edit, files already under the mountpoint are handed to ACL migration and an
				// ACL-modified event is sent.
				if (share.isEdit()) {
					JdbcACLMigrationEntityDao jdbcACLMigrationEntityDao = getJdbcAclMigrationEntityDao(
							share.getPoolName());
					jobID = ProjectServiceHelper.dealWithACLMigrationForExistingData(
							olderAclList, userAclList, mountPoint, jdbcACLMigrationEntityDao,
							this.aclMigratorService, share, this.eventCreatorIF);

					ShareEventData shareEventData = new ShareEventData(share.getPoolName(),
							share.getProjectName(), share.getContainerName(), share.getName(),
							olderAclList, userAclList);
					ShareEventTypeIF shareEventTypeIF = ShareEventTypeIF.SHARE_USER_ACL_MODIFIED;

					Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
					eventDescriptionParameters.put("<share_name>", share.getName());
					String targetEntity = share.getZfsDataSetName();
					EventGeneralData eventGeneralData = new EventGeneralData(
							UUID.randomUUID().toString(), targetEntity, "sub-project-service",
							eventDescriptionParameters);
					this.eventCreatorIF.createAndSendEvent(ShareEventIF.class, shareEventTypeIF,
							eventGeneralData, shareEventData);
				}
			} catch (ACLException e) {
				logger.error("Unable to set ACL on {} share!", share.getZfsDataSetName(), e);
			} catch (DaoException daoe) {
				logger.error("Dao Exception occured for poolName {} ", share.getPoolName());
				throw new ZebiException("Unable to access pool database. DAO error.");
			}

			return new Pair<String, ArrayList<UserACL>>(jobID, getAclListForShares(share));
		}
		return new Pair<String, ArrayList<UserACL>>(null, new ArrayList<UserACL>());
	}

	/**
	 * Each pool has its own resource, and the migration DAO is taken from it.
	 */
	private JdbcACLMigrationEntityDao getJdbcAclMigrationEntityDao(String poolName) {
		PoolResource poolResource = this.poolResourceService.getPoolResource(poolName);
		JdbcACLMigrationEntityDao jdbcACLMigrationEntityDao = poolResource
				.getDao(JdbcACLMigrationEntityDao.class);
		return jdbcACLMigrationEntityDao;
	}

	/**
	 * Saves SMB settings, then returns the dataset freshly read through getSubProject.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_cifs" })
	public SubProject saveCIFSPropertiesOfShareWithRefresh(Share s) {
		saveCIFSPropertiesOfShare(s);
		return getSubProject(s.getZfsDataSetName());
	}

	/**
	 * Saves NFS settings, then returns the dataset freshly read through getSubProject.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_cifs" })
	public SubProject saveNFSPropertiesOfShareWithRefresh(Share s) {
		saveNFSPropertiesOfShare(s);
		return getSubProject(s.getZfsDataSetName());
	}

	/**
	 * Edit entry point; the SMB ACL-modified event is sent.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_cifs", "object#data#create" })
	public boolean saveCIFSPropertiesOfShare(Share s) {
		return saveCIFSPropertiesOfShare(s, false);
	}

	/**
	 * Builds the sharesmb value, returning false without changes when SMB3 rules forbid SMB. The
	 * SMB service is started first if it is not online. Example: ACL string blank, sharesmb "on",
	 * no display name, project "p1", share "s1" gives "name=p1_s1,guestok=false" when that name is
	 * free.
	 */
	@Override
	@AutoForward
	@Secured({ "object#data#update_cifs", "object#data#create" })
	public boolean saveCIFSPropertiesOfShare(Share s, boolean shareCreation) {
		enableSMBServiceIfOffline();

		if (s.isNFSEnabled() && (s.isSMBEnabled() && smbService.isSMB3Enabled())) {
			logger.error("The SMB property of share '" + s.getZfsDataSetName()
					+ "' can't be enabled mode is SMB3 and NFS property of share is already enabled.");
			return false;
		}

		// A new autohome share always gets its own sharesmb value instead of inheriting one.
		if (AH.equals(s.getPurpose()) && !s.isEdit()) {
			s.setOverrideSharesmb(true);
		}

		String sharePath = s.getZfsDataSetName();
		ZFSObject share = libzfs.open(sharePath);
		if (share == null) {
			throw new RuntimeException("Share dataset does not exist");
		}
		String orgShareSMBString = "";
		String shareSMBString = "INHERITED";
		orgShareSMBString = share.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);

		if (s.isOverrideSharesmb()) {
			shareSMBString = ACLParseHelper.getNetworkSharingString(s.getSmbNetworkACLList(), "CIFS");
			if (StringUtil.isWhite(shareSMBString))
				shareSMBString = s.getSharesmb();
			if (!"off".equals(shareSMBString)) {
				// Update cifs display name

				String cifsDisplayName = s.getCifsDisplayName();
				if (cifsDisplayName != null && cifsDisplayName.length() >= 1) {
					// A requested name already in use aborts with a ZebiException; the handle is
					// disposed first because that exception leaves the method.
					if (isCifsDisplayNameInUse(s, cifsDisplayName)) {
						share.dispose();
						throw new ZebiException("Display Name \"" + cifsDisplayName
								+ "\" is in use.");
					}
				}
				else {
					s.setCifsDisplayName(getDefaultCifsDisplayName(s));
				}
				// "on" becomes just the name option, any other non-blank value keeps its options
				// and appends the name, and guestok is always added last.
				if ("on".equals(shareSMBString)) {
					shareSMBString = "name=" + s.getCifsDisplayName();
				}
				else {
					if (!StringUtil.isWhite(shareSMBString))
						shareSMBString = shareSMBString + "," + "name=" + s.getCifsDisplayName();
					else
						// set cifs property value to 'on' with given display
						// name
						shareSMBString = "name=" + s.getCifsDisplayName();
				}
				shareSMBString = shareSMBString + "," + "guestok=" + s.isGuestStatus();
			}
			share.setProperty("sharesmb", shareSMBString);
		}
		else {
			share.inheritProperty("sharesmb", false);
		}

		ZFSFileSystem fs = (ZFSFileSystem) share;
		// nbmand only takes effect on remount, so the filesystem is unmounted, updated, remounted
		// and shared again.
		if (ProjectServiceHelper.isNBMandChanged(s, share)) {
			// remount so the nbmand change takes effect
			fs.unmount(true);
			share.setProperty("nbmand", s.getNbmand());
			fs.mount(true);
			fs.share();
		}

		if (!shareCreation) {
			ShareEventData shareEventData = new ShareEventData(s.getPoolName(),
					s.getProjectName(), s.getContainerName(), s.getName(), orgShareSMBString,
					shareSMBString, "SMB");
			logger.debug("{}", shareEventData.getShareDetails());
			ShareEventTypeIF shareEventTypeIF = ShareEventTypeIF.SHARE_SMB_ACL_MODIFIED;

			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<share_name>", s.getName());
			String targetEntity = s.getZfsDataSetName();
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
					targetEntity, "sub-project-service", eventDescriptionParameters);
			this.eventCreatorIF.createAndSendEvent(ShareEventIF.class, shareEventTypeIF, eventGeneralData,
					shareEventData);
		}

		// The offline cache flag is compared with the effective sharesmb value; "INHERITED" is
		// first replaced by the value the dataset now reports.
		String offlineCacheModeValue = share.getUserProperty("com.selsario.zebi:smb3_share_flags");
		if (shareSMBString.equals("INHERITED")) {
			shareSMBString = share.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
		}
		// Changes happen only when the flag property already exists. With sharing off the flag is
		// reset to NONE; with sharing on it is set to the requested mode when that differs. Each
		// change is followed by unmount, mount and share so it takes effect.
		if (shareSMBString.equals("off")) {
			if (offlineCacheModeValue != null
					&& !offlineCacheModeValue
					.equals(SMBOfflineCacheMode.NONE.offlineCacheModeValue)) {
				logger.debug("changing cache mode to : " +
						SMBOfflineCacheMode.NONE.offlineCacheModeValue);
				share.setProperty("com.selsario.zebi:smb3_share_flags",
						SMBOfflineCacheMode.NONE.offlineCacheModeValue);
				((ZFSFileSystem) share).unmount();
				((ZFSFileSystem) share).mount();
				((ZFSFileSystem) share).share();
			}
		}
		else if (offlineCacheModeValue != null
				&& !s.getSmbOfflineCacheMode().offlineCacheModeValue
				.equals(offlineCacheModeValue)) {
			logger.debug("changing cache mode to : " +
					s.getSmbOfflineCacheMode().offlineCacheModeValue);
			share.setProperty("com.selsario.zebi:smb3_share_flags",
					s.getSmbOfflineCacheMode().offlineCacheModeValue);
			((ZFSFileSystem) share).unmount();
			((ZFSFileSystem) share).mount();
			((ZFSFileSystem) share).share();
		}

		share.dispose(); // dispose share after work is complete
		fs.dispose();
		return true;
	}

	/**
	 * Get the zfs volume lun name property
	 *
	 * @param zfsObject the volume
	 * @param zfsDatasetPath dataset path of the volume
	 * @param propertyVersion property format version
	 * @return the lun name, or an empty string if the object is not a volume
	 */
	public String getZfsLuName(ZFSObject zfsObject, String zfsDatasetPath, String propertyVersion) {
		// Returns "" for anything that is not a volume and throws when the LU name property is
		// missing or blank. The passed version argument is overwritten at once, so the result
		// depends only on the property.
		propertyVersion = "current";
		if (ZFSType.VOLUME != zfsObject.getType()) {
			return "";
		}
		String volProp = zfsObject.getUserProperty("com.selsario.zebi:iscsi:volume");
		if (null == volProp) {
			throw new ZebiException("Volume without lunName: " + zfsDatasetPath);
		}
		// backward compatible for 1.x vol name
		String luName = "";
		int sepIdx = volProp.indexOf('#');
		// A value containing "#" is the older format: the part before "#" is the LU name, e.g.
		// "lu1#x" gives "lu1", and the property is rewritten to that part on the spot.
		if (sepIdx != -1) {
			propertyVersion = "1.x";
			luName = volProp.substring(0, sepIdx);
			logger.warn("Volume name format is Pre-2.0 for {}:{}", zfsDatasetPath, volProp);

			zfsObject.setProperty("com.selsario.zebi:iscsi:volume", luName);

			logger.info("Updated vol name format!!");
		}
		else {
			luName = volProp;
		}
		if (StringUtil.isWhite(luName)) {
			logger.warn("Volume luName property existed but is empty {}:{}", zfsDatasetPath, volProp);
			throw new ZebiException("Volume without lunName: " + zfsDatasetPath);
		}
		return luName;
	}

	/**
	 * Builds a Volume from a volume dataset: name, GUID, purpose, protocol, sizes, block size,
	 * reservation, LU name and views, ZFS properties, delete mark, and for local volumes the STMF
	 * logical unit state. Throws when the LU name is missing, which callers treat as an invalid
	 * volume.
	 */
	private Volume generateVolume(Project p, ZFSObject z, String zfsDatasetName) {
		Volume vol = new Volume();
		vol.setZfsDataSetName(zfsDatasetName);
		vol.setPoolName(p.getPoolName());
		vol.setProjectName(p.getProjectName());
		vol.setLocalDataset(p.isLocalDataset());
		String volName = z.getName();
		volName = volName.substring(volName.lastIndexOf("/") + 1);
		boolean overrideProjectSnapshot = false;
		String snapOverride = z.getUserProperty("com.selsario.zebi:snap_override");
		if (snapOverride != null && "true".equals(snapOverride))
			overrideProjectSnapshot = true;

		vol.setName(volName);
		vol.setType("volume");
		vol.setGuid(z.getUserProperty("com.selsario.zebi:guid"));
		vol.setPurpose(z.getUserProperty(PURPOSE));
		vol.setOverrideProjectSnapshotSettings(overrideProjectSnapshot);

		// optional protocol property
		try {
			String protocol = z.getUserProperty("com.selsario.zebi:protocol");
			// Only "iSCSI" and "FC" are kept; any other value, or a failure reading the property,
			// becomes "Unknown".
			if (!"iSCSI".equals(protocol) && !"FC".equals(protocol)) {
				vol.setProtocol("Unknown");
			}
			else {
				vol.setProtocol(protocol);
			}
		} catch (Exception e) {
			vol.setProtocol("Unknown");
			// we can encounter exception if the property is not present.
		}
		// optional override_def_views property
		String overrideViews = z.getUserProperty("com.selsario.zebi:override_def_views");
		vol.setOverrideViews("true".equals(overrideViews));
		String reservation = z.getZfsProperty(zfs_prop_t.ZFS_PROP_REFRESERVATION);
		// size property - read only value, seems to use metric "12.3G". Create will use "12G"
		String size = z.getZfsProperty(zfs_prop_t.ZFS_PROP_VOLSIZE);
		// volsize is read as a size with a unit and split by SizeUtil into a number and unit name,
		// stored both as allocated size and as volume size.
		if (StringUtil.isWhite(size) == false) { // convert volsize with metric to size and unit

			Size volSize = SizeUtil.formatDecimalSize(size);
			double sizeInUnits = volSize.getValue();
			String sizeUnit = volSize.getUnitName();

			vol.setAllocatedSizeUnit(sizeUnit);
			vol.setAllocatedSize(sizeInUnits);
			vol.setVolSize(sizeInUnits);
			vol.setVolSizeUnit(sizeUnit);

			Long usedSize = null;
			// With refreservation "0" (thin) used size is the general used space; otherwise it is
			// dataset usage plus snapshot usage.
			if ("0".equals(reservation))
				usedSize = (long) getUsedSpace(z);
			else
				usedSize = (long) getDatasetUsedSpace(z)
						+ Long.valueOf(z.getZfsProperty(zfs_prop_t.ZFS_PROP_USEDSNAP));

			if (usedSize == null)
				usedSize = 0L;

			vol.setUsedSize(usedSize);
			Long volDSSize = (long) getDatasetUsedSpace(z);
			vol.setVolDSSize(volDSSize);
		}

		// optional blocksize property
		String blockSize = z.getZfsProperty(zfs_prop_t.ZFS_PROP_VOLBLOCKSIZE);
		// Sizes below KB are shown in bytes; others are whole KB after integer division, e.g. 8192
		// with a KB of 1024 gives 8 with the KB unit name.
		Integer iVolBlockSize = Integer.parseInt(blockSize);
		if (null != iVolBlockSize) {
			String blkSize = null;
			if (iVolBlockSize < KB) {
				blkSize = iVolBlockSize + SizeUnit.B.getName();
			}
			else {
				int blockSizeInUnits = (int) (iVolBlockSize / KB);
				blkSize = blockSizeInUnits + SizeUnit.KB.getName();
			}
			vol.setBlockSize(blkSize);
		}
		if ("0".equals(reservation)) {
			vol.setThinProvisioning(true);
		}
		else {
			vol.setThinProvisioning(false);
		}
		// A real reservation is a byte count turned by findSizeWithMetric into a unit and value;
		// "0", "none" and a null value all mean no reservation, shown as 0.0.
		if ((reservation != null) && (!"0".equals(reservation)) && (!"none".equals(reservation))) {
			Long resNum = Long.parseLong(reservation);
			String[] sizeReserved = ProjectServiceHelper.findSizeWithMetric(resNum, false);
			vol.setReservation(Double.parseDouble(sizeReserved[1]));
			vol.setReservationMetric(sizeReserved[0]);
			vol.setReservationEnabled(true);
		}
		else {
			vol.setReservationEnabled(false);
			vol.setReservation(0.0);
		}
		// The format is detected before getZfsLuName runs, because that call rewrites an
		// older-format property and the "#" would no longer be visible.
		String volProp = z.getUserProperty("com.selsario.zebi:iscsi:volume");
		String propertyVersion = (null != volProp && volProp.indexOf('#') != -1) ? "1.x" : "current";
		vol.setLuName(getZfsLuName(z, vol.getZfsDataSetName(), propertyVersion));
		List<ITView> viewList = this.volumeService.listViews(vol);
		vol.setViewList(viewList);
		// For older-format volumes each view is also written into ZFS view properties under the
		// stmfviews prefix.
		if ("1.x".equals(propertyVersion)) {
			logger.info("Setting view zfs property for pre-2.0 volume!!");

			for (ITView view : viewList) {
				InitiatorTargetViewHelper.appendViewInformationToZFSProperty(view,
						vol.getZfsDataSetName(), "com.selsario.zebi:stmfviews:");
				logger.info("Update view property for {}, view {}",
						volName, view);
			}
		}
		Collection<zfs_prop_t> l = new ArrayList<zfs_prop_t>();
		ProjectServiceHelper.initRequiredZFSPropertiesForVolume(l);
		Map<zfs_prop_t, ZFSProperty> resultMap = z.getZfsPropertyObj(l);
		ProjectServiceHelper.initializeVolumeWithZfsProperties(resultMap, vol, z, projectService);
		vol.setMarkedForDelete(deleteService.isMarkedForDelete(vol.getZfsDataSetName()));

		// The status stays UNREGISTERED unless an LU with this name exists and its dataset name
		// matches this volume, ignoring case. Write cache, management URL, active-only, TPG id
		// prefix and product id are copied only when the LU is online; an empty prefix becomes 0.
		if (vol.isLocalDataset() && !vol.getMarkedForDelete()) {
			boolean validLu = false;

			StmfLu lu = LibStmf.getLuByName(vol.getLuName());
			StmfStatus luStatus = StmfStatus.STMF_LOGICAL_UNIT_UNREGISTERED;
			boolean luExists = LibStmf.existsLu(vol.getLuName());
			// compare lu dataset name to calling name
			if (luExists) {
				if (lu.getDatasetName() != null && lu.getDatasetName().equalsIgnoreCase(vol.getZfsDataSetName())) {
					validLu = true;
				}
			}

			if (validLu) {
				if (luExists) {
					luStatus = lu.getStatus();
				}

			}

			if (luExists && luStatus == StmfStatus.STMF_LOGICAL_UNIT_ONLINE) {
				String writeBackCache = lu.getWriteCacheDisabled() ? "disable" : "enable";
				vol.setWriteBackCache(writeBackCache);
				vol.setMgmtUrl(lu.getMgmtUrl());
				vol.setActiveOnly(lu.isActiveOnly());
				String tpgIdPrefix = lu.getTpgIdPrefix();
				vol.setTpgidPrefix(tpgIdPrefix.isEmpty() ? 0L : Long.parseLong(tpgIdPrefix));
				vol.setProductId(lu.getProductId());
			}
			vol.setLuStatus(luStatus.toString());
		}
		// Values below zero become 0, so a clone type is never negative.
		long cloneType = z.getUserPropertyLong("com.selsario.zebi:clone_type");
		vol.setCloneType((cloneType > -1) ? cloneType : 0L);
		vol.setSpaceUsageThreshold(calculateSpaceUsageThreshold(vol, z, vol.getPoolName(), vol.getZfsDataSetName()));
		String migrationCompleted = z.getUserProperty("com.selsario.zebi:migrated");

		// Boolean.valueOf yields true only for "true" in any case; null or anything else gives
		// false.
		vol.setMigrationCompleted(Boolean.valueOf(migrationCompleted));

		return vol;
	}

	// populate ACL info only when share is mounted - check
	// for mount properties.
	private void populateShareProperties(Share s, String poolName, String projectName, ZFSObject z,
			Map<String, String> mps, boolean relativeSubshareNames, String containerName) {
		// Naming follows the same relative or last-component rule as the light listing.
		String shareName = null;
		String zfsDatasetName = z.getName();

		if (relativeSubshareNames) {
			String nameUntilProject = poolName + "/" + containerName + "/" + projectName + "/";
			shareName = zfsDatasetName.substring(nameUntilProject.length(),
					zfsDatasetName.length());
		}
		else {
			shareName = zfsDatasetName.substring(zfsDatasetName.lastIndexOf("/") + 1);
		}

		s.setName(shareName);
		s.setProjectName(projectName);
		s.setPoolName(poolName);
		s.setGuid(z.getUserProperty("com.selsario.zebi:guid"));
		String purpose = z.getUserProperty(PURPOSE);
		// The autohome flag is true only when the stored purpose equals the autohome constant
		// exactly.
		if (AH.equals(purpose))
			s.setAutohomeFlag(true);
		else
			s.setAutohomeFlag(false);
		s.setPurpose(purpose);
		logger.debug(" share " + s.getName() + " purpose = " + purpose);

		s.setSourceQuota(z.getUserProperty("com.selsario.zebi:srcquota"));
		// All required ZFS properties are read in one call and reused for the mounted check and
		// the NFS and SMB network ACLs.
		Collection<zfs_prop_t> l = new ArrayList<zfs_prop_t>();
		ProjectServiceHelper.initRequiredZFSProperties(l);
		Map<zfs_prop_t, ZFSProperty> resultMap = z.getZfsPropertyObj(l);
		ProjectServiceHelper.initializeShareWithProperties(resultMap, s, z, projectService);
		boolean mountedShare = isShareMounted(resultMap);
		if (mountedShare) // list all the users who has ACL on Share
			ProjectServiceHelper.populateUserAclsOnShare(s);

		// Records whether this mountpoint is a parent of another current mountpoint in the map.
		boolean isShareMountpointParentOfAnother = ProjectServiceHelper
				.isShareMountpointParentOfAnother(s.getMountPoint(), mps);
		s.setMountpointParentOfAnother(isShareMountpointParentOfAnother);
		logger.debug(s.getZfsDataSetName() + ": " + isShareMountpointParentOfAnother);
		ProjectServiceHelper.loadShareObjNetworkACLs(s, resultMap.get(zfs_prop_t.ZFS_PROP_SHARENFS),
				resultMap.get(zfs_prop_t.ZFS_PROP_SHARESMB));

		// Relies on loadShareObjNetworkACLs leaving sharesmb non-null. The offline cache mode is
		// read only for SMB-shared datasets, and an unknown flag value keeps the share's current
		// mode.
		if (s.getSharesmb().equalsIgnoreCase("off") == false) {
			SMBOfflineCacheMode smbOfflineCacheMode = SMBOfflineCacheMode
					.getOfflineCacheModeByValue(
							z.getUserProperty("com.selsario.zebi:smb3_share_flags"));
			if (smbOfflineCacheMode != null) {
				s.setSmbOfflineCacheMode(smbOfflineCacheMode);
			}
		}

		long cloneType = z.getUserPropertyLong("com.selsario.zebi:clone_type");
		s.setCloneType((cloneType > -1) ? cloneType : 0L);
		setContainsSubprojectBoolean(s, z);
		s.setSpaceUsageThreshold(
				calculateSpaceUsageThreshold(s, z, poolName, s.getZfsDataSetName()));
		boolean overrideProjectSnapshot = false;
		String snapOverride = z.getUserProperty("com.selsario.zebi:snap_override");
		if (snapOverride != null && "true".equals(snapOverride))
			overrideProjectSnapshot = true;

		s.setOverrideProjectSnapshotSettings(overrideProjectSnapshot);

	}

	/**
	 * Sets the flag when the recursive listing returns any filesystem; it never sets it false, so
	 * a share without children keeps its previous value. Every listed handle is disposed.
	 */
	private void setContainsSubprojectBoolean(Share s, ZFSObject z) {
		List<ZFSObject> filesystems = z.filesystems(true);
		if (filesystems.size() > 0) {
			s.setContainsSubshares(true);
		}
		for (ZFSObject fs : filesystems) {
			fs.dispose();
		}
	}

	/**
	 * Any value other than "no" counts as mounted. The map must contain the mounted property, as
	 * ensured by initRequiredZFSProperties, or getValue is called on null.
	 */
	private boolean isShareMounted(Map<zfs_prop_t, ZFSProperty> resultMap) {
		ZFSProperty mountedProperty = resultMap.get(zfs_prop_t.ZFS_PROP_MOUNTED);
		if (mountedProperty.getValue().equals("no")) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Marks the share for deletion through the delete service and returns its job id. For the
	 * autohome share, autohome is disabled and the shared flag cleared first. Any failure is
	 * rethrown as a ZebiException with "Error while deleting".
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public String deleteShare(Share s) {
		try {
			if (s.getPurpose() != null && s.getPurpose().equals(AH)) {
				ahService.disableAutohome(s.getMountPoint());
				setAutoHomeConfigured(false, s);
			}
			String jobId = deleteService.addToDeleteList(s.getZfsDataSetName(), s.getPoolName());
			s.setMarkedForDelete(true);
			sendShareMarkedForDeletionEvent(s, jobId);
			return jobId;
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			
			String message = "Error while deleting: " + s.getName() + ". Reason: "
					+ errorMessage;
			logger.error(message, e);
			throw new ZebiException(message);
		}
	}

	/**
	 * Clones are promoted before the share is queued for deletion.
	 */
	private String deleteShareAndPromoteOps(Share s, boolean promote) {
		if (promote) {
			promoteShareCloneRecursive(s.getZfsDataSetName());
		}
		return deleteShare(s);
	}

	/**
	 * The logged-in user is checked for root privilege before the promote and delete.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public String deleteShareAndPromote(Share s, boolean promote) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		return deleteShareAndPromoteOps(s, promote);
	}

	/**
	 * Same as the two-argument form, with a two-factor code validated before the promote and
	 * delete.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public String deleteShareAndPromote(Share s, boolean promote, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);
		return deleteShareAndPromoteOps(s, promote);
	}

	/**
	 * Promotes every descendant filesystem from its latest snapshot, deepest listing order as
	 * returned, then the top dataset itself last.
	 */
	public void promoteShareCloneRecursive(String datasetPath) {
		ZFSObject zfsObject = libzfs.open(datasetPath);
		List<ZFSObject> list = zfsObject.filesystems(true);

		for (ZFSObject z : list) {
			String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
			if (null != type && "filesystem".equals(type)) {
				snapshotService.promoteCloneFromLatestSnapshot(z.getName());
			}
			z.dispose();
		}
		zfsObject.dispose();

		// promote the top most share also
		snapshotService.promoteCloneFromLatestSnapshot(datasetPath);
	}

	private void sendShareMarkedForDeletionEvent(Share share, String jobId) {
		Map<String, String> eventDescriptionParameters = new HashMap<>();
		String zfsDatasetPath = share.getZfsDataSetName();
		eventDescriptionParameters.put("<share_name>", share.getName() + " [" + zfsDatasetPath + "]");
		ShareEventTypeIF eventTypeIF = ShareEventTypeIF.SHARE_MARKED_FOR_DELETION;
		ShareEventData eventSpecificDataIF = new ShareEventData(share.getPoolName(),
				share.getProjectName(),
				share.getContainerName(),
				share.getName());
		Map<String, Object> dependents = getAllDependants(share);
		@SuppressWarnings("unchecked")
		List<DatasetSnapshotCount> allDependants = (List<DatasetSnapshotCount>) dependents
				.get("Dependents");
		// With dependents the event message lists them, e.g. "Following Shares (and its clones)
		// are deleted:" then lines like "tank/Local/p1/s1(3 snapshot(s))" separated by newlines;
		// with none no message is set.
		if (null != allDependants && !allDependants.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder();
			boolean first = true;
			for (DatasetSnapshotCount dependent : allDependants) {
				// populate dataset name and snapshot count
				if (first) {
					first = false;
					stringBuilder.append("Following Shares (and its clones) are deleted:").append("\n");
					stringBuilder.append(dependent.getDatasetName()).append("(")
							.append(dependent.getSnapshotCount()).append(" snapshot(s))");
				}
				else {
					stringBuilder.append("\n").append(dependent.getDatasetName()).append("(")
							.append(dependent.getSnapshotCount()).append(" snapshot(s))");
				}
			}
			eventSpecificDataIF.setMessage(stringBuilder.toString());
		}
		EventGeneralData eventGeneralData = new EventGeneralData(
				jobId,
				zfsDatasetPath,
				"delete-service",
				eventDescriptionParameters);
		this.eventCreatorIF.createAndSendEvent(ShareEventIF.class, eventTypeIF, eventGeneralData,
				eventSpecificDataIF);
	}

	/**
	 * Joins the share and volume dependents from the project service into one list under
	 * "Dependents" and copies "TotalSize"; the casts assume those entries are DatasetSnapshotCount
	 * lists.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#read" })
	public Map<String, Object> getAllDependants(SubProject subProject) {
		Map<String, Object> dependentsFinalMap = new HashMap<String, Object>();
		List<DatasetSnapshotCount> tempList = new ArrayList<>();
		Map<String, Object> dependentsMap = projectService.getDependents(subProject.getZfsDataSetName());
		tempList.addAll((List<DatasetSnapshotCount>) dependentsMap.get("shares"));
		tempList.addAll((List<DatasetSnapshotCount>) dependentsMap.get("volumes"));
		dependentsFinalMap.put("Dependents", tempList);
		dependentsFinalMap.put("TotalSize", dependentsMap.get("TotalSize"));

		return dependentsFinalMap;
	}

	/**
	 * Returns the project service map, adding "LatestClone" for the most recently created
	 * dependent share. Names with more than four parts, such as "tank/Local/p1/s2/sub", and the
	 * subproject itself are skipped, while "tank/Local/p1/s2" is considered. Creation values are
	 * compared as longs.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#read" })
	public Map<String, Object> getAllDependantsForSubProject(SubProject subProject) {
		Map<String, Object> dependentsMap = projectService.getDependents(subProject.getZfsDataSetName());
		List<DatasetSnapshotCount> shareClones = ((List<DatasetSnapshotCount>) dependentsMap
				.get("shares"));
		if (shareClones.size() > 0) {
			DatasetSnapshotCount latestShareClone = null;
			long latestDate = 0;
			for (DatasetSnapshotCount dependent : shareClones) {
				String datasetName = dependent.getDatasetName();
				if (datasetName.split("/").length > 4
						|| datasetName.equals(subProject.getZfsDataSetName())) {
					continue;
				}

				ZFSObject zfsObj = libzfs.open(datasetName);
				long date = Long.parseLong(zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION));
				if (date > latestDate) {
					latestDate = date;
					latestShareClone = dependent;
				}
				zfsObj.dispose();
			}
			if (null != latestShareClone) {
				dependentsMap.put("LatestClone", latestShareClone.getDatasetName());
			}
		}
		return dependentsMap;
	}

	/**
	 * Queues the folder by its mountpoint and returns "success" or an "Error while deleting"
	 * message; unlike deleteShare it never throws.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public String deleteFolder(Folder f) {
		String message = "success";
		try {
			String jobId = deleteService.addToDeleteList(f.getMountPoint(), f.getPoolName());
			f.setMarkedForDelete(true);
			sendFolderMarkedForDeletionEvent(f, jobId);
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			message = "Error while deleting: " + f.getMountPoint() + ". Reason: " + errorMessage;
			logger.error(message, e);
		}
		return message;
	}

	private void sendFolderMarkedForDeletionEvent(Folder f, String jobId) {
		String folderName = f.getName();
		String zfsDatasetPath = f.getZfsDataSetName();
		Map<String, String> eventDescriptionParameters = new HashMap<>();
		eventDescriptionParameters.put("<folder_name>", folderName + " [" + zfsDatasetPath + "]");
		FolderEventTypeIF eventTypeIF = FolderEventTypeIF.FOLDER_MARKED_FOR_DELETION;
		// The folder event carries the dataset name parsed from the folder's dataset path along
		// with the folder name.
		DatasetPath datasetPath = new DatasetPath(zfsDatasetPath);
		FolderEventDataIF eventSpecificDataIF = new FolderEventDataIF(f.getPoolName(),
				f.getContainerName(),
				f.getProjectName(),
				datasetPath.getDatasetName(),
				folderName);
		EventGeneralData eventGeneralData = new EventGeneralData(
				jobId,
				zfsDatasetPath,
				"delete-service",
				eventDescriptionParameters);
		this.eventCreatorIF.createAndSendEvent(FolderEventIF.class, eventTypeIF, eventGeneralData,
				eventSpecificDataIF);
	}

	/**
	 * Always throws UnsupportedOperationException.
	 */
	public String getDataSetName(SubProject subProject) {
		throw new UnsupportedOperationException("");
	}

	/**
	 * Overridden properties get their explicit value and the others are added to the inherit set.
	 * Mountpoint: overridden goes into the map; on edit without override it goes into both map and
	 * set; on create without override it is left out. Example: quota 10 with "G" becomes "10G", a
	 * disabled quota or reservation becomes "none".
	 */
	private Map<String, String> gatherAllGeneralShareProperties(Share s, HashSet<String> iprops) {
		Map<String, String> pMap = new HashMap<String, String>();

		if (s.isOverrideMountPoint()) {
			pMap.put("mountpoint", s.getMountPoint());
		}
		else if (s.isEdit()) {
			pMap.put("mountpoint", s.getMountPoint());// Even if the mountpoint is not explicitly overriden, it is
														// still passed and marked for inheritance
			iprops.add("mountpoint");
		}
		if (s.isOverrideDedup()) {
			pMap.put("dedup", s.getDedup());
		}
		else {
			iprops.add("dedup");
		}
		// aclinherit "off" is stored as "discard" and any other value as "passthrough".
		if (s.isOverrideAclInherit()) {
			if ("off".equals(s.getAclInherit()))
				pMap.put("aclinherit", "discard");
			else
				pMap.put("aclinherit", "passthrough");
		}
		else {
			iprops.add("aclinherit");
		}
		if (s.isOverrideCopies()) {
			pMap.put("copies", s.getCopies());
		}
		else {
			iprops.add("copies");
		}
		if (s.isOverridePrimaryCache()) {
			pMap.put("primarycache", s.getPrimaryCache());
		}
		else {
			iprops.add("primarycache");
		}
		if (s.isOverrideSecondaryCache()) {
			pMap.put("secondarycache", s.getSecondaryCache());
		}
		else {
			iprops.add("secondarycache");
		}
		if (s.isOverrideReadonly()) {
			pMap.put("readonly", s.getReadonly());
		}
		else {
			iprops.add("readonly");
		}
		if (s.isOverrideLogbias()) {
			pMap.put("logbias", s.getLogbias());
		}
		else {
			iprops.add("logbias");
		}
		if (s.isOverrideRecordSize()) {
			pMap.put("recordsize", s.getRecordSize());
		}
		else {
			iprops.add("recordsize");
		}
		if (s.isOverrideSync()) {
			pMap.put("sync", s.getSync());
		}
		else {
			iprops.add("sync");
		}
		if (s.isQuotaEnabled()) {
			pMap.put("quota", s.getQuota() + s.getQuotaMetric());
		}
		else {
			pMap.put("quota", "none");
		}

		if (s.isReservationEnabled()) {
			pMap.put("reservation",
					s.getReservation() + s.getReservationMetric());
		}
		else {
			pMap.put("reservation", "none");
		}

		// A new share always gets a fresh random GUID, also set on the Share; on edit an existing
		// GUID is written back unchanged.
		if (!s.isEdit()) {
			s.setGuid(UUID.randomUUID().toString());
			pMap.put("com.selsario.zebi:guid", s.getGuid());
		}
		else {
			if (s.getGuid() != null)
				pMap.put("com.selsario.zebi:guid", s.getGuid());
		}

		// The autohome user quota is stored as a byte count string through LibZFS.toSize, or
		// "none" when disabled.
		if (AH.equals(s.getPurpose())) {
			if (s.isUserQuotaEnabled()) {
				long userQuota = LibZFS.toSize(s.getUserQuota() + s.getUserQuotaMetric());
				// autohome quota is set
				pMap.put("com.selsario.zebi:ah_user_quota", String.valueOf(userQuota));
			}
			else {
				pMap.put("com.selsario.zebi:ah_user_quota", "none");
			}
		}
		// A null purpose is stored as "custom", the value checkIfOperationIsSupportedByProtocol
		// treats as unrestricted.
		if (null == s.getPurpose()) {
			pMap.put(PURPOSE, "custom");
		}
		else {
			pMap.put(PURPOSE, s.getPurpose());
		}
		pMap.put("atime", s.getAtime());
		if (s.getNbmand() == null)
			pMap.put("nbmand", "off");
		else
			pMap.put("nbmand", s.getNbmand());
		// canmount is always "on", nbmand defaults to "off", and compressedlog is only set or
		// inherited at creation.
		pMap.put("canmount", "on");

		if (!s.isEdit()) {
			if (s.isOverrideCompressedLog()) {
				if (s.getCompressedLog() == null)
					s.setCompressedLog("off");
				pMap.put("compressedlog", s.getCompressedLog());
			}
			else {
				iprops.add("compressedlog");
			}
		}

		return pMap;
	}

	/**
	 * Example: project "p1", subshare "c" with parent hierarchy "a/b" gives "p1_a_b_c"; if taken,
	 * "tank_p1_a_b_c"; if that is taken too, "p1_c_" plus a random value. The random form is not
	 * checked again.
	 */
	private String getDefaultCifsDisplayName(Share s) {
		String defaultDisplayName = null;
		if (s instanceof SubShare) {
			SubShare subShare = (SubShare) s;
			String parentHierarchy = subShare.getParentHierarchy();
			// PROJECTNAME_Folder1_Folder2_Subshare1 or Share1
			if (parentHierarchy != null) {
				parentHierarchy = parentHierarchy.replaceAll("/", "_");
				defaultDisplayName = s.getProjectName() + "_" + parentHierarchy + "_" + s.getName();
			}
		}
		if (defaultDisplayName == null) {
			defaultDisplayName = s.getProjectName() + "_" + s.getName();
		}
		if (isCifsDisplayNameInUse(s, defaultDisplayName)) {
			defaultDisplayName = s.getPoolName() + "_" + defaultDisplayName;
			if (isCifsDisplayNameInUse(s, defaultDisplayName)) {
				defaultDisplayName = s.getProjectName() + "_" + s.getName() + "_"
						+ ProjectServiceHelper.getRandomValue();
			}
		}
		return defaultDisplayName;
	}

	/**
	 * Checks the local node first and the peer only when HA is supported; a failing peer check is
	 * logged at info level and counts as not in use.
	 */
	public boolean isCifsDisplayNameInUse(Share share, String cifsDisplayName) {
		boolean found = haService.isCifsDisplayNameInUse(HAService.LOCAL_NODE,
				share.getZfsDataSetName(), cifsDisplayName);
		if (!found && haSupported()) {
			try {
				found = haService.isCifsDisplayNameInUse(HAService.PEER_NODE,
						share.getZfsDataSetName(), cifsDisplayName);
			} catch (Exception e) {

				logger.info(
						"Ignoring the excpetion that will be encountered when HA is not configured by this time...",
						e);
			}
		}
		return found;
	}

	/**
	 * Fills the passed object with share properties and returns its display name; the argument is
	 * cast to Share, so it must be a Share or SubShare.
	 */
	@Override
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public String getDisplayNameForCIFSShare(SubProject s, Project p) {
		ZFSObject zfsObject = libzfs.open(s.getZfsDataSetName());
		Map<String, String> mps = projectService.getCurrentMountpoint();
		populateShareProperties((Share) s, p.getPoolName(), p.getProjectName(), zfsObject, mps, false,
				p.getContainerName());
		zfsObject.dispose();
		return ((Share) s).getCifsDisplayName();
	}

	/**
	 * Returns true as soon as any project in any pool has a filesystem or volume child; the light
	 * listings keep the scan cheap.
	 */
	@Override
	public boolean checkIfSubProjectExists() {
		List<Pool> poolList = poolService.getLightPoolList();

		for (Pool pool : poolList) {
			List<Project> projectList = projectService.getLightProjectList(pool);
			for (Project p : projectList) {
				List<SubProject> subProjectList = getLightShareAndVolumeList(p);
				if (subProjectList.isEmpty() == false)
					return true;
			}
		}
		return false;
	}

	/*
	 * Reset the override flag of the mountpoint to false if the mountpoint of the share coming from UI is same as the
	 * computed mountpoint
	 */
	private void fixMountpointOverride(Share s) {
		// Only exact SubShare instances use the parent hierarchy: with project mountpoint
		// "/export/p1", share "s1" is compared with "/export/p1/s1" and a subshare "c" under "a/b"
		// with "/export/p1/a/b/c".
		if (s.isOverrideMountPoint()) {
			String projectDataset = s.getPoolName() + "/" + s.getContainerName() + "/" + s.getProjectName();
			ZFSObject project = libzfs.open(projectDataset);
			ZFSFileSystem fs = (ZFSFileSystem) project;
			String childMountpoint = "";
			String projectMountpoint = fs.getMountPoint().toString();
			if (s.getClass() == SubShare.class) {
				SubShare subshare = (SubShare) s;
				childMountpoint = projectMountpoint + "/" + subshare.getParentHierarchy() + "/" + s.getName();
			} else {
				childMountpoint = projectMountpoint + "/" + s.getName();
			}

			String shareMountpointFromUI = s.getMountPoint();
			if (childMountpoint.equals(shareMountpointFromUI)) { // If the mountpoints are same, no need to enforce
																 // the override flag of mountpoint
				s.setOverrideMountPoint(false);
			}

			project.dispose();
		}
	}

	/**
	 * Same datasets as getShareAndVolumeListMap, indexed by dataset name. A failure, such as a
	 * duplicate key in toMap or the HashMap cast, is logged; maps built before it are kept and the
	 * rest stay empty.
	 */
	@Override
	@AutoForward
	@Secured({ "object#data#read" })
	public Map<String, Map<String, SubProject>> getShareAndVolumeMap(Project project) {
		Map<String, Map<String, SubProject>> subProjectMap = new HashMap<>();
		Map<String, SubProject> shareMap = new HashMap<>();
		Map<String, SubProject> lunMap = new HashMap<>();
		try {
			Map<String, List<SubProject>> subProjectListMap = getShareAndVolumeListMap(project);
			shareMap = (HashMap)
					subProjectListMap
							.get(SHARES)
							.stream().collect(Collectors.toMap(SubProject::getZfsDataSetName, Function.identity()));
			lunMap = (HashMap)
					subProjectListMap
							.get(VOLUMES)
							.stream().collect(Collectors.toMap(SubProject::getZfsDataSetName, Function.identity()));
		}
		catch (Exception ex) {
			logger.error("Failed to create share and volume map for Project {}, Error: {}",
					project.getProjectName(), ex.getMessage(), ex);
		}
		subProjectMap.put(SHARES, shareMap);
		subProjectMap.put(VOLUMES, lunMap);
		return subProjectMap;
	}

	/**
	 * Wizard components are added first and the wizard's single view becomes the volume's view
	 * list; if that fails an error message is returned and no volume is created.
	 */
	private String createVolumeFromWizard(Volume volume, ItViewWizardData itvwd, boolean notify) throws ZebiException {
		String message = "success";
		try {
			volumeService.addComponentsRelatedToVolume(itvwd, false);
			ITView itView = ProjectServiceHelper.getITViewFromWizard(itvwd);
			List<ITView> itViewList = new ArrayList<ITView>();
			itViewList.add(itView);
			volume.setViewList(itViewList);
		} catch (Exception e) {
			logger.error("Error in addVolumeFromWizard method", e);
			message = "Unable to complete add volume wizard due to an error. Please try again. Reason: "
					+ e.getMessage();
			return message;
		}
		message = this.createSubProject(volume, notify);
		return message;
	}

	/**
	 * Same as the wizard form with no wizard data.
	 */
	@Override
	@PublicWebMethod
	@RemotingInclude
	@AutoForward
	@Secured({ "method#data#create" })
	public String createSubProjectWithCount(final SubProject subProject, int noOfSubProjects, int startIndex)
			throws ZebiException {
		return createSubProjectWithCount(subProject, noOfSubProjects, startIndex, null);
	}

	/**
	 * One item runs synchronously, throws on failure and returns null; any other count, including
	 * zero or negative, starts a background job and returns its id at once. Only exact Share,
	 * SubShare or Volume classes are accepted.
	 */
	@Override
	@PublicWebMethod
	@RemotingInclude
	@AutoForward
	@Secured({ "method#data#create" })
	public String createSubProjectWithCount(final SubProject subProject, final int noOfSubProjects,
			final int startIndex, ItViewWizardData itvwd) throws ZebiException {
		if(subProject == null) {
			throw new ZebiException("Failure : SubProject Template object is null");
		}

		if (StringUtil.isEmpty(subProject.getPoolName()) || StringUtil.isEmpty(subProject.getProjectName())) {
			throw new ZebiException("Pool or Project name is empty/null");
		}

		if(noOfSubProjects == 1) {//Single creation case
			String statusMsg = "success";
			String orgMntPnt = null;
			String orgCifsDisplayName = null;
			String lunNameForCCRSync = null;
			boolean isShare = false;
			
			if(subProject.getClass() == Share.class || subProject.getClass() == SubShare.class) {
				isShare = true;
				orgMntPnt = subProject.getMountPoint();
				orgCifsDisplayName = ((Share)subProject).getCifsDisplayName();
			} else if(subProject.getClass() == Volume.class) {
				isShare = false;
			} else {
				throw new ZebiException("Invalid Sub project.");
			}

			String orgSubProjName = subProject.getName();
			try {
				// An index of -1 is passed for a single item; the name is restored afterwards,
				// along with mountpoint and CIFS name, because creation overwrites them on the
				// shared template object.
				ProjectServiceHelper.addIndexToSubProjectName(subProject, -1, isShare);
				if(isShare == false && itvwd != null) {
					statusMsg = this.createVolumeFromWizard((Volume)subProject, itvwd, true);
			    } else {
			    	statusMsg = this.createSubProject(subProject, true);
			    }
				if (isShare) {
					subProject.setMountPoint(orgMntPnt);
					((Share) subProject).setCifsDisplayName(orgCifsDisplayName);
				}
				else {
					// The LU dataset name is built while the indexed name is still set, so the CCR
					// update in the finally block targets the created volume.
					if (lunNameForCCRSync == null) {
						lunNameForCCRSync = new StringBuilder().append(subProject.getPoolName())
								.append('/').append("Local").append('/')
								.append(subProject.getProjectName()).append('/')
								.append(subProject.getName()).toString();
					}
				}
				subProject.setName(orgSubProjName);
				if(!statusMsg.equals("success")) {
					throw new ZebiException("Sub project creation stopped. Reason:" + statusMsg);
				}
			} finally {
				// Volumes always get a CCR update, even after a failure: a full update when wizard
				// components were added, otherwise one for the recorded LU.
				if (!isShare) {
					if (null != itvwd) {
						this.baseSTMFService.updateCCR();
					}
					else {
						updateCCRbyDatasetName(lunNameForCCRSync);
					}
				}
			}
			return null;
		}

		// The job id combines project and template name with a random UUID; it also becomes the
		// event id, so callers can match events to the request.
		final String jobId = subProject.getProjectName() + "_" + subProject.getName() + "_" + UUID.randomUUID().toString();
		Runnable worker = new Runnable() {
			public void run() {
				Thread.currentThread().setName("Subproject-using-template");
				String projectName = "";
				String poolName = "";
				boolean isShare = false;
				String subProjectType = "";
				String statusMsg = "success";
				String orgMntPnt = null;
				String orgCifsDisplayName = null;
				String lunNameForCCRSync = null;
				int localStartIndex = startIndex;
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				EventGeneralData eventGeneralData = new EventGeneralData(jobId, "", "subproject-service", eventDescriptionParameters);
				IEventSpecificDataIF eventSpecificDataIF = null;
				try {
					// The worker runs outside the request thread, so it grants itself the system
					// role and clears the authentication in its finally block.
					authService.grantSystemRole();
					if(subProject.getClass() == Share.class || subProject.getClass() == SubShare.class) {
						isShare = true;
						subProjectType = "shares";
						orgMntPnt = subProject.getMountPoint();
						orgCifsDisplayName = ((Share)subProject).getCifsDisplayName();
						eventDescriptionParameters.put("<subproject_type>", "shares");
					} else if(subProject.getClass() == Volume.class) {
						isShare = false;
						subProjectType = "volumes";
						eventDescriptionParameters.put("<subproject_type>", "volumes");
					} else{
						throw new ZebiException("Invalid Sub project.");
					}

					projectName = subProject.getProjectName();
					poolName = subProject.getPoolName();
					String zfsDatasetName = subProject.getPoolName() + "/Local/" + subProject.getProjectName() + "/" + subProject.getName();
					eventSpecificDataIF = new SubProjectEventData(poolName,
							projectName,
							"Local",
							noOfSubProjects,
							startIndex,
							isShare,
							subProject);
					// The general event data is replaced once the target dataset is known; an
					// invalid type fails before that, and the failure event then has an empty
					// target and no specific data.
					eventGeneralData
							= new EventGeneralData(jobId, zfsDatasetName, "subproject-service", eventDescriptionParameters);

					IEventTypeIF eventTypeIF = SubProjectEventTypeIF.SUBPROJECT_CREATION_VIA_TEMPLATE_STARTED;
					try {
						eventCreatorIF.createAndSendEvent(SubProjectEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);
					} catch (Exception e) {
						logger.error("Unable to send create event for {} " + subProjectType + "via template", e);
					}

					String orgSubProjName = subProject.getName();
					eventDescriptionParameters.put("<progress_message>", "...");
					eventTypeIF = SubProjectEventTypeIF.SUBPROJECT_CREATION_VIA_TEMPLATE_IN_PROGRESS;
					try {
						eventCreatorIF.createAndSendEvent(SubProjectEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);
					} catch (Exception e) {
						logger.error("Unable to send in progress event for {} : " +subProjectType+ " creation via template", e);
					}
					try {
						// Items are numbered from startIndex upward, e.g. start 5 and three items
						// give indices 5, 6 and 7. The worker mutates the caller's template object
						// while it runs, and the first non-success result stops the loop with the
						// failed event.
						for (int i = 1; i <= noOfSubProjects; i++) {
							ProjectServiceHelper.addIndexToSubProjectName(subProject, localStartIndex++, isShare);
							eventDescriptionParameters.put("<progress_message>", "Creating " + i + "/" + noOfSubProjects + " "+ subProjectType +" ....");
							eventTypeIF = SubProjectEventTypeIF.SUBPROJECT_CREATION_VIA_TEMPLATE_IN_PROGRESS;
							try {
								eventCreatorIF.createAndSendEvent(SubProjectEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);
							} catch (Exception e) {
								logger.error("Unable to send in progress event for {} creation for project  "+ subProjectType +" via template", e);
							}
							// The wizard's components are created once; later volumes keep the views set then.
							if(isShare == false && itvwd != null && i == 1) {
								statusMsg = SubProjectService.this.createVolumeFromWizard((Volume)subProject, itvwd, false);
							} else {
								statusMsg = SubProjectService.this.createSubProject(subProject, false);
							}
							if (isShare) {
								subProject.setMountPoint(orgMntPnt);
								((Share) subProject).setCifsDisplayName(orgCifsDisplayName);
							}
							else {
								// Only the first created volume's dataset name is recorded for the
								// CCR update.
								if (lunNameForCCRSync == null) {
									lunNameForCCRSync = new StringBuilder().append(subProject.getPoolName())
											.append('/').append("Local").append('/')
											.append(subProject.getProjectName()).append('/')
											.append(subProject.getName()).toString();
								}
							}
							subProject.setName(orgSubProjName);
							if(!statusMsg.equals("success")) {
								throw new ZebiException(statusMsg);
							}
						}
					} finally {
						if (!isShare) {
							if (null != itvwd) {
								SubProjectService.this.baseSTMFService.updateCCR();
							}
							else {
								updateCCRbyDatasetName(lunNameForCCRSync);
							}
						}
					}


					eventTypeIF = SubProjectEventTypeIF.SUBPROJECT_VIA_TEMPLATE_CREATED_SUCCESSFULLY;
					try {
						eventCreatorIF.createAndSendEvent(SubProjectEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);
					} catch (Exception ex) {
						logger.error("Unable to send in progress event for subproject : " + subProject.getProjectName() + " creation via template", ex);
					}
				} catch (Exception ex) {
					IEventTypeIF eventTypeIF = SubProjectEventTypeIF.SUBPROJECT_CREATION_VIA_TEMPLATE_FAILED;
					eventDescriptionParameters.put("<failure-message>", ex.getMessage());

					try {
						eventCreatorIF.createAndSendEvent(SubProjectEventIF.class, eventTypeIF, eventGeneralData, eventSpecificDataIF);

					} catch (Exception e) {
						logger.error("Unable to send in progress event for subproject : " + projectName + " creation via template", e);
					}

				} finally {
					SecurityContextHolder.getContext().setAuthentication(null);
				}

			}

		};

		executorService.submit(worker);
		return jobId;
	}

	/**
	 * Does nothing when the dataset does not exist; otherwise the dataset is read as a volume and
	 * the CCR is updated for its LU. A ZFS error is rethrown as a ZebiException, and the handle is
	 * disposed on every path.
	 */
	protected void updateCCRbyDatasetName(String zfsDatasetName) {
		ZFSObject zfsObject = null;
		try {
			if (libzfs.exists(zfsDatasetName)) {
				zfsObject = libzfs.open(zfsDatasetName);
				if (zfsObject != null) {
					String luName = ((ZFSVolume) zfsObject).getLuName();
					this.baseSTMFService.updateCCRByLu(luName);
				}
			}
		} catch (ZFSException ze) {
			logger.error("Failed to perform CCR update. Reason: {}", ze);
			throw new ZebiException("Failed to perform CCR update. Reason: " + ze.getMessage());
		}
		finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
	}

	/**
	 * Checks name, pool, project and purpose, applies template defaults and creates a share,
	 * subshare or volume, returning "success" or a message. Invalid input throws. A share with an
	 * empty ACL list gets one default Everyone entry, Allow for autohome and Deny with Both
	 * inheritance otherwise, and the share's ACL list must be non-null.
	 */
	@Override
	@PublicWebMethod
	@RemotingInclude
	@AutoForward
	@Secured({ "method#data#create" })
	public String createSubProject(SubProject subProject, boolean notify) throws ZebiException {
		String message = "success";
		String purpose;
		if(StringUtil.isEmpty(subProject.getName())) {
			throw new ZebiException("Subproject Name is null");
		}

		if(StringUtil.isEmpty(subProject.getPoolName())) {
			throw new ZebiException("Pool name is null");
		}

		if(StringUtil.isEmpty(subProject.getProjectName())) {
			throw new ZebiException("Project name is null");
		}

		if(StringUtil.isEmpty(purpose = subProject.getPurpose())) {
			throw new ZebiException("Purpose is null");
		}

		if(subProject.getClass() == Share.class || subProject.getClass() == SubShare.class) {
			Share share = (Share) subProject;
			if(share.getMountPoint() == null) {
				throw new ZebiException("Mountpoint is null");
			}
			Properties prop = this.projectService.loadProjectTemplateConfig();
			ProjectServiceHelper.validatePurpose(purpose, Purpose.PurposeType.SHARE, prop);

			if(share.getAclList().size() == 0) {
				if(share.getPurpose().equals("Autohome")) {
					UserACL usrAcl = new UserACL();
					usrAcl.setAclInheritanceFlag("None");
					usrAcl.setAclType("Everyone");
					usrAcl.setAclMode("Allow");
					usrAcl.setAclVal(0);
					ArrayList<UserACL> aclList = share.getAclList();
					aclList.add(usrAcl);
					share.setAclList(aclList);
				} else {
					UserACL usrAcl = new UserACL();
					usrAcl.setAclInheritanceFlag("Both");
					usrAcl.setAclType("Everyone");
					usrAcl.setAclMode("Deny");
					usrAcl.setAclVal(2032127);
					ArrayList<UserACL> aclList = share.getAclList();
					aclList.add(usrAcl);
					share.setAclList(aclList);
				}
			}
			ProjectServiceHelper.populateSharePropertiesFromFile(share, prop);
			// Only one autohome share may exist; with autohome already configured a message is
			// returned and nothing is created.
			if(share.getPurpose().equals("Autohome")){
				Map<String, Boolean> resultMap = this.getAutoHomeConfiguration();
				boolean autoHomeConfigured = resultMap.get("Autohome");
				if(autoHomeConfigured) {
					message = "AutoHome share is already present. Cannot create one more.";
				} else {
					message = this.createAutohomeShare(share);
				}
			} else {
				message = this.saveGeneralPropertiesOfShare(share, notify);
			}
		} else if(subProject.getClass() == Volume.class) {
			Volume volume = (Volume) subProject;
			if(volume.getProtocol() == null) {
				throw new ZebiException("Protocol is null");
			}
			Properties prop = this.projectService.loadProjectTemplateConfig();
			ProjectServiceHelper.validatePurpose(purpose, Purpose.PurposeType.VOLUME, prop);
			// The template is applied with a flag that is true for thick volumes; saveVolume
			// failures are returned as a message.
			ProjectServiceHelper.populateVolumePropertiesFromFile(volume, prop, !volume.getThinProvisioning());
			try {
				this.volumeService.saveVolume(volume, false, notify);
			} catch (Exception e) {
				message = "Failure during Volume creation. " + e.getMessage();
			}
		} else {
			throw new ZebiException("Invalid SubProject");
		}
		return message;
	}

	/**
	 * Reads a user property of the dataset under the given name, disposing the handle in every
	 * case.
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@RemotingInclude
	public String getZfsProperty(String datasetName, String ZFSPropertyName) {
		ZFSObject z = libzfs.open(datasetName);
		try {
			return z.getUserProperty(ZFSPropertyName);
		} finally {
			z.dispose();
		}
	}

	/**
	 * A nonzero exit status or any response other than "online" enables idmap and then the SMB
	 * server through the helper script.
	 */
	public void enableSMBServiceIfOffline() {
		logger.debug("checking if smb service is enabled..");

		String response = commandExecutor.executeCBCommandString("findServiceStatus smb/server",
				"misc.pl");
		int exitStatus = commandExecutor.getExitStatus();

		if (exitStatus != 0 || !"online".equals(response.trim())) {
			logger.debug("SMB Service offline, hence enabling so that dataset can be created");
			commandExecutor.executeCBCommand("enableService idmap", "misc.pl");
			commandExecutor.executeCBCommand("enableService smb/server", "misc.pl");
		}
	}

	/**
	 * Method to determine if the operation for the specified dataset is supported by the intended protocol for this
	 * dataset. this is based on a purpose modelling. If the purpose is custom, no validating is done. If the purpose is
	 * predefined, the configuration data is searched to determine if this operation and protocol is supported for this
	 * purpose.
	 *
	 * @param obj
	 *            The project, share or volume to check
	 * @param protocol
	 *            The protocol to be checked
	 * @throws ZebiException
	 *             in case of project not exist, invalid object, unsupported protocol
	 */
	@Override
	public void checkIfOperationIsSupportedByProtocol(Object obj, String protocol) {

		// Shares and volumes are checked against the purpose of their project, found from the
		// dataset path; a project is checked against itself.
		if (null == obj) {
			logger.error("Object is null. Object type can only be Project/Share/Volume.");
			throw new ZebiException(
					"Unable to complete check for protocol support, object was not found or invalid parameter was detected",
					ZebiErrorCode.EZEBI_GENERAL);
		}

		Project project = null;
		String datasetPath = null;
		String datasetType = null;
		if (obj instanceof Share) {
			datasetPath = ((Share) obj).getZfsDataSetName();
			String projectDatasetPath = new DatasetPath(datasetPath).getProjectPath();
			project = this.projectService.getProject(projectDatasetPath);
			datasetType = "share";
		} else if (obj instanceof Project) {
			project = (Project) obj;
			datasetType = "project";
			datasetPath = project.getZfsDataSetName();
		}

		else if (obj instanceof Volume) {
			datasetPath = ((Volume) obj).getZfsDataSetName();
			String projectDatasetPath = new DatasetPath(datasetPath).getProjectPath();
			project = this.projectService.getProject(projectDatasetPath);
			datasetType = "volume";

		} else {
			logger.error("Object type not supported for validation. Object type can only be Project/Share/Volume: "
					+ obj.getClass().getName());
			throw new ZebiException("Object type not supported for validation.", ZebiErrorCode.EZEBI_GENERAL);
		}

		if (null == project || null == datasetPath || null == datasetType) {
			throw new ZebiException("Cannot find the specified project.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		} else {

			// A "custom" project allows any protocol; otherwise an unsupported protocol raises
			// OPERATION_NOT_ALLOWED.
			if (!"custom".equals(project.getPurpose())) {
				if (!ProjectServiceHelper.isProtocolSupported(project, protocol)) {
					String intendedProtocols = project.getIntendedProtocolList().toString();
					// Cuts the first and last characters, the brackets of a collection's text
					// form, so "[NFS, SMB]" becomes "NFS, SMB".
					intendedProtocols = intendedProtocols.substring(1, intendedProtocols.length() - 1);
					throw new ZebiException("This operation is not allowed for the specified " + datasetType
							+ ". It only supports the protocol/s '" + intendedProtocols + "' because its purpose is set to "
							+ project.getPurpose() + ". The " + protocol + " protocol is only supported where the project purpose allows it.", 
							ZebiErrorCode.EZEBI_OPERATION_NOT_ALLOWED);
				}
			}
		}

	}

	/**
	 * Only the warning entry for the exact dataset path is checked; a critical entry alone does
	 * not count.
	 */
	public boolean isSpaceUsageThresholdConfigured(Object dataObject, String datasetPath) {
		String warningEventCode = getWarningThresholdEvenCode(dataObject);
		NotificationThresholdKey warningThresholdKey = new NotificationThresholdKey(warningEventCode, datasetPath);

		ConcurrentHashMap<NotificationThresholdKey, NotificationThresholdConfigurationDto> spaceUsageThresholdMap = notificationThresholdConfigurationServiceHelper
				.getSpaceUsageThresholdMap();
		
		return null != spaceUsageThresholdMap.get(warningThresholdKey);
	}

	/**
	 * A dummy event is created only to read its code. Projects, shares and volumes each use their
	 * own warning type, all created with the project event class; any other object raises
	 * INVALID_ARGUMENT.
	 */
	protected String getWarningThresholdEvenCode(Object dataObject) {
		String warningEventCode = "";
		NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(ProjectEventIF.class,
				ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_WARNING);
		if (dataObject instanceof Project) {
			warningEventCode = dummyEvent.getCode();
		} else if (dataObject instanceof Share) {
			dummyEvent = eventCreatorIF.createDummyEvent(ProjectEventIF.class,
					ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_WARNING);
			warningEventCode = dummyEvent.getCode();
		} else if (dataObject instanceof Volume) {
			dummyEvent = eventCreatorIF.createDummyEvent(ProjectEventIF.class,
					VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_WARNING);
			warningEventCode = dummyEvent.getCode();
		} else {
			throw new ZebiException(
					"Invalid dataset type specified: Supported dataset type should be either Project. Share or Volume.",
					ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		return warningEventCode;
	}

	/**
	 * Critical counterpart of the warning code lookup, with the same type rules.
	 */
	protected String getCriticalThresholdEvenCode(Object dataObject) {
		String criticalEventCode = "";
		NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(ProjectEventIF.class,
				ProjectEventTypeIF.PROJECT_THRESHOLD_EXCEED_CRITICAL_WARNING);
		if (dataObject instanceof Project) {
			criticalEventCode = dummyEvent.getCode();
		} else if (dataObject instanceof Share) {
			dummyEvent = eventCreatorIF.createDummyEvent(ProjectEventIF.class,
					ShareEventTypeIF.SHARE_EXCEED_THRESHOLD_CRITICAL_WARNING);
			criticalEventCode = dummyEvent.getCode();
		} else if (dataObject instanceof Volume) {
			dummyEvent = eventCreatorIF.createDummyEvent(ProjectEventIF.class,
					VolumeEventTypeIF.VOLUME_EXCEED_THRESHOLD_CRITICAL_WARNING);
			criticalEventCode = dummyEvent.getCode();
		} else {
			throw new ZebiException(
					"Invalid dataset type specified: Supported dataset type should be either Project. Share or Volume.",
					ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		return criticalEventCode;
	}

	/**
	 * Removes both warning and critical entries for the dataset path. Null input or an unsupported
	 * type is logged and ignored, and delete failures are only logged.
	 */
	public void deleteSpaceUsageThresholdRules(Object dataObject, SpaceUsageThreshold spaceUsageThreshold) {
		String datasetPath = "";

		if (null == dataObject || null == spaceUsageThreshold) {
			logger.error("Cannot proceed to delete space usage threshold rules: Received a null object");
			return;
		}
		if (dataObject instanceof Project) {
			Project project = (Project) dataObject;
			datasetPath = project.getZfsDataSetName();
		} else if (dataObject instanceof Share) {
			Share share = (Share) dataObject;
			datasetPath = share.getZfsDataSetName();
		} else if (dataObject instanceof Volume) {
			Volume volume = (Volume) dataObject;
			datasetPath = volume.getZfsDataSetName();
		} else {
			logger.error(
					"Invalid dataset type specified: Supported dataset type should be either Project. Share or Volume.");
			return;
		}
		try {
			String warningEventCode = getWarningThresholdEvenCode(dataObject);
			String criticalEventCode = getCriticalThresholdEvenCode(dataObject);

			NotificationThresholdKey warningThresholdKey = new NotificationThresholdKey(warningEventCode,
					datasetPath);
			NotificationThresholdKey criticalThresholdKey = new NotificationThresholdKey(criticalEventCode,
					datasetPath);

			List<NotificationThresholdKey> notificationThresholdKeys = new ArrayList<>();
			notificationThresholdKeys.add(warningThresholdKey);
			notificationThresholdKeys.add(criticalThresholdKey);

			notificationThresholdConfiguration.deleteThresholdConfiguration(notificationThresholdKeys);
		} catch (Exception ex) {
			logger.error("Failed to delete space threshold rules for {}. Error : {}", datasetPath, ex.getMessage());
		}

	}

	/**
	 * Upserts warning and critical entries for the path with a scope label per type; null input or
	 * an unsupported type is logged and ignored, and failures are only logged.
	 */
	public void saveSpaceUsageThreshold(Object dataObject, SpaceUsageThreshold spaceUsageThreshold) {
		String datasetPath = "";
		String eventScope = "";

		if (null == dataObject || null == spaceUsageThreshold) {
			logger.error("Cannot proceed to save space usage threshold rules: Received a null object");
			return;
		}
		if (dataObject instanceof Project) {
			Project project = (Project) dataObject;
			datasetPath = project.getZfsDataSetName();
			eventScope = "Specific Project";
		} else if (dataObject instanceof Share) {
			Share share = (Share) dataObject;
			datasetPath = share.getZfsDataSetName();
			eventScope = "Specific Share";
		} else if (dataObject instanceof Volume) {
			Volume volume = (Volume) dataObject;
			datasetPath = volume.getZfsDataSetName();
			eventScope = "Specific LUN";
		} else {
			logger.error(
					"Invalid dataset type specified: Supported dataset type should be either Project. Share or Volume.");
			return;
		}
		try {
			String warningEventCode = getWarningThresholdEvenCode(dataObject);
			String criticalEventCode = getCriticalThresholdEvenCode(dataObject);

			NotificationThresholdConfigurationDto warningThreshold = new NotificationThresholdConfigurationDto(
					warningEventCode, datasetPath, spaceUsageThreshold.getConfiguredWarningThreshold(), eventScope);

			NotificationThresholdConfigurationDto criticalThreshold = new NotificationThresholdConfigurationDto(
					criticalEventCode, datasetPath, spaceUsageThreshold.getConfiguredCriticalThreshold(), eventScope);

			List<NotificationThresholdConfigurationDto> notificationThresholdConfigurations = new ArrayList<>();
			notificationThresholdConfigurations.add(warningThreshold);
			notificationThresholdConfigurations.add(criticalThreshold);
			notificationThresholdConfiguration.upsertThresholdConfiguration(notificationThresholdConfigurations);
		} catch (Exception ex) {
			logger.error("Failed to delete space threshold rules for {}. Error : {}", datasetPath, ex.getMessage());
		}

	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 3)
	public SpaceUsageThreshold calculateSpaceUsageThreshold(Object dataObject, ZFSObject zfsObject, String poolName,
			String datasetPath) {
		SpaceUsageThreshold spaceUsageThreshold = new SpaceUsageThreshold();
		ConcurrentHashMap<NotificationThresholdKey, NotificationThresholdConfigurationDto> spaceUsageThresholdMap = notificationThresholdConfigurationServiceHelper
				.getSpaceUsageThresholdMap();
		try {
			// now populating inherited threshold
			String warningEventCode = getWarningThresholdEvenCode(dataObject);
			String criticalEventCode = getCriticalThresholdEvenCode(dataObject);
			String inheritedDatasetPath = "";
			boolean inheritedThreshold = false;
			boolean isQuotaEnabled = true;

			NotificationThresholdConfigurationDto warningThreshold = new NotificationThresholdConfigurationDto();
			NotificationThresholdConfigurationDto criticalThreshold = new NotificationThresholdConfigurationDto();

			if (dataObject instanceof Project) {
				Project project = (Project) dataObject;
				isQuotaEnabled = project.isQuotaEnabled();
				inheritedDatasetPath = poolName + "/*P";
			} else if (dataObject instanceof Share) {
				Share share = (Share) dataObject;
				isQuotaEnabled = share.isQuotaEnabled();
				inheritedDatasetPath = poolName + "/*/*S";
			} else if (dataObject instanceof Volume) {
				inheritedDatasetPath = poolName + "/*/*L";
			} else {
				logger.error("Unexpected dataset type encountered : {}", dataObject.getClass().getTypeName());
				return spaceUsageThreshold;
			}

			NotificationThresholdKey warningThresholdKey = new NotificationThresholdKey(warningEventCode,
					inheritedDatasetPath);
			warningThreshold = spaceUsageThresholdMap.get(warningThresholdKey);
			if (null != warningThreshold) {
				NotificationThresholdKey criticalThresholdKey = new NotificationThresholdKey(criticalEventCode,
						inheritedDatasetPath);
				criticalThreshold = spaceUsageThresholdMap.get(criticalThresholdKey);

				spaceUsageThreshold.setInheritedWarningThreshold(Integer.parseInt(warningThreshold.getThresholdProperty()));
				spaceUsageThreshold.setInheritedCriticalThreshold(Integer.parseInt(criticalThreshold.getThresholdProperty()));
				inheritedThreshold = true;
			} 
			if(!inheritedThreshold) {
				warningThresholdKey = new NotificationThresholdKey("Default_Warning", "*");
				NotificationThresholdKey criticalThresholdKey = new NotificationThresholdKey("Default_Critical", "*");
				warningThreshold = spaceUsageThresholdMap.get(warningThresholdKey);
				criticalThreshold = spaceUsageThresholdMap.get(criticalThresholdKey);

				spaceUsageThreshold.setInheritedWarningThreshold(Integer.parseInt(warningThreshold.getThresholdProperty()));
				spaceUsageThreshold.setInheritedCriticalThreshold(Integer.parseInt(criticalThreshold.getThresholdProperty()));
			}

			// now populating configured threshold
			warningThresholdKey = new NotificationThresholdKey(warningEventCode, datasetPath);
			warningThreshold = spaceUsageThresholdMap.get(warningThresholdKey);
			if (null != warningThreshold) {
				NotificationThresholdKey criticalThresholdKey = new NotificationThresholdKey(criticalEventCode,
						datasetPath);
				criticalThreshold = spaceUsageThresholdMap.get(criticalThresholdKey);

				spaceUsageThreshold.setConfiguredWarningThreshold(Integer.parseInt(warningThreshold.getThresholdProperty()));
				spaceUsageThreshold.setConfiguredCriticalThreshold(Integer.parseInt(criticalThreshold.getThresholdProperty()));
				spaceUsageThreshold.setConfigured(true);
			} 

			// now calculate the current usage percentage and return appropriate status
			Double usedPercentage = 0.0;
			Double totalSize = 0.0;
			Double usedSize = 0.0;
			// Projects and shares with quota disabled keep 0 percent. Volumes always compute usage
			// as dataset usage over volume size in bytes.
			if (dataObject instanceof Project && isQuotaEnabled) {
				usedPercentage = getUsedPercentage(zfsObject, false);
			} else if (dataObject instanceof Share && isQuotaEnabled) {
				usedPercentage = getUsedPercentage(zfsObject, true);
			} else if (dataObject instanceof Volume) {
				Volume volume = (Volume) dataObject;
				usedSize = volume.getVolDSSize().doubleValue();
				totalSize = VolumeService.convertToBytes(volume.getVolSize(), volume.getVolSizeUnit());
				usedPercentage = DashboardUtil.findPercent(usedSize, totalSize);
			}

			SpaceUsageThresholdStatus thresholdStatus = SpaceUsageThresholdStatus.NORMAL;
			// The status is judged against configured thresholds when they exist, otherwise
			// against the inherited ones.
			if (spaceUsageThreshold.isConfigured()) {
				thresholdStatus = determineSpaceUsageThresholdStatus(usedPercentage.intValue(),
						spaceUsageThreshold.getConfiguredWarningThreshold(),
						spaceUsageThreshold.getConfiguredCriticalThreshold());
			} else {
				thresholdStatus = determineSpaceUsageThresholdStatus(usedPercentage.intValue(),
						spaceUsageThreshold.getInheritedWarningThreshold(),
						spaceUsageThreshold.getInheritedCriticalThreshold());
			}
			spaceUsageThreshold.setSpaceUsageThresholdStatus(thresholdStatus);
		} catch (Exception ex) {
			logger.error("Failed to configure project's space usage threshold : {}", ex.getMessage());
		}

		return spaceUsageThreshold;
	}

	/**
	 * Share total is used plus available, where available becomes quota minus used whenever quota
	 * exceeds used; project total is the quota. Example: used 40G, quota 50G gives 80 percent for
	 * a share. A null object or any failure returns 0.0.
	 */
	protected Double getUsedPercentage(ZFSObject zfsObject, boolean isShare) {
		if (zfsObject == null) {
			return 0.0;
		}
		try {
			Double totalSize = 0.0;
			Double usedSize = getUsedSpace(zfsObject);
			Double availableSpaceProp = getZfsDoubleProperty(zfsObject, zfs_prop_t.ZFS_PROP_AVAILABLE);
			Double availableSpace = availableSpaceProp;
			Double quotaSpace = getZfsDoubleProperty(zfsObject, zfs_prop_t.ZFS_PROP_QUOTA);
			if(quotaSpace > usedSize) {
				availableSpace = quotaSpace - usedSize;
			}
			if (isShare) {
				totalSize = usedSize + availableSpace;
			} else {
				totalSize = quotaSpace;
			}

			Double percentUsed = DashboardUtil.findPercent(usedSize, totalSize);
			
			try {
				logger.trace("Check percent used path:{}", zfsObject.getName());
				if(quotaSpace > usedSize) {
					logger.trace("  Check used, quota[{}] greater then used[{}]", quotaSpace.longValue(), usedSize.longValue());	
				}
				logger.trace("  Check used, quota:{} used:{} available:{} availableProp: total:{} percentUsed:{}", quotaSpace, usedSize, availableSpace, availableSpaceProp, totalSize, percentUsed);
			} catch (Exception e) {
				// debug
			}
				
			return percentUsed;
		} catch (Exception e) {
			logger.error("Exception while calculating space savings.", e);
			return 0.0;
		}
	}
	
	/**
	 * Checks run in order: with warning 80 and critical 90, 85 is WARNING, 95 CRITICAL, 98 or more
	 * QUOTA_FINISHED and 50 NORMAL. Because WARNING is tested first, 99 with warning 80 and
	 * critical 100 gives WARNING rather than QUOTA_FINISHED.
	 */
	public SpaceUsageThresholdStatus determineSpaceUsageThresholdStatus(Integer usagePercentage,
			Integer warningThreshold, Integer criticalThreshold) {
		if (usagePercentage.intValue() >= warningThreshold.intValue()
				&& usagePercentage.intValue() < criticalThreshold.intValue()) {
			return SpaceUsageThresholdStatus.WARNING;
		} else if (usagePercentage.intValue() >= criticalThreshold.intValue()
				&& usagePercentage.intValue() < 98.0) {
			return SpaceUsageThresholdStatus.CRITICAL;
		}
		else if (usagePercentage.intValue() >= 98.0) {
			return SpaceUsageThresholdStatus.QUOTA_FINISHED;
		} else {
			return SpaceUsageThresholdStatus.NORMAL;
		}
	}

	/**
	 * Does nothing for an overridden mountpoint; otherwise sets the path below the project
	 * mountpoint, e.g. "/export/p1/a/b/c" for subshare "c" under "a/b".
	 */
	private void adjustShareMountpoint(Share s) {
		if (s.isOverrideMountPoint()) {
			return;
		}
		
		String projectDataset = s.getPoolName() + "/" + s.getContainerName() + "/" + s.getProjectName();
		ZFSObject project = libzfs.open(projectDataset);
		ZFSFileSystem fs = (ZFSFileSystem) project;
		String childMountpoint = "";
		String projectMountpoint = fs.getMountPoint().toString();
		if (s.getClass() == SubShare.class) {
			SubShare subshare = (SubShare) s;
			childMountpoint = projectMountpoint + "/" + subshare.getParentHierarchy() + "/" + s.getName();
		} else {
			childMountpoint = projectMountpoint + "/" + s.getName();
		}
		s.setMountPoint(childMountpoint);
		project.dispose();
	}

	/**
	 * Sets the quota property named by the type's ZFS property, "@" and the qualified name, with
	 * the value followed by the unit alias. Any failure becomes a ZebiException naming the quota
	 * type.
	 */
	@RemotingInclude
	@Secured("auth#")
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@Override
	public void setUserGroupQuota(String datasetPath, UserGroupQuota quota) {
		ZFSObject zfsObject = null;
		try {
			String quotaName = getAbsoluteQuotaName(quota.getQuotaType(), quota.getName());
			zfsObject = libzfs.open(datasetPath);
			zfsObject.setProperty(quota.getQuotaType().getZFSProperty()+"@"+ quotaName, quota.getQuota() + SizeUnit.fromName(quota.getQuotaMetric()).getAlias());
		} catch (Exception e) {
			throw new ZebiException("Unable to set " + quota.getQuotaType() + " quota. Reason: " + e.getMessage());
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
	}

	/**
	 * Names already containing "@" are returned unchanged. In DOMAIN mode a name that is not a
	 * local user or group gets the domain appended, e.g. "user1" becomes "user1@DOM"; in any other
	 * mode the name is unchanged.
	 */
	public String getAbsoluteQuotaName(UserGroupQuota.Type quotaType, String quotaName) {
		if (!quotaName.contains("@")) {
			ActiveDirectory ad = adService.getCurrentActiveDirectoryConfig();
			if (ad != null && "DOMAIN".equals(ad.getJoinMode())) {
				boolean isLocalUsrOrGrp = false;
				if (quotaType.equals(UserGroupQuota.Type.user)) {
					isLocalUsrOrGrp = localUsrService.checkUser(quotaName);
				} else {
					isLocalUsrOrGrp = localUsrService.checkGroup(quotaName);
				}
				if (!isLocalUsrOrGrp) {
					String domainName = ad.getDomainName();
					if (domainName != null) {
						quotaName = quotaName + "@" + domainName;
					}
				}
			}
		}
		return quotaName;
	}

	/**
	 * Sets the quota property to "none" using the name exactly as passed, without domain
	 * qualification.
	 */
	@RemotingInclude
	@Secured("auth#")
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@Override
	public void removeUserGroupQuota(String datasetPath, UserGroupQuota quota) {
		ZFSObject zfsObject = null;
		try {
			zfsObject = libzfs.open(datasetPath);
			zfsObject.setProperty(quota.getQuotaType().getZFSProperty()+"@" + quota.getName(), "none");
		} catch (Exception e) {
			throw new ZebiException("Unable to remove " + quota.getQuotaType() + " quota. Reason: " + e.getMessage());
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
	}


	/**
	 * Returns user quotas followed by group quotas; any failure becomes a ZebiException.
	 */
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	@Secured("auth#")
	@RemotingInclude
	@Override
	public List<UserGroupQuota> getUserAndGroupQuotaList(String datasetPath) {
		List<UserGroupQuota> quotaPropList = new ArrayList<>();
		try {
			List<UserGroupQuota> userQuotaList = localUsrService.getUserQuotaFromScript(datasetPath);
			List<UserGroupQuota> groupQuotaList = localUsrService.getGroupQuotaFromScript(datasetPath);
			quotaPropList.addAll(userQuotaList);
			quotaPropList.addAll(groupQuotaList);
			return quotaPropList;
		} catch (Exception e) {
			throw new ZebiException("Unable to get list of user and group quota. Reason: " + e.getMessage());
		}
	}


	/**
	 * Any failure, checked or not, is logged with both names and rethrown, and the handle is
	 * disposed in every case.
	 */
	@Secured(
		{
			"path#data#create",
			"path#data#update_property"
		}
	)
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	@Override
	public void renameDataset(String oldDatasetName, String newDatasetName) {
		ZFSObject zfsObject = libzfs.open(oldDatasetName);
		try {
			zfsObject.rename(newDatasetName, false);
		}
		catch (Throwable th) {
			logger.error("Failed to rename dataset from {} to {}, error:{}", oldDatasetName, newDatasetName, th.toString());
			throw th;
		}
		finally {
			zfsObject.dispose();
		}
	}
}
