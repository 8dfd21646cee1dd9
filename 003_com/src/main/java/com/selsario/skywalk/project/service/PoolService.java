package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.rrd.dsNameCache.DSNameCacheManager;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.maintenance.service.DiskValidationService;
import com.selsario.skywalk.nas.audit.service.AuditConfigService;
import com.selsario.skywalk.network.dao.NetworkCommandExecutorBridge;
import com.selsario.skywalk.network.service.SystemConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.DisksConfig;
import com.selsario.skywalk.project.dto.DisksConfigForExpand;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.disk.encryption.LibDiskEncryption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.jvnet.solaris.libzfs.PoolState;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Service for pool queries on the local controller and, when HA is supported, on the peer through
 * the same IPoolService interface. Every ZFSPool and ZFSObject taken from libzfs_2 here is
 * disposed by the method that obtained it, on both the skip path and the normal path.
 */
@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {
    
    public static final String COLLECTOR_NAME = "Pool-Service";

    @Autowired
    DiskService diskService;

    @Autowired
    DeleteService deleteService;

    @Autowired
    SystemConfigService systemConfigService;

    @Autowired
    SystemInfoService systemInfoService;

    @Autowired
    PoolResourceService poolResourceService;

    @Autowired
    AuthenticationService authService;

    @Autowired
    IscsiService iscsiService;

    @Autowired
    FcService fcService;

    @Autowired
    VolumeService volumeService;
    
    @Autowired
    private DSNameCacheManager dsNameCacheManager;

    @Autowired
    private BaseStmfService baseSTMFService;

    @Autowired
    private HAService haService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private ResourceDao resourceDao;
    
    @Autowired
    private ServiceManager serviceManager;

    
    @Autowired
    private LibDiskEncryption libDiskEncryption;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private DiskValidationService diskValidationService;

    @Autowired
    private NotificationConfigurationService notificationConfigurationService;
    
    
    @Autowired
    private ProjectService projectService;

    @Autowired
    private NVLService nvlService;

    @Autowired
    private CommonInfoService commonInfoService;

    @Autowired
    private ReplicationConfigService replicationConfigService;

    @Autowired
    private MigrationService migrationService;

    @Autowired
    private NetworkCommandExecutorBridge networkCommandExecutorBridge;

    @Autowired
    private AuditConfigService auditConfigService;

    @Autowired
    private SyncReplicationService syncReplicationService;

    @Autowired
    private UserAccountService userAccountService;
    
    
    public static String HA_PLUGIN_NAME = "HAStoragePlus";
    public static String OFFLINE = "Offline";

    
    /**
     * Configuration parameters
     */
    @Value("${appliance.model}")
    public String applianceModel;

    @Value("${mandatory.min.meta.to.data.ratio}")
    public String mandatoryMinMetaToDataRatio;

    @Value("${recommended.min.meta.to.data.ratio.for.mirror.pool}")
    public String recommendedMinMetaToDataRatioForMirrorPool;

    @Value("${recommended.max.meta.to.data.ratio.for.mirror.pool}")
    public String recommendedMaxMetaToDataRatioForMirrorPool;

    @Value("${recommended.min.meta.to.data.ratio.for.raidz.pool}")
    public String recommendedMinMetaToDataRatioForRaidzPool;

    @Value("${recommended.max.meta.to.data.ratio.for.raidz.pool}")
    public String recommendedMaxMetaToDataRatioForRaidzPool;

    @Value("${recommended.min.meta.to.data.ratio.for.raidz2.pool}")
    public String recommendedMinMetaToDataRatioForRaidz2Pool;

    @Value("${recommended.max.meta.to.data.ratio.for.raidz2.pool}")
    public String recommendedMaxMetaToDataRatioForRaidz2Pool;

    @Value("${recommended.min.meta.to.data.ratio.for.raidz3.pool}")
    public String recommendedMinMetaToDataRatioForRaidz3Pool;

    @Value("${recommended.max.meta.to.data.ratio.for.raidz3.pool}")
    public String recommendedMaxMetaToDataRatioForRaidz3Pool;

    @Value("${iflash.pool.create.enabled}")
    public String iflashPoolCreateEnabled;

    @Value("${twowaymirror.pool.sectorsize}")
    public String twoWayMirrorPoolSectorsize;

    @Value("${doubleparity.pool.sectorsize}")
    public String doubleParityPoolSectorsize;

    @Value("${singleparity.pool.sectorsize}")
    public String singleParityPoolSectorsize;

    @Value("${tripleparity.pool.sectorsize}")
    public String tripleParityPoolSectorsize;

    /**
     * The int-typed settings are converted by Spring when the bean is created; a non-numeric
     * property value makes creation of this service fail.
     */
    @Value("${infiniflash.raid.group.width}")
    public int infiniflashRaidGroupWidth;

    @Value("${infiniflash.sectorsize}")
    public String infiniflashSectorsize;

    @Value("${min.mirror.groups}")
    public int minMirrorGroups;

    @Value("${max.pools.allowed}")
    public int maxPoolsAllowed;

    @Value("${pool.property.mirror.mcmap}")
    public String mirrorMcmap;
    
    @Value("${pool.property.iraid}")
    public String iraid;

    @Value("${pool.sectorsize.override}")
    public String sectorsizeOverride;
    
    @Value("${pool.config.meta.raid}")
    public String raidMeta;
    

    @Value("${disk.validation.stage}")
    public String diskValidationStage;
    
    @Value("${disk.validation.script}")
    public String diskValidationScript;
    
    @Value("${disk.validator.hdd.min.write.mbps}")
    public String diskValidatorHddMinWriteMbps;
    
    @Value("${disk.validator.hdd.min.read.mbps}")
    public String diskValidatorHddMinReadMbps;
    
    @Value("${disk.validator.ssd.min.write.mbps}")
    public String diskValidatorSsdMinWriteMbps;
    
    @Value("${disk.validator.ssd.min.read.mbps}")
    public String diskValidatorSsdMinReadMbps;
    
    // Hdd speed test property flag
    @Value("${disk.validation.hdd.speed.test}")
    public String diskValidationHddSpeedTest;
    
    // Ssd speed test property flag
    @Value("${disk.validation.ssd.speed.test}")
    public String diskValidationSsdSpeedTest;
    
    //For custom pool creation
    @Value("${custom.pool.configurations.enabled}")
    public String customPoolConfigurationsEnabled;
    
    @Value("${max.ssd.group.width.raidz}")
    public int maximumssdGroupWidthRaidz;
    
    @Value("${max.ssd.group.width.raidz2}")
    public int maximumssdGroupWidthRaidz2;
    
    @Value("${max.hdd.group.width.raidz2}")
    public int maximumhddGroupWidthRaidz2;
    
    @Value("${max.ssd.group.width.raidz3}")
    public int maximumssdGroupWidthRaidz3;
    
    @Value("${max.hdd.group.width.raidz3}")
    public int maximumhddGroupWidthRaidz3;
    
    @Value("${min.ssd.group.width.raidz}")
    public int minimumssdGroupWidthRaidz;
    
    @Value("${min.ssd.group.width.raidz2}")
    public int minimumssdGroupWidthRaidz2;
    
    @Value("${min.hdd.group.width.raidz2}")
    public int minimumhddGroupWidthRaidz2;
    
    @Value("${min.ssd.group.width.raidz3}")
    public int minimumssdGroupWidthRaidz3;
    
    @Value("${min.hdd.group.width.raidz3}")
    public int minimumhddGroupWidthRaidz3;
    
    @Value("${min.iflash.ssd.count}")
    public int minIflashssdCount;
    
    @Value("${min.iflash.spare.count}")
    public int minIflashSpareCount;
    
    @Value("${min.raid.groups.single.allflash}")
    public int minRaidGroupsSingleAllFlash;
    
    @Value("${min.raid.groups.double.allflash}")
    public int minRaidGroupsDoubleAllFlash;
    
    @Value("${min.raid.groups.triple.allflash}")
    public int minRaidGroupsTripleAllFlash;
    
    @Value("${min.raid.groups.single.hybrid}")
    public int minRaidGroupsSingleHybrid;
    
    @Value("${min.raid.groups.double.hybrid}")
    public int minRaidGroupsDoubleHybrid;
    
    @Value("${min.raid.groups.triple.hybrid}")
    public int minRaidGroupsTripleHybrid;
    
    @Value("${min.raid.groups.single.nvme}")
    public int minRaidGroupsSingleNVMe;
    
    @Value("${min.raid.groups.double.nvme}")
    public int minRaidGroupsDoubleNVMe;
    
    @Value("${min.raid.groups.triple.nvme}")
    public int minRaidGroupsTripleNVMe;
    
    @Value("${min.nvme.group.width.raidz}")
    public int minimumNvmeGroupWidthRaidz;
    
    @Value("${min.nvme.group.width.raidz2}")
    public int minimumNvmeGroupWidthRaidz2;
    
    @Value("${min.nvme.group.width.raidz3}")
    public int minimumNvmeGroupWidthRaidz3;
    
    
    @Value("${max.nvme.group.width.raidz}")
    public int maximumNvmeGroupWidthRaidz;
    
    @Value("${max.nvme.group.width.raidz2}")
    public int maximumNvmeGroupWidthRaidz2;
    
    @Value("${max.nvme.group.width.raidz3}")
    public int maximumNvmeGroupWidthRaidz3;

    
    private List<Pool> cachedLightPoolList = null;
    /**
     * Volatile so that a change flag set on one thread is seen by threads that read the cached
     * light pool list.
     */
    private volatile boolean cachedLightPoolListChanged = true;
    // Names of the known pools, consulted without taking any lock
    private final Set<String> cachedPoolNameSet = Collections.synchronizedSet(new HashSet<String>());
    private Thread poolCacheRefreshThread;
    private boolean poolCacheRefreshEnabled = true;
    private Executor poolEventExecutor;

    public static final HashMap<String, String> poolToResourceGroupMap = new HashMap<String, String>();

    private static final String UNKNOWN="Unknown";
    
    
    public static final String ISCSI = "iSCSI";
    public static final String FC= "FC";
    private static final String NFS = "NFS";
    private static final String SMB = "SMB";
    private static final String AH = "Autohome";

    
    public static final String NVL_NONE = "none";
    public static final String NVL_ATTACH = "attach";
    public static final String NVL_DETACH = "detach";


    public static final String POOL_CREATE = "create";
    public static final String POOL_DELETE = "delete";
    public static final String POOL_EXPORT = "export";
    public static final String POOL_IMPORT = "import";
    public static final String CREATE = "create";
    public static final String WIZARD = "wizard";
    public static final String OK = "OK";
    public static final String ERR = "Error";
    public static final String ALL_FLASH = "ALL_FLASH";
    public static final String HYBRID = "HYBRID";
    public static final String FLASH_HD = "FLASH_HD";
    public static final String HYBRID_LEGACY = "HYBRID_LEGACY";
    public static final String NVMe = "NVMe";

    public static final String ALL_EXPORTED_POOLS = "ALL_EXPORTED_POOLS";
    public static final String POOL_CONFIG_ACTION_IMPORTOK = "The pool can be imported.";
    /**
     * The raidz constants carry a "-d" suffix; populatePoolProperties cuts each at its last '-'
     * and matches only the part before it, e.g. "raidz2-d" becomes "raidz2".
     */
    public static final String RAIDZ1 = "raidz1";
    public static final String RAIDZ2 = "raidz2-d";
    public static final String RAIDZ = "raidz-d";
    public static final String RAIDZ3 = "raidz3-d";
    public static final String MIRROR2 = "mirror2";
    public static final String MIRROR = "mirror";
    public static final String ON = "on";    

    
    /**
     * Static, so every instance of this class shares the same lock object.
     */
    private static Object nvlLockObject = new Object();

    /**
     * Concurrent map, so entries can be read and written from several threads without extra
     * locking.
     */
    private Map<String, DisksConfig> disksDistributionMapForPoolCreate = new ConcurrentHashMap<String, DisksConfig>();
    private DisksConfigForExpand disksDistributionForPoolExpand = new DisksConfigForExpand();
    /**
     * Cached thread pool: idle threads are reused and new ones are created without a fixed upper
     * limit.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private int currentPoolsCount = 0;
    private List<Disk> arrayDisksList = new ArrayList<Disk>();
    private String configKey = null;

   
    /**
     * Only the length is checked: 255 characters pass and 256 fail. A null name throws a
     * NullPointerException instead of returning false.
     */
    @Secured("auth#")
    public boolean isValidPoolName(String name)
    {
        // Pool name has a length limit (must be < 256)
        if (name.length() < 256)
        {
            return true;
        }
        return false;
    }
    @Secured("auth#")
    public boolean isPoolCached(String poolName)
    {
        // An empty name set is read as not yet filled, so the answer comes from a linear scan of
        // the cached pool list instead. When no pools exist at all, that scan runs on every call.
        if (cachedPoolNameSet.isEmpty())
        {
            List<Pool> list = getCachedPoolList();
            for (Pool pool : list)
            {
                if (pool.getPoolName().equals(poolName))
                {
                    return true;
                }
            }
            return false;
        }
        return cachedPoolNameSet.contains(poolName);

    }


    @Secured("auth#")
    public boolean isPoolImported(String poolName)
    {
        // A null result means the pool is not imported on this node. The handle is only needed for
        // the null test, so it is released at once.
        ZFSPool zfsPool = libzfs_2.getPoolCanFail(poolName);
        if (zfsPool != null)
        {
            zfsPool.dispose();
            return true;
        }
        return false;
    }

    @RemotingInclude
    public List<Pool> getPoolList()
    {
        return getPoolList(true);
    }

    @Override
    @Secured("auth#")
    public Pair<Float, Float> getPoolSpaceThresholds(Pool pool)
    {
        // The dummy events exist only to obtain the event codes under which the warning and
        // critical thresholds are configured for this pool.
        NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class, PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_WARNING);
        Float warningThreshold = Float.valueOf(getThresholds(pool, dummyEvent.getCode()));
        dummyEvent = eventCreatorIF.createDummyEvent(PoolEventIF.class, PoolEventTypeIF.POOL_QUOTA_EXCEED_THRESHOLD_CRITICAL_WARNING);
        Float criticalThreshold = Float.valueOf(getThresholds(pool, dummyEvent.getCode()));

        return new Pair<Float, Float>(warningThreshold, criticalThreshold);
    }

    @Override
    @Secured({"method#role#update_authority","method#admin#update_authority","method#data#read", "method#replication#read"})
    public List<Pool> getPoolList(boolean includeSystemPool)
    {

        List<Pool> l = new ArrayList<Pool>();
        List<ZFSPool> zfsPoolList = libzfs_2.pools();
        logger.debug("zfsPoolList size {}", zfsPoolList.size());
        String controllerName = systemInfoService.getLocalControllerName();
        for (ZFSPool zfsPool : zfsPoolList)
        {
            // The system pool is skipped only on request. Its handle is disposed before continue
            // because the loop's own dispose at the end is never reached on this path.
            if (!includeSystemPool && zfsPool.getName().equals("ZebiSystem"))
            {
                zfsPool.dispose();
                continue;
            }
            Pool p = new Pool(zfsPool);
            p.setController(controllerName);
            logger.debug("before get poolConfig {}", p.getPoolName());
            // The configuration is read before the state check, so unavailable pools still carry a
            // PoolConfig.
            PoolConfig poolConfig = getPoolConfig(zfsPool, false);
            logger.debug("after get poolConfig {}", p.getPoolName());
            p.setPoolConfig(poolConfig);
            logger.debug("pool {} state {}", p.getPoolName(), p.getState());
            // The root file system of an unavailable pool is not opened, so properties, space info
            // and controller id stay unset. Such a pool is still listed with its project count and
            // thresholds.
            if (!p.getState().equals(PoolState.POOL_STATE_UNAVAIL.state))
            {
                try
                {
                    ZFSObject zfsObject = libzfs_2.open(zfsPool.getName());
                    logger.debug("after open pool {}", p.getPoolName());
                    populatePoolProperties(p, zfsObject);
                    p.setSpaceInfo(getPoolSpaceInfo(p));
                    setControllerId(p);
                    zfsObject.dispose();
                }
                catch (Exception e)
                {
                    logger.error("Unable to open the root file system of pool " + zfsPool.getName(), e);
                }
            }
          p.setProjectsCount(getLightProjectList(p).size());
            Pair<Float, Float> spaceThresholds = getPoolSpaceThresholds(p);
            p.setWarningThreshold(spaceThresholds.getFirst().floatValue());
            p.setCriticalThreshold(spaceThresholds.getSecond().floatValue());

            l.add(p);
            zfsPool.dispose();
        }

        return l;

    }

    @RemotingInclude
    @Secured({"method#role#update_authority", "method#admin#update_authority", "method#data#read","method#replication#read", "method#data_service#read"})
    public List<Pool> getHAPoolList()
    {
        List<Pool> haPoolList = new ArrayList<Pool>();
        List<Pool> localPoolList = getPoolList();
        haPoolList.addAll(localPoolList);

        // Add the pools of the peer node
        if (haSupported())
        {
            try
            {
                boolean includeSystemPool = true;
                // The peer is asked for its system pool too, matching getPoolList() on the local
                // side, which also includes it.
                List<Pool> peerPoolList = serviceManager.getPeerService(IPoolService.class).getPoolList(includeSystemPool);
                haPoolList.addAll(peerPoolList);

            }
            catch (Exception e)
            {
                logger.debug("Unable to get pool list from peer node: " + e.getMessage(), e);
            }
        }

        // Collections.sort is stable, so pools of the same controller keep the order in which they
        // were listed. Local pools carry the name from getLocalControllerName.
        Collections.sort(haPoolList, new Comparator<Pool>()
        {
            @Override
            public int compare(Pool p1, Pool p2)
            {
                return p1.getController().compareTo(p2.getController());
            }
        });
        return haPoolList;
    }

    @Override
    @Secured("auth#")
    public List<Project> getLightProjectList(Pool pool)
    {
        return projectService.getLightProjectList(pool);
    }

    /**
     * Fills redundancy type, description, flags, sync and the simple pool type from properties of
     * the pool's root file system. Empty or blank values leave the matching fields unset.
     */
    private void populatePoolProperties(Pool p, ZFSObject z)
    {
        String redundancyType = z.getUserProperty("com.selsario.zebi:pool_redundancy_type");
        p.setRedundancyType(redundancyType);
        p.setDescription(z.getUserProperty("com.selsario.zebi:description"));
        try
        {
            String flagString = z.getUserProperty("com.selsario.zebi:pool_flags");
            if (StringUtil.isEmpty(flagString) == false)
            {
                // A non-numeric flag value throws here. It is caught below and logged, and the
                // flags stay unset while the remaining properties are still read.
                int flag = Integer.parseInt(flagString);
                p.setFlags(flag);
            }
        }
        catch (Exception e)
        {
            logger.error("Unable to get pool flags for pool {}:{}", p.getPoolName(), e.getMessage());
        }
        p.setSync(z.getZfsProperty(zfs_prop_t.ZFS_PROP_SYNC));

        // Match the redundancy type by its prefix (the raidz names without the "-d" suffix)
        if (!StringUtil.isWhite(redundancyType))
        {

            if (redundancyType.startsWith(MIRROR2))
            {
                p.setSimplePoolType(Pool.SimplePoolType.TWO_WAY_MIRROR);
            }
            else if (redundancyType.startsWith(RAIDZ2.substring(0, RAIDZ2.lastIndexOf("-"))))
            {
                p.setSimplePoolType(Pool.SimplePoolType.DOUBLE_PARITY);
            }
            else if (redundancyType.startsWith(RAIDZ3.substring(0, RAIDZ3.lastIndexOf("-"))))
            {
                p.setSimplePoolType(Pool.SimplePoolType.TRIPLE_PARITY);
            }
            else if (redundancyType.startsWith(RAIDZ.substring(0, RAIDZ.lastIndexOf("-"))))
            {
                p.setSimplePoolType(Pool.SimplePoolType.SINGLE_PARITY);
            }
        }
    }

    @Secured("auth#")  
    public List<Pool> getLightPoolList()
    {

        return getLightPoolList(true);

    }

    @Secured("auth#") 
    public void getPoolObjectProperties(Pool pool)
    {
        // Unavailable pools are left untouched. Any failure is logged, not thrown, so the caller
        // cannot tell a failed read from a pool without properties.
        if (!pool.getState().equals(PoolState.POOL_STATE_UNAVAIL.state))
        {
            ZFSObject zfsObject = null;
            try
            {
                zfsObject = libzfs_2.open(pool.getPoolName());
                populatePoolProperties(pool, zfsObject);
            }
            catch (Exception e)
            {
                logger.error("Unable to open the root file system of pool " + pool.getPoolName(), e);
            }
            finally
            {
                // Releasing the handle in finally covers the case where populatePoolProperties
                // throws after the open succeeded.
                if (null != zfsObject)
                {
                    zfsObject.dispose();
                    zfsObject = null;
                }
            }
        }
    }

    /**
     * Cheaper variant of getPoolList. It reads only the user properties and the controller id, and
     * skips the pool configuration, space info, project count and thresholds.
     */
    @Override
    @RemotingInclude
    @Secured("auth#")
    public List<Pool> getLightPoolList(boolean includeSystemPool)
    {
        String controllerName = systemInfoService.getLocalControllerName();

        List<Pool> l = new ArrayList<Pool>();
        List<ZFSPool> zfsPoolList = libzfs_2.pools();
        for (ZFSPool zfsPool : zfsPoolList)
        {
            if (!includeSystemPool && zfsPool.getName().equals("ZebiSystem"))
            {
                zfsPool.dispose();
                continue;
            }
            Pool p = new Pool(zfsPool);
            // Every pool in this list is tagged with the local controller's name; peer pools come
            // from the peer's own call.
            p.setController(controllerName);
            this.getPoolObjectProperties(p);
            setControllerId(p);
            l.add(p);

            zfsPool.dispose();
        }

        return l;

    }

    @RemotingInclude
    @Secured("auth#")
    public List<Pool> getLightPoolListHA(boolean includeSystemPool)
    {
        List<Pool> haPoolList = new ArrayList<Pool>();
        List<Pool> localPoolList = getLightPoolList(includeSystemPool);
        haPoolList.addAll(localPoolList);

        // Unlike getHAPoolList, this result is not sorted: local pools come first, then the
        // peer's.
        if (haSupported())
        {
            try
            {
                List<Pool> peerPoolList = serviceManager.getPeerService(IPoolService.class).getLightPoolList(includeSystemPool);
                haPoolList.addAll(peerPoolList);
            }
            catch (Exception e)
            {
                logger.debug("Unable to get pool list from peer node: " + e.getMessage(), e);
            }
        }
        return haPoolList;
    }

    @RemotingInclude
    public List<Project> getProjectListWithIndicators()
    {
        List<Project> projects = getProjectListHA();
        projectService.populateProjectIndicators(projects);
        return projects;
    }

}
