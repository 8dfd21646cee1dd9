/*
 * Manages storage projects, each a ZFS filesystem directly under pool/Local or pool/Replica, for a
 * remoting front end. Reads open the dataset, fill a Project through populateProjectProperties and
 * dispose the ZFS handle. Writes build a property map in gatherAllGeneralProjectProperties and
 * apply it with create or setProperties. Around that sit sharing strings, queued deletion,
 * dependent sizing, mountpoint and block-size checks, template-driven creation reported through
 * events, and FC NPIV migration. Shared state is a mountpoint cache refreshed from /etc/mnttab,
 * template properties loaded once, and a cached thread pool that runs asynchronous template
 * creation.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.api.controller.annotations.PublicWebMethod;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.HostNpivMigrationStatus;
import com.selsario.skywalk.fc.dto.NpivStatus;
import com.selsario.skywalk.fc.dto.ProjectNpivMigrationStatus;
import com.selsario.skywalk.fc.dto.VolumeNpivMigrationStatus;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventTypeIF;
import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.GenericProjectTemplate;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Indicator;
import com.selsario.skywalk.project.dto.InitiatorTargetGroupName;
import com.selsario.skywalk.project.dto.ItViewWizardData;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.ProjectTemplate;
import com.selsario.skywalk.project.dto.ProjectTemplateFactory;
import com.selsario.skywalk.project.dto.Purpose;
import com.selsario.skywalk.project.dto.Size;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.SubProjectWithCount;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.service.CopyService;
import com.selsario.skywalk.replication.service.IReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.service.S3BackupService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.usageReports.UsageReportUtil;
import com.selsario.skywalk.usageReports.dto.ProjectUsageStat;
import com.selsario.skywalk.zebiupgrade.service.HAUpgrade;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * A Spring service bean that is also a Flex remoting destination. The libzfs handle, logger,
 * commandExecutor, haSupported, getSpaceSavings, getUsedSpace and convertToBytes are not declared
 * here, so they come from BaseZFSService.
 */
@Service("projectService")
@RemotingDestination
public class ProjectService extends BaseZFSService implements IProjectService {
	@Autowired
	private PoolService poolService;

	@Autowired
	private IReplicationConfigService replicationConfigService;

	@Autowired
	private DeleteService deleteService;

	@Autowired
	private DiskService diskService;

	@Autowired
	private SubProjectService subProjectService;

	@Autowired
	private VolumeService volumeService;

	@Autowired
	private BaseStmfService baseSTMFService;

	@Autowired
	private SnapshotService snapService;

	@Autowired
	private EventCreatorIF eventCreatorIF;

	@Autowired
	private ServiceManager serviceManager;

	@Autowired
	private ReplicationService replicationService;

	@Autowired
	private AuthenticationService authService;
	/**
	 * Template configuration, filled on first use by loadProjectTemplateConfig. Template methods
	 * read it directly, so each calls the loader before its first getProperty.
	 */
	private Properties prop = null;

	@Autowired
	private PoolResourceService poolResourceService;

	@Autowired
	private SnapshotService snapshotService;

	@Autowired
	private ClusterService clusterService;

	@Autowired
	private CommonInfoService commonInfoService;

	@Autowired
	private HAUpgrade haUpgrade;

	@Autowired
	private ZebiAnalyticService zebiAnalyticService;

	@Autowired
	private FcService fcService;

	@Autowired
	private CopyService copyService;

	@Autowired
	private S3BackupService s3BackupService;
	
	@Autowired
    private SyncReplicationService syncReplicationService;

	@Autowired
	private SMBService smbService;
	
	@Autowired
	private UserAccountService userAccountService;

	/**
	 * Minimum record or block size that raidz2 pools need when the pool's iraid property is not
	 * on. validateBlockSize splits it into a number and a two-letter unit taken from its last two
	 * characters, so a value written like 32KB splits into 32 and KB.
	 */
	@Value("${min.blocksize.for.raidz2.dataset}")
	public String minBlockSizeForRaidz2Dataset;

	/**
	 * Minimum block size needed for dedup on hybrid pools. It is parsed the same way, with the
	 * last two characters as the unit, in isValidBlockSize.
	 */
	@Value("${min.blocksize.dedup.enabled.for.hybrid.pool}")
	public String minBlockSizeForHybridPoolWhenDedupEnabled;

	/**
	 * Minimum block size needed for dedup on all-flash pools, which are pools whose pool_flags
	 * user property equals 1. It is parsed like the hybrid value.
	 */
	@Value("${min.blocksize.dedup.enabled.for.allflash.pool}")
	public String minBlockSizeForAllFlashPoolWhenDedupEnabled;
	
	/**
	 * Last mountpoint set read from the system, with each path mapped to itself. It is replaced as
	 * a whole object, never changed in place, so readers that clone it see a complete map.
	 */
	private volatile HashMap<String, String> mountpointMapCache;
	/**
	 * Modification time of /etc/mnttab when the cache was filled. getCurrentMountpoint refreshes
	 * the cache whenever the file's current time differs from this value.
	 */
	private volatile long mountpointLastModifiedTime = 0L;
	/**
	 * Lock under which the new map and its timestamp are published together, so the cache and the
	 * time always describe the same read.
	 */
	private Object mountpointCacheMutex = new Object();

	/**
	 * Keys of the maps returned by getRawDependents and getDependents. The first three hold
	 * per-dataset snapshot counts or lists, and TOTALSIZE holds a Long byte total.
	 */
	public static final String VOLUMES = "volumes";
	public static final String SHARES = "shares";
	public static final String PROJECTS = "projects";
	public static final String TOTALSIZE = "TotalSize";
	public static final String DEPENDENTS = "Dependents";
	public static final String LATESTCLONE = "LatestClone";

	/**
	 * Dataset kinds that isProjectCompatible checks against a project's intended protocols.
	 */
	public static enum DatasetType {
		ANY, LUNS_ONLY, SHARES_ONLY, LUNS_AND_SHARES
	};

	/**
	 * File-sharing protocols. isProjectCompatible treats a project as share-capable when its
	 * intended protocol list has at least one of these.
	 */
	List<String> shareProtocols = new ArrayList<String>() {
		{
			add("NFS");
			add("SMB");
		}
	};
	/**
	 * Block protocols, used the same way for LUN capability.
	 */
	List<String> LUNProtocols = new ArrayList<String>() {
		{
			add("iSCSI");
			add("FC");
		}
	};

	/**
	 * Runs the worker for each asynchronous template creation. Cached threads are reused, which is
	 * why that worker clears its security context when it ends.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "auth#" })
	public ZfsObjectSpaceInfo getProjectSpaceInfo(Project p) {
		logger.debug("in getProjectSpaceInfo for {}/{}", p.getPoolName(), p.getProjectName());
		ZFSObject zfsObject = null;
		ZfsObjectSpaceInfo info = null;

		try {
			zfsObject = libzfs.open(p.getZfsDataSetName());
			info = getSpaceSavings(zfsObject);
			info.setObjectName(p.getProjectName());
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			// just in case
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}

		return info;

	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "auth#" })
	public List<Project> getLightProjectList(Pool parentPool) {
		List<Project> l = new ArrayList<Project>();
		String poolName = parentPool.getPoolName();
		if (poolName.equals("ZebiSystem")) {
			return l;
		}
		String parentPoolName = poolName + "/" + "Local";
		ZFSObject zfsObject = libzfs.open(parentPoolName);
		List<ZFSFileSystem> list = zfsObject.children(ZFSFileSystem.class);
		for (ZFSObject z : list) {
			Project p = new Project();
			p.setLocalDataset(true);
			p.setPoolName(poolName);
			// The pool/Local/ prefix is removed with replaceAll, which reads it as a regular
			// expression. For example, tank/Local/proj1 becomes proj1.
			p.setProjectName(z.getName().replaceAll(parentPoolName + "/", ""));
			String purpose = z.getUserProperty("com.selsario.zebi:purpose");
			// A project without a purpose property is reported as custom.
			// populateProjectProperties applies the same rule.
			purpose = StringUtil.isEmpty(purpose) ? "custom" : purpose;
			p.setPurpose(purpose);
			l.add(p);
			z.dispose();
		}
		zfsObject.dispose();

		// Children of pool/Replica are received replicas, so they are flagged as non-local.
		parentPoolName = poolName + "/" + "Replica";
		zfsObject = libzfs.open(parentPoolName);

		list = zfsObject.children(ZFSFileSystem.class);
		for (ZFSObject z : list) {
			Project p = new Project();
			p.setLocalDataset(false);
			p.setPoolName(poolName);
			p.setProjectName(z.getName().replaceAll(parentPoolName + "/", ""));
			String purpose = z.getUserProperty("com.selsario.zebi:purpose");
			purpose = StringUtil.isEmpty(purpose) ? "custom" : purpose;
			p.setPurpose(purpose);
			l.add(p);
			z.dispose();
		}

		zfsObject.dispose();

		return l;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "auth#" })
	public List<Project> getLightProjectListForProtocol(Pool parentPool, String protocol) {
		List<Project> l = new ArrayList<Project>();
		String poolName = parentPool.getPoolName();
		if (poolName.equals("ZebiSystem")) {
			return l;
		}
		String parentPoolName = poolName + "/" + "Local";
		ZFSObject zfsObject = libzfs.open(parentPoolName);
		List<ZFSFileSystem> list = zfsObject.children(ZFSFileSystem.class);
		for (ZFSObject z : list) {
			String intendedProtocols = z.getUserProperty("com.selsario.zebi:protocol");
			if (intendedProtocols != null && intendedProtocols.contains(protocol)) {
				Project p = new Project();
				p.setLocalDataset(true);
				p.setPoolName(poolName);
				p.setProjectName(z.getName().replaceAll(parentPoolName + "/", ""));
				String purpose = z.getUserProperty("com.selsario.zebi:purpose");
				purpose = StringUtil.isEmpty(purpose) ? "custom" : purpose;
				p.setPurpose(purpose);
				l.add(p);
			}
			z.dispose();
		}
		zfsObject.dispose();

		parentPoolName = poolName + "/" + "Replica";
		zfsObject = libzfs.open(parentPoolName);

		list = zfsObject.children(ZFSFileSystem.class);
		for (ZFSObject z : list) {
			String intendedProtocols = z.getUserProperty("com.selsario.zebi:protocol");
			if (intendedProtocols != null && intendedProtocols.contains(protocol)) {
				Project p = new Project();
				p.setLocalDataset(false);
				p.setPoolName(poolName);
				p.setProjectName(z.getName().replaceAll(parentPoolName + "/", ""));
				String purpose = z.getUserProperty("com.selsario.zebi:purpose");
				purpose = StringUtil.isEmpty(purpose) ? "custom" : purpose;
				p.setPurpose(purpose);
				l.add(p);
			}
			z.dispose();
		}

		zfsObject.dispose();

		return l;
	}
	
	@Override
	@RemotingInclude
	@AutoForward
	public List<Project> getProjectList(Pool parentPool) {
		List<Project> l = new ArrayList<Project>();
		List<Pool> poolList;
		if (parentPool.getPoolName().equals("*")) {
			poolList = poolService.getPoolList();
		} else {
			poolList = new ArrayList<Pool>();
			poolList.add(parentPool);
		}

		for (Pool parent : poolList) {
			if (parent.getPoolName().equals("ZebiSystem")) {
				continue;
			}
			String parentPoolName = parent.getPoolName() + "/" + "Local";
			ZFSObject zfsObject = libzfs.open(parentPoolName);
			List<ZFSFileSystem> list = zfsObject.children(ZFSFileSystem.class);

			for (ZFSObject z : list) {
				Project p = new Project();
				p.setEdit(true);
				// Fills properties from the already open child. The call to getProjectSpaceInfo
				// below opens the dataset a second time.
				populateProjectProperties(p, z, parentPoolName, parent.getPoolName());
				p.setMarkedForDelete(deleteService.isMarkedForDelete(p.getZfsDataSetName()));
				p.setMarkedForReversal(replicationService.isMarkedForReversal(p));
				p.setSpaceInfo(getProjectSpaceInfo(p));
				l.add(p);
				z.dispose();
			}
			zfsObject.dispose();

			parentPoolName = parent.getPoolName() + "/" + "Replica";
			zfsObject = libzfs.open(parentPoolName);
			list = zfsObject.children(ZFSFileSystem.class);

			for (ZFSObject z : list) {
				Project p = new Project();
				p.setLocalDataset(false);
				p.setEdit(true);
				populateProjectProperties(p, z, parentPoolName, parent.getPoolName());
				p.setMarkedForDelete(deleteService.isMarkedForDelete(p.getZfsDataSetName()));
				p.setMarkedForReversal(replicationService.isMarkedForReversal(p));
				p.setSpaceInfo(getProjectSpaceInfo(p));
				l.add(p);
				z.dispose();
			}
			zfsObject.dispose();
		}
		return l;
	}
	
	//Get project list, but exclude projects having sync replication 
	@Override
	@RemotingInclude
	@AutoForward
	public List<Project> getProjectList(Pool parentPool, boolean excludeSyncRepProjects) {
        List<Project> tempList = getProjectList(parentPool);
        List<Project> projectList = new ArrayList<Project>();
        for (Project p : tempList) {
            if (syncReplicationService.isSyncReplicationConfigured(p.getZfsDataSetName())) {
                continue;
            }
            projectList.add(p);
        }
        return projectList;
    }

	@Override
	@RemotingInclude
	@Secured({ "auth#" })
	@AutoForward
	public Map<String, List<Indicator>> getStatusIndicatorDetails(Project p) {
		Map<String, List<Indicator>> indicatorMap = new LinkedHashMap<String, List<Indicator>>();
		List<Project> projects = new ArrayList<Project>();
		List<Pool> pools = poolService.getLightPoolListHA(false);
		for (Pool pool : pools) {
			List<Project> projectsInPool = poolService.getLightProjectList(pool);
			projects.addAll(projectsInPool);
		}

		for (Project proj : projects) {
			indicatorMap.put(proj.getZfsDataSetName(), poolService.getIndicators(proj.getZfsDataSetName()));
		}

		List<SubProject> subProjects = subProjectService.getLightShareAndVolumeListHA(p);
		for (SubProject sp : subProjects) {
			indicatorMap.put(sp.getZfsDataSetName(), poolService.getIndicators(sp.getZfsDataSetName()));
		}

		return indicatorMap;
	}

	@Override
	@AutoForward
	public List<Project> getLocalProjectList(Pool parentpool) {
		List<Project> l = new ArrayList<Project>();

		List<Pool> poolList;
		if (parentpool.getPoolName().equals("*")) {
			poolList = poolService.getPoolList();
		} else {
			poolList = new ArrayList<Pool>();
			poolList.add(parentpool);
		}

		for (Pool parent : poolList) {
			if (parent.getPoolName().equals("ZebiSystem")) {
				continue;
			}
			String parentPoolName = parent.getPoolName() + "/" + "Local";
			ZFSObject zfsObject = libzfs.open(parentPoolName);
			List<ZFSFileSystem> list = zfsObject.children(ZFSFileSystem.class);
			for (ZFSObject z : list) {
				Project p = new Project();
				p.setEdit(true);
				populateProjectProperties(p, z, parentPoolName, parent.getPoolName());
				p.setMarkedForDelete(deleteService.isMarkedForDelete(p.getZfsDataSetName()));
				p.setMarkedForReversal(replicationService.isMarkedForReversal(p));
				p.setSpaceInfo(getProjectSpaceInfo(p));
				l.add(p);
				z.dispose();
			}
			zfsObject.dispose();
		}
		return l;
	}

	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public Project getProjectWithIndicators(String zfsDataPath) {
		List<Project> projectList = new ArrayList<Project>();
		Project proj = getProject(zfsDataPath);
		if (proj == null) {
			return proj;
		}
		projectList.add(proj);
		populateProjectIndicators(projectList);
		return projectList.get(0);
	}

	/**
	 * Sets each project's indicator list from poolService, keyed by the project's dataset name,
	 * and changes the passed objects in place.
	 */
	public void populateProjectIndicators(List<Project> projects) {
		projects.forEach(
				project -> project.setIndicatorList(poolService.getIndicators(project.getZfsDataSetName())));
	}
	
	@Override
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public Project getProject(String zfsDataPath) {
		if (zfsDataPath == null) {
			return null;
		}

		if (!"Project".equals(ProjectServiceHelper.getObjectType(zfsDataPath))) {
			logger.error("Passed in dataset path {} is not a project", zfsDataPath);
			return null;
		}

		// The pool is the text before the first slash and the parent is the text before the last
		// slash. For tank/Local/proj1 these are tank and tank/Local.
		String poolName = zfsDataPath.substring(0, zfsDataPath.indexOf("/"));
		if (poolName.equals("ZebiSystem")) {
			return null;
		}

		String parentPoolName = zfsDataPath.substring(0, zfsDataPath.lastIndexOf("/"));
		ZFSObject zfsObject = null;
		Project p = null;

		try {
			zfsObject = libzfs.open(zfsDataPath);
			p = new Project();
			p.setEdit(true);
			populateProjectProperties(p, zfsObject, parentPoolName, poolName);
			p.setMarkedForDelete(deleteService.isMarkedForDelete(p.getZfsDataSetName()));
			p.setMarkedForReversal(replicationService.isMarkedForReversal(p));
			p.setSpaceInfo(getProjectSpaceInfo(p));
		} catch (Exception e) {
			logger.error("Unable to open dataset " + zfsDataPath, e);
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
		return p;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public String saveGeneralPropertiesOfProject(Project p) {
		// The remoting entry point always sends the created or modified event.
		return saveGeneralPropertiesOfProject(p, true);
	}
	
	@Override
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public String saveGeneralPropertiesOfProject(Project p, boolean notify) {
		String uuid = UUID.randomUUID().toString();
		// Gathering comes first and has side effects. It may assign a new guid to p, fill its NPIV
		// status and compressedLog, and, for sync-replicated projects, push quota or reservation
		// to the sync service before any other check runs.
		Map<String, String> properties = gatherAllGeneralProjectProperties(p);
		String message = "success";
		boolean volumeRelatedComponentsFailed = false;
		boolean optimalBlockSize = true;
		try {
			// This uses the requested record size and the project's stored dedup. It throws if the
			// size is below the minimum and not forced, and it returns false if the size is below
			// the minimum but forced. The false value later selects the non-optimal creation
			// event.
			optimalBlockSize = validateBlockSize(p.getZfsDataSetName(), p.getRecordSize(), p.isForceRecordSize(),
					false, p.getDedup(), p.isEdit(), true);

			if (p.isEdit()) {
				ZFSObject project = libzfs.open(p.getZfsDataSetName());
				ZFSFileSystem fs = (ZFSFileSystem) project;

				// The current algorithm is passed on so that deriveCompressionAlgorithm accepts
				// keeping an existing algorithm that is no longer one of the pool's two choices.
				String currentCompression = project.getZfsProperty(zfs_prop_t.ZFS_PROP_COMPRESSION);
				p.setCompression(deriveCompressionAlgorithm(p.getPoolName(), p.getCompressionClass(),
						p.getCompression(), currentCompression));
				properties.put("compression", p.getCompression());

				boolean mountpointChanged = false;
				// The mountpoint is validated only when it differs from the mounted one. The old
				// path is passed so the project does not conflict with itself.
				if (!fs.getMountPoint().toString().equals(properties.get("mountpoint"))) {
					ProjectServiceHelper.validateMountpoint(properties.get("mountpoint"), this, false,
							fs.getMountPoint().toString());
					mountpointChanged = true;
				}

				if (mountpointChanged) {
					// A mountpoint change is refused while the project or any child filesystem is
					// shared over NFS or SMB. Otherwise the project is unmounted first so that the
					// new mountpoint takes effect on the remount after setProperties.
					if (ProjectServiceHelper.isDatasetSharedOverNFSOrCIFS(project)) {
						throw new Exception("Project has been shared over cifs or nfs. "
								+ "Please unshare before attempting to change mountpoint.");
					}
					List<ZFSFileSystem> shares = project.children(ZFSFileSystem.class);
					for (ZFSFileSystem share : shares) {
						if (ProjectServiceHelper.isDatasetSharedOverNFSOrCIFS(share)) {
							throw new Exception("Dataset " + ProjectServiceHelper.getJustName(share)
									+ " has been shared over cifs or nfs. "
									+ "Please unshare before attempting to change mountpoint.");
						}
						share.dispose();
					}
					fs.unmount();
				} else {
					// doing this to prevent unmount if mount point has not been
					// changed
					properties.remove("canmount");
					properties.remove("mountpoint");
				}

				try {
				// When the requested sync value equals the pool's value, the property is inherited
				// instead of set locally, so the project keeps following the pool. A null sync
				// leaves sync alone.
				if (p.getSync() != null) {
					ZFSObject poolObject = libzfs.open(p.getPoolName());
					String poolSyncValue = poolObject.getZfsProperty(zfs_prop_t.ZFS_PROP_SYNC);
					if (p.getSync().equals(poolSyncValue)) {
						project.inheritProperty("sync", false);
					} else {
						properties.put("sync", p.getSync());
					}
					poolObject.dispose();
				}
				// If setting properties fails, a project that was unmounted for a mountpoint
				// change is mounted again and the handle is disposed. The error is then rethrown,
				// and the outer catch turns it into the returned error message.
				project.setProperties(properties);
				} catch (Exception e) {
					try {
						if (mountpointChanged) {
							fs.mount();
						}
					} finally {
						project.dispose();
					}
					throw e;
				}
				if (mountpointChanged) {
					fs.mount();
				}

				// Threshold rules are deleted when they exist on the dataset but p no longer
				// configures them. A configured threshold is saved directly, or, for
				// sync-replicated projects, handed to the sync service along with the threshold
				// that is stored now.
				if (subProjectService.isSpaceUsageThresholdConfigured(p, p.getZfsDataSetName())
						&& !p.getSpaceUsageThreshold().isConfigured()) {
					subProjectService.deleteSpaceUsageThresholdRules(p, p.getSpaceUsageThreshold());
				} else {
					if (p.getSpaceUsageThreshold().isConfigured()) {
						if (!syncReplicationService.isSyncReplicationConfigured(p.getZfsDataSetName())) {
							subProjectService.saveSpaceUsageThreshold(p, p.getSpaceUsageThreshold());
						}
						else {
						    Project tmpProj = getProject(p.getZfsDataSetName());
						    syncReplicationService.setSpaceUsageForSyncRepProject(p, tmpProj.getSpaceUsageThreshold());
                        }
					}
				}
				project.dispose();
			} else {
				// A new name must be unused under both Local and Replica. The check covers this
				// node and, on HA systems, the peer.
				if (checkIfDatasetExists(p.getZfsDataSetName())
						|| checkIfDatasetExists(
								p.getPoolName() + "/" + "Replica" + "/" + p.getProjectName())) {
					throw new Exception("A project with the same name already exists.");
				}

				ProjectServiceHelper.validateMountpoint(properties.get("mountpoint"), this, false, null);

				p.setCompression(deriveCompressionAlgorithm(p.getPoolName(), p.getCompressionClass(),
						p.getCompression(), null));
				properties.put("compression", p.getCompression());

				// For a migration target, the incoming guid becomes the source guid and a fresh
				// guid is generated. These overwrite the guid that gathering already put in the
				// map.
				if (p.isMigrationDestination()) {
					p.setSourceGuid(p.getGuid());
					p.setGuid(UUID.randomUUID().toString());
					properties.put("com.selsario.zebi:guid", p.getGuid());
					properties.put("com.selsario.zebi:source_guid", p.getSourceGuid());
				}
				ZFSObject newProject = libzfs.create(p.getZfsDataSetName(), ZFSType.FILESYSTEM, properties);

				ZFSFileSystem fs = (ZFSFileSystem) newProject;
				fs.mount();
				logger.debug("Project created: {} {}", p.getProjectName(), newProject.toString());
				newProject.dispose();

				// A null schedule list creates the default snapshot rules. An empty array creates
				// no schedules, and a non-empty array is saved as given.
				if (p.getSnapshotScheduleList() != null) {
					if (p.getSnapshotScheduleList().length > 0) {
						snapService.saveSnapshotSchedulesOfProjectOps(p.getSnapshotScheduleList(), p);
					}
				} else {
					snapService.createDefaultSnapshotRules(p);
				}

				boolean projectCreation = true;
				// Passing true for creation sets the sharing properties without sending the
				// ACL-modified events.
				saveNFSPropertiesOfProject(p, projectCreation);
				saveCIFSPropertiesOfProject(p, projectCreation);
				// A failure here marks volumeRelatedComponentsFailed, so the outer catch reports a
				// created project with unsaved volume settings instead of a plain error. updateCCR
				// runs in finally after either outcome, and its own failure is marked the same
				// way.
				try {
					createVolumeRelatedComponents(p);
				} catch (Exception e) {
					logger.error("Unable to create views or volume properties on project", e);
					volumeRelatedComponentsFailed = true;
					throw e;
				} finally {
					try {
						baseSTMFService.updateCCR();
					} catch (Exception e) {
						volumeRelatedComponentsFailed = true;
						throw e;
					}
				}
			}
		} catch (Exception e) {
			// Failures before the volume step return at once, so no event is sent. Volume-step
			// failures fall through to the notification with the partial-success message.
			if (!volumeRelatedComponentsFailed) {
				message = "Error while saving: " + p.getProjectName() + ". Reason: " + e.getMessage();
				logger.error(message, e);
				return message;
			}

			message = "Project creation successful. But unable to save volume properties. Reason: " + e.getMessage();
			logger.error(message, e);
		}

		try {
			// Notification problems are logged and never change the returned message. The event
			// type is created, created with a non-optimal block size, or modified.
			if (notify) {
				ZfsObjectSpaceInfo spaceInfo = getProjectSpaceInfo(p);
				ProjectUsageStat projectUsageStat = new ProjectUsageStat();
				List<SubProject> lightShareAndVolumeList = subProjectService.getLightShareAndVolumeList(p,
						true, true);
				UsageReportUtil.setProjectUsageValues(projectUsageStat, spaceInfo, p, null,
						lightShareAndVolumeList);

				ProjectEventTypeIF projectEventTypeIF;
				if (!p.isEdit()) {
					if (optimalBlockSize) {
						projectEventTypeIF = ProjectEventTypeIF.PROJECT_CREATED_SUCCESSFULLY;
					} else {
						projectEventTypeIF = ProjectEventTypeIF.PROJECT_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE;
					}
				} else {
					projectEventTypeIF = ProjectEventTypeIF.PROJECT_MODIFIED;
				}
				
				// The project is reloaded so that the event carries the values stored on disk. If
				// the reload returns null, no event is sent.
				p = getProject(p.getZfsDataSetName());
				if (p != null) {
					ProjectEventData projectEventData = new ProjectEventData(p, projectUsageStat);
					String projectName = p.getProjectName();
					String zfsDataSetName = p.getZfsDataSetName();
					Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
					eventDescriptionParameters.put("<project_name>", projectName + " [" + zfsDataSetName + "]");
					EventGeneralData eventGeneralData = new EventGeneralData(uuid, zfsDataSetName,
							"project-service", eventDescriptionParameters);
					eventCreatorIF.createAndSendEvent(ProjectEventIF.class, projectEventTypeIF, eventGeneralData,
							projectEventData);
				}
			}
		} catch (Exception e) {
			logger.error("Unable to send the project create/modified event");
			logger.debug("Unable to send the project create/modified event", e);
		}

		return message;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public void saveReplicaPropertiesOfProject(Project p) {
		Map<String, String> properties = new HashMap<String, String>();
		ZFSObject project = null;

		if (p.isQuotaEnabled()) {
			properties.put("quota", p.getQuota() + p.getQuotaMetric());
		} else {
			properties.put("quota", "none");
		}

		if (!properties.isEmpty()) {
			try {
				project = libzfs.open(p.getZfsDataSetName());
				project.setProperties(properties);
			} catch (Exception e) {
				String message = "Error setting project properties. error:" + e.getMessage();
				throw new RuntimeException(message);
			} finally {
				if (project != null) {
					project.dispose();
				}
			}
		}
	}

	/**
	 * Validates both the iSCSI and the FC wizard data before adding anything, so a validation
	 * failure creates no groups or views. It then adds each protocol's components and records the
	 * resulting view in that protocol's default-view property on the project.
	 */
	private void createVolumeRelatedComponents(Project p) {
		// adding components related to volumes
		ItViewWizardData iscsiItvwd = p.getIscsiItvwd();
		ItViewWizardData fcItvwd = p.getFcItvwd();

		if (iscsiItvwd != null) {
			volumeService.validateComponentsRelatedToVolume(iscsiItvwd);
		}
		if (fcItvwd != null) {
			volumeService.validateComponentsRelatedToVolume(fcItvwd);
		}
		if ((iscsiItvwd != null) && (fcItvwd != null)) {
			if ((iscsiItvwd.isCreateInitiatorGroup()) && (fcItvwd.isCreateInitiatorGroup())) {
				// Only the first initiator's host group is compared, so the initiator list must be
				// non-empty whenever a new group is requested. Two new groups whose names differ
				// only in case are rejected.
				String iscsiHGName = iscsiItvwd.getInitiatorList().get(0).getHostGroup()
						.getHostGroupName();
				String fcHGName = fcItvwd.getInitiatorList().get(0).getHostGroup()
						.getHostGroupName();
				if (iscsiHGName.equalsIgnoreCase(fcHGName)) {
					throw new ZebiException("ISCSI and FC Initiator group names are same : " + fcHGName,
							ZebiErrorCode.EZEBI_GENERAL);
				}
			}
		}
		if (iscsiItvwd != null) {
			volumeService.addComponentsRelatedToVolume(iscsiItvwd, false, false);
			ITView itView = ProjectServiceHelper.getITViewFromWizard(iscsiItvwd);
			InitiatorTargetViewHelper.appendViewInformationToZFSProperty(itView, p.getZfsDataSetName(),
					"com.selsario.zebi:default_iscsiviews:");

		}

		if (fcItvwd != null) {
			volumeService.addComponentsRelatedToVolume(p.getFcItvwd(), false, false);
			ITView itView = ProjectServiceHelper.getITViewFromWizard(fcItvwd);
			InitiatorTargetViewHelper.appendViewInformationToZFSProperty(itView, p.getZfsDataSetName(),
					"com.selsario.zebi:default_fcviews:");
		}
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	public void saveViewPropertiesOfProject(Project p) {

		InitiatorTargetViewHelper.clearViewZfsProperty(p.getZfsDataSetName(), "com.selsario.zebi:default_iscsiviews:");
		for (ITView view : p.getDefaultIscsiViews()) {
			InitiatorTargetViewHelper.appendViewInformationToZFSProperty(view, p.getZfsDataSetName(),
					"com.selsario.zebi:default_iscsiviews:");
		}

		InitiatorTargetViewHelper.clearViewZfsProperty(p.getZfsDataSetName(), "com.selsario.zebi:default_fcviews:");
		for (ITView view : p.getDefaultFcViews()) {
			InitiatorTargetViewHelper.appendViewInformationToZFSProperty(view, p.getZfsDataSetName(),
					"com.selsario.zebi:default_fcviews:");
		}

		// for all the children, update the view information if they are not
		// overriding default views
		List<Volume> volumes = subProjectService.getVolumeList(p);
		if (volumes != null) {
			boolean updateCCR = false;
			try {
				for (SubProject each : volumes) {
					Volume v = (Volume) each;
					if (v.getMarkedForDelete()) {
						continue;
					}
					if (!v.isOverrideViews()) {
						if ("iSCSI".equals(v.getProtocol())) {
							v.setViewList(p.getDefaultIscsiViews());
						} else if ("FC".equals(v.getProtocol())) {
							// handle npiv migration
							List<ITView> defaultFcViews = new ArrayList<ITView>(p.getDefaultFcViews());
							// Until the project's NPIV status is ENABLED, FC volumes keep any view
							// on the pool's default NPIV target group in addition to the project
							// defaults. This keeps views that were added for NPIV.
							if (!NpivStatus.ENABLED.toString().equals(p.getNpivStatus())) {
								String defaultFcVirtualTargetGroupName = FcService
										.getDefaultNpivTargetGroupName(v.getPoolName());
								for (ITView view : v.getViewList()) {
									if (defaultFcVirtualTargetGroupName
											.equals(view.getTargetGroup().getTargetGroupName())) {
										defaultFcViews.add(view);
									}
								}
							}
							v.setViewList(defaultFcViews);
						} else {
							continue;
						}
						volumeService.updateVolumeViews(v, false);
					}
					// The check stops at the first LU that needs the update. It also runs for
					// volumes that override their views.
					if (!updateCCR) {
						updateCCR = BaseStmfService.checkIfUpdateCCRNeededForLu(v.getLuName());
					}
				}
			} finally {
				if (updateCCR) {
					baseSTMFService.updateCCR();
				}
			}
		}
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_nfs" })
	public void saveNFSPropertiesOfProject(Project p) {
		saveNFSPropertiesOfProject(p, false);
	}

	@Override
	@AutoForward
	@Secured({ "object#data#update_nfs" })
	public void saveNFSPropertiesOfProject(Project p, boolean projectCreation) {
		String shareNFSString = ACLParseHelper.getNetworkSharingString(p.getNfsNetworkACLList(), "NFS");
		if (StringUtil.isWhite(shareNFSString)) {
			shareNFSString = p.getSharenfs();
		}

		if (!"off".equals(shareNFSString)) {
			if ("on".equals(shareNFSString)) {
				if (p.isKrbStatus()) {
					shareNFSString = "sec=krb5";
				}
			} else if (p.isKrbStatus()) {
				shareNFSString = "sec=krb5," + shareNFSString;
			} else {
				shareNFSString = "sec=sys," + shareNFSString;
			}

			// The anon field is added only for an id above the invalid marker that is not the
			// default nobody id. It replaces a bare on instead of being joined to it.
			if (NetworkACL.USERID_DEFAULT_NOBODY.intValue() != p.getAnonymousId()
					&& p.getAnonymousId() > NetworkACL.USERID_INVALID.intValue()) {
				String anonField = String.format("%s=%d", "anon", p.getAnonymousId());
				shareNFSString = "on".equals(shareNFSString) ? anonField : anonField + "," + shareNFSString;

			}
		}

		ZFSObject project = libzfs.open(p.getZfsDataSetName());
		if (project == null) {
			throw new RuntimeException("Project dataset does not exist");
		}

		// The old value is read before writing, so an event is sent only when the value actually
		// changes, ignoring case, and never during project creation.
		String orgShareNFSString = project.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS);
		project.setProperty("sharenfs", shareNFSString);

		if (!projectCreation) {
			if (!orgShareNFSString.equalsIgnoreCase(shareNFSString)) {
				ProjectEventData projectEventData = new ProjectEventData(p.getPoolName(), p.getProjectName(),
						p.getContainerName(), orgShareNFSString, shareNFSString, "NFS");
				ProjectEventTypeIF projectEventTypeIF = ProjectEventTypeIF.PROJECT_NFS_NETWORK_ACL_MODIFIED;
				Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
				eventDescriptionParameters.put("<project_name>", p.getProjectName());
				String targetEntity = p.getZfsDataSetName();
				EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
						targetEntity, "project-service", eventDescriptionParameters);
				eventCreatorIF.createAndSendEvent(ProjectEventIF.class, projectEventTypeIF, eventGeneralData,
						projectEventData);
			}
		}

		project.dispose();
		// The pool's NFS cluster resource is checked after every NFS change.
		clusterService.checkAndEnableNFSResource(p.getPoolName());
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_cifs" })
	public void saveCIFSPropertiesOfProject(Project p) {
		saveCIFSPropertiesOfProject(p, false);
	}

	@Override
	@AutoForward
	@Secured({ "object#data#update_cifs" })
	public void saveCIFSPropertiesOfProject(Project p, boolean projectCreation) {
		String shareSMBString = ACLParseHelper.getNetworkSharingString(p.getSmbNetworkACLList(), "CIFS");
		if (StringUtil.isWhite(shareSMBString)) {
			shareSMBString = p.getSharesmb();
		}

		ZFSObject project = libzfs.open(p.getZfsDataSetName());
		if (project == null) {
			throw new RuntimeException("Project dataset does not exist");
		}

		if (!"off".equals(shareSMBString)) {

			if ("on".equals(shareSMBString)) {
				shareSMBString = "name=" + p.getProjectName();
			} else {
				if (!StringUtil.isWhite(shareSMBString)) {
					shareSMBString = shareSMBString + ",name=" + p.getProjectName();
				} else {
					shareSMBString = "name=" + p.getProjectName();
				}
			}
		}

		// As with NFS, an event is sent only when the value changes and the change is not part of
		// project creation.
		String orgShareSMBString = project.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB);
		project.setProperty("sharesmb", shareSMBString);
		
		if (!projectCreation) {
			if (!orgShareSMBString.equalsIgnoreCase(shareSMBString)) {
				ProjectEventData projectEventData = new ProjectEventData(p.getPoolName(), p.getProjectName(),
						p.getContainerName(), orgShareSMBString, shareSMBString, "SMB");
				ProjectEventTypeIF projectEventTypeIF = ProjectEventTypeIF.PROJECT_SMB_NETWORK_ACL_MODIFIED;
				Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
				eventDescriptionParameters.put("<project_name>", p.getProjectName());
				String targetEntity = p.getZfsDataSetName();
				EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
						targetEntity, "project-service", eventDescriptionParameters);
				eventCreatorIF.createAndSendEvent(ProjectEventIF.class, projectEventTypeIF, eventGeneralData,
						projectEventData);
			}
		}
		
		project.dispose();
	}

	/**
	 * Fills p from one batched property read plus user properties. Dedup is shown as on for any
	 * value other than off. aclinherit is shown as off only for discard. The local flag is only
	 * ever cleared, when the parent path is pool/Replica, which splits into two tokens. Otherwise
	 * the Project default stays.
	 */
	private void populateProjectProperties(Project p, ZFSObject z, String parentPoolName, String poolName) {
		p.setPoolName(poolName);

		String projectName = z.getName();
		projectName = projectName.replaceAll(parentPoolName + "/", "");
		p.setProjectName(projectName);

		String[] token = parentPoolName.split("/");
		if ((token != null) && (token.length == 2)) {
			if (token[1].equals("Replica")) {
				p.setLocalDataset(false);
			}
		}

		Collection<zfs_prop_t> l = new ArrayList<zfs_prop_t>();
		ProjectServiceHelper.initRequiredZFSProperties(l);
		Map<zfs_prop_t, String> resultMap = z.getZfsProperty(l);

		p.setCompression(resultMap.get(zfs_prop_t.ZFS_PROP_COMPRESSION));
		p.setMountPoint(resultMap.get(zfs_prop_t.ZFS_PROP_MOUNTPOINT));
		p.setDedup(resultMap.get(zfs_prop_t.ZFS_PROP_DEDUP));
		if (!"off".equals(p.getDedup())) {
			p.setDedup(("on"));
		}
		String aclInherit = resultMap.get(zfs_prop_t.ZFS_PROP_ACLINHERIT);
		if ("discard".equals(aclInherit)) {
			p.setAclInherit("off");
		} else {
			p.setAclInherit("on");
		}
		ProjectServiceHelper.setProjectQuotaProperties(resultMap.get(zfs_prop_t.ZFS_PROP_QUOTA), p);

		ProjectServiceHelper.setProjectReservationProperties(resultMap.get(zfs_prop_t.ZFS_PROP_RESERVATION), p);

		p.setCopies(resultMap.get(zfs_prop_t.ZFS_PROP_COPIES));
		p.setPrimaryCache(resultMap.get(zfs_prop_t.ZFS_PROP_PRIMARYCACHE));
		p.setSecondaryCache(resultMap.get(zfs_prop_t.ZFS_PROP_SECONDARYCACHE));
		p.setReadonly(resultMap.get(zfs_prop_t.ZFS_PROP_READONLY));
		p.setLogbias(resultMap.get(zfs_prop_t.ZFS_PROP_LOGBIAS));
		p.setOrigin(resultMap.get(zfs_prop_t.ZFS_PROP_ORIGIN));
		ProjectServiceHelper.setRecordSize(resultMap.get(zfs_prop_t.ZFS_PROP_RECORDSIZE), p);
		p.setGuid(z.getUserProperty("com.selsario.zebi:guid"));
		p.setSourceGuid(z.getUserProperty("com.selsario.zebi:source_guid"));
		setProjectVolumeParameters(p, z);

		ProjectServiceHelper.loadProjectObjNetworkACLs(p, resultMap.get(zfs_prop_t.ZFS_PROP_SHARENFS),
				resultMap.get(zfs_prop_t.ZFS_PROP_SHARESMB));
		p.setSync(resultMap.get(zfs_prop_t.ZFS_PROP_SYNC));

		// Any failure to detect an HA appliance is treated as not HA, so listing still works.
		try {
			p.setHaEPBox(diskService.isHAAppliance());
		} catch (Exception e) {
			p.setHaEPBox(false);
		}

		String purpose = z.getUserProperty("com.selsario.zebi:purpose");
		purpose = StringUtil.isEmpty(purpose) ? "custom" : purpose;
		p.setPurpose(purpose);

		String intendedProtocolString = z.getUserProperty("com.selsario.zebi:protocol");
		if (intendedProtocolString != null) {
			p.setIntendedProtocolList(Arrays.asList(intendedProtocolString.split(",")));
		}

		p.setCompressedLog(resultMap.get(zfs_prop_t.ZFS_PROP_COMPRESSEDLOG));

		p.setSourceQuota(z.getUserProperty("com.selsario.zebi:srcquota"));

		String npivStatus = z.getUserProperty("com.selsario.zebi:npiv_status");
		p.setNpivStatus(npivStatus);

		// The compression class comes from the pool's two algorithms in poolService's cached pool
		// list. A pool missing from that list makes this throw.
		p.setSpaceUsageThreshold(
				subProjectService.calculateSpaceUsageThreshold(p, z, poolName, p.getZfsDataSetName()));

		p.setCompressionClass(ProjectServiceHelper.mapCompressionAlgorithmToCompressionClass(
				fetchPoolCompressionAlgorithmMap(poolName), resultMap.get(zfs_prop_t.ZFS_PROP_COMPRESSION)));
	}

	/**
	 * Default volume settings are stored as user properties. The size is stored in bytes and
	 * converted back to a value and a unit. Absent properties leave the Project's own defaults in
	 * place.
	 */
	private void setProjectVolumeParameters(Project p, ZFSObject z) {
		String thinProv = z.getUserProperty("com.selsario.zebi:default_volumethinprovisioning");
		if (thinProv != null) {
			p.setDefaultThinProvisioning(Boolean.parseBoolean(thinProv));
		}
		// size is saved in bytes (Long)
		String size = z.getUserProperty("com.selsario.zebi:default_volumesize");
		if (!StringUtil.isWhite(size)) {
			Size volSize = SizeUtil.formatDecimalSize(size);
			p.setDefaultVolumeSize(volSize.getValue());
			p.setDefaultVolumeSizeUnit(volSize.getUnitName());
		}
		String blkSize = z.getUserProperty("com.selsario.zebi:default_volumeblocksize");
		if (blkSize != null) {
			p.setDefaultVolumeBlockSize(blkSize);
		}
		List<ITView> dIscsiViews = InitiatorTargetViewHelper.listViewsFromZFSProperty(z, baseSTMFService,
				"com.selsario.zebi:default_iscsiviews:");
		p.setDefaultIscsiViews(dIscsiViews);
		List<ITView> dFcViews = InitiatorTargetViewHelper.listViewsFromZFSProperty(z, baseSTMFService,
				"com.selsario.zebi:default_fcviews:");
		p.setDefaultFcViews(dFcViews);

	}

	/**
	 * Builds the complete property map written on create and on edit. aclinherit off maps to
	 * discard and anything else to passthrough. For sync-replicated projects, quota and
	 * reservation are sent straight to the sync service with the stored value for comparison. They
	 * are then missing from the map, so setProperties leaves the local value unchanged.
	 */
	private Map<String, String> gatherAllGeneralProjectProperties(Project p) {
		Map<String, String> pMap = new HashMap<String, String>();

		pMap.put("mountpoint", p.getMountPoint());
		if ("off".equals(p.getAclInherit())) {
			pMap.put("aclinherit", "discard");
		} else {
			pMap.put("aclinherit", "passthrough");
		}

		pMap.put("aclmode", p.getAclMode());

		if (p.isQuotaEnabled()) {
			if (!syncReplicationService.isSyncReplicationConfigured(p.getZfsDataSetName())) {
				pMap.put("quota", p.getQuota() + p.getQuotaMetric());
			} else {
				Project tmpProj = getProject(p.getZfsDataSetName());
				SyncReplicationConfig config = syncReplicationService.getSyncReplicationConfigByGuid(p.getPoolName(), p.getGuid());
				syncReplicationService.setPropertyForSyncRep(p.getZfsDataSetName(), "quota", p.getQuota() + p.getQuotaMetric(),
						tmpProj.getQuota() + tmpProj.getQuotaMetric(), true, config);
			}
		} else {
			pMap.put("quota", "none");
		}

		if (p.isReservationEnabled()) {
			if (!syncReplicationService.isSyncReplicationConfigured(p.getZfsDataSetName())) {
				pMap.put("reservation", p.getReservation() + p.getReservationMetric());
			} else {
				Project tmpProj = getProject(p.getZfsDataSetName());
				SyncReplicationConfig config = syncReplicationService.getSyncReplicationConfigByGuid(p.getPoolName(), p.getGuid());
				syncReplicationService.setPropertyForSyncRep(p.getZfsDataSetName(), "reservation",
						p.getReservation() + p.getReservationMetric(),
						tmpProj.getReservation() + tmpProj.getReservationMetric(), true, config);
			}

		} else {
			pMap.put("reservation", "none");
		}

		if (!"off".equals(p.getDedup())) {
			pMap.put("dedup", p.getDedup());
		} else {
			pMap.put("dedup", "off");
		}
		pMap.put("copies", p.getCopies());
		pMap.put("primarycache", p.getPrimaryCache());
		pMap.put("secondarycache", p.getSecondaryCache());
		pMap.put("readonly", p.getReadonly());
		pMap.put("logbias", p.getLogbias());
		pMap.put("recordsize", p.getRecordSize());
		// casesensitivity is put only on creation, because ZFS fixes it when the filesystem is
		// created.
		if (!p.isEdit()) {
			pMap.put("casesensitivity", "mixed");
		}

		// Default thin provisioning, volume size, size unit and block size must all be non-null,
		// because each is dereferenced here on every save.
		String thinProvValue = p.getDefaultThinProvisioning().toString();

		// save in bytes (Long)
		Long size = SizeUtil.convertUnitToBytes(p.getDefaultVolumeSize().doubleValue(),
				p.getDefaultVolumeSizeUnit());
		pMap.put("com.selsario.zebi:default_volumesize", size.toString());
		pMap.put("com.selsario.zebi:default_volumethinprovisioning", thinProvValue);
		
		pMap.put("com.selsario.zebi:default_volumeblocksize", p.getDefaultVolumeBlockSize().toString());

		// A missing guid is generated here, so a project keeps the same guid on every later edit.
		if (null == p.getGuid()) {
			p.setGuid(UUID.randomUUID().toString());			
		}
		pMap.put("com.selsario.zebi:guid", p.getGuid());
		pMap.put("canmount", "off");
		if(p.getPurpose() == null)
			pMap.put("com.selsario.zebi:purpose", "custom");
		else
			pMap.put("com.selsario.zebi:purpose", p.getPurpose());
		
		// Intended protocols are joined with commas, so NFS and FC become NFS,FC. A null or empty
		// list stores all four protocols.
		List<String> intendedProtocolList = p.getIntendedProtocolList();
		if(intendedProtocolList != null && !intendedProtocolList.isEmpty())
		{
			String intendedProtocolString = "";
			for(String protocol : intendedProtocolList)
			{
				if(intendedProtocolString.equals(""))
					intendedProtocolString = protocol;
				else
					intendedProtocolString = intendedProtocolString + "," + protocol;
			}
			pMap.put("com.selsario.zebi:protocol", intendedProtocolString);
		}
		else
			pMap.put("com.selsario.zebi:protocol", "NFS,SMB,FC,iSCSI");
		if(p.getCompressedLog() == null)
			p.setCompressedLog("off");
		pMap.put("compressedlog", p.getCompressedLog());	

		// Custom and FC projects get an NPIV status. If p has none, the pool's current status is
		// used and written back to p.
		if ("custom".equals(pMap.get("com.selsario.zebi:purpose"))
				|| (intendedProtocolList != null && intendedProtocolList.contains("FC"))) {
			if (p.getNpivStatus() == null) {
				NpivStatus npivStatus = poolService.getNpivStatus(p.getPoolName());
				p.setNpivStatus(npivStatus.toString());
			}
			pMap.put("com.selsario.zebi:npiv_status", p.getNpivStatus());
		}

		return pMap;
	}

	/**
	 * When promote is set, the project is promoted from its latest snapshot and then each share
	 * and volume is deleted and promoted. Deletion itself goes through deleteProject, which runs
	 * the privilege check again.
	 */
	private String deleteReplicaProjectAndPromoteOps(Project p, boolean promote) {

		if (promote) {
			// promote the project from its latest snapshot
			snapshotService.promoteCloneFromLatestSnapshot(p.getZfsDataSetName());

			List<SubProject> lightShareAndVolumeList = subProjectService.getLightShareAndVolumeList(p);
			for (SubProject subProject : lightShareAndVolumeList) {
				// then promote all shares and volumes
				if (subProject instanceof Share) {
					subProjectService.deleteShareAndPromote((Share) subProject, true);
				} else if (subProject instanceof Volume) {
					volumeService.deleteVolumeAndPromote((Volume) subProject, true);
				}
			}
		}

		return deleteProject(p);

	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public String deleteReplicaProjectAndPromote(Project p, boolean promote) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		return deleteReplicaProjectAndPromoteOps(p, promote);
	}
	
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public String deleteReplicaProjectAndPromote(Project p, boolean promote, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);
		return deleteReplicaProjectAndPromoteOps(p, promote);
	}

	/**
	 * Checks run in this order: replication configs, cloud backups, then a running copy. The first
	 * that applies stops the deletion. Deletion is then queued with the delete service, and the
	 * queue's job id is returned, not a message. p is marked and the event is sent only after
	 * queueing succeeds.
	 */
	public String deleteProjectOps(Project p) {
		String message = "success";
		List<ReplicationConfig> replicationconfigs = replicationConfigService.getReplicationConfigList(p);

		if (replicationconfigs.size() > 0) {
			// A local project with replication configs is refused. For a replica, its configs are
			// deleted here so that deletion can go on.
			if (p.isLocalDataset()) {
				message = "Error while deleting: " + p.getProjectName()
						+ ". Reason: Replication configurations exist, please delete them first.";
				throw new ZebiException(message);
			} else {
				try {
					for (ReplicationConfig rc : replicationconfigs) {
						replicationConfigService.deleteReplicaReplicationConfig(rc);
					}
				} catch (Exception e) {
					String errorMessage = e.getMessage();
					message = "Error while deleting replication config associated.  " + errorMessage;
					logger.error(message, e);
					throw new ZebiException(message);
				}
			}
		}
		
		List<S3BackupConfig> s3BackupConfigs = s3BackupService.listS3BackupConfigsForProject(p);
		if (!s3BackupConfigs.isEmpty()) {
			message = "Error while deleting: " + p.getProjectName()
					+ ". Reason: Cloud backup configurations exist, please delete them first.";
			throw new ZebiException(message);
		}

		if (copyService.isCopyRunningOnDataset(p.getZfsDataSetName())) {
			throw new ZebiException(
					"Error while deleting: " + p.getProjectName()
							+ ". Reason: Copy is running to/from the project. "
							+ "Please abort the copying or wait until it finishes.",
					ZebiErrorCode.EZEBI_RESOURCE_INUSE);
		}

		String jobID = null;
		try {
			String path = p.getZfsDataSetName();
			jobID = deleteService.addToDeleteList(path, p.getPoolName());
			p.setMarkedForDelete(true);
			sendProjectMarkedForDeletionEvent(p, jobID);
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			message = "Error while deleting: " + p.getProjectName() + ". Reason: " + errorMessage;
			logger.error(message, e);
			throw new ZebiException(message);
		}

		return jobID;
	}
	
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public String deleteProject(Project p) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		return deleteProjectOps(p);
	}
	
	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#delete" })
	public String deleteProject(Project p, String verificationCode) {
		String username = authService.getLoggedInUserName();
		userAccountService.isUserWithoutRootPrivilege(username);
		authService.validate2FAVerificationCode(username, verificationCode, false);
		return deleteProjectOps(p);
	}

	/**
	 * The job id is used as the event id. The target is suffixed with the current milliseconds, so
	 * deleting the same name again produces a separate event target.
	 */
	private void sendProjectMarkedForDeletionEvent(Project p, String jobID) {
		ProjectEventTypeIF projectEventTypeIF = ProjectEventTypeIF.PROJECT_MARKED_FOR_DELETION;
		ProjectEventData projectEventData = new ProjectEventData(p.getPoolName(), p.getProjectName(),
				p.getContainerName());
		String projectName = p.getProjectName();
		String zfsDataSetName = p.getZfsDataSetName();
		String targetEntity = zfsDataSetName + "-" + String.valueOf(System.currentTimeMillis());
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		eventDescriptionParameters.put("<project_name>", projectName + " [" + zfsDataSetName + "]");
		EventGeneralData eventGeneralData = new EventGeneralData(jobID, targetEntity, "project-service",
				eventDescriptionParameters);
		eventCreatorIF.createAndSendEvent(ProjectEventIF.class, projectEventTypeIF, eventGeneralData,
				projectEventData);
	}

	@Secured({ "method#data#read" })
	public Map<String, Object> getAllDependants(String parentZfsDatasetName) {
		Map<String, Object> dependentsMap = getDependents(parentZfsDatasetName);

		ZFSObject zfsObject = null;
		try {
			zfsObject = libzfs.open(parentZfsDatasetName);

			Double projectDoubleSize = getUsedSpace(zfsObject);
			Long projectSize = projectDoubleSize.longValue();

			if ((Long) dependentsMap.get(TOTALSIZE) < projectSize)
				dependentsMap.put(TOTALSIZE, projectSize);
		} catch (Exception e) {
			return dependentsMap;
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}

		return dependentsMap;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#read" })
	public Map<String, Object> getAllDependants(Project project) {
		return getAllDependants(project.getZfsDataSetName());
	}
	
	/**
	 * Classifies the dataset and its dependents by type and path depth. Three components, as in
	 * pool/Local/name, means a project. Volumes are identified by type, and other filesystems
	 * count as shares. Each distinct dataset adds its used space once, and snapshots are counted
	 * against their owning dataset.
	 */
	public Map<String, Object> getRawDependents(String zfsdatasetName) {
		Map<String, Object> rawDependentsMap = new HashMap<String, Object>();
		Map<String, Integer> shareDependentsMap = new HashMap<String, Integer>();
		Map<String, Integer> volDependentsMap = new HashMap<String, Integer>();
		Map<String, Integer> projectDependentsMap = new HashMap<String, Integer>();

		Long totalSize = 0L;

		ZFSObject zfsObject = libzfs.open(zfsdatasetName);

		if (zfsObject != null) {
			if (zfsObject.getType() == ZFSType.SNAPSHOT) {
				totalSize = (long) (totalSize.longValue() + getUsedSpace(zfsObject));
			} else if (zfsObject.getType() == ZFSType.VOLUME) {
				volDependentsMap.put(zfsObject.getName(), 0);

				totalSize = (long) (totalSize.longValue() + getUsedSpace(zfsObject));
			} else if (zfsObject.getName().split("/").length != 3) // it's a
																	// share
			{
				shareDependentsMap.put(zfsObject.getName(), 0);
				totalSize = (long) (totalSize.longValue() + getUsedSpace(zfsObject));
			}

			PoolResource poolResource = poolResourceService.getPoolResourceByDataset(zfsdatasetName);
			PoolStoppableChecker stopChecker = new PoolStoppableChecker(poolResource);
			List<ZFSObject> listObjs = zfsObject.dependents(true, stopChecker, true);
			Map<String, Long> snapshotsMap = new HashMap<String, Long>();

			// The maps double as duplicate guards, so a dataset that dependents reports more than
			// once is counted and sized only once.
			for (ZFSObject zfsObj : listObjs) {
				String zfsObjName = zfsObj.getName();
				String[] zfsObjNameSplit = zfsObjName.split("/");

				// lets allocate the entries into appropriate data structures
				if (zfsObj.getType() == ZFSType.SNAPSHOT) {
					snapshotsMap.put(zfsObjName, (long) getUsedSpace(zfsObj));
				} else if (zfsObj.getType() == ZFSType.VOLUME) {
					// duplicate check
					if (volDependentsMap.get(zfsObjName) == null) {
						volDependentsMap.put(zfsObjName, 0);
						totalSize = (long) (totalSize.longValue() + getUsedSpace(zfsObj));
					}
				} else if (zfsObjNameSplit.length == 3) {
					// duplicate check
					if (projectDependentsMap.get(zfsObjName) == null) {
						projectDependentsMap.put(zfsObjName, 0);
						totalSize = (long) (totalSize.longValue() + getUsedSpace(zfsObj));
					}
				} else // it's a share
				{
					// duplicate check
					if (shareDependentsMap.get(zfsObjName) == null) {
						shareDependentsMap.put(zfsObjName, 0);
						totalSize = (long) (totalSize.longValue() + getUsedSpace(zfsObj));
					}
				}

				zfsObj.dispose();
			}

			for (Map.Entry<String, Long> entrySet : snapshotsMap.entrySet()) {
				String snapName = entrySet.getKey();
				Integer snapshotCount = 0;
				Integer currentSnapshotCount = null;
				// The owner is the text before the @. For example, tank/Local/p1/s1@snap belongs
				// to tank/Local/p1/s1, which has four components, so it goes to the
				// volume-or-share branch.
				String datasetPath = snapName.substring(0, snapName.indexOf('@'));
				String splitArray[] = datasetPath.split("/");
				if (splitArray.length == 3) // project
				{
					// A snapshot of a tracked dataset only raises that dataset's count, because
					// its space is already inside the dataset's used space. A snapshot of an
					// untracked dataset adds its own used space instead.
					if ((currentSnapshotCount = projectDependentsMap.get(datasetPath)) != null) {
						snapshotCount = currentSnapshotCount + 1;
						projectDependentsMap.put(datasetPath, snapshotCount);
					} else {
						totalSize += entrySet.getValue();
					}
				} else {
					// A non-project owner must be opened to tell a volume from a share. If that
					// open fails, the snapshot is logged and neither counted nor sized.
					ZFSObject obj = null;
					try {
						obj = libzfs.open(datasetPath);
						if (obj.getType() == ZFSType.VOLUME) {
							if ((currentSnapshotCount = volDependentsMap.get(datasetPath)) != null) {
								snapshotCount = currentSnapshotCount + 1;
								volDependentsMap.put(datasetPath, snapshotCount);
							} else {
								totalSize += entrySet.getValue();
							}
						} else {
							if ((currentSnapshotCount = shareDependentsMap.get(datasetPath)) != null) {
								snapshotCount = currentSnapshotCount + 1;
								shareDependentsMap.put(datasetPath, snapshotCount);
							} else {
								totalSize += entrySet.getValue();
							}
						}
					} catch (Exception e) {
						logger.error("Failed to open dataset {}", datasetPath);
					}

					if (obj != null) {
						obj.dispose();
					}
				}
			}

			// For a project with no shares or volumes among its dependents, the project's own used
			// space is added. Otherwise the children already account for it.
			if (zfsObject != null && zfsObject.getName().split("/").length == 3) {
				// if the project contains any share or lun, their sizes are
				// already covered; otherwise add the project's own size
				if (shareDependentsMap.size() == 0 && volDependentsMap.size() == 0)
					totalSize = (long) (totalSize.longValue() + getUsedSpace(zfsObject));
			}

			if (zfsObject != null)
				zfsObject.dispose();
		}else
			logger.error("Failed to open the dataset {}", zfsdatasetName);

		rawDependentsMap.put(SHARES, shareDependentsMap);
		rawDependentsMap.put(VOLUMES, volDependentsMap);
		rawDependentsMap.put(PROJECTS, projectDependentsMap);
		rawDependentsMap.put(TOTALSIZE, totalSize);

		return rawDependentsMap;
	}

	
	/**
	 * Returns the dataset's used space in whole bytes, or 0 if it cannot be opened or read.
	 */
	public long getSize(String datasetName)
	{
		ZFSObject zfsObject = null;
		try {
			zfsObject = libzfs.open(datasetName);

			return (long)getUsedSpace(zfsObject);
		} catch (Exception e) {
			return 0;
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
	}

	/**
	 * Turns the raw count maps into the list form returned by the snapshot service and copies the
	 * byte total unchanged.
	 */
	public Map<String, Object> getDependents(String zfsdatasetName) {
		long totalSize = 0;
		
		Map<String, Object> dependentsMap = new HashMap<String, Object>();
		Map<String, Object> rawDependentsMap = getRawDependents(zfsdatasetName);
		
		dependentsMap.put(SHARES,	snapService.convertToDatasetSnapshotCountList((Map<String, Integer>) rawDependentsMap.get(SHARES), true));
		dependentsMap.put(VOLUMES,	snapService.convertToDatasetSnapshotCountList((Map<String, Integer>) rawDependentsMap.get(VOLUMES), true));
		dependentsMap.put(PROJECTS, snapService.convertToDatasetSnapshotCountList((Map<String, Integer>) rawDependentsMap.get(PROJECTS), true));
		
		totalSize = (Long) rawDependentsMap.get(TOTALSIZE);
		dependentsMap.put(TOTALSIZE, totalSize);
		
		return dependentsMap;
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public Project findProject(String poolName, String projectName, boolean local) {
		String path = poolName + "/" + (local ? "Local" : "Replica") + "/" + projectName;
		return getProject(path);
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	public Project findProject(String poolName, String projectName) {
		return findProject(poolName, projectName, true);
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public boolean dataSetPathExists(String dataSetPath) {
		if (!libzfs.exists(dataSetPath)) {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean checkIfMountpointExists(String mountpoint, boolean local) {
		if (local) {
			String result = commandExecutor.executeCBCommandString("checkMountpointExists " + mountpoint,
					"misc.pl");
			if (commandExecutor.getExitStatus() == 0) {
				return Boolean.valueOf(result);
			} else {
				throw new RuntimeException("System error: unable to check if mountpoint exists.");
			}
		} else {
			return serviceManager.getPeerService(IProjectService.class)
					.checkIfMountpointExists(mountpoint, true);
		}
	}
	
	/**
	 * Checks locally first, then on the HA peer if nothing was found. A peer error is tolerated
	 * only when it is host unreachable. Last, when requested, a hash-code collision with any
	 * current mountpoint or its ancestors also counts as existing.
	 */
	public boolean checkIfMountpointExists(String mountpoint, String oldMountPoint, boolean isCheckHashCode) {
		boolean exists = checkIfMountpointExists(mountpoint, true);
		if (!exists && haSupported()) {
			try {
				exists = checkIfMountpointExists(mountpoint, false);
			} catch (ZebiException ze) {
				if (ze.getCode() == null
						|| ze.getZebiErrorCode() != ZebiErrorCode.EZEBI_HOST_UNREACHABLE) {
					throw ze;
				}
				logger.warn("Unable to validate mountpoint '{}' in the peer node. Reason: {}",
						mountpoint, ze.getMessage());
			}
		}
		if (!exists && isCheckHashCode) {
			exists = validateHashCode(mountpoint, oldMountPoint, getCurrentMountpoint().keySet());
		}
		return exists;
	}

	/**
	 * Returns true when the hash of the new mountpoint or of any of its ancestors equals the hash
	 * of an existing mountpoint or ancestor that is a different path. The old mountpoint is
	 * removed from the passed set, which changes the caller's set.
	 */
	public boolean validateHashCode(String mountpoint, String oldMountPoint, Set<String> sysMountPoints) {
		Map<String, String> newHashCodeMap = new HashMap<String, String>();
		if (oldMountPoint != null) {
			sysMountPoints.remove(oldMountPoint);
		}
		newHashCodeMap.put(mountpoint, ProjectServiceHelper.getMountpointHashcode(mountpoint).toString());
		int ordinalIndex = 2;
		String newMntPntParent = null;
		// Ordinals from 2 upward produce every ancestor below the root. For /a/b/c they give /a
		// and /b/c... more precisely /a and /a/b, and ordinal 4 gives null, which ends the loop.
		while ((newMntPntParent = getParentUsingOrdinalOfSlash(mountpoint, ordinalIndex++)) != null) {
			newHashCodeMap.put(newMntPntParent,
					ProjectServiceHelper.getMountpointHashcode(newMntPntParent).toString());
		}

		ordinalIndex = 2;
		Set<String> allMountPoints = new HashSet<String>();
		for (String exstMntPnt : sysMountPoints) {
			// allMountPoints ensures each existing path or ancestor is hashed once. Paths that are
			// themselves in the new set are skipped, because an equal path is not a hash
			// collision.
			if (allMountPoints.add(exstMntPnt) && newHashCodeMap.get(exstMntPnt) == null) {
				String existingHashCode = ProjectServiceHelper.getMountpointHashcode(exstMntPnt).toString();
				if (newHashCodeMap.values().contains(existingHashCode)) {
					logger.error(
							"{} mountpoint's set has conflict with existing mountpoint {}. Conflict HashCode= {}",
							mountpoint, exstMntPnt, existingHashCode);
					return true;
				}
			}
			String parentMntPnt = null;
			while ((parentMntPnt = getParentUsingOrdinalOfSlash(exstMntPnt, ordinalIndex++)) != null) {
				if (allMountPoints.add(parentMntPnt) && newHashCodeMap.get(parentMntPnt) == null) {
					String existingHashCode = ProjectServiceHelper.getMountpointHashcode(parentMntPnt).toString();
					if (newHashCodeMap.values().contains(existingHashCode)) {
						logger.error(
								"{} mountpoint'set has conflict with parent mountpoint of existing mountpoint {}. HashCode in conflict= {}",
								mountpoint, exstMntPnt, existingHashCode);
						return true;
					}
				}
			}
			// The ordinal must restart at 2 for the next existing mountpoint's ancestor walk.
			ordinalIndex = 2;
		}
		return false;
	}

	/**
	 * Returns the prefix before the slash with the given ordinal, or null when there are fewer
	 * slashes. For /a/b/c, ordinal 3 finds the slash at index 4 and gives /a/b.
	 */
	private String getParentUsingOrdinalOfSlash(String mountpoint, int ordinal) {
		String parentMountPoint = null;
		int slashPosition = -1;
		if ((slashPosition = StringUtils.ordinalIndexOf(mountpoint, "/", ordinal)) > -1) {
			parentMountPoint = mountpoint.substring(0, slashPosition);
		}
		return parentMountPoint;
	}
	
	@Override
	public Map<String, String> getCurrentMountpoint(boolean local) {
		if (local) {
			long mnttabModifiedTime = new File("/etc/mnttab").lastModified();
			if (mountpointMapCache == null || mountpointLastModifiedTime != mnttabModifiedTime) {
				// mnttab has been modified since last time. Refresh the cache
				String result = commandExecutor.executeCBCommandString("getMountpoints", "misc.pl");
				int returnCode = commandExecutor.getExitStatus();

				if (returnCode != 0 || result.length() == 0) {
					throw new RuntimeException("System error: unable to get system mountpoints.");
				}
				logger.debug("Updating mountpoint cache with {}.", result);
				HashMap<String, String> mountpointMap = new HashMap<String, String>();
				String[] mps = result.split("\\s");
				for (String mp : mps) {
					mountpointMap.put(mp, mp);
				}
				synchronized (mountpointCacheMutex) {
					mountpointMapCache = mountpointMap;
					mountpointLastModifiedTime = mnttabModifiedTime;
				}
			}
			return (Map<String, String>) mountpointMapCache.clone();
		} else {
			return serviceManager.getPeerService(IProjectService.class).getCurrentMountpoint(true);
		}
	}
	
	/**
	 * Merges this node's mountpoints with the peer's on HA systems. An unreachable peer is logged
	 * and ignored, and any other peer error is rethrown.
	 */
	public Map<String, String> getCurrentMountpoint() {
		Map<String, String> mountpointMap = getCurrentMountpoint(true);
		if (haSupported()) {
			try {
				Map<String, String> peerMountpointMap = getCurrentMountpoint(false);
				mountpointMap.putAll(peerMountpointMap);
			} catch (ZebiException ze) {
				if (ze.getCode() == null
						|| ze.getZebiErrorCode() != ZebiErrorCode.EZEBI_HOST_UNREACHABLE) {
					throw ze;
				}
				logger.warn("Unable to get mountpoints from peer node. Reason: {}", ze.getMessage());
			}
		}
		return mountpointMap;
	}

	@Override
	public boolean checkIfDatasetExists(String datasetPath, boolean local) {
		if (local) {
			boolean exists = false;
			try {
				ZFSObject zfsObject = libzfs.open(datasetPath);
				if (null != zfsObject) {
					exists = true;
					zfsObject.dispose();
				}
			} catch (ZFSException e) {
			}
			return exists;
		} else {
			return serviceManager.getPeerService(IProjectService.class).checkIfDatasetExists(datasetPath,
					true);
		}
	}

	/**
	 * Returns true if the dataset exists on this node or, on HA systems, on the peer. An
	 * unreachable peer is treated as not found.
	 */
	public boolean checkIfDatasetExists(String datasetPath) {
		boolean exists = checkIfDatasetExists(datasetPath, true);
		if (!exists && haSupported()) {
			try {
				exists = checkIfDatasetExists(datasetPath, false);
			} catch (ZebiException ze) {
				if (ze.getCode() == null
						|| ze.getZebiErrorCode() != ZebiErrorCode.EZEBI_HOST_UNREACHABLE) {
					throw ze;
				}
				logger.warn("Unable to check if dataset '{}' exists in the peer node. Reason: {}",
						datasetPath, ze.getMessage());
			}
		}
		return exists;
	}

	/**
	 * Rejects the project if two of its volumes share a lower-cased LU name, or two of its shares
	 * share a mountpoint. LU names and mountpoints share one key map, and each duplicate records
	 * the later dataset. It then checks against LUs and mountpoints elsewhere on the system.
	 */
	public void validateDatasetConflict(Project project) {
		List<SubProject> shareAndVolumeList = subProjectService.getShareAndVolumeList(project);
		HashSet<String> lunGuids = new HashSet<String>();
		HashMap<String, String> datasetMap = new HashMap<String, String>();
		HashSet<String> mountPoints = new HashSet<String>();
		HashMap<String, String> currentProjDuplicates = new HashMap<String, String>();
		for (SubProject sp : shareAndVolumeList) {
			String datasetname = sp.getZfsDataSetName();
			if (sp instanceof Volume) {
				String lunguid = ((Volume) sp).getLuName().toLowerCase();
				lunGuids.add(((Volume) sp).getLuName().toLowerCase());
				if (datasetMap.containsKey(lunguid)) {
					currentProjDuplicates.put(lunguid, datasetname);
				}
				datasetMap.put(lunguid, datasetname);
			}
			if (sp instanceof Share) {
				String mountpoint = ((Share) sp).getMountPoint();
				mountPoints.add(mountpoint);
				if (datasetMap.containsKey(mountpoint)) {
					currentProjDuplicates.put(mountpoint, datasetname);
				}
				datasetMap.put(mountpoint, datasetname);
			}
		}
		if (!currentProjDuplicates.isEmpty()) {
			String msg = "Error: There are duplicate mappings exist within same project for these dataset "
					+ currentProjDuplicates.values();
			throw new ZebiException(msg, ZebiErrorCode.EZEBI_RESOURCE_INUSE);
		}

		validateLunGuidsConflicts(lunGuids, datasetMap);

		validateMountPointConflicts(mountPoints, datasetMap);

	}

	/**
	 * Collects the LU names of every volume in every local project on all HA pools. If any of the
	 * project's LU names is among them, it throws and lists the datasets of all the project's LUs.
	 * The copy is taken first because removeAll changes the caller's set.
	 */
	private void validateLunGuidsConflicts(HashSet<String> lunGuids, HashMap<String, String> datasetMap) {
		HashSet<String> lunGuidCopy = (HashSet<String>) lunGuids.clone();
		HashSet<String> superSetOfGuids = new HashSet<String>();
		List<Pool> poolList = poolService.getLightPoolListHA(false);
		for (Pool p : poolList) {
			List<Project> projectList = poolService.getLightProjectList(p);
			for (Project project : projectList) {
				if (!project.isLocalDataset()) {
					continue;
				}
				List<SubProject> shareAndVolumeList = subProjectService.getShareAndVolumeList(project);
				for (SubProject sp : shareAndVolumeList) {
					if (sp instanceof Volume) {
						superSetOfGuids.add(((Volume) sp).getLuName().toLowerCase());
					}
				}
			}
		}
		int initialSize = lunGuids.size();
		lunGuids.removeAll(superSetOfGuids);
		if (lunGuids.size() != initialSize) {
			Set<String> errorDatasets = new HashSet<String>();
			for (String lunguid : lunGuidCopy) {
				errorDatasets.add(datasetMap.get(lunguid));
			}
			String msg = "Error: There is already lun exist on the system with the same guid  for the datasets "
					+ errorDatasets.toString();
			throw new ZebiException(msg, ZebiErrorCode.EZEBI_RESOURCE_INUSE);
		}
	}

	/**
	 * A mountpoint conflicts if it is mounted on either node, or if it collides by hash with a
	 * mounted path or one of its ancestors.
	 */
	private void validateMountPointConflicts(HashSet<String> mountPoints, HashMap<String, String> datasetMap) {
		Set<String> errorDatasets = new HashSet<String>();
		Map<String, String> sysMounts = getCurrentMountpoint();
		Set<String> mountPointSet = sysMounts.keySet();
		for (String mountPoint : mountPoints) {
			if (sysMounts.containsKey(mountPoint) || validateHashCode(mountPoint, null, mountPointSet)) {
				errorDatasets.add(datasetMap.get(mountPoint));
			}
		}
		if (errorDatasets.size() > 0) {
			String msg = "Error: There is mount point conflict with existing mountpoints for the datasets "
					+ errorDatasets.toString();
			throw new ZebiException(msg, ZebiErrorCode.EZEBI_RESOURCE_INUSE);
		}
	}
	
	/**
	 * Returns true when the block size is acceptable, and false when it is below a minimum but
	 * forceBlockSize is set. It throws when the size is below a minimum and not forced. Without an
	 * explicit size to use, a non-dataset path passes, and a dataset uses its project's record
	 * size.
	 */
	public boolean validateBlockSize(String datasetName, String blockSize, boolean forceBlockSize, boolean overrideDedup, String newDedup, boolean isEdit, boolean overrideBlockSize) {
		String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(datasetName);
		DatasetPath dp = new DatasetPath(datasetName);

		if ((blockSize == null) || (!overrideBlockSize)) {
			if (!dp.isDataset()) {
				return true;
			}
			ZFSObject zpro = libzfs.open(dp.getProjectPath());
			blockSize = zpro.getZfsProperty(zfs_prop_t.ZFS_PROP_RECORDSIZE);
			zpro.dispose();
		}
		// Digits and letters are taken apart. For example, 128K gives 128 and K for
		// convertToBytes. A value with no letters is parsed directly as bytes.
		String size = blockSize.replaceAll("[^0-9]", "");
		String unit = blockSize.replaceAll("[^A-Za-z]+", "");
		double blockSizeInBytes = 0;
		if (StringUtil.isEmpty(unit)) {
			blockSizeInBytes = Double.valueOf(blockSize);
		} else {
			blockSizeInBytes = convertToBytes(Double.valueOf(size), unit.toUpperCase());
		}
		String finalDedup = newDedup;

		// geting current dedup property of project
		if (dp.isDataset() && !overrideDedup) {
			ZFSObject proj = libzfs.open(dp.getProjectPath());
			finalDedup = proj.getZfsProperty(zfs_prop_t.ZFS_PROP_DEDUP);
			proj.dispose();
		}

		// check existing dedup is same as property being supplied or not
		if (isEdit) {
			ZFSObject zfsObj = libzfs.open(datasetName);
			String currentDedup = zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_DEDUP);
			double currentBlockSize = 0l;
			String type = zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
			if (type != null && "filesystem".equals(type)) {
				currentBlockSize = Double.valueOf(zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_RECORDSIZE));
			} else if (type != null && "volume".equals(type)) {
				currentBlockSize = Double.valueOf(zfsObj.getZfsProperty(zfs_prop_t.ZFS_PROP_VOLBLOCKSIZE));
			}
			zfsObj.dispose();
			if ((currentDedup != null && currentDedup.equals(finalDedup)) && (currentBlockSize == blockSizeInBytes)) {
				return true;
			}
		}

		// check pool redundancy_type type & is it raidz2 or not
		ZFSObject z = libzfs.open(poolName);
		String poolRedundancyType = z.getUserProperty("com.selsario.zebi:pool_redundancy_type");
		// The pool counts as all-flash only when its pool_flags user property equals 1.
		boolean allflashPool = z.getUserPropertyLong("com.selsario.zebi:pool_flags") == 1l ? true : false;
		z.dispose();

		// This string is used only in error messages, with B changed to iB. For example, 32KB is
		// shown as 32KiB.
		String minBlockSize = allflashPool ? minBlockSizeForAllFlashPoolWhenDedupEnabled.replace("B", "iB")
				: minBlockSizeForHybridPoolWhenDedupEnabled.replace("B", "iB");
		// The raidz2 minimum applies only when the pool's iraid property is not on. That minimum's
		// last two characters are its unit.
		if (poolRedundancyType != null && poolRedundancyType.startsWith("raidz2")) {

			ZFSPool zfsPool = libzfs.getPool(poolName);
			if (zfsPool != null) {
				// check pool iraid property is set or not
				String iraid = zfsPool.getProperty(zpool_prop_t.ZPOOL_PROP_IRAID);
				zfsPool.dispose();
				if (!"on".equals(iraid)) {
					size = minBlockSizeForRaidz2Dataset.substring(0, minBlockSizeForRaidz2Dataset.length() - 2);
					unit = minBlockSizeForRaidz2Dataset.substring(minBlockSizeForRaidz2Dataset.length() - 2);

					double minBlockSizeForRaidz2DatasetInBytes = convertToBytes(Double.valueOf(size), unit);
					if (blockSizeInBytes < minBlockSizeForRaidz2DatasetInBytes) {
						if (!forceBlockSize) {
							String msg = String.format(
									"Block size %s is not supported. Minimum required block size is %s.", blockSize,
									minBlockSizeForRaidz2Dataset);
							throw new ZebiException(msg);
						} else
							return false;
					}
				}
			}
		}

		// For a project edit that turns dedup on, every returned filesystem that inherits dedup
		// must meet the dedup minimum. Datasets that set dedup themselves are skipped.
		if (dp.isProject() && isEdit) {
			boolean optimalBlockSize = true;

			// don't validate block size when dedup is off
			if ("off".equals(newDedup)) {
				return true;
			}
			ZFSObject zfsObject = libzfs.open(dp.getProjectPath());
			List<ZFSObject> list = zfsObject.filesystems(true);
			for (ZFSObject obj : list) {
				// After the first failing dataset, the remaining handles are only disposed and not
				// checked.
				if (optimalBlockSize) {
					ZFSProperty zp = obj.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_DEDUP);
					// validate only for inherited datasets
					if (zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
						obj.dispose();
						continue;
					}
					double blocksize = 0l;

					String type = obj.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
					if (type != null && "filesystem".equals(type)) {
						blocksize = Double.parseDouble(obj.getZfsProperty(zfs_prop_t.ZFS_PROP_RECORDSIZE));
					} else if (type != null && "volume".equals(type)) {
						blocksize = Double.parseDouble(obj.getZfsProperty(zfs_prop_t.ZFS_PROP_VOLBLOCKSIZE));
					}

					if (!isValidBlockSize(allflashPool, blocksize, newDedup)) {
						optimalBlockSize = false;
					}

				}
				obj.dispose();
			}
			zfsObject.dispose();

			if (!optimalBlockSize && !forceBlockSize) {
				String msg = String.format(
						"The minimum required block size for efficient deduplication is %s. "
								+ "Few underlying datasets does not have the minimum block size. Please increase the block size for "
								+ "those datasets or disable dedup.",
						minBlockSize);
				throw new ZebiException(msg);
			}

			return optimalBlockSize;

		} else if (dp.isDataset()) {
			boolean optimalBlockSize = true;

			// comparing block size
			if (!isValidBlockSize(allflashPool, blockSizeInBytes, finalDedup)) {
				if (!forceBlockSize) {
					String msg = String.format(
							"The minimum required block size for efficient deduplication is %s. "
									+ "Please increase the block size or disable dedup.",
							minBlockSize);
					throw new ZebiException(msg);
				} else
					return false;
			}

			// checking for all the contained dataset
			if (isEdit) {
				ZFSObject zfsObject = libzfs.open(dp.getDatasetPath());
				List<ZFSObject> list = zfsObject.filesystems(true);
				for (ZFSObject obj : list) {
					if (optimalBlockSize) {
						ZFSProperty zp = obj.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_DEDUP);
						// validate only for inherited datasets
						if (zp.getSource() != zprop_source_t.ZPROP_SRC_INHERITED) {
							obj.dispose();
							continue;
						}

						double blocksize = 0l;
						String type = obj.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
						if (type != null && "filesystem".equals(type)) {
							blocksize = Double.parseDouble(obj.getZfsProperty(zfs_prop_t.ZFS_PROP_RECORDSIZE));
						}

						if (!isValidBlockSize(allflashPool, blocksize, newDedup)) {
							optimalBlockSize = false;
						}

					}
					obj.dispose();
				}
				zfsObject.dispose();

				if (!optimalBlockSize && !forceBlockSize) {
					String msg = String.format(
							"The minimum required block size for efficient deduplication is %s. "
									+ "Few underlying datasets does not have the minimum block size. Please increase the block size for "
									+ "those datasets or disable dedup.",
							minBlockSize);
					throw new ZebiException(msg);
				}

				return optimalBlockSize;
			}

		}
		return true;
	}
	
	/**
	 * Any dedup value other than off, including null, must meet the pool type's minimum. That
	 * minimum is split into a number and a two-letter unit and converted to bytes before
	 * comparing.
	 */
	public boolean isValidBlockSize(boolean allFlashPool, double blockSizeInBytes, String dedup) {
		if ("off".equals(dedup)) {
			return true;
		}
		if (allFlashPool) {
			String size = minBlockSizeForAllFlashPoolWhenDedupEnabled.substring(0,
					minBlockSizeForAllFlashPoolWhenDedupEnabled.length() - 2);
			String unit = minBlockSizeForAllFlashPoolWhenDedupEnabled
					.substring(minBlockSizeForAllFlashPoolWhenDedupEnabled.length() - 2);

			double minBlockSizeForAllFlashPoolWhenDedupEnabledInBytes = convertToBytes(Double.valueOf(size), unit);

			if (blockSizeInBytes < minBlockSizeForAllFlashPoolWhenDedupEnabledInBytes) {
				return false;
			}
		} else {
			String size = minBlockSizeForHybridPoolWhenDedupEnabled.substring(0,
					minBlockSizeForHybridPoolWhenDedupEnabled.length() - 2);
			String unit = minBlockSizeForHybridPoolWhenDedupEnabled
					.substring(minBlockSizeForHybridPoolWhenDedupEnabled.length() - 2);

			double minBlockSizeForHybridPoolWhenDedupEnabledInBytes = convertToBytes(Double.valueOf(size), unit);

			if (blockSizeInBytes < minBlockSizeForHybridPoolWhenDedupEnabledInBytes) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Returns true when an identical view already exists and false when the view can be added.
	 * Otherwise it throws. An initiator group named All, in any case, skips the group-existence
	 * and protocol-match checks.
	 */
	public boolean validateAddDefaultProjectMapping(Project project, ITView viewToAdd) {
		HostGroup hostGroup = viewToAdd.getHostGroup();
		if (hostGroup == null) {
			throw new ZebiException("Cannot create mapping: Missing initiator group",
					ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		TargetGroup targetGroup = viewToAdd.getTargetGroup();
		if (targetGroup == null) {
			throw new ZebiException("Cannot create mapping: Missing target group",
					ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}


		String initiatorGroupName = hostGroup.getHostGroupName();
		String targetGroupName = targetGroup.getTargetGroupName();

		// special cases for hostGroup being "All" - target group must be
		// new or unique - cannot be shared with non-All host groups
		boolean allMapping = "All".equalsIgnoreCase(initiatorGroupName);
		if (!allMapping && null == baseSTMFService.checkHostGroup(initiatorGroupName)) {
			throw new ZebiException(
					"Specified initiator group '" + initiatorGroupName + "' does not exist.",
					ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		if (null == baseSTMFService.checkTargetGroup(targetGroupName)) {
			throw new ZebiException(
					"Specified target group '" + targetGroupName + "' does not exist.",
					ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		String targetProtocol = baseSTMFService.getTargetGroupIntentProtocol(targetGroupName);
		if (!allMapping) {
			String hostProtocol = baseSTMFService.getHostGroupIntentProtocol(initiatorGroupName);
			if (!hostProtocol.equals(targetProtocol)) {
				throw new ZebiException(
						new StringBuilder()
								.append("Specified initiator and target groups are not the same protocol. Initiator protocol: ")
								.append(hostProtocol).append(". Target protocol: ").append(targetProtocol)
								.toString(),
						ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}

			subProjectService.checkIfOperationIsSupportedByProtocol(project, targetProtocol);
		}
		
		List<ITView> defaultViews = null;
		// The target group's protocol decides whether the iSCSI or the FC default list is checked.
		// Any other protocol is rejected.
		if (targetProtocol.equals("iSCSI")) {
			defaultViews = project.getDefaultIscsiViews();
		} else if (targetProtocol.equals("FC")) {
			defaultViews = project.getDefaultFcViews();
		}
		if (defaultViews == null) {
			throw new ZebiException("Passed in SAN groups have unknown protocol : " + targetProtocol,
					ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		for (ITView view : defaultViews) {
			HostGroup currHostGroup = view.getHostGroup();
			TargetGroup currTargetGroup = view.getTargetGroup();

			// just log
			if ((currHostGroup == null) || (currTargetGroup == null)) {
				logger.debug(
						"validateAddDefaultProjectMapping() Found view with null san group. Project={}, view={}",
						project.getZfsDataSetName(), view);
				continue;
			}
			String currentTargetGroupName = currTargetGroup.getTargetGroupName();
			String currentInitiatorGroupName = currHostGroup.getHostGroupName();

			// original view already exists
			if (view.equals(viewToAdd)) {
				if (view.getReadOnly() != viewToAdd.getReadOnly()) {
					throw new ZebiException(
							"View already exists with different read only value : " + view.getReadOnly(),
							ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
				logger.info(
						"validateAddDefaultProjectMapping(project={}, initiatorGroupName={}, targetGroupName={})- user tried to create a mapping that already exists",
						project.getZfsDataSetName(), initiatorGroupName, targetGroupName);
				return true;
			}
			
			// A target group already used by another view cannot join a new All mapping. A target
			// group already mapped to All cannot take another initiator group.
			if (targetGroupName.equals(currentTargetGroupName)) {
				if (allMapping) {
					// checking existing views to check if target is unique to this (//All) mapping
					throw new ZebiException("Target group " + currentTargetGroupName
							+ " is already being used in a mapping with initiator group "
							+ currentInitiatorGroupName + ". Please remove mapping and try again",
							ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
				
				if ("All".equalsIgnoreCase(currentInitiatorGroupName)) {
					throw new ZebiException("Target group " + targetGroupName
							+ " already has a mapping with 'All' initiator groups. Remove mapping and try again",
							ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
			}
		}
		return false;
	}
	
	/**
	 * Loads the template properties from the classpath on the first call and returns the same
	 * object afterwards. A read failure is rethrown as a service exception.
	 */
	Properties loadProjectTemplateConfig() {
		try {
			if (prop == null) {
				Resource resource = new ClassPathResource("/main-config/project-template.properties");
				prop = PropertiesLoaderUtils.loadProperties(resource);
			}
		} catch (IOException e1) {
			throw new ZebiException("Project Template property file is unable to load. " + e1.getMessage());
		}
		return prop;
	}

	/**
	 * All, in any case, needs no lookup. Any other name must exist as a host group. The method
	 * returns true or throws.
	 */
	private boolean verifyVolumeHostGroup(String groupName, String protocol) {
		if (StringUtil.isEmpty(groupName)) {
			throw new ZebiException(protocol + " initiator group name is null/empty.");
		}
		if (groupName.equalsIgnoreCase("All")) {
			return true;
		} else {
			if (baseSTMFService.checkHostGroup(groupName) == null) {
				throw new ZebiException(protocol + " initiator group name is not available. Create the group.");
			}
		}
		return true;
	}

	private boolean verifyVolumeTargetGroup(String groupName, String protocol) {
		if (StringUtil.isEmpty(groupName)) {
			throw new ZebiException(protocol + " target group name is null/empty.");
		}
		if (baseSTMFService.checkTargetGroup(groupName) == null) {
			throw new ZebiException(protocol + " target group name is not available. Create the group.");
		}
		return true;
	}

	/**
	 * NFS and SMB copy the template's ACL list to the project after filling it in. iSCSI and FC
	 * first check that each initiator and target group exists, writing all in any case as All,
	 * then copy the wizard data. Any other protocol throws.
	 */
	private void protocolSpecificSettings(String protocol, Project project, ProjectTemplate projectTemplate) {
		switch (protocol) {
		case "NFS":
			if (projectTemplate.getNfsNetworkACLList() != null) {
				List<NetworkACL> aclList = projectTemplate.getNfsNetworkACLList();
				ProjectServiceHelper.populateNetworkACLsProperties(aclList, "NFS");
				project.setNfsNetworkACLList(aclList);
			}
			break;
		case "SMB":
			if (projectTemplate.getSmbNetworkACLList() != null) {
				List<NetworkACL> aclList = projectTemplate.getSmbNetworkACLList();
				ProjectServiceHelper.populateNetworkACLsProperties(aclList, "SMB");
				project.setSmbNetworkACLList(aclList);
			}
			break;
		case "iSCSI":
			if (projectTemplate.getIscsiInitiatorTargetGroupNames() != null) {
				for (InitiatorTargetGroupName iscsiInTarGpName : projectTemplate
						.getIscsiInitiatorTargetGroupNames()) {
					if (iscsiInTarGpName.getInitiatorGroupName().equalsIgnoreCase("All")) {
						iscsiInTarGpName.setInitiatorGroupName("All");
					}
					verifyVolumeHostGroup(iscsiInTarGpName.getInitiatorGroupName(), "iSCSI");
					verifyVolumeTargetGroup(iscsiInTarGpName.getTargetGroupName(), "iSCSI");
				}
			}
			if (projectTemplate.getIscsiItvwd() != null) {
				project.setIscsiItvwd(projectTemplate.getIscsiItvwd());
			}
			break;
		case "FC":
			if (projectTemplate.getFcInitiatorTargetGroupNames() != null) {
				for (InitiatorTargetGroupName fcInTarGpName : projectTemplate.getFcInitiatorTargetGroupNames()) {
					if (fcInTarGpName.getInitiatorGroupName().equalsIgnoreCase("All")) {
						fcInTarGpName.setInitiatorGroupName("All");
					}
					verifyVolumeHostGroup(fcInTarGpName.getInitiatorGroupName(), "FC");
					verifyVolumeTargetGroup(fcInTarGpName.getTargetGroupName(), "FC");
				}
			}
			if (projectTemplate.getFcItvwd() != null) {
				project.setFcItvwd(projectTemplate.getFcItvwd());
			}
			break;
		default:
			throw new ZebiException(
					"Protocol: " + protocol + " is invalid. Provide valid Protocol[NFS,SMB,iSCSI or FC]");
		}

	}

	@RemotingInclude
	public Map<String, HashMap<String, String>> getSummaryPageProperties(Purpose purpose) {
		Map<String, HashMap<String, String>> summaryInfoMap = new HashMap<String, HashMap<String, String>>();
		String purposeName;
		loadProjectTemplateConfig();

		String modPurposeName;
		modPurposeName = purposeName = purpose.getPurposeName();

		switch (purpose.getPurposeType()) {
		case PROJECT:
			ProjectServiceHelper.validatePurpose(purposeName, Purpose.PurposeType.PROJECT, prop);
			String subProjectTypes = prop.getProperty(purposeName);
			if (subProjectTypes != null) {
				String SubProjPurposeArray[] = subProjectTypes.split(",");
				for (String subProjPurpose : SubProjPurposeArray) {
					HashMap<String, String> subProjSummaryMap = new HashMap<String, String>();
					subProjPurpose = subProjPurpose.trim(); // removing blank
															// spaces
					String blockSize = prop.getProperty(subProjPurpose + "_" + "blockSize");
					if (blockSize != null) {
						subProjSummaryMap.put("blockSize", blockSize);
					}
					subProjSummaryMap.put("dedup", prop.getProperty(subProjPurpose + "_" + "dedup"));
					subProjSummaryMap.put("compression", prop.getProperty(subProjPurpose + "_" + "compression"));
					subProjSummaryMap.put("compressionClass",
							prop.getProperty(subProjPurpose + "_" + "compressionClass"));
					summaryInfoMap.put(subProjPurpose, subProjSummaryMap);
				}
			}
			break;

		case VOLUME:
			ProjectServiceHelper.validatePurpose(purposeName, Purpose.PurposeType.VOLUME, prop);
			HashMap<String, String> volSummaryMap = new HashMap<String, String>();
			modPurposeName = ProjectServiceHelper.getModifiedPurposeName(purposeName, Purpose.PurposeType.VOLUME);
			volSummaryMap.put("blockSize", prop.getProperty(modPurposeName + "_" + "blockSize"));
			volSummaryMap.put("logbias", prop.getProperty(modPurposeName + "_" + "logbias"));
			volSummaryMap.put("primaryCache", prop.getProperty(modPurposeName + "_" + "primaryCache"));
			volSummaryMap.put("secondaryCache", prop.getProperty(modPurposeName + "_" + "secondaryCache"));
			volSummaryMap.put("copies", prop.getProperty(modPurposeName + "_" + "copies"));
			summaryInfoMap.put(purposeName, volSummaryMap);
			break;

		case SHARE:
			ProjectServiceHelper.validatePurpose(purposeName, Purpose.PurposeType.SHARE, prop);
			HashMap<String, String> shareSummaryMap = new HashMap<String, String>();
			modPurposeName = ProjectServiceHelper.getModifiedPurposeName(purposeName, Purpose.PurposeType.SHARE);
			shareSummaryMap.put("recordSize", prop.getProperty(modPurposeName + "_" + "recordSize"));
			shareSummaryMap.put("nbmand", prop.getProperty(modPurposeName + "_" + "nbmand"));
			shareSummaryMap.put("logbias", prop.getProperty(modPurposeName + "_" + "logbias"));
			shareSummaryMap.put("primaryCache", prop.getProperty(modPurposeName + "_" + "primaryCache"));
			shareSummaryMap.put("secondaryCache", prop.getProperty(modPurposeName + "_" + "secondaryCache"));
			shareSummaryMap.put("atime", prop.getProperty(modPurposeName + "_" + "atime"));
			shareSummaryMap.put("copies", prop.getProperty(modPurposeName + "_" + "copies"));
			summaryInfoMap.put(purposeName, shareSummaryMap);
			break;
		}
		return summaryInfoMap;
	}

	@PublicWebMethod
	@RemotingInclude
	public ArrayList<String> getAllProjectPurposes() {
		loadProjectTemplateConfig();
		String projectTemplateTypes = prop.getProperty("project_template_purposes");
		return new ArrayList<String>(Arrays.asList(projectTemplateTypes.split(",")));

	}

	@PublicWebMethod
	@RemotingInclude
	public ProjectTemplate getDefaultProjectTemplate(String purpose) {
		Purpose pur = new Purpose();
		pur.setPurposeType(Purpose.PurposeType.PROJECT);
		pur.setPurposeName(purpose);
		Map<String, HashMap<String, String>> summaryPageInfo = new HashMap<String, HashMap<String, String>>();
		summaryPageInfo = getSummaryPageProperties(pur);
		return ProjectTemplateFactory.getProjectTemplate(purpose, summaryPageInfo);
	}
	
	@Override
	@PublicWebMethod
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#create" })
	public String createProjectUsingTemplate(final ProjectTemplate projectTemplate) {
		final String jobId = UUID.randomUUID().toString();
		final Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		Runnable worker = new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setName("project-using-template");

				Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
				// Placeholder event data lets a failure event be sent even when the template or
				// its names are missing. Both are replaced once the names are known.
				EventGeneralData eventGeneralData = new EventGeneralData(jobId, "", "project-service",
						eventDescriptionParameters);
				IEventSpecificDataIF eventSpecificDataIF = new ProjectEventData("", "", "Local");

				String projectName = "";
				String poolName = "";

				try {
					
					SecurityContextHolder.getContext().setAuthentication(auth);
					if (projectTemplate == null) {
						throw new ZebiException("Failure : Project Template object is null");
					}
					projectName = projectTemplate.getProjectName();
					poolName = projectTemplate.getPoolName();
					if (StringUtil.isEmpty(poolName) || StringUtil.isEmpty(projectName)) {
						throw new ZebiException("Pool or Project name is empty/null");
					}

					String zfsDatasetName = projectTemplate.getPoolName() + "/" + "Local"
							+ "/" + projectTemplate.getProjectName();
					eventSpecificDataIF = new ProjectEventData(poolName, projectName, "Local");
					eventDescriptionParameters.put("<project_name>",
							projectName + " [" + zfsDatasetName + "]");
					eventGeneralData = new EventGeneralData(jobId, zfsDatasetName, "project-service",
							eventDescriptionParameters);

					Project project = new Project();
					List<SubProjectWithCount> subProjectsList = new ArrayList<SubProjectWithCount>();

					loadProjectTemplateConfig();
					String projectPurpose = projectTemplate.projectPurpose();
					ProjectServiceHelper.validatePurpose(projectPurpose, Purpose.PurposeType.PROJECT, prop);

					ProjectServiceHelper.populateUserDefinedProjectProperties(project, projectTemplate);

					IEventTypeIF eventTypeIF = ProjectEventTypeIF.PROJECT_CREATION_VIA_TEMPLATE_STARTED;
					if (eventTypeIF != null) {
						try {
							eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF, eventGeneralData,
									eventSpecificDataIF);
						} catch (Exception e) {
							logger.error("Unable to send create event for project : {} via template ", projectName);
							logger.debug("Unable to send create event for project : " + projectName + "via template",
									e);
						}
					}

					// A non-custom template uses its single intended protocol, and only when the
					// helper supports it for that purpose. A custom template must be a
					// GenericProjectTemplate, and every listed protocol is applied.
					if (!projectPurpose.equals("custom")) {
						String tempProtocol = projectTemplate.getIntendedProtocol().toString().trim();
						if(ProjectServiceHelper.isProtocolSupported(tempProtocol, projectTemplate.projectPurpose())){
							List<String> protocol = new ArrayList<String>();
							protocol.add(tempProtocol);
							project.setIntendedProtocolList(protocol);
							protocolSpecificSettings(tempProtocol, project, projectTemplate);
						}
					} else {
						GenericProjectTemplate gpt = (GenericProjectTemplate) projectTemplate;
						if (gpt.getIntendedProtocolList() != null) {
							for (String protocol : gpt.getIntendedProtocolList()) {
								if (protocol.equals("NFS")) {
									project.setSharenfs(gpt.getNfsSharing());
								} else if (protocol.equals("SMB")) {
									project.setSharesmb(gpt.getSmbSharing());
								}
								protocolSpecificSettings(protocol.trim(), project, projectTemplate);
							}
							project.setIntendedProtocolList(gpt.getIntendedProtocolList());
						}
					}

					if (!projectTemplate.isEmptyProject()) {
						ProjectServiceHelper.populateUserDefinedShareLunPropertiesOfProject(subProjectsList,
								projectTemplate, project);
					}

					eventDescriptionParameters.put("<progress_message>", "...");
					eventTypeIF = ProjectEventTypeIF.PROJECT_CREATION_VIA_TEMPLATE_IN_PROGRESS;
					if (eventTypeIF != null) {
						try {
							eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF, eventGeneralData,
									eventSpecificDataIF);
						} catch (Exception e) {
							logger.error("Unable to send in progress event for project : {} creation via template ",
									projectName);
							logger.debug(
									"Unable to send in progress event for project : " + projectName
											+ " creation via template",
									e);
						}
					}

					// The caller's event data is passed on, so the inner method reuses this job id
					// and does not send a second started event.
					createProjectUsingTemplate(project,
							subProjectsList.toArray(new SubProjectWithCount[subProjectsList.size()]), projectTemplate,
							eventGeneralData);

				} catch (Exception ex) {

					IEventTypeIF eventTypeIF = ProjectEventTypeIF.PROJECT_CREATION_VIA_TEMPLATE_FAILED;
					eventDescriptionParameters.put("<failure-message>", ex.getMessage());
					try {
						eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF, eventGeneralData,
								eventSpecificDataIF);
					} catch (Exception e) {
						logger.error("Unable to send in progress event for project : {} creation via template ",
								projectName);
						logger.debug(
								"Unable to send in progress event for project : " + projectName
										+ " creation via template",
								e);
					}
				}finally{
					// The shared context is cleared, because pool threads are reused for later
					// jobs.
					SecurityContextHolder.getContext().setAuthentication(null); // clean up thread
				}
			}

		};
		
		executorService.submit(worker);
		return jobId;
	}

	/**
	 * Looks the pool up in poolService's cached list and returns its two algorithms under the keys
	 * ocompress and zcompress. It throws for a null name, an unknown pool, or a missing algorithm.
	 */
	protected Map<String, String> fetchPoolCompressionAlgorithmMap(String poolName) {
		if (null == poolName) {
			throw new ZebiException("Internal Error. " + "Got an unexpected null poolName");
		}

		Pool pool = null;
		for (Pool p : poolService.getCachedPoolList()) {
			if (p.getPoolName().equals(poolName)) {
				pool = p;
				break;
			}
		}

		if (null == pool) {
			throw new ZebiException("Internal Error. Pool " + poolName + " not found");
		}

		Map<String, String> compMap = null;
		if (null != pool.getOcompress() && null != pool.getZcompress()) {
			compMap = new HashMap<String, String>(2);
			compMap.put("ocompress", pool.getOcompress());
			compMap.put("zcompress", pool.getZcompress());
		} else {
			throw new ZebiException("Internal Error. " + "Pool " + poolName
					+ " does not have proper compression properties.");
		}
		return compMap;
	}

	/**
	 * With neither a class nor an algorithm, the pool's ocompress is used. A blank class means an
	 * explicit algorithm, which must equal the current value, either pool algorithm, or OFF.
	 * Otherwise the class maps: OFF to off, Optimal Performance to ocompress, High Compression to
	 * zcompress, and anything else falls back to ocompress with a log line.
	 */
	protected String deriveCompressionAlgorithm(String poolName, String compressionClass,
			String compressionAlgorithm, String currentCompression) {
		Map<String, String> cmap = fetchPoolCompressionAlgorithmMap(poolName);
		String ocompress = cmap.get("ocompress");
		String zcompress = cmap.get("zcompress");

		if (null == compressionClass && null == compressionAlgorithm) {
			return ocompress;
		}

		if (StringUtil.isWhite(compressionClass)) {
			String chosenCompression = null;
			// On creation there is no current value, so only the pool's two algorithms or OFF are
			// accepted.
			if (null == currentCompression) {
				currentCompression = ocompress;
			}

			if (!currentCompression.equalsIgnoreCase(compressionAlgorithm)
					&& !compressionAlgorithm.equalsIgnoreCase(ocompress)
					&& !compressionAlgorithm.equalsIgnoreCase(zcompress)
					&& !compressionAlgorithm.equalsIgnoreCase("OFF")) {
				throw new ZebiException("Compression algorithm " + compressionAlgorithm
						+ " is deprecated. Supported compression algorithms are " + ocompress + " and "
						+ zcompress + ".");
			}

			chosenCompression = compressionAlgorithm;
			return chosenCompression;
		}

		// setup compression based on the class name
		String zfsCompression = ocompress;
		if ("OFF".equalsIgnoreCase(compressionClass)) {
			zfsCompression = "OFF".toLowerCase();
		} else if ("Optimal Performance".equalsIgnoreCase(compressionClass)) {
			zfsCompression = ocompress;
		} else if ("High Compression".equalsIgnoreCase(compressionClass)) {
			zfsCompression = zcompress;
		} else {
			logger.error("Got unexpected compression: {}. Using default compression: {}", compressionClass,
					zfsCompression);
		}

		return zfsCompression;
	}
	
	@Override
	public Map<String, List<IPublicAPI_V1_0.Share_V1_0>> getSharesListByMountpoints(String mountPoints[]) {
		// Getting the pool list and then iterate over individual projects and then over the shares

		if (null == mountPoints || mountPoints.length == 0) {
			throw new ZebiException("Input is Empty", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}
		
		Map<String, IPublicAPI_V1_0.Share_V1_0> mountPointToShareMap = getAllMoutpointsToSharesMap();
		
		if (mountPointToShareMap == null || mountPointToShareMap.isEmpty()) {
			throw new ZebiException("No Shares exists", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		// Eliminate duplicate mountpoints in input and prepare the list of Shares matching mountpoints
		Map<String, List<IPublicAPI_V1_0.Share_V1_0>> outputMountPointToShareMap = new HashMap<String, List<IPublicAPI_V1_0.Share_V1_0>>();
		for (String inputMountPoint : mountPoints) {

			if (!outputMountPointToShareMap.containsKey(inputMountPoint)) {
				List<IPublicAPI_V1_0.Share_V1_0> list = new ArrayList<IPublicAPI_V1_0.Share_V1_0>();

				if (inputMountPoint.matches("[a-zA-Z0-9/.\\\\-_]+")) { // Follow plain hashmap search
					if (mountPointToShareMap.containsKey(inputMountPoint)) {
						list.add(mountPointToShareMap.get(inputMountPoint));
					}
				} else { // Wildcard based search

					// Build mountpoint regex for getting list of matched mountpoints, if any from the input
					String inputMPFileExpansionPath = buildMountpointRegex(inputMountPoint);

					// Iterate over whole mountpointToShare
					try {
						// The whole key must match the regex. A malformed pattern throws while
						// matching and is reported as an invalid argument.
						mountPointToShareMap.forEach((key, value) -> {
							if (key.matches(inputMPFileExpansionPath)) {
								list.add(mountPointToShareMap.get(key));
							}
						});
					} catch (Exception e) {
						throw new ZebiException("Not a valid mountpoint pattern: " + inputMountPoint, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
					}

				}

				outputMountPointToShareMap.put(inputMountPoint, list);

			} // Duplicates handling
		}

		return outputMountPointToShareMap;

	}
	
	/**
	 * Turns a glob into a regex. Braces and commas become a group with alternatives, * matches a
	 * run of allowed characters including slashes, ? matches one allowed character excluding a
	 * slash, and . is literal. For example, /exp/{a,b}* becomes /exp/(a|b) followed by the star
	 * class. Other characters are copied unchanged.
	 */
	private String buildMountpointRegex(String inputMountPoint) {

		if (inputMountPoint == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder("");
		char cs[] = inputMountPoint.toCharArray();
		for (char c : cs) {
			switch (c) {
			case '{':
				sb.append("(");
				break;
			case '}':
				sb.append(")");
				break;
			case ',':
				sb.append("|");
				break;
			case '*':
				sb.append("[a-zA-Z0-9/.\\\\\\-_]*");
				break;
			case '?':
				sb.append("[a-zA-Z0-9.\\\\\\-_]");
				break;
			case '.':
				sb.append("[.]");
				break;

			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	@Override
	public Map<String, IPublicAPI_V1_0.Share_V1_0> getAllMoutpointsToSharesMap() {
		Map<String, IPublicAPI_V1_0.Share_V1_0> mountPointToShareMap = new HashMap<String, IPublicAPI_V1_0.Share_V1_0>();
		
		List<Pool> poolList = null;
		try {
			poolList = poolService.getLightPoolListHA(false);
		} catch (Exception e) {
			logger.error("Error is getting Pool List ");
		}
		if (null == poolList || poolList.isEmpty()) {
			throw new ZebiException("No Pool found.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

		for (Pool pool : poolList) {
			List<Project> projectList = null;
			try {
				projectList = poolService.getLightProjectList(pool);
			} catch (Exception e) {
				logger.error("Error is getting Proejct List for pool  " + pool.getPoolName());
			}
			if (null == projectList || projectList.isEmpty()) {
				// if no projects found go to next pool
				continue;
			}

			for (Project project : projectList) {
				Map<String, List<SubProject>> map = null;
				try {
					map = subProjectService.getShareAndVolumeListMap(project);
				} catch (Exception e) {
					logger.error("Error in collecting Shares List from project: " + project.getProjectName() + " in pool: "
							+ pool.getPoolName());
				}
				List<SubProject> lightShareAndVolumeList = null;
				if (map != null)
					lightShareAndVolumeList = map.get("shares");
				if (null == lightShareAndVolumeList || lightShareAndVolumeList.isEmpty()) {
					// if zero shares found exit this project and go to next
					continue;
				}

				for (SubProject subProject : lightShareAndVolumeList) {

					if (!subProject.isLocalDataset()) {
						// skip Replica project
						continue;
					}
					IPublicAPI_V1_0.Share_V1_0 s = null;
					try {
						s = populateShareObjectFromSubProject(pool, subProject);
					} catch (Exception e) {
						logger.error("Error in populating Shares object in" + project.getProjectName());
					}
					
					if (s != null) {
						mountPointToShareMap.put(s.mountpoint, s);
					}

				}
			}
		}
		return mountPointToShareMap;
	}
	
	
	@Override
	public IPublicAPI_V1_0.Share_V1_0 populateShareObjectFromSubProject(Pool pool, SubProject subProject) {
		if (subProject instanceof Share) {

			IPublicAPI_V1_0.Share_V1_0 s = new IPublicAPI_V1_0.Share_V1_0();
			ZfsObjectSpaceInfo shareSpaceInfo = subProjectService.getShareSpaceInfo((Share) subProject);
			Double availableSize = shareSpaceInfo.getAvailableSpace();
			Double usedSize = shareSpaceInfo.getUsedSpace();

			// retrieve the values
			if (availableSize != null && usedSize != null) {
				double ts = availableSize + usedSize;
				s.availableSize = (long) availableSize.doubleValue();
				s.totalSize = (long) ts;
			} else {
				s.availableSize = 0L;
				s.totalSize = 0L;
			}

			// get all the information out of subProject
			s.datasetPath = subProject.getZfsDataSetName();
			s.local = subProject.isLocalDataset();
			s.mountpoint = subProject.getMountPoint();

			s.name = subProject.getName();

			// geting Pool info
			s.poolName = subProject.getPoolName();

			// geting Project info
			s.projectName = subProject.getProjectName();
			return s;

		} 
		return null;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#create" })
	@PublicWebMethod
	public String createProjectUsingTemplate(Project project, SubProjectWithCount[] subProjectsArray) {
		return createProjectUsingTemplate(project, subProjectsArray, null, null);
	}

	/**
	 * Checks made before the try throw to the caller. After that, every failure becomes a failed
	 * event, and the job id is still returned. Order: verify the purpose, fill the project from
	 * the template file, create it quietly, then create the shares and volumes. Any failure after
	 * the project exists deletes it again.
	 */
	private String createProjectUsingTemplate(Project project, SubProjectWithCount[] subProjectsArray,
			ProjectTemplate projectTemplate, EventGeneralData eventGeneraldata) throws ZebiException {

		List<ITView> viewsList = null;
		String message = "success";
		String purpose = null;

		String jobId = null;
		IEventTypeIF eventTypeIF = null;
		EventGeneralData eventGeneralData = eventGeneraldata;
		Map<String, String> eventDescriptionParameters = null;

		String projectPresent = "A project with the same name already exists";
		
		if (project == null) {
			throw new ZebiException("Project is null");
		}
		if (StringUtil.isEmpty(project.getPoolName()) || StringUtil.isEmpty(project.getProjectName())) {
			throw new ZebiException("Pool or Project name is empty/null");
		}

		// A non-custom, non-empty template must come with at least one sub-project entry.
		if (!project.getPurpose().equals("custom")) {
			if (projectTemplate != null && !projectTemplate.isEmptyProject()) {
				if (subProjectsArray == null || subProjectsArray.length == 0) {
					throw new ZebiException("Sub projects info unavailable to create");
				}
			}
		}

		IEventSpecificDataIF eventSpecificDataIF = new ProjectEventData(project.getPoolName(),
				project.getProjectName(), project.getContainerName());

		if (eventGeneraldata == null) {
			jobId = UUID.randomUUID().toString();

			eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<project_name>",
					project.getProjectName() + " [" + project.getZfsDataSetName() + "]");
			eventGeneralData = new EventGeneralData(jobId, project.getZfsDataSetName(), "project-service",
					eventDescriptionParameters);

			eventTypeIF = ProjectEventTypeIF.PROJECT_CREATION_VIA_TEMPLATE_STARTED;
			if (eventTypeIF != null) {
				try {
					eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF, eventGeneralData,
							eventSpecificDataIF);
				} catch (Exception e) {
					logger.error("Unable to send create event for project : {} via template ", project.getProjectName());
					logger.debug("Unable to send create event for project : " + project.getProjectName() + "via template",
							e);
				}
			}
		} else {
			jobId = eventGeneraldata.getUuid();
			eventDescriptionParameters = eventGeneraldata.getDescriptionParameters();
		}

		try {
			loadProjectTemplateConfig();
			// The purpose's property value is the comma list of allowed sub-purposes. Sub-purposes
			// are later checked against it with indexOf, which is a substring match.
			purpose = prop.getProperty(project.getPurpose());
			if (purpose == null) {
				throw new ZebiException("Project purpose :" + project.getPurpose()
						+ " is not supported or entry is missing in properties file.");
			}

			ProjectServiceHelper.populateProjectPropertiesFromFile(project, prop);

			eventDescriptionParameters.put("<progress_message>", "Creating project...");
			eventTypeIF = ProjectEventTypeIF.PROJECT_CREATION_VIA_TEMPLATE_IN_PROGRESS;
			if (eventTypeIF != null) {
				try {
					eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF, eventGeneralData,
							eventSpecificDataIF);
				} catch (Exception e) {
					logger.error("Unable to send in progress event for project : {} creation via template ",
							project.getProjectName());
					logger.debug(
							"Unable to send in progress event for project : " + project.getProjectName()
									+ " creation via template",
							e);
				}
			}

			message = saveGeneralPropertiesOfProject(project, false);
			// A name clash fails without deleting, because the existing project belongs to someone
			// else. Any other failure deletes the half-created project first.
			if (message.indexOf(projectPresent) != -1) {
				throw new ZebiException(message);
			} else if (!message.equals("success")) {
				deleteProject(project);
				throw new ZebiException("Failure during Project creation. " + message);
			}

			if (projectTemplate != null) {
				viewsList = ProjectServiceHelper.appendViewInfoToProject(project, projectTemplate);
			}

			if (subProjectsArray != null) {
				String lunNameForCCRSync = null;

				try {
					int vdiLastLunIndex = 0;
					// we need total sub projects for VDI use-case
					int totalNumSubProjects = 0;
					// The total count across all entries is used in the progress text, and by the
					// VDI rule that decides whether volumes get an index.
					for (SubProjectWithCount spWithCount : subProjectsArray) {
						totalNumSubProjects = totalNumSubProjects + spWithCount.getNoOfSubProject();
					}
					for (SubProjectWithCount subProjWithCount : subProjectsArray) {
						SubProject subProject = subProjWithCount.getSubProject();
						int noOfSubProjects = subProjWithCount.getNoOfSubProject();
						String orgSubProjectName = "";
						String orgMntPnt = "";
						purpose = prop.getProperty(project.getPurpose());
						if (purpose.indexOf(subProject.getPurpose()) == -1) {
							throw new ZebiException("SubProject purpose :" + subProject.getPurpose()
									+ " is not supported or entry is missing in properties file.");
						}
						if (subProject.getClass() == Share.class) {

							Share share = (Share) subProject;
							// The record size is cleared so that the template file supplies it.
							share.setRecordSize("");
							ProjectServiceHelper.populateSharePropertiesFromFile(share, prop);
							orgSubProjectName = share.getName();
							orgMntPnt = share.getMountPoint();
							// The same Share object is renamed with an index for each copy, or
							// with none when only one copy is made. Its name and mountpoint are
							// restored after each save, before the result is checked. A failure
							// breaks only this loop, and the check below then deletes the project.
							for (int i = 1; i <= noOfSubProjects; i++) {
							if (noOfSubProjects == 1) {
								ProjectServiceHelper.addIndexToSubProjectName(share, -1, true);
							} else {
								ProjectServiceHelper.addIndexToSubProjectName(share, i, true);
							}

							eventDescriptionParameters.put("<progress_message>",
									"Creating " + i + "/" + totalNumSubProjects + " share...");
							eventTypeIF = ProjectEventTypeIF.PROJECT_CREATION_VIA_TEMPLATE_IN_PROGRESS;
							if (eventTypeIF != null) {
								try {
									eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF,
											eventGeneralData, eventSpecificDataIF);
								} catch (Exception e) {
									logger.error(
											"Unable to send in progress event for share creation for project : {} via template ",
											project.getProjectName());
									logger.debug(
											"Unable to send in progress event for share creation for project : "
													+ project.getProjectName() + " via template",
											e);
								}
							}
							// For hyperv_vdi shares, nbmand is turned off when SMB3 is enabled.
							if("hyperv_vdi".equals(share.getPurpose()) && smbService.isSMB3Enabled() ) {
								share.setNbmand("off");
							}
							message = subProjectService.saveGeneralShareProperties(share, false);
							subProject.setName(orgSubProjectName);
							subProject.setMountPoint(orgMntPnt);
							if (!message.equals("success")) {
								eventDescriptionParameters.put("<progress_message>",
										"Failed to create share :" + subProject.getName());
								if (eventTypeIF != null) {
									try {
										eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF,
												eventGeneralData, eventSpecificDataIF);
									} catch (Exception ex) {
										logger.error(
												"Unable to send in progress event for share creation for project : {} via template ",
												project.getProjectName());
										logger.debug(
												"Unable to send in progress event for share creation for project : "
														+ project.getProjectName() + " via template",
												ex);
									}
								}
								break;
							}
							}
						} else if (subProject.getClass() == Volume.class) {
							try {
								Volume volume = (Volume) subProject;
								volume.setBlockSize("");
								ProjectServiceHelper.populateVolumePropertiesFromFile(volume, prop, false);
								orgSubProjectName = volume.getName();

								if (projectTemplate != null && viewsList != null) {
									volume.setViewList(viewsList);
								}

								// For VDI purposes, indexes continue across volume entries. For
								// example, entries of 3 and 2 volumes give indexes 1 to 3. The
								// counter then becomes max(0,1)+3=4, so the second entry gets
								// 4+i-1, which is 4 and 5, out of a total of 5.
								for (int i = 1; i <= noOfSubProjects; i++) {
									// for vdi use-case the sub-project index continues from the previous volume
									boolean isVdiPurpose = project.getPurpose().equals("vmware_vdi")
											|| project.getPurpose().equals("hyperv_vdi") ? true : false;
									int lunIndex = i;
									if (isVdiPurpose && vdiLastLunIndex > 0) {
										lunIndex = vdiLastLunIndex + i - 1;
									}
									// A volume gets no index only when it is its entry's single
									// copy, and either the purpose is not VDI or the whole
									// template has at most one sub-project.
									if ((!isVdiPurpose || totalNumSubProjects <= 1) && noOfSubProjects <= 1) {
										ProjectServiceHelper.addIndexToSubProjectName(volume, -1, false);
									} else {
										ProjectServiceHelper.addIndexToSubProjectName(volume, lunIndex, false);
									}
									eventDescriptionParameters.put("<progress_message>",
											"Creating " + lunIndex + "/" + totalNumSubProjects + " volume...");
									eventTypeIF = ProjectEventTypeIF.PROJECT_CREATION_VIA_TEMPLATE_IN_PROGRESS;
									if (eventTypeIF != null) {
										try {
											eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF,
													eventGeneralData, eventSpecificDataIF);
										} catch (Exception e) {
											logger.error(
													"Unable to send in progress event for volume creation for project : {} via template ",
													project.getProjectName());
											logger.debug(
													"Unable to send in progress event for volume creation for project : "
															+ project.getProjectName() + " via template",
													e);
										}
									}

									this.volumeService.saveVolume(volume, false, false);

									// to sync ccr for volume luName.
									if (lunNameForCCRSync == null) {
										lunNameForCCRSync = new StringBuilder().append(volume.getPoolName()).append('/').append("Local")
												.append('/').append(volume.getProjectName()).append('/').append(volume.getName()).toString();
									}
									subProject.setName(orgSubProjectName);
								}

								// for vdi use-case next volume/lun sub-project
								// index
								// will start after previous volume's sub-project
								// index
								if (project.getPurpose().equals("vmware_vdi")
										|| project.getPurpose().equals("hyperv_vdi")) {
									vdiLastLunIndex = Math.max(vdiLastLunIndex, 1) + noOfSubProjects;
								}

							} catch (Exception e) {
								message = "Failure during Volume creation";
								eventDescriptionParameters.put("<progress_message>",
										"Failed to create volume :" + subProject.getName());
								if (eventTypeIF != null) {
									try {
										eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF,
												eventGeneralData, eventSpecificDataIF);
									} catch (Exception ex) {
										logger.error(
												"Unable to send in progress event for volume creation for project : {} via template ",
												project.getProjectName());
										logger.debug(
												"Unable to send in progress event for volume creation for project : "
														+ project.getProjectName() + " via template",
												ex);
									}
								}
							}
						} else {
							message = "Sub Project is not valid";
							eventDescriptionParameters.put("<progress_message>", "Sub-project is not valid.");
							if (eventTypeIF != null) {
								try {
									eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF,
											eventGeneralData, eventSpecificDataIF);
								} catch (Exception ex) {
									logger.error(
											"Unable to send in progress event for volume creation for project : {} via template ",
											project.getProjectName());
									logger.debug(
											"Unable to send in progress event for volume creation for project : "
													+ project.getProjectName() + " via template",
											ex);
								}
							}
						}
						// Any failed entry deletes the project and throws. The outer catch turns
						// this into the failed event.
						if (!message.equals("success")) {
							deleteProject(project);
							throw new ZebiException(message);
						}
					}
				} finally {
					if (lunNameForCCRSync != null) {
						// update ccr for createing volume with project
						subProjectService.updateCCRbyDatasetName(lunNameForCCRSync);
					}
				}
			}
			eventTypeIF = ProjectEventTypeIF.PROJECT_VIA_TEMPLATE_CREATED_SUCCESSFULLY;
			try {
				eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF, eventGeneralData,
						eventSpecificDataIF);
			} catch (Exception ex) {
				logger.error("Unable to send in progress event for project : {} creation via template ",
						project.getProjectName());
				logger.debug("Unable to send in progress event for project : " + project.getProjectName()
						+ " creation via template", ex);
			}
		} catch (Exception ex) {

			eventTypeIF = ProjectEventTypeIF.PROJECT_CREATION_VIA_TEMPLATE_FAILED;
			eventDescriptionParameters.put("<failure-message>", ex.getMessage());
			try {
				eventCreatorIF.createAndSendEvent(ProjectEventIF.class, eventTypeIF, eventGeneralData,
						eventSpecificDataIF);
			} catch (Exception e) {
				logger.error("Unable to send in progress event for project : {} creation via template ",
						project.getProjectName());
				logger.debug("Unable to send in progress event for project : " + project.getProjectName()
						+ " creation via template", ex);
			}
		}
		return jobId;
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT)
	public Map<String, Project> getProjectMap(Pool pool) {

		Map<String, Project> projectMap = new HashMap<String, Project>();
		try {
			List<Project> projectList = getProjectList(pool);
			projectMap = projectList.stream()
					.collect(Collectors.toMap(Project::getZfsDataSetName, Function.identity()));
		} catch (Exception ex) {
			logger.error("Failed to get project map for pool {}, error: {}", pool.getPoolName(), ex.getMessage(),
					ex);
		}
		return projectMap;
	}

	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public String getDatasetType(String zfsDatasetPath) {
		ZFSObject zfsObject = libzfs.open(zfsDatasetPath);
		String datasetType = "";
		try {
			datasetType = ProjectServiceHelper.getObjectType(zfsObject);
		} finally {
			if (zfsObject != null) {
				zfsObject.dispose();
			}
		}
		return datasetType;
	}

	@Override
	@RemotingInclude
	@AutoForward
	public ProjectNpivMigrationStatus getNpivMigrationStatus(Project project) {

		// get FC volumes of the project
		List<String> fcVolumes = new ArrayList<String>();
		ZFSObject zfsProject = libzfs.open(project.getZfsDataSetName());
		for (ZFSVolume zfsVolume : zfsProject.children(ZFSVolume.class)) {

			String protocol = zfsVolume.getProtocol();
			if ("FC".equals(protocol)) {
				String volName = ProjectServiceHelper.getJustName(zfsVolume);
				fcVolumes.add(volName);
			}
			zfsVolume.dispose();
		}
		zfsProject.dispose();

		if (fcVolumes.isEmpty()) {
			return null;
		}

		ProjectNpivMigrationStatus projectStatus = new ProjectNpivMigrationStatus();
		projectStatus.setProjectName(project.getProjectName());
		List<VolumeNpivMigrationStatus> volumeStatusList = new ArrayList<VolumeNpivMigrationStatus>();
		projectStatus.setVolumeNpivMigrationStatusList(volumeStatusList);
		projectStatus.setNpivMigrationReady(true);

		String virtualTargetGroupName = FcService.getDefaultNpivTargetGroupName(project.getPoolName());
		List<String> virtualTargets = baseSTMFService.listTargetGroupMember(virtualTargetGroupName);
		List<String> physTargets = new ArrayList<String>();
		for (FcHbaPort port : fcService.getFcHbaPortList(false)) {
			physTargets.add(port.getTargetName());
		}

		// get distinct host-targets for each volume from the SAN ITL keys
		Set<String> itlKeys = zebiAnalyticService.getSANITLKeys("zebi-fc-monitor");
		Map<String, List<String>> volumeToHostTargetsMap = new HashMap<String, List<String>>();
		// ITL keys are matched on pool/project/ with no container part. Tokens 3 and 4 lose a
		// leading 0x. For example, tank/p1/v1/0xTGT/0xHOST gives volume v1 and the pair HOST:TGT.
		String projectItlPrefix = project.getPoolName() + "/" + project.getProjectName() + "/";
		for (String itl : itlKeys) {
			if (itl.startsWith(projectItlPrefix)) {
				String[] tokens = itl.split("/");
				String volName = tokens[2];
				String targetName = (tokens[3].substring(2)); // skipping 0x
				String hostName = (tokens[4].substring(2));
				String hostTarget = hostName + ":" + targetName;
				List<String> hostTargetList = volumeToHostTargetsMap.get(volName);
				if (hostTargetList == null) {
					hostTargetList = new ArrayList<String>();
					hostTargetList.add(hostTarget);
					volumeToHostTargetsMap.put(volName, hostTargetList);
					continue;
				}

				if (!hostTargetList.contains(hostTarget)) {
					hostTargetList.add(hostTarget);
				}
			}
		}

		for (Map.Entry<String, List<String>> entry : volumeToHostTargetsMap.entrySet()) {
			VolumeNpivMigrationStatus volumeStatus = new VolumeNpivMigrationStatus();
			volumeStatus.setVolumeName(entry.getKey());
			List<HostNpivMigrationStatus> hostStatusList = new ArrayList<HostNpivMigrationStatus>();
			volumeStatus.setHostNpivMigrationStatusList(hostStatusList);
			volumeStatus.setNpivMigrationReady(true);
			volumeStatusList.add(volumeStatus);

			// building host-target map
			Map<String, List<String>> hostToTargetsMap = new HashMap<String, List<String>>();
			for (String hostTarget : entry.getValue()) {
				String[] hostTargetArr = hostTarget.split(":");
				String host = hostTargetArr[0];
				String target = hostTargetArr[1];
				List<String> targetList = hostToTargetsMap.get(host);
				if (targetList == null) {
					targetList = new ArrayList<String>();
					targetList.add(target);
					hostToTargetsMap.put(host, targetList);
					continue;
				}

				if (!targetList.contains(target)) {
					targetList.add(target);
				}
			}

			// building status list
			for (Map.Entry<String, List<String>> e : hostToTargetsMap.entrySet()) {
				String host = e.getKey();
				List<String> connectedPhysTargetList = new ArrayList<String>();
				List<String> connectedVirtualTargetList = new ArrayList<String>();
				for (String target : e.getValue()) {
					// A target in neither the virtual nor the physical list is ignored. A host on
					// 2 physical targets and 1 virtual target is not ready, while 1 and 1 is
					// ready.
					if (virtualTargets.contains(target)) {
						connectedVirtualTargetList.add(target);
					} else if (physTargets.contains(target)) {
						connectedPhysTargetList.add(target);
					}
				}

				HostNpivMigrationStatus hostStatus = new HostNpivMigrationStatus();
				hostStatus.setHostName(host);
				hostStatus.setConnectedPhysTargetList(connectedPhysTargetList);
				hostStatus.setConnectedVirtualTargetList(connectedVirtualTargetList);
				if (connectedVirtualTargetList.size() >= connectedPhysTargetList.size()) {
					hostStatus.setNpivMigrationReady(true);
				} else {
					hostStatus.setNpivMigrationReady(false);
					volumeStatus.setNpivMigrationReady(false);
					projectStatus.setNpivMigrationReady(false);
				}
				hostStatusList.add(hostStatus);
			}
		} // end of building volume status for per volume

		// adding volumes with no connected hosts as ready
		for (String volName : fcVolumes) {
			if (volumeToHostTargetsMap.get(volName) == null) {
				VolumeNpivMigrationStatus volumeStatus = new VolumeNpivMigrationStatus();
				volumeStatus.setVolumeName(volName);
				volumeStatus.setHostNpivMigrationStatusList(new ArrayList<HostNpivMigrationStatus>());
				volumeStatus.setNpivMigrationReady(true);
				volumeStatusList.add(volumeStatus);
			}
		}
		return projectStatus;
	}

	@RemotingInclude
	@AutoForward
	@Secured({ "object#data#update_property", "object#data#create" })
	@Override
	public void migrateToNpiv(Project project) {
		boolean specificExceptionFlag = false;
		if (!project.getIntendedProtocolList().contains("FC")) {
			return;
		}

		ZFSObject zfsProject = null;
		try {
			zfsProject = libzfs.open(project.getZfsDataSetName());

			String npivStatus = zfsProject.getUserProperty("com.selsario.zebi:npiv_status");
			if (NpivStatus.ENABLED.toString().equals(npivStatus)) {
				return;
			}

			if (StringUtil.isEmpty(npivStatus) || NpivStatus.NOT_SUPPORTED.toString().equals(npivStatus)) {
				specificExceptionFlag = true;
				throw new ZebiException("Project '" + project.getProjectName()
						+ "' is not allowed to use npiv ports as npiv is not supported.");
			}

			// checking for npiv migration readiness of project
			ProjectNpivMigrationStatus status = getNpivMigrationStatus(project);
			if (status != null && !status.isNpivMigrationReady()) {
				specificExceptionFlag = true;
				throw new ZebiException(
						"Project '" + project.getProjectName() + "' is not ready to use npiv ports.");
			}

			if (haSupported()) {
				// pre-checking for peer controller version for ha system
				String localZebiVersion = haUpgrade.getZebiVersion();
				String peerZebiVersion = haUpgrade.getPeerZebiVersion();
				if (!localZebiVersion.equals(peerZebiVersion)) {
					specificExceptionFlag = true;
					throw new ZebiException("Project '" + project.getProjectName()
							+ "' cannot use npiv ports as both the HA controllers are not at the same version.");
				}
			}

			String defaultNpivTargetGroupName = FcService.getDefaultNpivTargetGroupName(project.getPoolName());
			// update default fc views of project
			InitiatorTargetViewHelper.clearViewZfsProperty(project.getZfsDataSetName(),
					"com.selsario.zebi:default_fcviews:");
			for (ITView view : project.getDefaultFcViews()) {
				TargetGroup tg = view.getTargetGroup();
				if (!defaultNpivTargetGroupName.equals(tg.getTargetGroupName())) {
					tg.setTargetGroupName(defaultNpivTargetGroupName);
				}
				InitiatorTargetViewHelper.appendViewInformationToZFSProperty(view, project.getZfsDataSetName(),
						"com.selsario.zebi:default_fcviews:");
			}

			// update views of all volumes other than active-only
			List<String> luList = new ArrayList<String>();
			List<Volume> volList = subProjectService.getVolumeList(project);
			for (Volume vol : volList) {
				if ("FC".equals(vol.getProtocol()) && !vol.isActiveOnly()) {
					for (ITView view : vol.getViewList()) {
						String tgName = view.getTargetGroup().getTargetGroupName();
						if (!defaultNpivTargetGroupName.equals(tgName)) {
							volumeService.deleteView(vol, view);
						}
					}
					luList.add(vol.getLuName());
				}
			}
			// The status is set to ENABLED only after every view and LU change succeeds. A failure
			// partway leaves the old status, so a later call does not return early.
			volumeService.migrateToActiveOnlyLuns(luList);

			// update project status property
			zfsProject.setProperty("com.selsario.zebi:npiv_status", NpivStatus.ENABLED.toString());

			// sending events
			ProjectEventData projectEventData = new ProjectEventData(project.getPoolName(),
					project.getProjectName(), project.getContainerName());
			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<project_name>",
					project.getProjectName() + " [" + project.getZfsDataSetName() + "]");
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
					project.getZfsDataSetName(), "project-service", eventDescriptionParameters);
			ProjectEventTypeIF projectEventTypeIF = ProjectEventTypeIF.PROJECT_NPIV_MIGRATION_FINISHED;
			eventCreatorIF.createAndSendEvent(ProjectEventIF.class, projectEventTypeIF, eventGeneralData,
					projectEventData);
		} catch (Exception e) {
			ProjectEventData projectEventData = new ProjectEventData(project.getPoolName(),
					project.getProjectName(), project.getContainerName());
			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			eventDescriptionParameters.put("<project_name>",
					project.getProjectName() + " [" + project.getZfsDataSetName() + "]");
			EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(),
					project.getZfsDataSetName(), "project-service", eventDescriptionParameters);
			ProjectEventTypeIF projectEventTypeIF = ProjectEventTypeIF.PROJECT_NPIV_MIGRATION_FAILED;
			eventCreatorIF.createAndSendEvent(ProjectEventIF.class, projectEventTypeIF, eventGeneralData,
					projectEventData);
			if (specificExceptionFlag) {
				throw new ZebiException(e.getMessage());
			} else {
				throw new ZebiException("Error while migrating project '" + project.getProjectName() + "' to npiv.", e);
			}
		} finally {
			if (zfsProject != null) {
				zfsProject.dispose();
			}
		}
	}

	/**
	 * Sets a status only for custom or FC projects that do not have one yet. The pool's status is
	 * used, except that an ENABLED pool becomes SUPPORTED when any FC volume already has stored
	 * views.
	 */
	public void setNpivStatus(String projectPath) {
		ZFSObject zfsObject = libzfs.open(projectPath);
		String purpose = zfsObject.getUserProperty("com.selsario.zebi:purpose");
		String protocol = zfsObject.getUserProperty("com.selsario.zebi:protocol");
		if (("custom".equals(purpose) || (protocol != null && protocol.contains("FC")))
				&& StringUtil.isEmpty(zfsObject.getUserProperty("com.selsario.zebi:npiv_status"))) {

			String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(projectPath);
			NpivStatus npivStatus = poolService.getNpivStatus(poolName);
			if (NpivStatus.ENABLED == npivStatus) {
				for (ZFSVolume zvol : zfsObject.children(ZFSVolume.class)) {
					if (NpivStatus.ENABLED == npivStatus && "FC".equals(zvol.getProtocol())) {
						List<ITView> views = InitiatorTargetViewHelper.listViewsFromZFSProperty(zvol, baseSTMFService,
								"com.selsario.zebi:stmfviews:");
						if (!views.isEmpty()) {
							npivStatus = NpivStatus.SUPPORTED;
						}
					}
					zvol.dispose();
				}
			}
			zfsObject.setProperty("com.selsario.zebi:npiv_status", npivStatus.toString());
		}
		zfsObject.dispose();
	}

	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	@Override
	public boolean isNpivFibreEnabled(String projectPath) {
		boolean isActiveOnlyNpiv = false;
		try {
			Project project = getProject(projectPath);
			if (!StringUtil.isWhite(project.getNpivStatus())
					&& NpivStatus.ENABLED.toString().equals(project.getNpivStatus())) {
				isActiveOnlyNpiv = true;
			}
		} catch (Exception ex) {
			logger.debug("Error detecting active only project npiv_status, on:{} with error:{}", projectPath, ex);
		}
		return isActiveOnlyNpiv;
	}

	@AutoForward
	@Secured({ "object#data#read" })
	@Override
	public boolean isProjectCompatible(Project project, DatasetType datasetType) {
		switch (datasetType) {
		case LUNS_ONLY:
			// assuming custom project is compatible
			if (!project.getPurpose().equals("custom")
					&& Collections.disjoint(project.getIntendedProtocolList(), LUNProtocols))
				return false;
			break;
		case SHARES_ONLY:
			// assuming custom project is compatible
			if (!project.getPurpose().equals("custom")
					&& Collections.disjoint(project.getIntendedProtocolList(), shareProtocols))
				return false;
			break;
		case LUNS_AND_SHARES:
			return isProjectCompatible(project, DatasetType.LUNS_ONLY)
					&& isProjectCompatible(project, DatasetType.SHARES_ONLY);
		case ANY:
		default:
			break;
		}

		return true;

	}

	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	@Secured({ "method#data#read" })
	@Override
	public boolean isProjectCompatible(String projectPath, DatasetType datasetType) {
		Project project = getProject(projectPath);
		return isProjectCompatible(project, datasetType);
	}

}
