/*
 * Exposes the storage pools' shares and volumes to a Veeam caller as VeeamVolume and
 * VeeamTargetInfo objects, and deletes the temporary datasets that flow leaves behind. Every
 * listing walks pools from poolService, then the projects of each pool, then the shares and
 * volumes of each project (getAllSubProjects), filters them by name pattern or protocol, and
 * converts each one through convertSubProjectToVeeamVolume. Each public call builds its own
 * poolIpMap, so a pool's service IPs are fetched at most once per call but are never reused across
 * calls. Any sub-project that fails to convert is logged and dropped, so a result can be shorter
 * than the set of datasets.
 */
package com.selsario.skywalk.veeam.adapter;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.veeam.dto.VeeamTargetInfo;
import com.selsario.skywalk.veeam.dto.VeeamVolume;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("VeeamVolumeAdapter")
public final class VeeamVolumeAdapter implements IVeeamVolumeAdapter {
	private final Logger logger = LoggerFactory.getLogger(VeeamVolumeAdapter.class);
	/**
	 * Created here rather than injected, and used only by deleteTempProject to open a dataset by
	 * path.
	 */
	private final LibZFS libzfs;
	private final PoolService poolService;
	private final ProjectService projectService;
	private final SubProjectService subProjectService;
	private final DeleteService deleteService;
	private final NetworkService networkService;
	private final ResourceDao resourceDao;

    @Autowired
    public VeeamVolumeAdapter(PoolService poolService,ProjectService projectService, SubProjectService subProjectService, DeleteService deleteService, NetworkService networkService
    		,ResourceDao resourceDao) {
    	this.libzfs = new LibZFS();
    	this.poolService = poolService;
    	this.projectService = projectService;
		this.subProjectService = subProjectService;
		this.deleteService = deleteService;
		this.networkService = networkService;
		this.resourceDao = resourceDao;
	}

	@Override
	public List<VeeamTargetInfo> getTargetInfos(String subProjectType) {
		// Any value other than "share" or "volume" falls through to an empty list; a null type
		// throws NullPointerException at this equals call.
		if(subProjectType.equals("share")) {
			//we also want to enable NFS for each pool on the way in, just to make sure...
			logger.info("Enabling NFS...");
			// Runs on every "share" call, before the listing, and fetches the pool list separately
			// from the fetch inside generateTargetInfosForSubProjectType.
			poolService.getLightPoolListHA(false).forEach(p -> resourceDao.checkAndEnableNFSResource(p.getPoolName()));
			return generateTargetInfosForSubProjectType(p -> subProjectService.getShareList(p)
					.stream()
					.filter(this::isVolumeNotASnapshotClonedByVeeam)
					.map(SubProject::getZfsDataSetName)
					.collect(Collectors.toList()));
		} else if(subProjectType.equals("volume")) {
			// Keeps only volumes whose protocol is exactly "iSCSI" (case-sensitive). The cast
			// throws ClassCastException for any element that is not a Volume.
			return generateTargetInfosForSubProjectType(p -> subProjectService.getVolumeList(p)
					.stream()
					.filter(v -> (isVolumeNotASnapshotClonedByVeeam(v) && (((Volume)v).getProtocol().equals("iSCSI"))))
					.map(SubProject::getZfsDataSetName)
					.collect(Collectors.toList()));
		}
		return new LinkedList<>();
	}
	
	/**
	 * Builds one VeeamTargetInfo per pool, pairing that pool's service IPs with the dataset names
	 * the retriever returns for it. A pool for which the retriever returns an empty list still
	 * yields an entry.
	 */
	public List<VeeamTargetInfo> generateTargetInfosForSubProjectType(Function<Pool, List<String>> subProjRetriever) {
		//we will use this as we go through the loops in order to cache what we know
		//and makes the IP finding much more efficient
		HashMap<String,List<String>> poolIpMap = new HashMap<>();
		// Sorting by pool name makes the order stable: pools "tank2" and "tank1" come back as
		// tank1, then tank2.
		return poolService.getLightPoolListHA(false).stream()
				.sorted(Comparator.comparing(Pool::getPoolName))
				.map(p -> new VeeamTargetInfo(
						getIpListForPool(p.getPoolName(),poolIpMap),
						subProjRetriever.apply(p)
						)
						)
						.collect(Collectors.toList());
	}

	@Override
	public VeeamVolume getVolume(String datasetPath) {
		// A fresh map is enough, since only one pool is looked up. A null result means the
		// sub-project was neither a Volume nor a Share, or its conversion threw; both become a
		// ZebiException here.
		VeeamVolume vv = convertSubProjectToVeeamVolume(subProjectService.getSubProject(datasetPath),new HashMap<>());
		if(vv == null)
			throw new ZebiException("Failed to retrieve volume: " + datasetPath);
		return vv;
	}
	
	@Override
	public boolean volumeExists(String datasetPath) {
		// Only a ZFSException with EZFS_NOENT turns the result false. Other ZFS error codes are
		// rethrown, and other exception types propagate unchanged.
		boolean result = true;
		try {
			subProjectService.getSubProject(datasetPath);
		}
		catch(ZFSException e) {
			if(e.getCode().equals(ErrorCode.EZFS_NOENT))
				result = false;
			else
				throw e;
		}
		return result;
	}
	
	@Override
	public List<VeeamVolume> getVolumesByOrigin(String originId, boolean onlyVeeam) {
		//we will use this as we go through the loops in order to cache what we know
		//and makes the IP finding much more efficient
		HashMap<String,List<String>> poolIpMap = new HashMap<>();
		// Matches on the full origin snapshot name, for example "pool/proj/vol@snap1". With
		// onlyVeeam set, the name must also start with "Veeam-Clone-". A null originId throws
		// NullPointerException.
		return getAllSubProjects()
				.filter(v -> (originId.equals(v.getOrigin()) && (!onlyVeeam || v.getName().startsWith("Veeam-Clone-"))))
				.map(v -> convertSubProjectToVeeamVolume(v,poolIpMap))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	@Override
	public List<VeeamVolume> listVolumes() {
		//we will use this as we go through the loops in order to cache what we know
		//and makes the IP finding much more efficient
		HashMap<String,List<String>> poolIpMap = new HashMap<>();
		// Drops only names matching the Veeam-Clone-RESCAN/BACKUP/RESTORE pattern; every other
		// share and volume is listed.
		return getAllSubProjects()
				.filter(this::isVolumeNotASnapshotClonedByVeeam)
				.map(v -> convertSubProjectToVeeamVolume(v,poolIpMap))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	@Override
	public List<VeeamVolume> getLUNsThatMayBeAccessedByIScsiHost() {
		//we will use this as we go through the loops in order to cache what we know
		//and makes the IP finding much more efficient
		HashMap<String,List<String>> poolIpMap = new HashMap<>();
		// Only Volume instances whose protocol equals "iSCSI" and whose names do not match the
		// Veeam clone pattern.
		return getAllSubProjects()
				.filter(sp -> isVolumeAccessibleByVeeamHost(sp,"iSCSI"))
				.map(v -> convertSubProjectToVeeamVolume(v,poolIpMap))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	@Override
	public List<VeeamVolume> getLUNsThatMayBeAccessedByFcHost() {
		//we will use this as we go through the loops in order to cache what we know
		//and makes the IP finding much more efficient
		HashMap<String,List<String>> poolIpMap = new HashMap<>();
		// Same filter as the iSCSI listing, with the protocol string "FC".
		return getAllSubProjects()
				.filter(sp -> isVolumeAccessibleByVeeamHost(sp,"FC"))
				.map(v -> convertSubProjectToVeeamVolume(v,poolIpMap))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	@Override
	public void deleteVeeamTempVolumes() {
		logger.info("In deleteVeeamTempVolumes...");
		// Deletes every share or volume whose name starts with "Veeam", which is broader than the
		// Veeam-Clone- pattern used elsewhere. Deletion happens while the lazy stream is still
		// walking pools and projects.
		getAllSubProjects()
			.filter(sp -> sp.getName().startsWith("Veeam"))
			.forEach(sp -> deleteVolume(sp.getZfsDataSetName()));
		logger.info("Done deleteVeeamTempVolumes");
	}
	
	@Override
	public void deleteVolume(String datasetPath) {
		logger.info("Deleting datasetPath: {}",datasetPath);
		// The third flag is true only when the path contains "Veeam-Clone-RESTORE"; the other
		// flags are fixed.
		deleteService.deleteDataset(datasetPath,true, datasetPath.contains("Veeam-Clone-RESTORE") , false, false);
	}
	
	@Override
	public void deleteTempProject(String projectPath) {
		// The project is deleted only when its descendant list comes back empty. Otherwise nothing
		// happens, and the project stays until a later call finds it empty.
		ZFSObject parent = this.libzfs.open(projectPath);
		logger.debug("get descendants of {} start", parent.getName());
		List<ZFSObject> children = parent.descendantsWithoutSnap(ZFSObject.class);
		logger.debug("get descendants of {} stop", parent.getName());
		if (children.size() == 0) {
			logger.info("Temp clone of replica project in local container no longer has dependents, deleting...");
			projectService.deleteProject(projectService.getProject(projectPath));
			logger.info("Temp clone of replica project deleted.");
		}
	}

	@Override
	public Stream<SubProject> getAllSubProjects() {
		// The pool list is fetched now, but projects and sub-projects are fetched lazily as the
		// stream is consumed, and again on each call.
		return poolService.getLightPoolListHA(false).stream()
				.flatMap(this::getAllSubProjectsInPool);
	}

    /**
     * Builds the volume's fields. Origin "pool/proj/vol@snap" gives originatingVolume
     * "pool/proj/vol". A non-blank origin without '@' makes lastIndexOf return -1, so substring
     * throws; the catch below then returns null. The full origin goes into the snapshotId slot and
     * the stripped path into originId. Volumes report their size converted by
     * getBytesFromVariousScales and their LU name as accessorId; shares report available plus used
     * space and their mount point.
     */
    private VeeamVolume convertSubProjectToVeeamVolume(SubProject subProject,HashMap<String,List<String>> poolIpMap) {
    	try {
    		List<String> poolIps = getIpListForPool(subProject.getPoolName(), poolIpMap);
    		String originatingVolume = null;
    		if(!StringUtil.isWhite(subProject.getOrigin())) {
    			originatingVolume = subProject.getOrigin().substring(0, subProject.getOrigin().lastIndexOf('@'));
    		}

    		if (subProject instanceof Volume) {
    			Volume v = (Volume) subProject;
    			return new VeeamVolume(subProject.getName(), subProject.getZfsDataSetName(), ProjectServiceHelper.getBytesFromVariousScales(v.getVolSize(), v.getVolSizeUnit()), v.getLuName(), poolIps, v.getOrigin(),originatingVolume, "LUN");
    		} else if (subProject instanceof Share) {
    			Share share = (Share)subProject;
    			Long ts = calculateShareSize(share);
                return new VeeamVolume(subProject.getName(), subProject.getZfsDataSetName(), ts, share.getMountPoint() , poolIps, share.getOrigin(),originatingVolume, "SHARE");
    		} else {
    			// Any other SubProject type yields null, which every list caller filters out.
    			return null;
    		}
    	}
    	catch(Exception ex) {
    		// a subproject that cannot be converted is skipped
    		logger.warn("Error converting subproject to Veeam volume representation.  Error: {}",ex);  
    	}
    	// Reached only after an exception.
    	return null;
    }
    
    private boolean isVolumeAccessibleByVeeamHost(SubProject sp,String protocol) {
    	if (!(sp instanceof Volume))
			return false;
    	Volume vol = (Volume)sp;
    	return vol.getProtocol().equals(protocol) && isVolumeNotASnapshotClonedByVeeam(vol);
    }
    
    private boolean isVolumeNotASnapshotClonedByVeeam(SubProject sp) {
    	// "Veeam-Clone-BACKUP-42" matches, so this returns false. "Veeam-Clone-BACKUP-" (nothing
    	// after the dash) and "Veeam-Clone-TEST-1" do not match, so they count as not cloned.
    	return !sp.getName().matches("^Veeam-Clone-(RESCAN|BACKUP|RESTORE)-.+$");
    	
    }
    
    private Stream<SubProject> getAllSubProjectsInPool(Pool pool) {
		return projectService.getProjectList(pool).stream()
				.flatMap(this::getAllSubProjectsInProject);
	}

	private Stream<SubProject> getAllSubProjectsInProject(Project project) {
		return subProjectService.getShareAndVolumeList(project).stream();
	}
    
    /**
     * Size is available plus used space, truncated toward zero: 1.5e9 + 0.5e9 gives 2000000000. If
     * either value is null, the size is 0.
     */
    private Long calculateShareSize(Share share) {
    	ZfsObjectSpaceInfo shareSpaceInfo = subProjectService.getShareSpaceInfo(share);
    	Double availableSize = shareSpaceInfo.getAvailableSpace();
    	Double usedSize = shareSpaceInfo.getUsedSpace();

    	Long ts = 0L;
    	if (availableSize != null && usedSize != null) {
    		ts = (long)((double)availableSize + (double)usedSize);
    	}
    	return ts;
    }
    
    /**
     * Memoizes per call. A null list from networkService is cached as well, because containsKey is
     * then true, and every VeeamVolume of that pool shares the same list instance.
     */
    private List<String> getIpListForPool(String poolName,HashMap<String,List<String>> poolIpMap) {
    	if(poolIpMap.containsKey(poolName))
    		return poolIpMap.get(poolName);
    	List<String> ips = networkService.getServiceIPListByPool(poolName);
    	poolIpMap.put(poolName, ips);
    	return ips;
    }
}
