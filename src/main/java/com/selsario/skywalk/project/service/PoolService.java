package com.selsario.skywalk.project.service;

import com.selsario.skywalk.api.controller.annotations.PublicWebMethod;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.rrd.dsNameCache.DSNameCacheManager;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.AutoForward.ForwardType;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.NpivStatus;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.dto.HAStatus;
import com.selsario.skywalk.ha.dto.QuorumStatus;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.dto.ResourceGroupStatus;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.dto.UnusedDiskInfo;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.maintenance.service.DiskValidationService;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.nas.audit.service.AuditConfigService;
import com.selsario.skywalk.network.dao.NetworkCommandExecutorBridge;
import com.selsario.skywalk.network.service.SystemConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationConfigurationService;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEncryptionData;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventData;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.AllFlashPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.DisksConfig;
import com.selsario.skywalk.project.dto.DisksConfigForExpand;
import com.selsario.skywalk.project.dto.DisksDistribution;
import com.selsario.skywalk.project.dto.DisksInfo;
import com.selsario.skywalk.project.dto.HDFlashPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.HybridLegacyPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.HybridPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.ICWPoolWizard;
import com.selsario.skywalk.project.dto.Indicator;
import com.selsario.skywalk.project.dto.NVMePoolExpansionWizardData;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Pool.RedundancyType;
import com.selsario.skywalk.project.dto.Pool.RedundancyTypeForExpansion;
import com.selsario.skywalk.project.dto.Pool.SimplePoolType;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus.PoolCreationStatus;
import com.selsario.skywalk.project.dto.PoolCreationUserInput;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;
import com.selsario.skywalk.project.dto.PoolCreationWizardData.PoolType;
import com.selsario.skywalk.project.dto.PoolDependencyResult;
import com.selsario.skywalk.project.dto.PoolExpansionDiskConfig;
import com.selsario.skywalk.project.dto.PoolExpansionUserInput;
import com.selsario.skywalk.project.dto.PoolExpansionWizardData;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.PoolResourceCallback;
import com.selsario.skywalk.project.dto.PoolTemplate;
import com.selsario.skywalk.project.dto.PoolWizardData;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SimplePoolCreationData;
import com.selsario.skywalk.project.dto.SimplePoolCreationWizardData;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.usageReports.UsageReportUtil;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;
import com.selsario.solaris.lib.disk.encryption.LibDiskEncryption;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfView;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.annotation.PreDestroy;
import org.jvnet.solaris.libzfs.ImportablePoolConfig;
import org.jvnet.solaris.libzfs.PoolConfigWithStatus;
import org.jvnet.solaris.libzfs.PoolState;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.ZPoolConfig;
import org.jvnet.solaris.libzfs.ZPoolSpaceInfo;
import org.jvnet.solaris.libzfs.ZPoolStatus;
import org.jvnet.solaris.libzfs.jna.pool_scan_func_t;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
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
import org.springframework.util.StringUtils;

/**
 * This is main pool management class. Spring registers it as the "poolService" bean and exposes
 * it to Flex clients as a remoting destination, so public methods can be called directly by
 * remote clients under this bean name.
 * <p>
 * Pool queries run on the local controller and, when HA is supported, on the peer through the same
 * IPoolService interface. Every ZFSPool and ZFSObject taken from libzfs here is disposed by the
 * method that obtained it, on both the skip path and the normal path. The service keeps a cached
 * light pool list plus the set of pool names already announced, and fires ADDED/DELETED pool
 * events from a single event thread.
 * <p>
 * Pool creation wizard: works out which pool layouts the unused disks allow, evaluates which disk
 * distributions allow a new pool and records the outcome in the wizard's disks info, and builds
 * pool templates, each holding one PoolWizardData per pool it would create. Disk layouts for pools
 * being created or expanded are built here: unused disks come from DiskService and are split among
 * the pools before each pool's processor lays out the vdevs. The service is a singleton by
 * default, so the per-call fields below are shared by every caller and are overwritten on each
 * wizard request.
 * <p>
 * Pool expansion flow: filling in current disk usage for the expand wizard and running the
 * asynchronous expansion job with its progress and failure events.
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

    /**
     * The object to create and send events
     */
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
    
    
    /**
     * A pool whose cachefile names this plugin is managed by the cluster rather than exported
     * directly.
     *
     * This is matched as a substring of each resource's type to count the pools a node holds.
     */
    public static String HA_PLUGIN_NAME = "HAStoragePlus";
    public static String OFFLINE = "Offline";

    
    /**
     * Configuration parameters
     *
     * A model starting with "N" turns on the check that rejects JBOD chassis models starting with
     * both "H" and "F".
     *
     * The appliance model names the folder searched first, below the configKey folder, in
     * getCustomConfig.
     */
    @Value("${appliance.model}")
    public String applianceModel;

    // minimum allowed meta to data ratio
    @Value("${mandatory.min.meta.to.data.ratio}")
    public String mandatoryMinMetaToDataRatio;

    // recommended meta to data ratio range for Two-Way Mirror pools
    @Value("${recommended.min.meta.to.data.ratio.for.mirror.pool}")
    public String recommendedMinMetaToDataRatioForMirrorPool;

    @Value("${recommended.max.meta.to.data.ratio.for.mirror.pool}")
    public String recommendedMaxMetaToDataRatioForMirrorPool;

    // recommended meta to data ratio range for RAIDZ pools
    @Value("${recommended.min.meta.to.data.ratio.for.raidz.pool}")
    public String recommendedMinMetaToDataRatioForRaidzPool;

    @Value("${recommended.max.meta.to.data.ratio.for.raidz.pool}")
    public String recommendedMaxMetaToDataRatioForRaidzPool;

    // recommended meta to data ratio range for RAIDZ-2 pools
    @Value("${recommended.min.meta.to.data.ratio.for.raidz2.pool}")
    public String recommendedMinMetaToDataRatioForRaidz2Pool;

    @Value("${recommended.max.meta.to.data.ratio.for.raidz2.pool}")
    public String recommendedMaxMetaToDataRatioForRaidz2Pool;

    // recommended meta to data ratio range for RAIDZ-3 pools
    @Value("${recommended.min.meta.to.data.ratio.for.raidz3.pool}")
    public String recommendedMinMetaToDataRatioForRaidz3Pool;

    @Value("${recommended.max.meta.to.data.ratio.for.raidz3.pool}")
    public String recommendedMaxMetaToDataRatioForRaidz3Pool;

    /**
     * Read through Boolean.valueOf, so any value other than "true" (in any case) makes the iflash
     * flag false.
     */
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
     *
     * Spring injects these limits from property placeholders, and updateGlobalVars can later
     * replace most of them with values from a custom spring.properties file.
     */
    @Value("${infiniflash.raid.group.width}")
    public int infiniflashRaidGroupWidth;

    @Value("${infiniflash.sectorsize}")
    public String infiniflashSectorsize;

    /**
     * Used only to state the minimum mirror disk count in failure messages.
     */
    @Value("${min.mirror.groups}")
    public int minMirrorGroups;

    /**
     * Reached when active and exported pools together hit this number; the wizard then reports
     * errors instead of options.
     */
    @Value("${max.pools.allowed}")
    public int maxPoolsAllowed;

    @Value("${pool.property.mirror.mcmap}")
    public String mirrorMcmap;
    
    @Value("${pool.property.iraid}")
    public String iraid;

    @Value("${pool.sectorsize.override}")
    public String sectorsizeOverride;
    
    /**
     * "on" (in any case) selects the path that matches hybrid and all-flash splits separately for
     * each RAID type.
     */
    @Value("${pool.config.meta.raid}")
    public String raidMeta;
    

    /**
     * Only "wizard" (in any case) runs wizardStageValidation while the wizard is being built.
     */
    @Value("${disk.validation.stage}")
    public String diskValidationStage;
    
    @Value("${disk.validation.script}")
    public String diskValidationScript;
    
    // Drive Validation Parameters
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
    
    // SSD Groups Min Vdevs for Expansion
    @Value("${min.ssd.group.width.raidz}")
    public int minimumssdGroupWidthRaidz;
    
    @Value("${min.ssd.group.width.raidz2}")
    public int minimumssdGroupWidthRaidz2;
    
    // HD: Values for Expansion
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
    
    //NVMe Group Min Vdevs for Expansion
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

    
    /**
     * Rebuilt lazily by getCachedPoolList and every pass of PoolTask, always while holding the
     * cachedPoolNameSet lock.
     */
    private List<Pool> cachedLightPoolList = null;
    /**
     * Volatile so that a change flag set on one thread is seen by threads that read the cached
     * light pool list.
     *
     * Volatile so a stale mark set by the notify methods is seen by getCachedPoolList's unlocked
     * first check.
     */
    private volatile boolean cachedLightPoolListChanged = true;
    // Names of the known pools, consulted without taking any lock
    /**
     * Names of pools for which an ADDED event has been fired. It also serves as the lock for every
     * cache update, so the refresh thread and the notify methods never interleave.
     */
    private final Set<String> cachedPoolNameSet = Collections.synchronizedSet(new HashSet<String>());
    private Thread poolCacheRefreshThread;
    private boolean poolCacheRefreshEnabled = true;
    private Executor poolEventExecutor;

    /**
     * Static and shared by every instance. It maps a pool name to the name of the default resource
     * group on its preferred node.
     */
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

    // temporary data structure used for pool creation. used for keeping disk distribution list between calls
    // from client side.
    /**
     * Concurrent map, so entries can be read and written from several threads without extra
     * locking.
     *
     * Replaced with a fresh map at the start of every wizard call.
     *
     * Configs offered to the wizard, keyed by a random UUID that is handed back in the
     * distribution. The map is concurrent because the singleton service is shared across remote
     * calls.
     *
     * Pending disk configurations keyed by the id given to the client. The map is concurrent
     * because the singleton service is shared across requests.
     */
    private Map<String, DisksConfig> disksDistributionMapForPoolCreate = new ConcurrentHashMap<String, DisksConfig>();
    /**
     * Held on the service instance and carried between calls, so it keeps the last pool's
     * distribution until the next call overwrites or resets it.
     */
    private DisksConfigForExpand disksDistributionForPoolExpand = new DisksConfigForExpand();
    /**
     * Cached thread pool: idle threads are reused and new ones are created without a fixed upper
     * limit.
     *
     * The same cached pool runs both the creation jobs and the nested validation tasks, so a
     * waiting job never blocks the task it waits for.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private int currentPoolsCount = 0;
    private List<Disk> arrayDisksList = new ArrayList<Disk>();
    // Global vars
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
        ZFSPool zfsPool = libzfs.getPoolCanFail(poolName);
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
        List<ZFSPool> zfsPoolList = libzfs.pools();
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
                    ZFSObject zfsObject = libzfs.open(zfsPool.getName());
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
                zfsObject = libzfs.open(pool.getPoolName());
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
        List<ZFSPool> zfsPoolList = libzfs.pools();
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

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    @Secured("auth#")
    public List<Indicator> getIndicators(String datasetPath) {
        DatasetPath dp = new DatasetPath(datasetPath);

        String datasetName = dp.isProject() ? dp.getProjectName() : dp.getDatasetName();
        String datasetType = dp.isProject() ? "Project" : "SubProject";
        List<Indicator> listOfIndicators = new ArrayList<>();
        if (deleteService.isMarkedForDelete(datasetPath)) {
            Indicator i = new Indicator(Indicator.IndicatorType.DELETE, "DELETE",
                    datasetType + " " + datasetName + " is deleting.");
            listOfIndicators.add(i);
            return listOfIndicators;
        }

        if (dp.isLocalDataset()) {
            List<MigrationConfig> configList = migrationService.getMigrationConfigForDataset(datasetPath);
            for (MigrationConfig config : configList) {
                if (config.isSourceConfig()) {
                    String outboundMessage = config.getDstHostName().isEmpty() ?
                            "migration configured." : "migration configured to " + config.getDstHostName();
                    Indicator indicator = new Indicator(Indicator.IndicatorType.OUTBOUND_MIGRATE,
                            config.getStatus().getCurrentStatus().name(),
                            datasetType + " " + datasetName + " " + outboundMessage,config.getDisplayStatus());
                    listOfIndicators.add(indicator);
                } else {
                    String inboundMessage = config.getSrcHostName().isEmpty() ?
                            "migration configured." : "migration configured from " + config.getSrcHostName();
                    Indicator indicator = new Indicator(Indicator.IndicatorType.INBOUND_MIGRATE,
                            config.getStatus().getCurrentStatus().name(),
                            datasetType + " " + datasetName + " " + inboundMessage, config.getDisplayStatus());
                    listOfIndicators.add(indicator);
                }
            }
        }
        return listOfIndicators;
    }

    @RemotingInclude
    public List<Project> getProjectListHA() {
        List<Pool> pools = getLightPoolListHA(false);
        List<Project> projects = new ArrayList<Project>();
        for (Pool pool : pools) {
            List<Project> projectsInPool = projectService.getProjectList(pool);
            projects.addAll(projectsInPool);
        }
        return projects;
    }

    @RemotingInclude
    @Secured("auth#")
    public int getMaxPoolsAllowedCount() {
        return maxPoolsAllowed;
    }

    @RemotingInclude
    @Secured("auth#")
    public List<Pool> getCurrentPoolsList(boolean includeExported) {
        List<Pool> currentPoolsList = new ArrayList<Pool>();
        if (includeExported) {
            List<Pool> importablePoolList = new ArrayList<Pool>();
            importablePoolList.addAll(getLightImportablePoolList(false, false));
            for (Pool pool : importablePoolList) {
                pool.setState(PoolState.POOL_STATE_EXPORTED.state);
            }

            currentPoolsList.addAll(importablePoolList);
            currentPoolsList.addAll(getHAPoolList());
        } else {
            List<Pool> activePoolList = new ArrayList<Pool>();
            activePoolList.addAll(getHAPoolList());
            currentPoolsList.addAll(activePoolList);
        }

        return currentPoolsList;

    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#read")
    public PoolConfig getPoolConfig(Pool pool) {
        ZFSPool zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
        PoolConfig poolConfig = getPoolConfig(zfsPool, true);
        zfsPool.dispose();
        return poolConfig;
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#read")
    public PoolConfig getPoolConfigExcludeDiskInfo(Pool pool) {
        ZFSPool zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
        PoolConfig poolConfig = getPoolConfig(zfsPool, false);
        zfsPool.dispose();
        return poolConfig;
    }

    protected PoolConfig getPoolConfig(ZFSPool zfsPool, boolean includeDiskInfo) {
        HashMap<String, Disk> diskMap = includeDiskInfo ? getAllDiskMap() : null; //option to indicate to fetch diskinfo
        VDevice spare = new VDevice(zfsPool.getSpareConfig(null), VDevType.SPARE);
        populateDiskInfo(spare, diskMap);
        HashSet<String> spareSet = new HashSet<String>();
        if (spare != null && spare.getChildren() != null) {
            for (VDevice child : spare.getChildren()) {
                spareSet.add(child.getDevName());
            }
        }
        VDevice data = new VDevice(zfsPool.getConfig(null), VDevType.DATA, spareSet);
        populateDiskInfo(data, diskMap);

        VDevice log = new VDevice(zfsPool.getConfig(null), VDevType.LOG);
        populateDiskInfo(log, diskMap);

        VDevice meta = new VDevice(zfsPool.getConfig(null), VDevType.META);
        populateDiskInfo(meta, diskMap);

        VDevice cache = new VDevice(zfsPool.getCacheConfig(null), VDevType.CACHE);
        populateDiskInfo(cache, diskMap);


        if (zfsPool.getLongProperty(zpool_prop_t.ZPOOL_PROP_MCOPIES) > 1) {
            meta.setDevName(Pool.RedundancyType.IFLASH.getIflashValue());
        }

        VDevice nvl = new VDevice(zfsPool.getConfig(null), VDevType.NVL);
        PoolConfig poolConfig = new PoolConfig(zfsPool.getName(), zfsPool.getStateCode(), zfsPool.getStatus().action, data,
                log, cache, spare, meta, nvl);
        return poolConfig;
    }

    protected void populateDiskInfo(VDevice vdevice, HashMap<String, Disk> diskMap) {
        if (diskMap != null && vdevice != null && vdevice.getChildren() != null) {
            for (VDevice child : vdevice.getChildren()) {
                if (child.getType() != null && child.getType().equals("disk")) {
                    String devId = child.getDevId();
                    Disk disk = diskMap.get(devId);
                    child.setDisk(disk);
                } else {
                    populateDiskInfo(child, diskMap);
                }
            }
        }
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#read")
    public Pool getPool(Pool pool) {

        if (pool.getPoolName().equals("ZebiSystem")) {
            return getSystemPool();
        }



        ZFSPool zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
        PoolConfig config = getPoolConfig(pool);
        Pool p = new Pool(zfsPool);

        p.setPoolConfig(config);

        try {
            if (!p.isIflashPool()) {
                boolean flag = isPoolRaidzMeta(p).startsWith(Pool.RedundancyType.IFLASH.getIflashValue()) || isPoolRaidzMeta(p).startsWith(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue());
                p.setIflashPool(flag);
            }
        } catch (Exception e) {
        }

        if (!p.getState().equals(PoolState.POOL_STATE_UNAVAIL.state)) {
            try {
                ZFSObject zfsObject = libzfs.open(zfsPool.getName());
                populatePoolProperties(p, zfsObject);
                zfsObject.dispose();
            } catch (Exception e) {
                logger.error("Unable to open the root file system of pool " + zfsPool.getName(), e);
            }
        }

        //set controller information
        p.setController(systemInfoService.getLocalControllerName());

        zfsPool.dispose();


        return p;
    }

    @RemotingInclude
    @Secured("method#data#read")
    public List<Pool> getSystemPools() {
        List<Pool> systemPools = new ArrayList<Pool>();
        Future<Pool> future = null;
        if (haSupported()) {
            ExecutorService executorService = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("PSGSP", true, false));
            try {
                Callable<Pool> systemPoolPeer = new Callable<Pool>() {
                    @Override
                    public Pool call() throws Exception {
                        return serviceManager.getPeerService(IPoolService.class).getSystemPool();
                    }
                };
                future = executorService.submit(systemPoolPeer);
            } catch (Exception e) {
                logger.debug("Unable to get system pool from peer node.", e);
            } finally {
                executorService.shutdown();
            }
        }
        Pool localSystemPool = getSystemPool();
        systemPools.add(localSystemPool);
        if (haSupported() && future != null) {
            try {
                systemPools.add(future.get());
            } catch (Exception e) {
                logger.error("Unable to get system pool from peer node.", e.getMessage());
            }
        }
        Collections.sort(systemPools, new Comparator<Pool>() {
            @Override
            public int compare(Pool pool1, Pool pool2) {
                if (pool1.getControllerId() != null && pool2.getControllerId() != null) {
                    return pool1.getControllerId().compareTo(pool2.getControllerId());
                }
                return 0;
            }
        });
        return systemPools;
    }

    public boolean isPoolIflash(String poolName) {
        boolean isIflash = false;
        ZFSPool zfsPool = libzfs.getPoolCanFail(poolName);
        if (zfsPool != null && zfsPool.getLongProperty(zpool_prop_t.ZPOOL_PROP_MCOPIES) > 1) {
            isIflash = true;
        }
        if (zfsPool != null) {
            zfsPool.dispose();
        }
        return isIflash;
    }

    @Override
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
    public double getTotalMetaDiskSpaceForIflashPool(String poolName) {
        double totalMetaSpace = 0.0;
        Pool temppool = new Pool();
        temppool.setPoolName(poolName);
        Pool pool = getPool(temppool);
        if (pool.isIflashPool()) {
            PoolConfig poolConfig = pool.getPoolConfig();
            if (poolConfig != null) {
                int minCachePercentage = PoolConfigProcessor.defaultMinCachePercentage;
                ZFSPool zfsPool = libzfs.getPool(poolName);
                if (zfsPool != null) {
                    String minCachePercentageString = zfsPool.getProperty(zpool_prop_t.ZPOOL_PROP_MIN_CACHE_PCT);
                    if (!StringUtil.isEmpty(minCachePercentageString)) {
                        minCachePercentage = Integer.valueOf(minCachePercentageString);
                    }
                    zfsPool.dispose();
                }
                totalMetaSpace = PoolConfigProcessor.getUsableMetaCapacityForIflash(poolConfig.getMeta(), minCachePercentage);
            }
        }
        logger.debug("For Hybrid pool : {} disk space allocated for meta is : {} ", poolName, totalMetaSpace);
        return totalMetaSpace;
    }

    @Override
    @RemotingInclude
    @Secured("method#data#read")
    public Pool getSystemPool() {
        ZFSPool zfsPool = libzfs.getPoolCanFail("ZebiSystem");
        if (zfsPool == null) {
            return null;
        }
        HashMap<String, Disk> diskMap = haService.getAllDiskMap(true, false, false);
        VDevice data = new VDevice(zfsPool.getConfig(null), VDevType.DATA);
        populateDiskInfo(data, diskMap);
        PoolConfig poolConfig = new PoolConfig("ZebiSystem", zfsPool.getStateCode(), zfsPool.getStatus().action, data, null, null, null, null, null);
        Pool p = new Pool(zfsPool);
        ZFSObject zfsObject = libzfs.open(zfsPool.getName());
        populatePoolProperties(p, zfsObject);
        p.setPoolConfig(poolConfig);
        p.setSpaceInfo(getPoolSpaceInfo(p));
        p.setController(systemInfoService.getLocalControllerName());
        setControllerId(p);

        zfsObject.dispose();
        zfsPool.dispose();

        return p;
    }

    @Override
    @RemotingInclude
    @Secured("auth#")
    public List<String> getSystemPoolDiskAlias(boolean SAS_ONLY) {
        List<String> list = new ArrayList<String>();

        ZFSPool zfsPool = libzfs.getPoolCanFail("ZebiSystem");
        if (zfsPool != null) {
            VDevice vdevice = new VDevice(zfsPool.getConfig(null), VDevType.DATA);

            if (vdevice != null && vdevice.getChildren() != null) {
                for (VDevice child : vdevice.getChildren()) {
                    if (child.getType() != null && child.getType().equals("disk")) {
                        String alias = child.getDevName().split("s")[0];
                        if (SAS_ONLY && alias.length() < 16) {
                            continue;
                        } else {
                            list.add(alias);
                        }
                    } else if (child.getChildren() != null) {
                        for (VDevice leaf : child.getChildren()) {
                            if (leaf.getType() != null && leaf.getType().equals("disk")) {
                                String alias = leaf.getDevName().split("s")[0];
                                if (SAS_ONLY && alias.length() < 16) {
                                    continue;
                                } else {
                                    list.add(alias);
                                }
                            }
                        }
                    }

                }
            }
            zfsPool.dispose();
        }

        return list;
    }

    protected String saveGeneralPropertiesOfPool(Pool p) {
        Map<String, String> properties = gatherAllGeneralPoolProperties(p);
        String message = "success";

        try {
            ZFSObject zfsObject = libzfs.open(p.getPoolName());
            zfsObject.setProperties(properties);
            zfsObject.dispose();
        } catch (Exception e) {
            message = "Error while saving: " + p.getPoolName() + ". Reason: " + e.getMessage();
            logger.error(message, e);

        }
        return message;
    }

    private Map<String, String> gatherAllGeneralPoolProperties(Pool p) {
        Map<String, String> pMap = new HashMap<>();
        if (p.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
            pMap.put("com.selsario.zebi:pool_redundancy_type", "mirror2");
        } else if (p.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
            pMap.put("com.selsario.zebi:pool_redundancy_type", "raidz2-d");
        } else if (p.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
            pMap.put("com.selsario.zebi:pool_redundancy_type", "raidz3-d");
        } else if (p.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
            pMap.put("com.selsario.zebi:pool_redundancy_type", "raidz-d");
        } else {
            if (p.getRedundancyType() != null) {
                pMap.put("com.selsario.zebi:pool_redundancy_type", p.getRedundancyType());
            }
        }

        pMap.put("com.selsario.zebi:pool_flags", String.valueOf(p.getFlags()));
        pMap.put("com.selsario.zebi:description", p.getDescription());
        return pMap;
    }

    @Secured("auth#")
    public void setDatasetProperty(String datasetName, String propName, String propValue) {
        try {
            ZFSObject zfsObject = libzfs.open(datasetName);
            zfsObject.setProperty(propName, propValue);
            zfsObject.dispose();
        } catch (Exception e) {
            logger.error("Unable to set " + propName + "=" + propValue + " in " + datasetName, e);
            throw new ZebiException("Unable to set " + propName + "=" + propValue + " in " + datasetName, e);
        }

    }

    public String getDataSetName(Pool pool) {
        return pool.getPoolName();
    }

    @Deprecated
    public Pool findPool(String poolName) {
        Pool pool = new Pool();
        pool.setPoolName(poolName);
        try {
            return getPool(pool);
        } catch (Exception e) {
            logger.error("Unable to find pool {}", poolName, e);
            return null;
        }
    }

    @RemotingInclude
    @Secured("object#data#create")
    public void createPool(Pool pool, String conf, boolean force, boolean dryrun) {
        String poolName = pool.getPoolName();
        Map<String, String> zpool_props = new HashMap<String, String>();

        if (pool.getSectorsize() != null && sectorsizeOverride.equalsIgnoreCase("true")) {
            zpool_props.put("sectorsize", pool.getSectorsize());
        }

        if (pool.isIflashPool()) {
            PoolConfig config = pool.getPoolConfig();
            VDevice meta = config.getMeta();
            if (meta != null && meta.getDiskList().size() > 1) {
                if (meta.getChildren() != null && meta.getChildren().get(0) != null && meta.getChildren().get(0).getDevName().startsWith(Pool.RedundancyType.IFLASHZ.getIflashValue())) {
                    zpool_props.put("mcopies", "1");
                } else {
                    zpool_props.put("mcopies", "2");
                }
            }
        }
        if (pool.isAllssdHybrid()) {
            zpool_props.put("mincache_pct", "0");
        }

        if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR || (pool.getRedundancyType() != null && pool.getRedundancyType().startsWith("mirror"))) {
            if (mirrorMcmap.equals("on")) {
                zpool_props.put("mcmap", "on");
            } else {
                zpool_props.put("mcmap", "off");
            }
        }

        if (pool.getRedundancyType() != null && pool.getRedundancyType().startsWith("raidz")) {
            if (iraid.equals("off")) {
                zpool_props.put("iraid", "off");
            } else {
                zpool_props.put("iraid", "on");
            }
        }

        if (haSupported()) {
            zpool_props.put("cachefile", "none");
        }

        ZFSPool zfsPool = null;
        try {
            zfsPool = libzfs.createPool(poolName, conf, zpool_props, force, dryrun);
        } catch (ZFSException ze) {
            throw new ZebiException(ze.getMessage());
        } finally {
            if (zfsPool != null) {
                zfsPool.dispose();
            }
        }
        if (!dryrun) {
            savePool(pool);
            // Create containers and mount
            Map<String, String> pMap = new HashMap<String, String>();
            pMap.put("compression", "on");
            ZFSFileSystem localProjectContainer = (ZFSFileSystem) libzfs.create(poolName + "/" + "Local", ZFSType.FILESYSTEM, pMap);
            ZFSFileSystem replicaProjectContainer = (ZFSFileSystem) libzfs.create(poolName + "/" + "Replica", ZFSType.FILESYSTEM, pMap);
            ZFSFileSystem systemDataContainer = (ZFSFileSystem) libzfs.create(poolName + "/" + "System", ZFSType.FILESYSTEM, pMap);

            localProjectContainer.mount();
            replicaProjectContainer.mount();
            systemDataContainer.mount();

            localProjectContainer.dispose();
            replicaProjectContainer.dispose();
            systemDataContainer.dispose();

            try {
                // Create rrdFileStore directory
                new File("/" + poolName + "/" + "rrdFileStore").mkdir();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
            try {
                // Create SUNW.nfs directory
                new File("/" + poolName + "/" + "System" + "/SUNW.nfs").mkdir();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    @RemotingInclude
    @Secured("method#data#create#all")
    public synchronized void createPool(Pool pool, boolean force, String preferredNode, String preferredIp, String preferredMask) {
        createPool(pool, force, preferredNode, preferredIp, preferredMask, true);
    }


    /*
     * Creates a pool:
     * 1.Unless it is an iflash pool, partitions the disks, running ZFS create --dry-run first when not forced.
     * 2.Creates ZFS pool.
     * 3.Adds pool resource to one of the cluster nodes.
     * When a preferred node is set, the pool gets sync=always and its
     * Replica dataset gets sync=standard.
     */
    @Secured("method#data#create#all")
    private synchronized void createPool(Pool pool, boolean force, String preferredNode, String preferredIp, String preferredMask,
                                         boolean notify) {

        // Generate a unique job Id
        String jobId = UUID.randomUUID().toString();
        String errorMessage = "Pool cannot be created. ";

        // Enable SED if this is a SED Pool
        enableEncryptionIfSED(pool, errorMessage, null);

        PoolConfig poolConfig = pool.getPoolConfig();
        // A null config makes the whole call a no-op: nothing is created, audited or notified.
        if (poolConfig != null) {

            // Iflash pools skip both the dry run and partitioning.
            if (!pool.isIflashPool()) {
                if (!force) {
                    boolean needPartition = false;
                    // This choice of META for all-SSD hybrid pools and RW otherwise must agree
                    // with the vdev type that partitionDisks uses.
                    if (pool.isAllssdHybrid()) {
                        needPartition = poolConfig.getMeta() != null
                                && poolConfig.getMeta().getChildren() != null;
                    } else {
                        needPartition = poolConfig.getRw() != null
                                && poolConfig.getRw().getChildren() != null;
                    }

                    // The dry run happens before partitionDisks, so a dry run that throws stops
                    // creation before any disk is repartitioned. With force set, there is no dry
                    // run, but disks are still partitioned.
                    if (needPartition) {
                        boolean dryrun = true;

                        // --dryrun pool creation.
                        String conf = poolConfig.getConfigString(dryrun, true, pool.isAllssdHybrid(), pool.isIflashPool());
                        createPool(pool, conf, force, dryrun);
                    }
                }

                partitionDisks(poolConfig, pool.isAllssdHybrid());
            }

            // if HA is supported and no node is assigned, pick a preferred node
            if (haSupported() && StringUtil.isEmpty(preferredNode)) {
                preferredNode = getPreferredNodeToAddPool(pool.getPoolName(), true);
            }

            // Runs before the pool exists. An empty preferredNode adds no mapping.
            updatePoolToResourceGroupMap(pool.getPoolName(), preferredNode);

            PoolResource poolResource = poolResourceService.getPoolResource(pool.getPoolName());
            try {
                // Paired with finishCreatingPool in the finally block, so the creating state is
                // cleared even when creation or the HA steps throw.
                poolResource.startCreatingPool();

                String conf = poolConfig.getConfigString(false, true, pool.isAllssdHybrid(), pool.isIflashPool());
                createPool(pool, conf, force, false);

                // HA
                if (!StringUtil.isEmpty(preferredNode)) {
                    // Failing to set sync properties is only logged. The cluster resource is still
                    // added.
                    try {
                        // set pool sync to always
                        setDatasetProperty(pool.getPoolName(), "sync", "always");
                        // set replica dataset sync to standard
                        setDatasetProperty(pool.getPoolName() + "/" + "Replica", "sync", "standard");
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                    // add pool resource
                    Pool newPool = getPool(pool);
                    clusterService.addPoolResource(newPool.getGuid(), newPool.getPoolName(), preferredNode,
                            preferredIp, preferredMask);
                    
                    // configure NVL partition if supported
                    if (nvlService.nvlSupported()) {
                        String poolRGName = clusterService.getResourceGroupNameByPool(newPool.getPoolName());
                        nvlService.configureNVLPartition(newPool, poolRGName, "create", "none");
                    }
                }
            } finally {
                poolResource.finishCreatingPool();
            }
            // Reached only if creation did not throw, so a failed creation is never audited.
            poolResourceService.addAuditPoolToController(pool.getPoolName(), PoolEventTypeIF.POOL_CREATED.name());

            // If notifications should be sent out about pool creation
            if (notify) {
                // Notify pool creation
                notifyPoolCreation(pool, jobId, "");
            }
        }
    }

    private void notifyPoolCreation(Pool pool, String jobId, String diskLabelClearMsg) {
        // Every failure is logged at debug level and swallowed, so a notification problem never
        // fails the pool creation.
        try {
            ZfsObjectSpaceInfo poolSpaceInfo;

            // Get Pool Space Info
            if (pool.getSpaceInfo() == null) {
                // A pool imported on this node is read locally; otherwise its space info is
                // fetched from the peer node.
                if (isPoolImported(pool.getPoolName())){
                    poolSpaceInfo = getPoolSpaceInfo(pool);
                } else {
                    poolSpaceInfo = serviceManager.getPeerService(IPoolService.class).getPoolSpaceInfo(pool);
                }

            } else {
                poolSpaceInfo= pool.getSpaceInfo();
            }

            // Create use stats
            PoolUsageStat poolUsageStat = UsageReportUtil.createPoolUsageStat(pool, poolSpaceInfo);
            PoolEventDataIF poolEventDataIF = new PoolEventDataIF(poolUsageStat);

            // Add resource group label
            String poolName = poolUsageStat.getPoolName();
            poolEventDataIF.setResourceGroupName(clusterService.getResourceGroupLabelByPool(poolName));

            // Create event general data
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put("<pool_name>", poolName);
            EventGeneralData eventGeneralData =
                    new EventGeneralData(jobId, poolName, "Pool-Service", eventDescriptionParameters);

            //Set pool created event
            PoolEventTypeIF poolEventTypeIF = PoolEventTypeIF.POOL_CREATED;

            //Add Disk Label Clear Status Message
            if (!StringUtil.isEmpty(diskLabelClearMsg)) {
                poolEventDataIF.setDiskLabelClearStatusMsg(diskLabelClearMsg);
            }

            //Send event
            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

            // SED events for pool creation
            sendSEDEvent("Pool '" + poolName + "' created");

        } catch (Exception e) {
            logger.debug("Unable to notify pool creation for pool {}. Reason:{}", pool.getPoolName(), e);
        }
    }

    private void partitionDisks(PoolConfig config, boolean allssdHybridPool) {
        // An empty disk list partitions nothing.
        List<Disk> diskList = allssdHybridPool ? config.getDisks(VDevType.META) : config.getDisks(VDevType.RW);
        for (Disk disk : diskList) {
            diskService.partitionRWDisk(disk.getAlias());
        }
    }

    /**
     * An entry is added only for groups named "defaultResourceGroup..." whose preferred node
     * matches, ignoring case. A null or empty preferredNode matches nothing. If several groups
     * match, the last one iterated wins, and HashMap order is unspecified.
     */
    private void updatePoolToResourceGroupMap(String poolName, String preferredNode) {
        HashMap<String, ResourceGroup> resourceGroupMap = resourceDao.getResourceGroupMap();
        for (ResourceGroup rg : resourceGroupMap.values()) {
            if (rg.getGroupName().startsWith("defaultResourceGroup")
                    && rg.getPreferredNode().equalsIgnoreCase(preferredNode)) {
                poolToResourceGroupMap.put(poolName, rg.getGroupName());
            }
        }
    }
    /*
     * Destroys the pool and pool resources, unless migration or sync
     * replication jobs are active on the pool.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#delete")
    public void destroyPool(Pool pool, boolean force) {
        // Migration is checked before sync replication, so when both are active the migration
        // error code is the one reported.
        if (migrationService.checkIfMigrationIsActiveOnPool(pool)) {
            throw new ZebiException("There are active migration jobs running. Please " +
            		"abort the migration jobs before deleting the pool.", 
            		ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS);
        }

        if (syncReplicationService.checkIfSyncReplicationIsActiveOnPool(pool)) {
            throw new ZebiException("There are active sync replication jobs running. Please " +
            		"delete the sync replication jobs before deleting the pool.",
            		ZebiErrorCode.EZEBI_SYNCREP_IN_PROGRESS);
        }

        // Unlike deletePoolOps, the caller's force flag is passed through here.
        deleteService.deletePool(pool, force, "Pool-Service");
    }

    /*
     * Destroys the pool and pool resources.
     * 1.Removes pool resource.
     * 2.Destroys pool.
     * 3.Clears disk labels on hard delete.
     */
    private void deletePoolOps(Pool pool, boolean hardDelete) {
        if (migrationService.checkIfMigrationIsActiveOnPool(pool)) {
            throw new ZebiException("There are active migration jobs running. Please " +
                    "abort the migration jobs before deleting the pool.", 
                    ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS);
        }

        if (syncReplicationService.checkIfSyncReplicationIsActiveOnPool(pool)) {
            throw new ZebiException("There are active sync replication jobs running. Please " +
                    "delete the sync replication jobs before deleting the pool.", 
                    ZebiErrorCode.EZEBI_SYNCREP_IN_PROGRESS);
        }

        // Force is always true here. Disk labels are cleared only after the delete returns, and
        // only for a hard delete.
        deleteService.deletePool(pool, true, "Pool-Service");
        if (hardDelete) {
            clearExportedPoolDiskLabels(pool);
        }
    }

    /**
     * Destroys the pool and pool resources.
     *
     * @param pool
     * @param hardDelete
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#delete")
    public void deletePool(Pool pool, boolean hardDelete) {
        //Check if user has root privilege
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);

        deletePoolOps(pool, hardDelete);
    }


    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#delete")
    public void deletePool(Pool pool, boolean hardDelete, String verificationCode) {

        //Check if user has root privilege
        String username = authService.getLoggedInUserName();
        userAccountService.isUserWithoutRootPrivilege(username);

        //Validate verification code
        authService.validate2FAVerificationCode(username, verificationCode, false);

        deletePoolOps(pool, hardDelete);
    }

    /*
     * 1.Stop all the pool resources.
     * 2.Exports pool.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#delete", "method#ha#update"})
    public void exportPool(Pool pool, boolean force, boolean extremeForce) {

        boolean keepView = false;
        boolean checkHA = true;
        // -1 means the NVL partition was not detached. Reattaching is attempted only when the
        // detach returned 0, so a detach that threw or failed is never followed by an attach.
        int nvlResult = -1;
        String poolName = pool.getPoolName();
        String poolRGName = "";

        if (migrationService.checkIfMigrationIsActiveOnPool(pool)) {
            throw new ZebiException("There are active migration jobs running. Please abort the migration jobs before exporting the pool.",
            		ZebiErrorCode.EZEBI_MIGRATION_IN_PROGRESS);
        }

        if (syncReplicationService.checkIfSyncReplicationIsActiveOnPool(pool)) {
            throw new ZebiException("There are active sync replication jobs running. Please delete the sync replication jobs before exporting the pool.",
            		ZebiErrorCode.EZEBI_SYNCREP_IN_PROGRESS);
        }

        try {
            // detach NVL partition if NVL supported
            if (nvlService.nvlSupported()) {
                try {
                    poolRGName = clusterService.getResourceGroupNameByPool(poolName);
                    nvlResult = nvlService.configureNVLPartition(pool, poolRGName, "export", "detach");
                } catch (Exception ex) {
                    logger.error("Failed to configure NVL partition during Pool Export : {}", ex.getMessage());
                }
            }

            exportPool(pool, force, extremeForce, checkHA, keepView);
            if (nvlService.nvlSupported()) {
                // attach NVL partition if NVL supported
                if (nvlResult == 0) {
                    // A successful export also reattaches a partition that was detached.
                    nvlResult = nvlService.configureNVLPartition(pool, poolRGName, "export", "attach");
                }
            }
        } catch (Exception e) {
            if (nvlService.nvlSupported()) {
                // attach NVL partition if NVL supported
                if (nvlResult == 0) {
                    nvlService.configureNVLPartition(pool, poolRGName, "export", "attach");
                }
            }
            throw e;
        }
        // The exported event is sent only when the export did not throw.
        createAndSendPoolEvent(pool, PoolEventTypeIF.POOL_EXPORTED);
    }

    /**
     * Public entry that lets the caller bypass the HA check and keep STMF views. It runs no
     * migration or sync replication checks and does no NVL handling.
     */
    @Secured({"object#data#delete", "method#ha#update"})
    public void exportPool(Pool pool, boolean force, boolean extremeForce, boolean checkHA, boolean keepView) {
        try {
            String poolName = pool.getPoolName();
            String rsoperation = PoolEventTypeIF.POOL_EXPORT_IN_PROGRESS.name();

            // A pool DTO whose cachefile is the HA plugin name is cluster-managed. Its cluster
            // resource is removed instead of exporting it through libzfs, and the method returns
            // before any pool lookup. The finally block still refreshes the disk cache.
            if (HA_PLUGIN_NAME.equals(pool.getCachefile())) {
                haService.removePoolResource(true, "pool_" + poolName, poolName, rsoperation);
                return;
            }

            ZFSPool zfsPool = libzfs.getPoolCanFail(poolName);
            // When the pool is not found, nothing is exported and no event is sent; only the disk
            // cache is refreshed.
            if (zfsPool != null) {
                if (checkHA) {
                    String cachefile = zfsPool.getProperty(zpool_prop_t.ZPOOL_PROP_CACHEFILE);
                    // Here the live pool property is matched with contains, not equals. checkHA =
                    // false skips this test and forces a local export.
                    if (cachefile != null && cachefile.contains(HA_PLUGIN_NAME)) {
                        haService.removePoolResource(true, "pool_" + poolName, poolName, rsoperation);
                        // Disposed here because the early return skips the dispose after the retry
                        // loop.
                        zfsPool.dispose();
                        return;
                    }
                }
                
                PoolResource poolResource = getPoolResource(poolName);
                
                // Captures force and extremeForce. exportPoolResources runs this callback, so
                // every retry re-runs it.
                PoolResourceCallback actions = new PoolResourceCallback(rsoperation) {
                    @Override
                    public void callback() {
            		logger.debug("try to export pool {}", poolName);
                        zfsPool.export(force, extremeForce);
                    }
                };

                // retry the export up to 20 times, one second apart
                synchronized (poolResource) {
		    // The loop runs for i = 0..20, which is 21 attempts in all: the first try plus 20
		    // retries, with up to 20 one-second sleeps in between. Only a ZFSException is retried.
		    // On the last attempt (i == 20) it is rethrown, and any other exception leaves at
		    // once.
		    for (int i = 0; i <= 20; i++) {
                    	try {
			    poolResource.exportPoolResources(keepView, actions);
			    break;
                    	} catch (ZFSException ze) {
		    	    if (i < 20) {
				logger.debug("Failed to export pool {}, sleep 1 second and try again...", poolName);
				try {
				    Thread.sleep(1000);
				} catch (Exception e) {
				    logger.error(e.getMessage(), e);
				}
			    } else {
				throw ze;
			    }
                    	}
		    }
                }
                zfsPool.dispose();
                notifyPoolRemoved(poolName, PoolEventTypeIF.POOL_EXPORTED.name());
            }
        } finally {
            refreshDiskCache();
        }
    }

    @Deprecated
    public void importPool(String poolId, String poolName, String preferredNode) {
        // preferredNode is ignored.
        importPool(poolId, poolName);
    }

    /*
     * 1.If HA is supported, adds the pool as a cluster resource.
     * 2.Else imports the pool, imports its LUs, configures default targets,
     *   rebuilds STMF views and refreshes dsCache.
     * 3.Configures the NVL partition if NVL is supported.
     */
    @Override
    @RemotingInclude
    @Secured("method#data#create")
    public void importPool(String poolId, String poolName) {
        try {
            // throw exception if encryption key file import required
            if (libDiskEncryption.isKeyImportRequired()) {
                throw new ZebiException("Pool import failed. First import the encryption key file in order to proceed.");
            }
            
            // In HA mode the pool is only registered with the cluster here; LU import and view
            // rebuild happen only on the local path.
            if (haSupported()) {
                // if ha is supported, get the default preferred node
                String preferredNode = getPreferredNodeToAddPool(poolName, false);
                clusterService.addPoolResource(poolId, poolName, preferredNode, "", "");
                createAndSendPoolEvent(poolName, PoolEventTypeIF.POOL_IMPORTED);
            } else {

                ZFSPool zfsPool = libzfs.importPool(poolId, poolName);
                // A null result skips the import steps and the event, without error.
                if (zfsPool != null) {
                    // LUs are imported before performPostImportActions rebuilds their STMF views.
                    importLuByPool(poolName);
                    notifyPoolAdded(poolName, PoolEventTypeIF.POOL_IMPORTED.name());
                    performPostImportActions(poolName);
                    createAndSendPoolEvent(new Pool(zfsPool), PoolEventTypeIF.POOL_IMPORTED);
                    // Disposed before the post-HA step, which looks the pool up again by name.
                    zfsPool.dispose();
                    performPostHaResourceAddActions(poolName);
                }
            }

            refreshDiskCache();

            // configure NVL partition if NVL supported
            Pool nvlPool = null;
            // NVL is configured only if the pool appears in the HA pool list. Names are matched
            // ignoring case.
            for (Pool poolItr : getHAPoolList()) {
                if (poolName.equalsIgnoreCase(poolItr.getPoolName())) {
                    nvlPool = poolItr;
                    break;
                }
            }
            if (nvlService.nvlSupported() && (null != nvlPool)) {
                String poolRGName = clusterService.getResourceGroupNameByPool(poolName);
                nvlService.configureNVLPartition(nvlPool, poolRGName, "import", "none");
            }

        } finally {
            // Also runs when the import throws. The earlier refresh happens before the HA pool
            // list is read.
            refreshDiskCache();
        }
    }

    public void performPostImportActions(String pool) {
        // A pool that cannot be found makes this a no-op.
        if (findPool(pool) != null) {
            configureDefaultTargets(pool);
            rebuildStmfViews(pool);
            dsNameCacheManager.buildCache();
            String rsoperation = PoolEventTypeIF.POOL_IMPORT_IN_PROGRESS.name();
			auditConfigService.notifyAuditOnPoolImport(pool, rsoperation);
        }
    }

    public void performPostHaResourceAddActions(String pool) {
        if (findPool(pool) != null) {
            String rsoperation = HAEventTypeIF.HA_RESOURCE_ADDED.name();
            auditConfigService.notifyAuditOnPoolImport(pool, rsoperation);
        }
    }

    private void importLuByPool(String poolName) {
        ZFSObject zfsObject = null;
        try {
            // Only volumes under "<pool>/Local" are imported.
            zfsObject = libzfs.open(poolName + "/Local");
            List<ZFSVolume> allLocalVols = zfsObject.descendantsWithoutSnap(ZFSVolume.class);
            for (ZFSVolume vol : allLocalVols) {
                try {
                    String dataFileName = vol.getDataFileName();
                    logger.debug("lu:{} found", dataFileName);
                    LibStmf.importLu(dataFileName);
                    logger.debug("lu:{} imported", dataFileName);

                } catch (Exception ex) {
                    // log and continue with the next volume
                    logger.error(ex.getMessage());
                } finally {
                    vol.dispose();
                }
            }
        } catch (Exception e) {
            // Only a failure to open or list the datasets aborts the import.
            throw new ZebiException("Unable to import luns of pool " + poolName, e);
        } finally {
            if (zfsObject != null) {
                zfsObject.dispose();
            }
        }

    }

    public void rebuildStmfViews(String poolName) {
        PoolResource poolResource = getPoolResource(poolName);
        poolResource.getDataSource();
        ZFSPool zfsPool = libzfs.getPoolCanFail(poolName);
        // A missing or UNAVAIL pool is treated as an error; views are not rebuilt.
        if (zfsPool != null && !zfsPool.getState().equals(PoolState.POOL_STATE_UNAVAIL.state)) {
            ZFSObject zfsObject = null;
            try {
		boolean updateCCR = false;
                zfsObject = libzfs.open(zfsPool.getName());
                List<ZFSVolume> allVols = zfsObject.descendantsWithoutSnap(ZFSVolume.class);
                for (ZFSVolume vol : allVols) {
                    try {
                        volumeService.rebuildViewsForZVol(vol);
            		// After the first LU that needs it, no more LUs are checked. CCR is updated
            		// once after the loop, not per volume.
            		if (!updateCCR) {
            			updateCCR = BaseStmfService.checkIfUpdateCCRNeededForLu(vol.getLuName());
            		}
                    } catch (Exception e) {
                        // A failed volume is logged and skipped; the rest are still rebuilt.
                        logger.error("Failed rebuild views for volume {}. Err: {}", vol.getName(), e.getMessage());
                    } finally {
                        vol.dispose();
                    }
                }
		if (updateCCR) {
            		baseSTMFService.updateCCR();
		}
            } catch (Exception e) {
                // Failures while opening, listing or updating CCR are all reported with this
                // message.
                throw new ZebiException("Unable to open pool " + poolName + " for rebuilding iSCSI/FC bindings");
            } finally {
                if (zfsObject != null) {
                    zfsObject.dispose();
                }
                zfsPool.dispose();
            }
        } else {
            if (zfsPool != null) {
                zfsPool.dispose();
            }
            throw new ZebiException("Get pool (including fail) " + poolName + " for rebuilding iSCSI/FC bindings");
        }

    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#update_property")
    public void savePool(Pool pool) {
        // getPool, unlike getPoolCanFail, is followed by a null check that throws.
        ZFSPool zfsPool = libzfs.getPool(pool.getPoolName());

        // Pool properties are set one by one by name.
        if (zfsPool == null) {
            throw new ZebiException("Unable to create pool " + pool.getPoolName());
        } else {
            // Properties are written one at a time, so if a later write throws, the earlier ones
            // stay set.
            zfsPool.setProperty("autoreplace", pool.getAutoreplace());
            zfsPool.setProperty("autoexpand", pool.getAutoexpand());
            zfsPool.setProperty("dedupditto", pool.getDedupditto());
            zfsPool.setProperty("failmode", pool.getFailmode());
            zfsPool.setProperty("mchecksum", pool.getMchecksum());
            saveGeneralPropertiesOfPool(pool);
            zfsPool.dispose();
        }
    }

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool upgradePool(Pool pool) {
		ZFSPool zfsPool = null;
		String poolVersion = null;
		String poolName = pool.getPoolName();
		try {
			zfsPool = libzfs.getPool(poolName);
			long currentVersion = zfsPool.getLongProperty(zpool_prop_t.ZPOOL_PROP_VERSION);
			long newPoolVersion = zfsPool.getSpaVersion();
			// The upgrade runs only when the on-disk version is below the supported SPA version.
			// Otherwise no upgrade or event happens, and the refreshed pool is returned.
			boolean poolUgradeNeeded = currentVersion < newPoolVersion;
			if(poolUgradeNeeded) {
				// The two system pools skip HA cache removal. A failed removal is only logged, and
				// the upgrade still proceeds.
				if (!(poolName.equals("ZebiSystem") || poolName.equals("ZebiVarPool"))) {
					// Remove the HA cached pool config.
					String command = "rmHAPoolCache " + poolName;
					int exitStatus = commandExecutor.executeCBCommand(command, "ha.sh");
					if (exitStatus == 0) {
						logger.debug("HA cached pool config is removed successfully for pool: {}.", poolName);
					} else {
						logger.error("Failed to remove HA cached pool config for pool: " + poolName + ". Exited with status '" + exitStatus + "'.");
					}
				}
				zfsPool.upgrade();
				poolVersion = String.valueOf(newPoolVersion);
				// Event failures are only logged, so a completed upgrade is not reported as
				// failed.
				try {
					Map<String, String> eventDescriptionParameters =  new HashMap<String, String>();
					eventDescriptionParameters.put("<version>", String.valueOf(poolVersion)); 
					createAndSendPoolEvent(pool, PoolEventTypeIF.POOL_UPGRADED, eventDescriptionParameters);
				}
				catch (Exception e) {
					logger.error("Error in sending pool upgrade event for pool: " + pool.getPoolName());
				}
			}
		} catch (Exception e) {
			// poolVersion is set only after upgrade() returns, so an earlier failure reports the
			// version as null.
			throw new ZebiException("Unable to upgrade pool to version "
					+ poolVersion);
		} finally {
			if (zfsPool != null) zfsPool.dispose();
		}
		// Reads the pool again after the handle has been disposed, so the returned state reflects
		// the upgrade.
		return getPool(pool);
	}

	@Override
	@AutoForward
	@Secured("object#data#read")
	@RemotingInclude
	public void scanPool(Pool pool, int type) {
		ZFSPool zfsPool = null;
		try {
			zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
			zfsPool.scan(pool_scan_func_t.fromCode(type));
		} catch (Exception e) {
			// Type 1 is reported as a failure to start scanning; any other type is reported as a
			// failure to stop.
			if (type == 1) {
				throw new ZebiException("Unable to start scanning pool "
						+ pool.getPoolName());
			} else {
				throw new ZebiException("Unable to stop scanning pool "
						+ pool.getPoolName());
			}
		} finally {
			if (zfsPool != null) zfsPool.dispose();
		}
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool clearPoolError(Pool pool, String device, boolean force, boolean extremeForce) {
		ZFSPool zfsPool = null;
		try {
			zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
			zfsPool.clear(device,force,extremeForce);
		} catch (Exception e) {
			throw new ZebiException("Unable to clear error counts in pool "
					+ pool.getPoolName());
		}
		finally {
			if (zfsPool != null) zfsPool.dispose();
		}
		return getPool(pool);
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool onlineDisk(Pool pool, String device, boolean expandable) {
		ZFSPool zfsPool = null;
		try {
			// Each event gets a fresh random identifier.
			String uuid = UUID.randomUUID().toString();
			zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
			zfsPool.onlineVdev(device, expandable);

			DiskEventData diskEventData = new DiskEventData(device);

			//set the disk into DiskEventData
			Disk diskObj = diskService.findDiskByAlias(device, true);
			if(null != diskObj){
				diskEventData.setDisk(diskObj);
			}

			Map<String, String> eventDescriptionParameters =  new HashMap<String, String>();
			eventDescriptionParameters.put("<disk_name>", device);

			EventGeneralData eventGeneralData = new EventGeneralData(uuid, device, 
					"Pool-Service", eventDescriptionParameters);

			DiskEventTypeIF diskEventTypeIF = DiskEventTypeIF.DISK_IS_ONLINE;

			// An exception here is caught below and reported as an online failure, even though
			// onlineVdev has already run.
			eventCreatorIF.createAndSendEvent(DiskEventIF.class, diskEventTypeIF, eventGeneralData, diskEventData);
			return getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to set disk " + device
			+ " online, belongs to pool "
			+ pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			// The disk cache is cleared on every path, whether the operation succeeded or failed.
			refreshDiskCache();
		}
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool offlineDisk(Pool pool, String disk) {
		ZFSPool zfsPool = null;
		try {
			String uuid = UUID.randomUUID().toString();
			zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
			zfsPool.offlineVdev(disk);

			DiskEventData diskEventData = new DiskEventData(disk);

			//set the disk into DiskEventData
			Disk diskObj = diskService.findDiskByAlias(disk, true);
			if(null != diskObj){
				diskEventData.setDisk(diskObj);
			}

			Map<String, String> eventDescriptionParameters =  new HashMap<String, String>();
			eventDescriptionParameters.put("<disk_name>", disk);

			EventGeneralData eventGeneralData = new EventGeneralData(uuid, disk, 
					"Pool-Service", eventDescriptionParameters);

			DiskEventTypeIF diskEventTypeIF = DiskEventTypeIF.DISK_GONE_OFFLINE;

			eventCreatorIF.createAndSendEvent(DiskEventIF.class, diskEventTypeIF, eventGeneralData, diskEventData);
			return getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to set disk " + disk
			+ " offline, belongs to pool "
			+ pool.getPoolName());
		} finally {
			if (zfsPool != null)
				zfsPool.dispose();
			refreshDiskCache();
		}
	}

	@Override
	@AutoForward
	@Secured({"object#data#update_property#all"})
	@RemotingInclude
	public Pool replaceDisk(Pool pool, String oldDisk, String newDisk,
			boolean force) {
		String errorMessage = "Disk " + oldDisk + " can't be replaced with " + newDisk + ". ";
		ZFSPool zfsPool = null;
		try {
			String uuid = UUID.randomUUID().toString();
			ArrayList<String> inputDisks = new ArrayList<>();
			inputDisks.add(newDisk);

			// Only the new disk is authorized and has its labels cleared, and both happen before
			// replaceVdev touches the pool.
			enableEncryptionIfSED(pool, errorMessage, inputDisks);
			clearDiskLabels(new HashSet<>(inputDisks));

			zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
			zfsPool.replaceVdev(oldDisk, newDisk, force);
			if(diskService.isHAAppliance()) {
				if(haSupported()) {
					List<QuorumStatus> quorumStatusList = clusterService.getQuorumStatusList();
					for (QuorumStatus quorumStatus : quorumStatusList) {
						String quorumAlias = quorumStatus.getAlias();
						// Quorum disks are reset only when the replaced disk is one of them.
						// Aliases are compared case-insensitively, and the reset happens at most
						// once.
						if(oldDisk.equalsIgnoreCase(quorumAlias)) {
							clusterService.resetQuorumDisks();
							break;
						}
					}
				}
			}

			DiskEventData diskEventData = new DiskEventData(newDisk);

			//set the new disk into DiskEventData
			Disk newDiskObj = diskService.findDiskByAlias(newDisk, true);
			// When no disk matches the alias, the event is still sent, just without the Disk
			// object.
			if(null != newDiskObj){
				diskEventData.setNewDisk(newDiskObj);
			}

			//set the old disk into DiskEventData
			Disk oldDiskObj = diskService.findDiskByAlias(oldDisk, true);
			if(null != oldDiskObj){
				diskEventData.setDisk(oldDiskObj);
			}

			Map<String, String> eventDescriptionParameters =  new HashMap<String, String>();
			eventDescriptionParameters.put("<old_disk>", oldDisk);
			eventDescriptionParameters.put("<new_disk>", newDisk);
			eventDescriptionParameters.put("<pool_name>", pool.getPoolName());

			EventGeneralData eventGeneralData = new EventGeneralData(uuid, newDisk, 
					"Pool-Service", eventDescriptionParameters);

			DiskEventTypeIF diskEventTypeIF = DiskEventTypeIF.POOL_DISK_REPLACED;

			eventCreatorIF.createAndSendEvent(DiskEventIF.class, diskEventTypeIF, eventGeneralData, diskEventData);
			sendSEDEvent("Disk '"+oldDisk+"' is replaced with '"+newDisk+"' in pool '"+pool.getPoolName()+"'");
			return getPool(pool);
		} catch (ZFSException ze) {
			throw new ZebiException(ze.getMessage());
		}  catch (ZebiException ze) {
			throw ze;
		} catch (Exception e) {
			throw new ZebiException("Unable to replace disk " + oldDisk
					+ " with " + newDisk + " in pool "
					+ pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}

	/**
	 * Returns the device name of the first child of type "disk". Returns null when vdevice or its
	 * children are null, or when no child is a disk.
	 */
	protected String getStandaloneLogDisk(VDevice vdevice) {
		if (vdevice != null) {
			if (vdevice.getChildren() != null) {
				for (VDevice child : vdevice.getChildren()) {
					if (child.getType() != null && child.getType().equals("disk")) {
						return child.getDevName();
					}
				}
			}
		}
		return null;
	}

	@Override
	@AutoForward
	@Secured({"object#data#update_property#all"})
	@RemotingInclude
	public Pool addDisks(Pool pool, boolean force, boolean poolExpanded) {
		 return addDisks(pool, force, poolExpanded, true);
	}

	/**
	 * Adds the disks of the pool config to the pool. If a standalone log device
	 * exists and a single rw disk is added, every partitioned rw disk is attached
	 * to the existing log device.
	 */
	public Pool addDisks(Pool pool, boolean force, boolean poolExpanded, boolean isRemoteCall) {
		String errorMessage = "Disks cannot be added to pool. ";
		ZFSPool zfsPool = null;
		String config = "";
		try {
			// A null disk list authorizes every disk in the pool config. This runs before the pool
			// is opened, so an authorization failure leaves the pool untouched.
			enableEncryptionIfSED(pool, errorMessage, null);
			zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
			PoolConfig poolConfig = pool.getPoolConfig();
			if (poolConfig != null) {
				boolean attachLogDisks = false;
				// Disk labels are cleared only when isRemoteCall is true. The public
				// three-argument overload always passes true.
				if(isRemoteCall) {
					Set<String> diskNames = new HashSet<>(pool.getPoolConfig().getAllPoolDisksNames());
					clearDiskLabels(diskNames);
				}
				// iflash pools are never partitioned or attached to a log device.
				if (!pool.isIflashPool()) {
					boolean needPartition = false;
					// Hybrid all-SSD pools partition when the meta vdev has children. All other
					// pools partition when the rw vdev has children.
					if (pool.isAllssdHybrid()) {
						needPartition = poolConfig.getMeta() != null && poolConfig.getMeta().getChildren() != null;
					}
					else {
						needPartition = poolConfig.getRw() != null && poolConfig.getRw().getChildren() != null;
					}
					if (needPartition) {
						partitionDisks(poolConfig, pool.isAllssdHybrid());
						// Partitioned disks are always added with force set, whatever the caller
						// passed, and the same flag is used by attachVdev and addVdev below.
						force = true;
						if (!pool.isAllssdHybrid()) {
							// now attach them to log device, if it exists
							if (poolConfig.getRw().getChildren().size() == 1) {
								// Builds a LOG-type view of the pool's current configuration so
								// the existing log disk can be found.
								VDevice log = new VDevice(zfsPool.getConfig(null), VDevType.LOG);
								String existingLogDisk = getStandaloneLogDisk(log);
								if (existingLogDisk != null) {
									attachLogDisks = true;
									for (VDevice disk : poolConfig.getRw().getChildren()) {
										// Attaches slice s0 of each partitioned rw disk to the
										// existing log disk, not the whole disk.
										zfsPool.attachVdev(existingLogDisk, disk.getDevName() + "s0", force);
									}
								}
							}
						}
					}
				}
				// The second flag is the negation of attachLogDisks: it is false only when the rw
				// disks were already attached to the standalone log device above, and true in
				// every other case.
				config = poolConfig.getConfigString(false, attachLogDisks? false : true, pool.isAllssdHybrid(), pool.isIflashPool()).trim();
				zfsPool.addVdev(config, force);
			}
			sendSEDEvent("Disks are added in pool '"+pool.getPoolName()+"'");
			if (poolExpanded) {
				createAndSendPoolEvent(pool, PoolEventTypeIF.POOL_EXPANDED);	
			}
			return getPool(pool);
		}
		catch (ZFSException ze) {
			// ZebiExceptions from the encryption checks are rethrown unchanged, so the user sees
			// their message. Other failures are logged and replaced with a generic message.
			throw new ZebiException(ze.getMessage(), ze);
		}
		catch (ZebiException ze) {
 			throw ze;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ZebiException("Unable to add disks to pool "
					+ pool.getPoolName());
		}
		finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}

	@Override
	@AutoForward
	@Secured({"object#data#update_property#all"})
	@RemotingInclude
	public Pool attachDisk(Pool pool, String oldDisk, String newDisk,
			boolean force) {
		String errorMessage = "Disk " + newDisk + " cannot be attached for " + oldDisk + ". ";
		ZFSPool zfsPool = null;
		try {
			ArrayList<String> inputDisks = new ArrayList<>();
			inputDisks.add(newDisk);

			enableEncryptionIfSED(pool, errorMessage, inputDisks);

			zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
			zfsPool.attachVdev(oldDisk, newDisk, force);
			sendSEDEvent("Disk '"+newDisk+"' is attached for '"+oldDisk+ "' in pool '"+pool.getPoolName()+"'");
			return getPool(pool);
		} catch (ZFSException ze) {
			throw new ZebiException(ze.getMessage());
		}  catch (ZebiException ze) {
 			throw ze;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ZebiException("Unable to attach disk " + newDisk
					+ " to pool " + pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}

	private void refreshDiskCache() {
		diskService.clearDiskCache();
	}

	/**
	 * This method enables authorization for pool disks. If any exception occurred during the process for reading keys for SED and
	 * importing keys to the disks, an error message will be thrown.
	 * @param pool - Pool input.
	 * @param errorMessage - Used to pass any error message to the user.
	 * @param inputDisks - Used to get only the newly added disks in the given pool.
	 */
	private void enableEncryptionIfSED(Pool pool, String errorMessage, ArrayList<String> inputDisks) {
		// Throws rather than returns when a key import is needed. Pools that are all NVMe, and a
		// null pool, skip this check.
		failIfKeyImportRequired(pool, errorMessage);
		// The pool config is dereferenced here, before any null check in the callers.
		ArrayList<String> allPoolDisksNames = pool.getPoolConfig().getAllPoolDisksNames();
		List<String> failedDisks = Collections.emptyList();
		try {
			if (inputDisks == null) {
				failedDisks = diskService.enableAuthorization(allPoolDisksNames);
			} else {
				failedDisks = diskService.enableAuthorization(inputDisks);
			}
		} catch(ZebiException e) {
			// A ZebiException from authorization keeps its own message, prefixed with the
			// operation's error text.
			throw new ZebiException(errorMessage + e.getMessage());
		} catch (Exception e) {
			// Any other failure gives no partial result, so every disk that was to be authorized
			// is reported as failed.
			if (inputDisks == null) {
				failedDisks = allPoolDisksNames;
			} else {
				failedDisks = inputDisks;
			}
			throw new ZebiException(errorMessage + "Enable authorization failed for the following disks and given disks should be removed in order to "
					+ "complete the operation: " + failedDisks + ". Please contact Administrator.");
		}

		// A non-empty list of failed disks aborts the operation before the pool is modified.
		if (!failedDisks.isEmpty()) {
			throw new ZebiException(errorMessage + "Enable authorization failed for the following disks and given disks should be removed in order to "
					+ "complete the operation: " + failedDisks + ". Please contact Administrator.");
		}
	}

	private void failIfKeyImportRequired(Pool pool, String errorMessage) {
		if (pool != null && !pool.isAllNVMe() && libDiskEncryption.isKeyImportRequired()) {
			ZebiException zebiException = new ZebiException(errorMessage + "Import the key file or secure erase the drives in order to proceed.");
			Map<String, String> extendedData =  new HashMap<String, String>();
			// Marks the exception so that the operation does not continue after it.
			extendedData.put("continueAfterException", "false");
			zebiException.setExtendedData(extendedData);
			throw zebiException;
		}
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool detachDisk(Pool pool, String disk) {
		ZFSPool zfsPool = null;
		try {
			zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
			zfsPool.detachVdev(disk);
			return getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to detach disk " + disk
					+ " from pool " + pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}

	@Override
	@AutoForward
	@Secured("object#data#update_property")
	@RemotingInclude
	public Pool removeDisk(Pool pool, String disk) {
		ZFSPool zfsPool = null;
		try {
			zfsPool = libzfs.getPoolCanFail(pool.getPoolName());
			zfsPool.removeVdev(disk);
			return getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to remove disk " + disk
					+ " from pool " + pool.getPoolName());
		} finally {
			if (zfsPool != null) zfsPool.dispose();
			refreshDiskCache();
		}
	}


	@RemotingInclude
	@Secured("method#data#read")
	public List<Pool> getLightImportablePoolList(boolean includeDestroyed, boolean includeExportedButResourceAvailable) {

		// The system pools are never offered for import.
		String poolNameToExclude[] =  {"ZebiSystem", "ZebiVarPool"};

		String poolIdToExclude[] = new String[0];
		// When exported pools with available resources are excluded, pools held by cluster
		// resources are filtered out by GUID. When they are included, no GUID is excluded, and
		// active pools are skipped in the loop below instead.
		if(!includeExportedButResourceAvailable){

			List<Pool> activePools =  clusterService.getPoolListByResource();
			poolIdToExclude = new String[activePools.size()];
			int i = 0;
			for(Pool pool : activePools){
				poolIdToExclude[i] = pool.getGuid();
				i++;
			}
		}
		ImportablePoolConfig importablePoolConfig = libzfs.getImportablePoolConfigs(includeDestroyed, poolNameToExclude, poolIdToExclude);
		List<PoolConfigWithStatus> zConfigList = importablePoolConfig.getConfigList();
		Pool pool;
		List<Pool> poolList = new ArrayList<Pool>();
		for(PoolConfigWithStatus configWithStatus: zConfigList){
			ZPoolConfig  zpoolConfig = configWithStatus.getZpoolConfig();
			PoolState poolState = zpoolConfig.getPoolState();
			// Active pools are skipped only when includeExportedButResourceAvailable is true,
			// because no GUID filter was applied in that case.
			if(includeExportedButResourceAvailable && poolState == PoolState.POOL_STATE_ACTIVE){
				continue;
			}
			pool = new Pool();
			pool.setPoolName(zpoolConfig.getName());
			pool.setState(poolState.state);
			pool.setFlags(-1);
			pool.setGuid(zpoolConfig.getPoolId());
			poolList.add(pool);
		}

		importablePoolConfig.dispose();

		return poolList;
	}

	/**
	 *  Returns all pools available for import. This API should be called carefully as it requests and builds detailed PoolConfig.
	 * @param includeDestroyed if true, pools that were destroyed are included
	 * @return List<PoolConfig>
	 */
	@RemotingInclude
	@Secured("method#data#read")
	public List<PoolConfig> getImportablePoolConfigList(boolean includeDestroyed) {

		String poolNameToExclude[] =  {"ZebiSystem", "ZebiVarPool"};

		// Every pool held by a cluster resource is always excluded here by GUID.
		List<Pool> activePools =  clusterService.getPoolListByResource();
		String poolIdToExclude[] = new String[activePools.size()];
		int i = 0;
		for(Pool pool : activePools){
			poolIdToExclude[i] = pool.getGuid();
			i++;
		}

		ImportablePoolConfig importablePoolConfig = libzfs.getImportablePoolConfigs(includeDestroyed, poolNameToExclude, poolIdToExclude);
		List<PoolConfigWithStatus> zConfigList = importablePoolConfig.getConfigList();
		List<PoolConfig> poolConfigList = new ArrayList<PoolConfig>();
		// The disk map is built only when at least one importable config exists, avoiding the
		// lookup when the list is empty.
		if(!zConfigList.isEmpty()) {
			HashMap<String, Disk> diskMap = getAllDiskMap();
			for(PoolConfigWithStatus configWithStatus: zConfigList){
				poolConfigList.add(buildPoolConfigFromPoolConfigWithStatus(configWithStatus, diskMap));
			}
		}
		importablePoolConfig.dispose();
		return poolConfigList;
	}

    /**
     * Fills every vdev group from diskMap. Note the PoolConfig constructor takes them in the order
     * data, log, cache, spare, meta, which differs from the build order here.
     */
    private PoolConfig buildPoolConfigFromPoolConfigWithStatus(PoolConfigWithStatus configWithStatus, HashMap<String, Disk> diskMap) {
        ZPoolConfig zpoolConfig = configWithStatus.getZpoolConfig();
        ZPoolStatus zpoolStatus = configWithStatus.getZpoolStatus();
        VDevice data = new VDevice(zpoolConfig, VDevType.DATA);
        populateDiskInfo(data, diskMap);

        VDevice meta = new VDevice(zpoolConfig, VDevType.META);
        populateDiskInfo(meta, diskMap);

        VDevice spare = new VDevice(zpoolConfig, VDevType.SPARE);
        populateDiskInfo(spare, diskMap);

        VDevice cache = new VDevice(zpoolConfig, VDevType.CACHE);
        populateDiskInfo(cache, diskMap);

        VDevice log = new VDevice(zpoolConfig, VDevType.LOG);
        populateDiskInfo(log, diskMap);

        // The import action depends only on the data vdev state and the pool status, not on log,
        // cache, spare or meta devices.
        String action = libzfs.getImportablePoolAction(data.getState(), zpoolStatus);
        return new PoolConfig(zpoolConfig.getName(), zpoolConfig.getPoolState().code, action, data, log, cache, spare, meta, null);
    }

    /**
     * A disk listed under more than one vdev group is returned once.
     */
    private Set<String> getDiskAliasFromConfig(PoolConfigWithStatus configWithStatus, HashMap<String, Disk> diskMap) {
        PoolConfig poolConfig = buildPoolConfigFromPoolConfigWithStatus(configWithStatus, diskMap);
        return getUniqueDiskNames(poolConfig.getAllPoolDisksNames());
    }

    public Set<String> getExportedPoolDiskAlias(String poolName) {
        Set<String> diskNames = new HashSet<String>();
        // Leaves out the system pools and every pool currently active in the cluster, so only
        // exported pools remain.
        final String poolNameToExclude[] = {"ZebiSystem", "ZebiVarPool"};

        List<Pool> activePools = clusterService.getPoolListByResource();
        String poolIdToExclude[] = new String[activePools.size()];
        int i = 0;
        for (Pool actPool: activePools) {
            poolIdToExclude[i] = actPool.getGuid();
            i++;
        }

        // The importable-pool scan and the disk map build run in parallel. A failure in either one
        // becomes a ZebiException, and the executor is shut down in both cases.
        ExecutorService executorService = Executors.newCachedThreadPool();
        ImportablePoolConfig importablePoolConfig = null;
        HashMap<String, Disk> diskMap = null;

        Callable<ImportablePoolConfig> importablePoolConfigWorker = new Callable<ImportablePoolConfig>() {
            public ImportablePoolConfig call() {
                return libzfs.getImportablePoolConfigs(false,poolNameToExclude, poolIdToExclude);
            }
        };

        Callable<HashMap<String, Disk>> diskMapPopulatorWorker = new Callable<HashMap<String, Disk>>() {
            public HashMap<String, Disk> call() {
                // Runs on a pool thread, so the system role is granted on that thread before disks
                // are read.
                authService.grantSystemRole();
                return haService.getAllDiskMap(true, false, false);
            }
        };

        Future<ImportablePoolConfig> importablePoolConfigFuture = executorService.submit(importablePoolConfigWorker);
        Future<HashMap<String, Disk>> diskMapFuture = executorService.submit(diskMapPopulatorWorker);

        try {
            importablePoolConfig = importablePoolConfigFuture.get();
            diskMap = diskMapFuture.get();
        } catch (InterruptedException | ExecutionException e1) {
            logger.error("Unable to get imporatable pool config and diskMap information", e1);
            throw new ZebiException("Unable to get imporatable pool config and diskMap information");
        } finally {
            executorService.shutdown();
        }

        List<PoolConfigWithStatus> zConfigList = importablePoolConfig.getConfigList();
        for (PoolConfigWithStatus configWithStatus: zConfigList) {
            String pName = configWithStatus.getZpoolConfig().getName();
            // "ALL_EXPORTED_POOLS" merges the disks of every importable pool. Any other name takes
            // only the first pool with that name.
            if (poolName.equals("ALL_EXPORTED_POOLS")) {
                diskNames.addAll(getDiskAliasFromConfig(configWithStatus, diskMap));
            } else if (pName.equals(poolName)) {
                diskNames = getDiskAliasFromConfig(configWithStatus, diskMap);
                break;
            }
        }

        importablePoolConfig.dispose();

        return diskNames;
    }

    /**
     * Returns (succeeded, failed) as space-separated alias lists, for example ("c1 c2 ", "c3 ").
     * An empty string means none.
     */
    private Pair<String, String> clearDiskLabels(Set<String> diskNames) {
        String failedDisks = "";
        String succeededDisks = "";
        List<String> nodeKeyList = new ArrayList<String>();

        String nodeKey = diskService.getNodeKeys().toUpperCase();
        if (!StringUtil.isEmpty(nodeKey)){
            // Node keys are '#'-separated and upper-cased. Blank keys leave the list empty, so any
            // key found on a disk counts as foreign.
            nodeKeyList = Arrays.asList(nodeKey.split("#"));
        }
        for (String diskAlias : diskNames) {
            if (!libzfs.clearPoolLabelFromDisk(diskAlias)) {
                failedDisks += diskAlias + " ";
            } else {
                succeededDisks += diskAlias + " ";
            }
            // SCSI3 keys are checked even when clearing the label failed.
            String SCSI3Keys = diskService.getDiskSCSI3Keys(diskAlias);
            if (!StringUtil.isEmpty(SCSI3Keys)) {
                String[] SCSI3KeysArray = SCSI3Keys.split("#");
                for (String scsi3key : SCSI3KeysArray) {
                    // One scrub per disk as soon as any key is not this appliance's. For example,
                    // node keys "A#B" with disk keys "a#C" trigger a scrub because of C.
                    if (!nodeKeyList.contains(scsi3key.toUpperCase())) {
                        diskService.scrubDiskSCSI3Keys(diskAlias);
                        logger.info("Successfully cleared SCSI3 keys label from disks," + diskAlias);
                        break;
                    }
                }
            }
        }

        if (!StringUtil.isEmpty(succeededDisks)) {
            logger.info("Successfully cleared pool label from disks, " + succeededDisks);
        }

        if (!StringUtil.isEmpty(failedDisks)) {
            logger.error("Failed to clear pool label from disks, " + failedDisks);
        }

        return new Pair<String, String>(succeededDisks, failedDisks);
    }

    @Override
    @RemotingInclude
    @Secured("object#data#delete")
    public String clearExportedPoolDiskLabels(Pool pool) {
        String poolName = pool.getPoolName();
        String status = "Success";
        if (poolName != null && !StringUtil.isEmpty(poolName)) {
            Set<String> diskNames = getExportedPoolDiskAlias(poolName);
            if (diskNames.size() == 0) {
                status = "Warning - Unable to purge data from the disks of the pool " + poolName + ", pool may not be available.";
            } else {

                Pair<String, String> result = clearDiskLabels(diskNames);

                if (!StringUtil.isEmpty(result.getSecond())) {
                    // Every disk failed gives an error. Only some failed gives a warning that
                    // lists them.
                    if (StringUtil.isEmpty(result.getFirst())) {
                        status = "Error - Unable to purge data from the disks of the pool " + poolName + ", pool remains exported.";
                    } else {
                        status = "Warning - Unable to purge data from few disks, " + result.getSecond() + " due to internal error.";
                    }
                }

                // The resource group property is dropped once at least one disk was cleared.
                if (!StringUtil.isEmpty(result.getFirst())) {
                     commonInfoService.deleteProperty("resource_group_"+pool.getPoolName());
                }
            }
        }

        return status;
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#read")
    public ZfsObjectSpaceInfo getPoolSpaceInfo(Pool pool) {
        ZFSPool zfsPool = libzfs.getPool(pool.getPoolName());
        ZfsObjectSpaceInfo info = new ZfsObjectSpaceInfo();
        if (zfsPool != null && !(zfsPool.getState()).equals(PoolState.POOL_STATE_UNAVAIL.state)) {
            ZPoolSpaceInfo zpoolSpaceInfo = zfsPool.getZPoolSpaceInfo();
            info.setAllocatedSpace((double)zpoolSpaceInfo.getPostDedup());
            info.setAvailableSpace((double) zpoolSpaceInfo.getAvailable());
            info.setPostCompressionDataSize((double) zpoolSpaceInfo.getPostCompression());
            // Savings are the differences between stages. For example, original 100,
            // post-compression 60 and post-dedup 45 give a compression saving of 40, a dedup
            // saving of 15 and 45 allocated.
            info.setCompressionSaving((double) (zpoolSpaceInfo.getOriginal()-zpoolSpaceInfo.getPostCompression()));
            info.setDedupSaving((double) (zpoolSpaceInfo.getPostCompression()-zpoolSpaceInfo.getPostDedup()));
            info.setAllSnapshotSpace((double) zpoolSpaceInfo.getSnapshot());
            info.setAllDatasetSpace((double) zpoolSpaceInfo.getData());
            info.setAllReservedSpace((double) zpoolSpaceInfo.getReserved());
            info.setTotalMetaSize(String.valueOf(zpoolSpaceInfo.getTotalMeta()));
            info.setAllocatedMetaSize(String.valueOf(zpoolSpaceInfo.getAllocatedMeta()));
            info.setUsedSpace((double)zpoolSpaceInfo.getUsed());
            info.setReclaimableSpace((double)zpoolSpaceInfo.getReclaimable());
            info.setReclaimableMetaSpace((double)zpoolSpaceInfo.getReclaimableMeta());
            info.setTotalSpace((double)zpoolSpaceInfo.getTotal());

    	    info.setReqondisk((double)zpoolSpaceInfo.getReqondisk());
            info.setDeflateRatio((double)zpoolSpaceInfo.getDeflateRatio());
            info.setActualFreeSpace((double)zpoolSpaceInfo.getActualFreeSpace());
            info.setRecompactionPercentage((double)zpoolSpaceInfo.getRecompactionPercentage());
            info.setRunwayUsed((double)zpoolSpaceInfo.getRunwayUsed());
    	    info.setRunwayLength((double) zpoolSpaceInfo.getRunwayLength());
    	    info.setSlop((double) zpoolSpaceInfo.getSlop());
    	    info.setDataRisk((double) zpoolSpaceInfo.getDataRisk());
            info.setSpaceZeroTime((double) zpoolSpaceInfo.getSpaceZeroTime());
    	    info.setCurrentMetaPartitionSize((double) zpoolSpaceInfo.getCurrentMetaPartitionSize());
            info.setMetaCopies((double)zpoolSpaceInfo.getMetaCopies());
            info.setMetaDeflateRatio((double) zpoolSpaceInfo.getMetaDeflateRatio());
    	    info.setMetaFreeSpace((double) zpoolSpaceInfo.getMetaFreeSpace());
            info.setMetaRecompactionPercentage((double)zpoolSpaceInfo.getMetaRecompactionPercentage());
            info.setMetaRunwayUsed((double) zpoolSpaceInfo.getMetaRunwayUsed());
            info.setMetaRunwayLength((double) zpoolSpaceInfo.getMetaRunwayLength());
            info.setMetaSlop((double)zpoolSpaceInfo.getMetaSlop());
    	    info.setMetaRisk((double)zpoolSpaceInfo.getMetaRisk());
            info.setMetaSpaceZeroTime((double) zpoolSpaceInfo.getMetaSpaceZeroTime());
            info.setObjectName(pool.getPoolName());
        }

        // The handle is released for an unavailable pool as well.
        if (zfsPool != null) zfsPool.dispose();

        return info;
    }

    private PoolResource getPoolResource(String poolName) {
        return poolResourceService.getPoolResource(poolName);
    }

    @PostInitialize
    public void startService() {
        try {
            poolCacheRefreshThread = new Thread(new PoolTask());
            poolCacheRefreshThread.start();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // A single daemon thread delivers pool events in the order they were fired and does not
        // keep the JVM alive.
        SelsarioThreadFactory ttf = new SelsarioThreadFactory("Pool-Event-Thread");
        ttf.setDaemon(true);
        poolEventExecutor = Executors.newSingleThreadExecutor(ttf);

        PoolResource rawPoolResource = getPoolResource("ZebiSystem");
        // The returned data source is not used here.
        rawPoolResource.getDataSource();
    }

    @PreDestroy
    public void stopService() {
        // The flag is cleared before the interrupt, so the loop ends once the interrupted sleep
        // returns. shutdownNow drops events still queued.
        if (poolCacheRefreshThread != null) {
            poolCacheRefreshEnabled = false;
            poolCacheRefreshThread.interrupt();
            poolCacheRefreshThread = null;
        }

        if (poolEventExecutor != null) {
            ((ExecutorService)poolEventExecutor).shutdownNow();
            poolEventExecutor = null;
        }
    }

    @Secured("auth#")
    public List<Pool> getCachedPoolList() {
        // Checks without the lock first. It rebuilds only if no list exists yet or a notify method
        // marked it stale, and checks again under the lock so that only one caller rebuilds.
        if (cachedLightPoolList == null || cachedLightPoolListChanged) {
            synchronized (cachedPoolNameSet) {
                if (cachedLightPoolList == null || cachedLightPoolListChanged) {
                    cachedLightPoolList = getLightPoolList();
                    cachedLightPoolListChanged = false;
                }
            }
        }

        return cachedLightPoolList;
    }

    /**
     * Waits 15 seconds on the first pass and 180 seconds after that. Each pass reloads the list
     * and compares it with the announced name set.
     */
    class PoolTask implements Runnable {
        public void run() {
            Thread.currentThread().setName("Pool-Cache-Refresh-Thread");

            boolean firstTime = true;
            authService.grantSystemRole();

            while (poolCacheRefreshEnabled) {
                try {
                    // An interrupt during the sleep is caught below. The loop then checks
                    // poolCacheRefreshEnabled again.
                    if (firstTime)
                        Thread.sleep(15000);
                    else
                        Thread.sleep(180000);

                    logger.debug("Pool Cache refresh start..");
                    HashMap<String, Pool> poolMap = new HashMap<String, Pool>();
                    synchronized (cachedPoolNameSet) {
                        cachedLightPoolList = getLightPoolList();
                        cachedLightPoolListChanged = false;

                        for (Pool pool : cachedLightPoolList) {
                            String poolName = pool.getPoolName();
                            poolMap.put(poolName, pool);

                            // A pool counts as added only once /<poolName> is a directory. Until
                            // then it is retried on each later pass.
                            if (!cachedPoolNameSet.contains(poolName) && (new File("/"+poolName)).isDirectory()) {
                                cachedPoolNameSet.add(poolName);
                                logger.info("Pool {} is added", poolName);
                                fireEvent(new PoolEvent(pool, ServiceEventType.ADDED), poolEventExecutor);
                            }
                        }

                        // Iterating a synchronized set requires holding its lock, which the
                        // enclosing block already does.
                        Iterator<String> iter = cachedPoolNameSet.iterator();

                        while (iter.hasNext()) {
                            String poolName = iter.next();
                            Pool p = poolMap.get(poolName);
                            // Names no longer in the reloaded list are dropped and reported as
                            // DELETED.
                            if (p == null) {
                                iter.remove();
                                logger.info("Pool {} is removed", poolName);
                                p = new Pool();
                                p.setPoolName(poolName);
                                fireEvent(new PoolEvent(p, ServiceEventType.DELETED), poolEventExecutor);
                            }
                        }
                    }
                    logger.debug("Pool cache refresh complete..");
                } catch (InterruptedException ie) {
                    logger.debug(ie.getMessage(), ie);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                firstTime = false;
            }
        }

    }

    /**
     * Does nothing if the pool was never announced. Otherwise it marks the cached list stale so
     * the next getCachedPoolList reloads it.
     */
    public void notifyPoolRemoved(String poolName, String rsoperation) {
        synchronized (cachedPoolNameSet) {
            if (cachedPoolNameSet.contains(poolName)) {
                logger.info("Pool {} is removed", poolName);
                cachedPoolNameSet.remove(poolName);
                cachedLightPoolListChanged = true;
                Pool pool = new Pool();
                pool.setPoolName(poolName);

                poolResourceService.removeAuditPoolFromController(poolName, rsoperation);

                fireEvent(new PoolEvent(pool, ServiceEventType.DELETED), poolEventExecutor);

            }
        }
    }

    /**
     * Announces the pool only if /<poolName>/Local is a directory. An unmounted pool records
     * nothing, and the refresh thread may add it later using its /<poolName> check.
     */
    public void notifyPoolAdded(String poolName, String rsoperation) {
        synchronized (cachedPoolNameSet) {
            if (!cachedPoolNameSet.contains(poolName)) {
                // Check if pool mounted
                if ((new File("/"+poolName+"/Local")).isDirectory()) {
                    logger.info("Pool {} is added", poolName);
                    cachedPoolNameSet.add(poolName);
                    cachedLightPoolListChanged = true;
                    Pool newPool = new Pool();
                    newPool.setPoolName(poolName);
                    // Now that the pool has been activated, notify the PoolResource
                    // object also about Pool creation.

                    PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                    if (poolResource != null) {
                        poolResource.finishCreatingPool();
                    }

                    poolResourceService.addAuditPoolToController(poolName, rsoperation);

                    fireEvent(new PoolEvent(newPool, ServiceEventType.ADDED), poolEventExecutor);

                } else {
                    logger.error("Pool {} is added, but not mounted", poolName);

                }
            }
        }
    }

    @Override
    @RemotingInclude
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    public IscsiTarget getDefaultIscsiTarget(String poolName) {
        return getDefaultIscsiTarget(poolName, false);
    }

    @Override
    @RemotingInclude
    @AutoForward(paramType=AutoForward.ForwardType.DATA_PATH)
    public IscsiTarget getDefaultIscsiTarget(String poolName, boolean internal) {
        IscsiTarget target = null;
        String defaultTargetName = null;
        ZFSObject zfsObject = null;
        try {
            zfsObject = libzfs.open(poolName);
            if (internal) {
                defaultTargetName = zfsObject.getUserProperty("com.selsario.zebi:default_internal_iscsi_target_name");
            } else {
                defaultTargetName = zfsObject.getUserProperty("com.selsario.zebi:default_iscsi_target_name");
            }
        } finally {
            // Released in finally, so a failing property read still frees the handle.
            if (zfsObject != null) zfsObject.dispose();
        }

        if (defaultTargetName != null) {
            for (IscsiTarget tgt: iscsiService.getIscsiTargetList(true)) {
                if (defaultTargetName.equalsIgnoreCase(tgt.getTargetName())) {
                    target = tgt;
                    break;
                }
            }
        }

        return target;
    }

    @Override
    @RemotingInclude
    @Secured("object#data#read")
    @AutoForward
    @Deprecated
    public Pool configurePoolToAddSpares(Pool pool, int numSpares) {

    	// Zero spares returns the pool unchanged without reading disks.
    	if (numSpares == 0){
    		return pool;
    	}

    	PoolConfig poolConfig;

        int sparePolicy = 5;
        List<Disk> unusedHDDDisks = null;

        // All-SSD pools draw candidates from the expansion disk list. Other pools draw from the
        // appliance's unused HDDs.
        if (pool.isAllSSDPool()) {
             unusedHDDDisks = getUnusedDisksForAllssdPoolExpansion(pool, false);
        } else {
            UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();

            // Give a warning if disks are missing from the unused list.
            checkUnusedDiskInfoWarning(unusedDiskInfo);

            unusedHDDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
        }

        if (unusedHDDDisks == null) {
        	throw new ZebiException("Error retrieving disk information");

        }

        // Fails before any placement if there are fewer candidates than requested spares.
        if (unusedHDDDisks.size() < numSpares) {
            throw new ZebiException("Available disks are not sufficient to add "+numSpares+" spares. " +
            		"Available disks: "+unusedHDDDisks.size());
        }

        poolConfig = getPoolConfig(pool);

        List<Disk> usedDataDisks = poolConfig.getDisks(VDevType.DATA);
        List<Disk> usedSpareDisks = poolConfig.getDisks(VDevType.SPARE);

        List<Disk> unusedSpareDisks = new ArrayList<Disk>();
        List<Disk> offlineDisks = new ArrayList<Disk>();

        distributeUnusedHDDs(unusedHDDDisks, offlineDisks, unusedSpareDisks,
                usedDataDisks, usedSpareDisks, numSpares, 0, sparePolicy);


        VDevice spare = new VDevice();
        spare.setDevName("Hot Spare");
        spare.setDevType(VDevType.SPARE);
        // Only the disks that distributeUnusedHDDs placed in unusedSpareDisks become spare
        // children.
        for (Disk disk: unusedSpareDisks) {
            spare.addChild(new VDevice(VDevType.SPARE, disk));
        }

        // The pool's config is replaced by one that holds only the spare vdev, named after the
        // pool.
        PoolConfig sparesConfig = new PoolConfig();
        sparesConfig.setDevName(pool.getPoolName());

        sparesConfig.setSpare(spare);
        pool.setPoolConfig(sparesConfig);
        return pool;
    }

	@Override
	@RemotingInclude
	@Secured("object#data#read")
	@AutoForward
	@Deprecated
	public Pool configurePoolToExpand(Pool pool) {
		// Pools without a simple pool type cannot be expanded, so this is rejected before any disk
		// lookup.
		if (pool.getSimplePoolType() == null) {
			throw new ZebiException("Pool expansion is not supported for redundancy type '"
					+ pool.getRedundancyType() + "'.",
					ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
		}

		try {
			if (pool.isAllssdHybrid()) {
				UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();
				List<Disk> unusedGenericSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedGenericSSD());
				List<Disk> unusedMetaSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());

				configureInfiniFlashPool(pool, unusedGenericSSDDisks, unusedMetaSSDDisks, false);
			} else if (pool.isAllSSDPool()) {
				// Existing all-SSD pools take only data SSDs, with no HDD list.
				List<Disk> diskList = getUnusedDisksForAllssdPoolExpansion(pool, false);
				configurePool(pool, new ArrayList<Disk>(), diskList, false);
			} else {
				UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();
				checkUnusedDiskInfoWarning(unusedDiskInfo);

				List<Disk> unusedHDDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
				List<Disk> unusedMetaSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());

				configurePool(pool, unusedHDDDisks, unusedMetaSSDDisks, false);
			}
		} catch (Exception e) {
			throw e;
		}

		return pool;
	}

	@Deprecated
	private List<Disk> getUnusedDisksForAllssdPoolExpansion(Pool pool, boolean excludeExportedPoolDisks) {
		PoolConfig poolConfig = getPoolConfig(pool);

		List<Disk> usedDataDisks = poolConfig.getDisks(VDevType.DATA);

		boolean mixedSSDs = false;
		String diskType = null;

		// Stops at the first data disk whose type differs from the first one. One mismatch is
		// enough to treat the pool as mixed.
		for (Disk disk : usedDataDisks) {
			if (diskType == null) {
				diskType = disk.getDiskType();
			} else {
				if (!diskType.equals(disk.getDiskType())) {
					mixedSSDs = true;
					break;
				}
			}
		}

		List<Disk> diskList = new ArrayList<>();
		List<Disk> unusedDiskList = new ArrayList<>();
		UnusedDiskInfo unusedDiskInfo = diskService
				.getUnusedDiskInfo(excludeExportedPoolDisks);
		checkUnusedDiskInfoWarning(unusedDiskInfo);
		// A pool that already mixes SSD types is offered every unused data SSD, whatever its size.
		if (mixedSSDs) {
			diskList = getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
			return diskList;
		}

		diskList = getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());

		// Otherwise only unused SSDs of the same size as the first existing data disk qualify. The
		// pool must already have a data disk whenever unused SSDs exist.
		for (Disk disk : diskList) {
			if (disk.getSize() == usedDataDisks.get(0).getSize()) {
				unusedDiskList.add(disk);
			}
		}

		return unusedDiskList;
	}

	/**
	 * Alias match ignores case here, while filterDisks matches exactly.
	 */
	private boolean findDiskId(List<Disk> disks, String diskId) {
		for (Disk disk : disks) {
			if (diskId.equalsIgnoreCase(disk.getAlias())) {
				return true;
			}
		}
		return false;
	}

	private List<Disk> filterDisks(List<Disk> disks, HashSet<String> disksToUse) {
		List<Disk> filteredDisks = new ArrayList<>();
		for (Disk disk : disks) {
			// An empty set means no filter, so every disk is kept.
			if (!disksToUse.isEmpty() && !disksToUse.contains(disk.getAlias())) {
				continue;
			}
			filteredDisks.add(disk);
		}
		return filteredDisks;		
	}

	public List<Pool> configurePoolsToCreate(List<Pool> poolList, HashSet<String> disksToUse) {
		// A null or empty list is returned as it was, with no disk lookup.
		if (poolList == null || poolList.isEmpty()) {
			return poolList;
		}

		if (null == disksToUse) {
			disksToUse =  new HashSet<String>();
		}

		// Only the first two pools are configured, but the whole list is checked against the
		// limit.
		int numPools = poolList.size();
		if (numPools > maxPoolsAllowed) {
			throw new ZebiException(
					"Pool creation is supported for maximum of " + maxPoolsAllowed
					+ " pools.");
		}

		List<Disk> disks = new ArrayList<>();
		Pair<List<Disk>, List<Disk>> SSDDiskSplitUp;

		List<Disk> unusedHDDDisks;
		List<Disk> unusedSSDDisks;
		List<Disk> unusedGenericSSDDisks = new ArrayList<>();
		List<Disk> unusedMetaSSDDisks = new ArrayList<>();
		List<Disk> unusedNVMeSSDDisks = new ArrayList<>();

		UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();
		checkUnusedDiskInfoWarning(unusedDiskInfo);

		disks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
		unusedHDDDisks = filterDisks(disks, disksToUse);

		disks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
		unusedSSDDisks = filterDisks(disks, disksToUse);

		disks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedNVMeSSD());
		unusedNVMeSSDDisks = filterDisks(disks, disksToUse);

		SSDDiskSplitUp = splitSSDDisks(unusedSSDDisks);
		// With no split result, the meta and generic SSD lists stay empty.
		if (SSDDiskSplitUp != null) {
			unusedMetaSSDDisks = SSDDiskSplitUp.getSecond();
			unusedGenericSSDDisks = SSDDiskSplitUp.getFirst();
		}
		
		// every requested disk must be among the unused disks
		for (String diskId : disksToUse){
			if (findDiskId(unusedHDDDisks, diskId) || findDiskId(unusedMetaSSDDisks, diskId) || findDiskId(unusedGenericSSDDisks, diskId) || findDiskId(unusedNVMeSSDDisks, diskId)){
				continue;
			}			
			throw new ZebiException(String.format("Failed to find requested disk identifier(%s) in unused disks for pool creation", diskId));
		}

		if (numPools == 1) {
			Pool pool = poolList.get(0);

			if (pool.isAllssdHybrid()) {
				configureInfiniFlashPool(pool, unusedGenericSSDDisks, unusedMetaSSDDisks, true);
			} else if (pool.isAllSSDPool()) {
				// A single all-SSD pool uses generic SSDs when any exist and falls back to meta
				// SSDs only when there are none.
				if (unusedGenericSSDDisks.size() > 0) {
					configurePool(pool, new ArrayList<Disk>(), unusedGenericSSDDisks, true);
				} else {
					configurePool(pool, new ArrayList<Disk>(), unusedMetaSSDDisks, true);
				}
			} else if (pool.isAllNVMe()) {
				configurePool(pool, new ArrayList<Disk>(), unusedNVMeSSDDisks, true);
			} else {
				configurePool(pool, unusedHDDDisks, unusedMetaSSDDisks, true);
			}

		} else {
			Pool pool1 = poolList.get(0);
			Pool pool2 = poolList.get(1);
			// Two hybrid pools share both generic and meta SSDs by alternating between them.
			if ((pool1.isAllssdHybrid() && pool2.isAllssdHybrid())) {
				List<List<Disk>> genericSSDList = splitDisks(unusedGenericSSDDisks);
				List<List<Disk>> metaSSDList = splitDisks(unusedMetaSSDDisks);

				configureInfiniFlashPool(pool1, genericSSDList.get(0), metaSSDList.get(0), true);
				configureInfiniFlashPool(pool2, genericSSDList.get(1), metaSSDList.get(1), true);
			} else {
				List<Disk> hddList_pool1 = new ArrayList<>();
				List<Disk> hddList_pool2 = new ArrayList<>();
				List<Disk> ssdList_pool1 = new ArrayList<>();
				List<Disk> ssdList_pool2 = new ArrayList<>();

				if (pool1.isAllSSDPool() == pool2.isAllSSDPool()) {
					if (pool1.isAllSSDPool()) {
						// Both pools are all-SSD of the same kind, so one SSD list is split
						// between them.
						if (pool1.isAllssdGeneric() == pool2.isAllssdGeneric()) {
							List<List<Disk>> ssdList = new ArrayList<List<Disk>>();

							if (pool1.isAllssdGeneric()) {
								// Both branches pass pool1's generic flag, but the second branch
								// passes pool2 as the processor's pool.
								ssdList = splitDisks(pool1, unusedGenericSSDDisks, pool1.isAllssdGeneric(),
										pool1.getSimplePoolType(), pool2.getSimplePoolType());
							} else {
								ssdList = splitDisks(pool2, unusedMetaSSDDisks, pool1.isAllssdGeneric(),
										pool1.getSimplePoolType(), pool2.getSimplePoolType());
							}

							ssdList_pool1 = ssdList.get(0);
							ssdList_pool2 = ssdList.get(1);


							//code added for satisfying the case where both pools are mirror type
							//but pool widths are different.
							//Here the disk list is configured to always start with the pool which has lesser width.
							//For example for pool1 with 2 disks and pool2 with 4 disks, here ssdlist_pool1 will
							//have 2 disks and ssdlist_pool2 will have 4 disks
							if(pool1.getSimplePoolType() != pool2.getSimplePoolType() 
									&& ((pool1.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) && ssdList_pool1.size() > ssdList_pool2.size())
											|| (pool2.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) && ssdList_pool2.size()> ssdList_pool1.size()))){
								ssdList_pool1 = ssdList.get(1);
								ssdList_pool2 = ssdList.get(0);
							}


							if(pool1.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR)  &&
									pool2.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) &&
									hasExcessiveSparesForSpeedPool(ssdList_pool2.size() )){
								//When both pools are two-way mirrors and the second pool would get an excessive
								// spare, move that disk to the first pool
								ssdList_pool1.add( ssdList_pool2.remove(ssdList_pool2.size() -1));
							}
						} else if (pool1.isAllssdGeneric()) {
							ssdList_pool1 = unusedGenericSSDDisks;
							ssdList_pool2 = unusedMetaSSDDisks;
						} else {
							ssdList_pool1 = unusedMetaSSDDisks;
							ssdList_pool2 = unusedGenericSSDDisks;
						}
					} else {
						// Two non-SSD pools alternate the meta SSDs and share the HDDs according
						// to their redundancy types.
						List<List<Disk>> ssdList = splitDisks(unusedMetaSSDDisks);
						ssdList_pool1 = ssdList.get(0);
						ssdList_pool2 = ssdList.get(1);

						List<List<Disk>> hddList = splitDisks(pool1, unusedHDDDisks, false,
								pool1.getSimplePoolType(), pool2.getSimplePoolType());
						hddList_pool1 = hddList.get(0);
						hddList_pool2 = hddList.get(1);

						//code added for satisfying the case where both pools are mirror type
						//but pool widths are different.
						//Here the disk list is configured to always start with the pool which has lesser width.
						//For example for pool1 with 2 disks and pool2 with 4 disks, here hddlist_pool1 will
						//have 2 disks and hddlist_pool2 will have 4 disks
						if(pool1.getSimplePoolType() != pool2.getSimplePoolType() 
								&& ((pool1.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) && hddList_pool1.size() > hddList_pool2.size())
										|| (pool2.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) && hddList_pool2.size()> hddList_pool1.size()))){
							hddList_pool1 = hddList.get(1);
							hddList_pool2 = hddList.get(0);
						}

						if(pool1.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR)  &&
								pool2.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) &&
								hasExcessiveSparesForSpeedPool(hddList_pool2.size() )){
							//When both pools are two-way mirrors and the second pool would get an excessive
							// spare, move that disk to the first pool
							hddList_pool1.add( hddList_pool2.remove(hddList_pool2.size() -1));
						}
					}
				} else {
					// When only one pool is all-SSD, it takes the generic SSDs. The other takes
					// every HDD and the meta SSDs.
					if (pool1.isAllSSDPool()) {
						ssdList_pool1 = unusedGenericSSDDisks;
						ssdList_pool2 = unusedMetaSSDDisks;
						hddList_pool2 = unusedHDDDisks;
					} else {
						ssdList_pool1 = unusedMetaSSDDisks;
						hddList_pool1 = unusedHDDDisks;
						ssdList_pool2 = unusedGenericSSDDisks;
					}
				}

				configurePool(pool1, hddList_pool1, ssdList_pool1, true);
				configurePool(pool2, hddList_pool2, ssdList_pool2, true);
			}
		}
		return poolList;
	}
	@Override
	@RemotingInclude
	@Secured("method#data#read")	
	public List<Pool> configurePoolsToCreate(List<Pool> poolList) {

		return configurePoolsToCreate( poolList ,new HashSet<String>() );
	}

	/**
	 * Deals disks alternately, so the first list gets the extra one when the count is odd: 5 disks
	 * give 3 and 2.
	 */
	private List<List<Disk>> splitDisks(List<Disk> diskList) {
		List<Disk> diskList1 = new ArrayList<>();
		List<Disk> diskList2 = new ArrayList<>();

		for (Disk disk : diskList) {
			if (diskList1.size() <= diskList2.size()) {
				diskList1.add(disk);
			} else {
				diskList2.add(disk);
			}
		}

		List<List<Disk>> disksList = new ArrayList<>();
		disksList.add(diskList1);
		disksList.add(diskList2);
		return disksList;
	}

	private List<List<Disk>> splitDisks(Pool pool, List<Disk> diskList, boolean iflash,
			Pool.SimplePoolType pool1_type, Pool.SimplePoolType pool2_type) {
		boolean defaultSparePolicy = true;

		// A parity-aware split is used only when both pools have the same parity type. Every other
		// pairing alternates disks.
		if (Pool.SimplePoolType.DOUBLE_PARITY == pool1_type && Pool.SimplePoolType.DOUBLE_PARITY == pool2_type) {
			return new Raidz2Processor(pool, this).splitDisks(diskList, pool.getFlags(), defaultSparePolicy);
		} else if (Pool.SimplePoolType.TRIPLE_PARITY == pool1_type && Pool.SimplePoolType.TRIPLE_PARITY == pool2_type) {
			return new Raidz3Processor(pool, this).splitDisks(diskList, pool.getFlags(), defaultSparePolicy);
		} else if (Pool.SimplePoolType.SINGLE_PARITY == pool1_type && Pool.SimplePoolType.SINGLE_PARITY == pool2_type) {
			return new RaidzProcessor(pool, this).splitDisks(diskList, pool.getFlags(), defaultSparePolicy);
		}

		return splitDisks(diskList);
	}

	private Pool configureInfiniFlashPool(Pool pool, List<Disk> unusedGenericSSDs, List<Disk> unusedMetaSSDs, boolean create) {
		List<Disk> dataDisks = new ArrayList<>();
		List<Disk> spareDisks = new ArrayList<>();

		PoolConfigProcessor processor = new Raidz2Processor(pool, this);

		if (create) {
			// For example, 2 required groups of width 10 need 20 data disks, plus 1 spare, so 21
			// generic SSDs.
			int minRequiredDataDisks = minRaidGroupsDoubleAllFlash * infiniflashRaidGroupWidth;
			int minRequiredSpareDisks = 1;
			int minRequiredGenericSSDs = minRequiredDataDisks + minRequiredSpareDisks;

			if (unusedGenericSSDs.size() < minRequiredGenericSSDs) {
				throw new ZebiException("Available disks are not sufficient to create pool. Require minimum " + minRequiredGenericSSDs + " disks for data and spare.");

			}

			if (unusedMetaSSDs.size() < 3) {
				throw new ZebiException("Available disks are not sufficient to create pool. Require minimum 3 disks for iFlash.");
			}

			// Leave last disk for spare.
			spareDisks.add(unusedGenericSSDs.remove(unusedGenericSSDs.size() - 1));

			double dataDisksCapacity = 0;
			double metaDisksCapacity = processor.getUsableMetaCapacity(unusedMetaSSDs, getSuitableIflashType(unusedMetaSSDs.size(), raidMeta, pool, processor), this);
			// The ratio "a:b" caps data capacity at meta / (a/b). With "2:100" and meta capacity
			// 10, data may reach 500.
			double maxCapableDataCapacity = metaDisksCapacity / (Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0]) / Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]));

			while (unusedGenericSSDs.size() >= infiniflashRaidGroupWidth) {
				// raidDisks is a view of the front of unusedGenericSSDs. It is copied into
				// dataDisks before being removed from the source.
				List<Disk> raidDisks = unusedGenericSSDs.subList(0, infiniflashRaidGroupWidth);
				dataDisksCapacity += processor.getUsableDataCapacity(raidDisks);

				// The group that would pass the meta-backed limit is dropped, and so is everything
				// after it.
				if (dataDisksCapacity > maxCapableDataCapacity) {
					break;
				}

				boolean addSpare = false;
				// Past 30 data disks a second spare is needed. If the remaining disks form exactly
				// one group, none can be kept back as a spare, so that group stays unused.
				if (dataDisks.size() + infiniflashRaidGroupWidth > 30) {
					if (spareDisks.size() < 2) {
						if (unusedGenericSSDs.size() == infiniflashRaidGroupWidth) {
							logger.info("Pool: {} - leaving out {} disks unused, as it requires an additional spare..",
									pool.getPoolName(), unusedGenericSSDs.size());
							break;
						}

						addSpare = true;
					}
				}

				dataDisks.addAll(raidDisks);
				unusedGenericSSDs.removeAll(raidDisks);

				if (addSpare) {
					// The extra spare is taken from the end, after the group has been removed from
					// the front.
					spareDisks.add(unusedGenericSSDs.remove(unusedGenericSSDs.size() - 1));
				}
			}

			// Reached when the meta capacity limit stopped the loop before the required number of
			// groups was added.
			if (dataDisks.size() < minRequiredDataDisks) {
				throw new ZebiException("Available meta disk space is not sufficient for the available data disk space.", 
						ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
			}

			pool.setSectorsize(infiniflashSectorsize);
			pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
		} else {
			// Only pools with Raidz2Processor's redundancy type can be expanded this way.
			if (!new Raidz2Processor(pool, this).RedundancyType.equals(pool.getRedundancyType())) {
				throw new ZebiException("Pool expansion is not supported for redundancy type '" + pool.getRedundancyType() + "'.",
						ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
			}

			PoolConfig poolConfig = getPoolConfig(pool);

			List<Disk> usedDataDisks = poolConfig.getDisks(VDevType.DATA);
			List<Disk> usedSpareDisks = poolConfig.getDisks(VDevType.SPARE);

			// Starts from the pool's existing data capacity, so new groups are checked against the
			// used and unused meta capacity together.
			double dataDisksCapacity = processor.getUsableDataCapacity(poolConfig.getData());
			double usedMetaDisksCapacity = processor.getUsableMetaCapacity(poolConfig.getMeta());
			double unusedMetaDisksCapacity = processor.getUsableMetaCapacity(unusedMetaSSDs, getSuitableIflashType(unusedMetaSSDs.size(), raidMeta, pool, processor), this);
			double totalMetaDisksCapacity = usedMetaDisksCapacity + unusedMetaDisksCapacity;
			double maxCapableDataCapacity = totalMetaDisksCapacity / (Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0]) / Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]));

			while (unusedGenericSSDs.size() >= infiniflashRaidGroupWidth) {
				List<Disk> raidDisks = unusedGenericSSDs.subList(0, infiniflashRaidGroupWidth);
				dataDisksCapacity += processor.getUsableDataCapacity(raidDisks);

				if (dataDisksCapacity > maxCapableDataCapacity) {
					break;
				}

				boolean addSpare = false;
				// The 30-disk and two-spare rules count the disks already in the pool as well as
				// the new ones.
				if (usedDataDisks.size() + dataDisks.size() + infiniflashRaidGroupWidth > 30) {
					if (usedSpareDisks.size() + spareDisks.size() < 2) {
						if (unusedGenericSSDs.size() == infiniflashRaidGroupWidth) {
							logger.info("Pool: {} - leaving out {} disks unused, as it requires an additional spare..",
									pool.getPoolName(), unusedGenericSSDs.size());
							break;
						}

						addSpare = true;
					}
				}

				dataDisks.addAll(raidDisks);
				unusedGenericSSDs.removeAll(raidDisks);

				if (addSpare) {
					spareDisks.add(unusedGenericSSDs.remove(unusedGenericSSDs.size() - 1));
				}
			}

			// An expansion that adds no data disks is still allowed if it adds at least 2 meta
			// SSDs.
			if (dataDisks.isEmpty() && unusedMetaSSDs.size() < 2) {
				throw new ZebiException("Available disks are not sufficient to expand pool.");
			}
		}

		// A new processor is built from the chosen disks. The earlier one was used only for
		// capacity figures.
		processor = new Raidz2Processor(pool, dataDisks, spareDisks, unusedMetaSSDs, new ArrayList<Disk>(), this);
		processor.process(this);

		return pool;
	}

	private Pool configurePool(Pool pool, List<Disk> unusedHDDDisks, List<Disk> unusedSSDDisks, boolean create) {
		int sparePolicy = 5;

		logger.debug("Total unused SSD disks : " + unusedSSDDisks.size());
		for(Disk disk: unusedSSDDisks) {
			logger.debug(disk.getAlias());
		}

		// Mixed disk size pools are not supported.
		if (!unusedHDDDisks.isEmpty()) {
			long size = unusedHDDDisks.get(0).getSize();
			for (int i = 1; i < unusedHDDDisks.size(); ++i) {
				if (unusedHDDDisks.get(i).getSize() != size) {
					throw new ZebiException(
							"Pool " + (create ? "creation" : "expansion") + " is not supported for mixed sizes of HDD disks.",
							ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
				}
			}
		}

		if (!unusedSSDDisks.isEmpty()) {
			long size = unusedSSDDisks.get(0).getSize();
			for (int i = 1; i < unusedSSDDisks.size(); ++i) {
				if (unusedSSDDisks.get(i).getSize() != size) {
					throw new ZebiException(
							"Pool " + (create ? "creation" : "expansion") + " is not supported for mixed sizes of SSD disks.",
							ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
				}
			}
		}

		if (pool.isAllSSDPool() || pool.isAllNVMe() ) {
			// Both lists have passed their own size checks above. From here on, all-flash pools
			// take their data disks from the SSD list.
			unusedHDDDisks = unusedSSDDisks;
		}
		List<Disk> unusedMetaDisks = new ArrayList<>();
		List<Disk> unusedRWDisks = new ArrayList<>();
		List<Disk> unusedDataDisks = new ArrayList<>();
		List<Disk> unusedSpareDisks = new ArrayList<>();

		PoolConfigProcessor processor = null;
		if (create) {
			int minDataDisks, requiredSpares, requiredDataDisks;
			if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
				minDataDisks = Mirror2Processor.GROUP_WIDTH * minMirrorGroups;
				processor = new Mirror2Processor(pool);

				// Mirrors need an even number of data disks. An even count keeps 2 spares and an
				// odd count keeps 1: 14 disks give 12 data, and 13 disks also give 12 data, as 6
				// pairs.
				requiredSpares = (unusedHDDDisks.size() % 2 == 0) ? 2 : 1;
				requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
				minDataDisks = getMinRequiredDataDisksToCreateDoubleParityPool(pool.getFlags());
				processor = new Raidz2Processor(pool, this);

				Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
				requiredDataDisks = dataAndSpare.getFirst();
				requiredSpares = dataAndSpare.getSecond();
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
				minDataDisks = getMinRequiredDataDisksToCreateTripleParityPool(pool.getFlags());
				processor = new Raidz3Processor(pool, this);

				Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
				requiredDataDisks = dataAndSpare.getFirst();
				requiredSpares = dataAndSpare.getSecond();
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
				minDataDisks = getMinRequiredDataDisksToCreateSingleParityPool(pool.getFlags());
				processor = new RaidzProcessor(pool, this);

				Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
				requiredDataDisks = dataAndSpare.getFirst();
				requiredSpares = dataAndSpare.getSecond();
			} else {
				throw new ZebiException("Simple Pool Type '" + pool.getSimplePoolType() + "' is not supported.");
			}

			// Spares are counted on top of the data minimum, so a pool with just enough data disks
			// but no room for spares is rejected.
			int minHDDs = minDataDisks + requiredSpares;
			if (unusedHDDDisks.size() < minHDDs)
				throw new ZebiException("Available disks are not sufficient to create pool. Require minimum " + minHDDs
						+ " disks for data and spare.");

			distributeUnusedHDDs(unusedHDDDisks, unusedDataDisks, unusedSpareDisks, new ArrayList<Disk>(),
					new ArrayList<Disk>(), requiredSpares, requiredDataDisks, sparePolicy);

			//distribution of HDDs take care of Read/write cache information. RW cache required only in hybrid pool.
			if ((!pool.isAllSSDPool()) && (!pool.isAllNVMe())) {
				// A hybrid pool needs at least one SSD for meta and one for read/write cache.
				if (unusedSSDDisks.size() < 2)
					throw new ZebiException(
							"Available SSD disks are not sufficient to create pool. Require minimum 2 SSDs for meta and read/write.");

				pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
				// Distributing SSDs between Meta and RW cache.
				boolean sufficientMetaAvailable = distributeUnusedSSDs(unusedSSDDisks, unusedMetaDisks, unusedRWDisks, unusedDataDisks, pool);
				if (!sufficientMetaAvailable){

					double unusedMetaDisksCapacity = processor.getUsableMetaCapacity(
							unusedMetaDisks,getSuitableIflashType(unusedMetaDisks.size(), raidMeta, pool, processor),this);
					// The ratio is "meta:data", so dividing meta capacity by meta/data gives the
					// largest data capacity it can back. For example, "1:100" with 2 TB of usable
					// meta allows 2 / 0.01 = 200 TB of data.
					double maxCapableDataCapacity = unusedMetaDisksCapacity
							/(Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0]) /
									Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]));
					// The size check runs only after a removal, so this branch always drops at
					// least one data disk. It then keeps dropping from the end until the usable
					// data capacity fits under the meta limit, or the list is empty.
					for(int i = unusedDataDisks.size()-1; i >= 0; i--) {
						unusedDataDisks.remove(i);
						double unusedDataDisksCapacity =
								processor.getUsableDataCapacity(unusedDataDisks);
						if (unusedDataDisksCapacity <= maxCapableDataCapacity)
							break;
					}

					pool.setSufficientMetaAvailable(false);
					// Trimming to fit the meta capacity can leave too few data disks to build the
					// minimum layout.
					if(unusedDataDisks.size() < minDataDisks) {
						throw new ZebiException("Available SSD disks are not sufficient for the available data disks.",
									ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
					}

				}

			}
		} else {
			// Starts at 0 so that the threshold branches below add no spares when the existing
			// spares already meet the minimum.
			int requiredSpares = 0;
			PoolConfig poolConfig = getPoolConfig(pool);

			List<Disk> usedDataDisks = poolConfig.getDisks(VDevType.DATA);
			List<Disk> usedSpareDisks = poolConfig.getDisks(VDevType.SPARE);

			int minDataDisks, requiredDataDisks;
			if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
				minDataDisks = Mirror2Processor.GROUP_WIDTH * minMirrorGroups;
				processor = new Mirror2Processor(pool);

				// With an even count of new disks, a pool that already has spares gets none, so
				// all of them become data. Otherwise 2 are held back. An odd count always gives up
				// 1 spare so the data count stays even.
				if (unusedHDDDisks.size() % 2 == 0) {
					requiredSpares = (usedSpareDisks.size() > 0) ? 0 : 2;
				} else {
					requiredSpares = 1;
				}
				requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {

				processor = new Raidz2Processor(pool, this);
				minDataDisks = ((Raidz2Processor)processor).MINIMUM_DATA_GROUP_WIDTH;

				int additionalSpareThreshold = processor.getAdditionalSpareThreshold();
				// A negative threshold means the processor splits the new disks into data and
				// spares itself, ignoring the existing layout.
				if (additionalSpareThreshold < 0) {
					Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
					requiredDataDisks = dataAndSpare.getFirst();
					requiredSpares = dataAndSpare.getSecond();
				} else {
					int totalHDDs = usedDataDisks.size() + usedSpareDisks.size() + unusedHDDDisks.size();

					// if above threshold, we will require 2 spares, else 1 spare
					int minSpares = totalHDDs > additionalSpareThreshold ? 2 : 1;
					if (minSpares > usedSpareDisks.size())
						requiredSpares = minSpares - usedSpareDisks.size();

					requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
				}
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {

				processor = new Raidz3Processor(pool, this);
				minDataDisks = ((Raidz3Processor)processor).MINIMUM_DATA_GROUP_WIDTH;

				int additionalSpareThreshold = processor.getAdditionalSpareThreshold();
				if (additionalSpareThreshold < 0) {
					Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
					requiredDataDisks = dataAndSpare.getFirst();
					requiredSpares = dataAndSpare.getSecond();
				} else {
					int totalHDDs = usedDataDisks.size() + usedSpareDisks.size() + unusedHDDDisks.size();

					// if above threshold, we will require 2 spares, else 1 spare
					int minSpares = totalHDDs > additionalSpareThreshold ? 2 : 1;
					if (minSpares > usedSpareDisks.size())
						requiredSpares = minSpares - usedSpareDisks.size();

					requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
				}
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {

				processor = new RaidzProcessor(pool, this);
				minDataDisks = ((RaidzProcessor)processor).MINIMUM_DATA_GROUP_WIDTH;

				int additionalSpareThreshold = processor.getAdditionalSpareThreshold();
				if (additionalSpareThreshold < 0) {
					Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
					requiredDataDisks = dataAndSpare.getFirst();
					requiredSpares = dataAndSpare.getSecond();
				} else {
					int totalHDDs = usedDataDisks.size() + usedSpareDisks.size() + unusedHDDDisks.size();

					// if above threshold, we will require 2 spares, else 1 spare
					int minSpares = totalHDDs > additionalSpareThreshold ? 2 : 1;
					if (minSpares > usedSpareDisks.size())
						requiredSpares = minSpares - usedSpareDisks.size();

					requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
				}
			} else {
				throw new ZebiException("SimplePoolType '" + pool.getSimplePoolType() + "' is not supported.");
			}

			int minHDDs = minDataDisks + requiredSpares;
			if (unusedHDDDisks.size() < minHDDs)
				throw new ZebiException("Available disks are not sufficient to expand pool. Require minimum " + minHDDs
						+ " disks for data" + (requiredSpares > 0 ? " and spare." : "."));

			distributeUnusedHDDs(unusedHDDDisks, unusedDataDisks, unusedSpareDisks, usedDataDisks, usedSpareDisks,
					requiredSpares, requiredDataDisks, sparePolicy);

			//distribution of HDDs take care of Read/write cache
			if ((!pool.isAllSSDPool()) && (!pool.isAllNVMe())) {
				pool.setPoolConfig(poolConfig);
				// Distributing SSDs between Meta and RW cache.
				boolean sufficientMetaAvailable = distributeUnusedSSDs(unusedSSDDisks, unusedMetaDisks, unusedRWDisks, unusedDataDisks, pool);
				if(!sufficientMetaAvailable) {
					if (!pool.isIflashPool()) {
						List<Disk> usedRWDisks = poolConfig.getDisks(VDevType.RW);
						// Expanding hybrid pool without adding new meta and read/write cache.
						// Whichever is available will make the LOG read/write cache.
						// If Log already not configured and no new read/write disk suggested, move last meta disk as log
						if (usedRWDisks.isEmpty() &&
								unusedRWDisks.isEmpty() && !unusedMetaDisks.isEmpty()) {
							// With no existing or suggested read/write disk, the last meta disk is
							// moved over to serve as the log.
							Disk rwDisk = unusedMetaDisks.remove(unusedMetaDisks.size()-1);
							unusedRWDisks.add(rwDisk);
						}
					}

					double usedDataDisksCapacity =
							processor.getUsableDataCapacity(poolConfig.getData());
					double usedMetaDisksCapacity =
							processor.getUsableMetaCapacity(poolConfig.getMeta());
					double unusedMetaDisksCapacity = processor.getUsableMetaCapacity(
							unusedMetaDisks,getSuitableIflashType(unusedMetaDisks.size(), raidMeta, pool, processor),this);
					double totalMetaDisksCapacity =
							usedMetaDisksCapacity + unusedMetaDisksCapacity;
					double maxCapableDataCapacity = totalMetaDisksCapacity/
							(Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0])/
							Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]));

					// On expansion the limit covers the whole pool: existing plus new data is
					// compared against existing plus new meta capacity.
					for(int i = unusedDataDisks.size()-1; i >= 0; i--) {
						unusedDataDisks.remove(i);
						double unusedDataDisksCapacity =
								processor.getUsableDataCapacity(unusedDataDisks);
						double totalDataDisksCapacity =
								usedDataDisksCapacity + unusedDataDisksCapacity;
						if (totalDataDisksCapacity <= maxCapableDataCapacity)
							break;
					}

					pool.setSufficientMetaAvailable(false);

					if(unusedDataDisks.size() < minDataDisks) {
						throw new ZebiException("Available SSD disks are not sufficient for the available data disks.",
								ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
					}
				}

			}
		}

		// The processors above were only used for counts and capacities. This builds the final one
		// from the chosen disk lists. Any other pool type has already thrown, so processor is set
		// here.
		if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
			pool.setSectorsize(twoWayMirrorPoolSectorsize);
			processor = new Mirror2Processor(pool, unusedDataDisks, unusedSpareDisks, unusedMetaDisks, unusedRWDisks);
		} else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
			pool.setSectorsize(doubleParityPoolSectorsize);
			processor = new Raidz2Processor(pool, unusedDataDisks, unusedSpareDisks, unusedMetaDisks, unusedRWDisks,
					this);
		} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
			pool.setSectorsize(tripleParityPoolSectorsize);
			processor = new Raidz3Processor(pool, unusedDataDisks, unusedSpareDisks, unusedMetaDisks, unusedRWDisks,
					this);
		} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
			pool.setSectorsize(singleParityPoolSectorsize);
			processor = new RaidzProcessor(pool, unusedDataDisks, unusedSpareDisks, unusedMetaDisks, unusedRWDisks,
					this);
		}
		processor.process(getSuitableIflashTypeWhilePoolCreation(unusedMetaDisks.size(), raidMeta, pool, processor),this);

		return pool;
	}

	/**
	 * Returns the smallest disk size across both lists. 0 means unset, so zero-size disks never
	 * lower it and empty lists give 0. For example, sizes 4000, 2000, 4000 give 2000.
	 */
	private long getMinSpareCapacity(List<Disk> usedDataDisks, List<Disk> unusedDataDisks) {
		long result = 0;
		long size = 0;

		for (Disk disk : usedDataDisks) {
			size = disk.getSize();
			if ((size < result) || (result == 0))
				result = size;
		}

		for (Disk disk : unusedDataDisks) {
			size = disk.getSize();
			if ((size < result) || (result == 0))
				result = size;
		}
		return result;
	}

	private void defDistributeUnusedHDDs(List<Disk> unusedHDDDisks, List<Disk> unusedDataDisks,
			List<Disk> unusedSpareDisks, List<Disk> usedSpareDisks, int requiredSpares, int requiredDataDisks,
			long minSpareCapacity) {
		Map<Integer, List<Disk>> unusedHDDsMap;
		Map<Integer, List<Disk>> usedSparesMap;
		unusedHDDsMap = DiskService.arrangeDisksByChassis(unusedHDDDisks);
		usedSparesMap = DiskService.arrangeDisksByChassis(usedSpareDisks);
		// balance both the sets
		for (Integer chassisIndex : unusedHDDsMap.keySet()) {
			if (!usedSparesMap.containsKey(chassisIndex))
				usedSparesMap.put(chassisIndex, new ArrayList<Disk>());
		}
		for (Integer chassisIndex : usedSparesMap.keySet()) {
			if (!unusedHDDsMap.containsKey(chassisIndex))
				unusedHDDsMap.put(chassisIndex, new ArrayList<Disk>());
		}

		/*
		 * The following code distributes the spares evenly across the chassis set
		 */

		Disk spare;
		while (requiredSpares > 0) {
			List<Map.Entry<Integer, List<Disk>>> spareEntryList = new ArrayList<>(usedSparesMap.entrySet());
			// Re-sorted each round because spare counts change. The chassis with the fewest spares
			// comes first; on a tie, the one with more unused HDDs comes first.
			Collections.sort(spareEntryList, new Comparator<Map.Entry<Integer, List<Disk>>>() {
				@Override
				public int compare(Map.Entry<Integer, List<Disk>> entry1, Map.Entry<Integer, List<Disk>> entry2) {
					int result = Integer.valueOf(entry1.getValue().size())
							.compareTo(Integer.valueOf(entry2.getValue().size()));
					if (result == 0) {
						result = Integer.valueOf(unusedHDDsMap.get(entry2.getKey()).size())
								.compareTo(Integer.valueOf((unusedHDDsMap.get(entry1.getKey())).size()));
					}
					return result;
				}
			});

			boolean found = false;
			List<Disk> diskList;
			for (Map.Entry<Integer, List<Disk>> entry : spareEntryList) {
				diskList = unusedHDDsMap.get(entry.getKey());
				if (diskList.isEmpty())
					continue;

				// The candidate is removed even when it is too small, so an undersized disk is
				// used neither as a spare nor as data.
				spare = diskList.remove(0);
				// Skip disk if it is smaller than the minimum spare capacity
				if (spare.getSize() < minSpareCapacity)
					continue;
				unusedSpareDisks.add(spare);
				entry.getValue().add(spare);
				--requiredSpares;
				found = true;
				break;
			}

			// Break if no spare was found
			if (!found)
				break;
		}

		if (requiredSpares > 0) {
			throw new ZebiException(
					"Unable to get required spares with minimum capacity " + formatSize(minSpareCapacity));
		}

		// Fills data disks chassis by chassis in map order and stops at requiredDataDisks. If too
		// few are left, it returns with fewer and does not throw.
		for (List<Disk> diskList : unusedHDDsMap.values()) {
			for (Disk disk : diskList) {
				if (unusedDataDisks.size() == requiredDataDisks) {
					return;
				}
				unusedDataDisks.add(disk);
			}
		}
	}

	private void oneDrivePerChassisDistr(List<Disk> unusedHDDDisks, List<Disk> unusedDataDisks,
			List<Disk> unusedSpareDisks, int requiredDataDisks, long minSpareCapacity, boolean shared) {
		Map<Integer, Disk> sparesMapping = getChassisesSparesMapping();
		Map<Integer, List<Disk>> disksMapping = DiskService.arrangeDisksByChassis(unusedHDDDisks);
		List<Disk> disks = new ArrayList<>();
		for (Integer chassisIndex : disksMapping.keySet()) {
			List<Disk> chassisDisks = disksMapping.get(chassisIndex);
			Disk spare;
			// A shared spare already mapped to this chassis is reused and its disks all stay
			// available for data. Otherwise the chassis's last disk becomes the spare.
			if (shared) {
				if (sparesMapping.containsKey(chassisIndex))
					spare = sparesMapping.get(chassisIndex);
				else
					spare = chassisDisks.remove(chassisDisks.size() - 1);
			} else {
				spare = chassisDisks.remove(chassisDisks.size() - 1);
			}
			if (spare.getSize() < minSpareCapacity)
				throw new ZebiException(
						"Unable to get required spares with minimum capacity " + formatSize(minSpareCapacity));
			unusedSpareDisks.add(spare);
			disks.addAll(chassisDisks);
		}

		int size = disks.size();
		if (size < requiredDataDisks)
			throw new ZebiException("Unable to get required DATA disks");
		// Extra disks beyond requiredDataDisks are left unused, taken from the end.
		if (size > requiredDataDisks) {
			List<Disk> raidDisks = disks.subList(0, requiredDataDisks);
			unusedDataDisks.addAll(raidDisks);
			return;
		}
		unusedDataDisks.addAll(disks);
	}

	private void oneDrivePerPoolDistr(List<Disk> unusedHDDDisks, List<Disk> unusedDataDisks,
			List<Disk> unusedSpareDisks, int requiredDataDisks, long minSpareCapacity, boolean shared) {
		// Captured before the removal below. Needs at least one disk when no existing spare is
		// reused.
		int size = unusedHDDDisks.size();
		List<Disk> disks = new ArrayList<>();
		disks.addAll(unusedHDDDisks);

		Disk spare;
		if (shared) {
			// find out the spares required
			List<Disk> spares = getAllSpares();
			// Only one spare serves the whole pool. An existing spare is reused and the new disks
			// all stay available for data.
			if (spares.size() > 0)
				spare = spares.get(0);
			else
				spare = disks.remove(size - 1);
			// now check to get a spare
			if (spare.getSize() < minSpareCapacity)
				throw new ZebiException(
						"Unable to get required spares with minimum capacity " + formatSize(minSpareCapacity));

			unusedSpareDisks.add(spare);
		} else {
			// find out the spares required
			spare = disks.remove(size - 1);
			// now check to get a spare
			if (spare.getSize() < minSpareCapacity)
				throw new ZebiException(
						"Unable to get required spares with minimum capacity " + formatSize(minSpareCapacity));
			unusedSpareDisks.add(spare);
		}

		size = disks.size();
		if (size < requiredDataDisks)
			throw new ZebiException("Unable to get required DATA disks");
		if (size > requiredDataDisks) {
			List<Disk> raidDisks = disks.subList(0, requiredDataDisks);
			unusedDataDisks.addAll(raidDisks);
			return;
		}
		unusedDataDisks.addAll(disks);
	}

    private void distributeUnusedHDDs(List<Disk> unusedHDDDisks, List<Disk> unusedDataDisks,
            List<Disk> unusedSpareDisks, List<Disk> usedDataDisks, List<Disk> usedSpareDisks,
            int requiredSpares, int requiredDataDisks, int sparePolicy) {
        // The minimum spare size is taken from both the used and the unused data disks, before any
        // distribution.
        long minSpareCapacity = getMinSpareCapacity(usedDataDisks, unusedDataDisks);

        // Policies 3 and 4 match 1 and 2 except that the last argument is true. requiredSpares and
        // usedSpareDisks are used only by the default branch.
        switch (sparePolicy) {
            case 1:
                oneDrivePerChassisDistr(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        requiredDataDisks, minSpareCapacity, false);
                break;
            case 2:
                oneDrivePerPoolDistr(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        requiredDataDisks, minSpareCapacity, false);
                break;
            case 3:
                oneDrivePerChassisDistr(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        requiredDataDisks, minSpareCapacity, true);
                break;
            case 4:
                oneDrivePerPoolDistr(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        requiredDataDisks, minSpareCapacity, true);
                break;
            default:
                defDistributeUnusedHDDs(unusedHDDDisks, unusedDataDisks, unusedSpareDisks,
                        usedSpareDisks, requiredSpares, requiredDataDisks, minSpareCapacity);
        }
    }


    private boolean distributeUnusedSSDs(List<Disk> unusedSSDDisks, List<Disk> unusedMetaDisks,
            List<Disk> unusedRWDisks, List<Disk> unusedDataDisks, Pool pool) {
        // A null processor makes the full overload pick one from the pool type.
        return distributeUnusedSSDs(unusedSSDDisks, unusedMetaDisks, unusedRWDisks, unusedDataDisks, pool, null);
    }

    private int percentageFromRatio(String ratio) {
        Integer meta = Integer.parseInt(ratio.split(":")[0]);
        Integer data = Integer.parseInt(ratio.split(":")[1]);
        // Integer division runs before Math.round, so the percentage is truncated: "1:10" gives 10
        // and "1:3" gives 33. Both sides must parse as integers, and a zero data part throws
        // ArithmeticException.
        return Math.round(100 * meta / data);
    }

    /**
     * Splits unused SSDs into meta and read/write disks for the pool. Returns true only if meta
     * capacity, counting any existing pool configuration, reaches the mandatory meta-to-data
     * ratio.
     */
    private boolean distributeUnusedSSDs(List<Disk> unusedSSDDisks, List<Disk> unusedMetaDisks,
            List<Disk> unusedRWDisks, List<Disk> unusedDataDisks, Pool pool, PoolConfigProcessor processor) {
        double totalMetaCapacity;
        double totalDataCapacity;

        // With no processor supplied, it is chosen from the simple pool type. Any type other than
        // mirror, double or single parity gets the RAIDZ-3 processor.
        if (processor == null) {
            if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
                processor = new Mirror2Processor(pool);
            } else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
                processor = new Raidz2Processor(pool, this);
            } else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
                processor = new RaidzProcessor(pool, this);
            } else {
                processor = new Raidz3Processor(pool, this);
            }
        }

        int p = percentageFromRatio(mandatoryMinMetaToDataRatio);
        // The processor gets the mandatory ratio as a whole-number percentage before any capacity
        // is computed.
        processor.setMinCachePercentage(p);

        try {
            // Only this first capacity call is guarded. A failure here leaves every output list
            // untouched and returns false.
            totalDataCapacity = processor.getUsableDataCapacity(unusedDataDisks);
        } catch (Exception e) {
            logger.debug("Exception Message: " + e.getMessage());
            return false;
        }

        totalMetaCapacity = 0;

        // Consider data and meta disks already present in pool configuration, if any.
        PoolConfig poolConfig = pool.getPoolConfig();
        if (poolConfig != null) {
            totalDataCapacity += processor.getUsableDataCapacity(poolConfig.getData());
            totalMetaCapacity = processor.getUsableMetaCapacity(poolConfig.getMeta());
        }

        if (pool.isIflashPool()) {
            unusedMetaDisks.addAll(unusedSSDDisks);

            // For a pool that has a guid, the meta RAID type is read from the first meta child of
            // the existing configuration, so poolConfig and its meta children must be present. New
            // pools get a type derived from the SSD count.
            totalMetaCapacity += processor.getUsableMetaCapacity(unusedSSDDisks,
                    pool.getGuid() != null ? poolConfig.getMeta().getChildren().get(0).getType()
                            : getSuitableIflashType(unusedSSDDisks.size(), raidMeta, pool, processor),
                    this);

        } else {
            double recommendedMinMetaCapacity = 0;
            double recommendedMaxMetaCapacity = 0;

            Pool.SimplePoolType type = pool.getSimplePoolType();
            // Calculate recommended minimum and maximum meta capacity based on the configured ratios
            if (type == Pool.SimplePoolType.TWO_WAY_MIRROR) {
                recommendedMinMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMinMetaToDataRatioForMirrorPool.split(":")[0]) / Integer.parseInt(recommendedMinMetaToDataRatioForMirrorPool.split(":")[1]);
                recommendedMaxMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMaxMetaToDataRatioForMirrorPool.split(":")[0]) / Integer.parseInt(recommendedMaxMetaToDataRatioForMirrorPool.split(":")[1]);
            } else if (type == Pool.SimplePoolType.DOUBLE_PARITY) {
                recommendedMinMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMinMetaToDataRatioForRaidz2Pool.split(":")[0]) / Integer.parseInt(recommendedMinMetaToDataRatioForRaidz2Pool.split(":")[1]);
                recommendedMaxMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMaxMetaToDataRatioForRaidz2Pool.split(":")[0]) / Integer.parseInt(recommendedMaxMetaToDataRatioForRaidz2Pool.split(":")[1]);
            } else if (type == Pool.SimplePoolType.TRIPLE_PARITY) {
                recommendedMinMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMinMetaToDataRatioForRaidz3Pool.split(":")[0]) / Integer.parseInt(recommendedMinMetaToDataRatioForRaidz3Pool.split(":")[1]);
                recommendedMaxMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMaxMetaToDataRatioForRaidz3Pool.split(":")[0]) / Integer.parseInt(recommendedMaxMetaToDataRatioForRaidz3Pool.split(":")[1]);
            } else if (type == Pool.SimplePoolType.SINGLE_PARITY) {
                recommendedMinMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMinMetaToDataRatioForRaidzPool.split(":")[0]) / Integer.parseInt(recommendedMinMetaToDataRatioForRaidzPool.split(":")[1]);
                recommendedMaxMetaCapacity = totalDataCapacity * Float.parseFloat(recommendedMaxMetaToDataRatioForRaidzPool.split(":")[0]) / Integer.parseInt(recommendedMaxMetaToDataRatioForRaidzPool.split(":")[1]);
            }

            if (unusedSSDDisks.size() > 1) {
                // Two meta disks for every four SSDs, rounded down, so the count is always even: 9
                // SSDs give 4 meta disks, and 3 SSDs give none.
                int numMetaDisks = (int) Math.floor((float) unusedSSDDisks.size() / 4) * 2;

                // Pick SSDs round-robin across chassis: meta disks first, the rest become read/write disks.
                boolean found;
                Map<Integer, List<Disk>> unusedSSDsMap = DiskService.arrangeDisksByChassis(unusedSSDDisks);
                // Takes one disk from each chassis per pass, so meta disks are spread across
                // chassis before any read/write disk is assigned. The loop ends on the first pass
                // that finds every chassis list empty. It empties the lists built from
                // unusedSSDDisks.
                do {
                    found = false;
                    for (List<Disk> diskList : unusedSSDsMap.values()) {
                        if (!diskList.isEmpty()) {
                            Disk ssd = diskList.remove(0);
                            if (unusedMetaDisks.size() < numMetaDisks) {
                                unusedMetaDisks.add(ssd);
                            } else {
                                unusedRWDisks.add(ssd);
                            }
                            found = true;
                        }
                    }
                } while (found);

                if (!unusedMetaDisks.isEmpty()) {
                    // Meta disks are counted as mirrored pairs, so usable capacity is half the raw
                    // total. Every disk is sized like the first one: 4 disks of 800 give 1600.
                    totalMetaCapacity += unusedMetaDisks.size() * unusedMetaDisks.get(0).getSize() / 2;
                }

                // Each pair moved from read/write to meta adds one disk's size, because a mirrored
                // pair yields one disk of capacity. The loop stops early when fewer than two
                // read/write disks remain, even if the recommended minimum is not reached.
                while (totalMetaCapacity < recommendedMinMetaCapacity) {
                    if (unusedRWDisks.size() >= 2) {
                        unusedMetaDisks.add(unusedRWDisks.remove(0));
                        unusedMetaDisks.add(unusedRWDisks.remove(0));
                        totalMetaCapacity += unusedMetaDisks.get(0).getSize();
                    } else {
                        break;
                    }
                }

                // Give meta disk pairs back to read/write while meta capacity exceeds the recommended maximum
                while (totalMetaCapacity > recommendedMaxMetaCapacity && unusedMetaDisks.size() >= 2
                        && totalMetaCapacity - unusedMetaDisks.get(0).getSize() > recommendedMinMetaCapacity) {
                    totalMetaCapacity -= unusedMetaDisks.get(0).getSize();
                    // Pairs leave from the end of the meta list and go to the front of the
                    // read/write list. A pair is returned only while the remaining capacity stays
                    // strictly above the recommended minimum.
                    unusedRWDisks.add(0, unusedMetaDisks.remove(unusedMetaDisks.size() - 1));
                    unusedRWDisks.add(0, unusedMetaDisks.remove(unusedMetaDisks.size() - 1));
                }

            } else {
                unusedRWDisks.addAll(unusedSSDDisks);
            }
        }

        // This mandatory check covers both the Infiniflash and the non-Infiniflash paths. The disk
        // lists are already filled at this point, even when false is returned.
        double mandatoryMetaCapacity = totalDataCapacity * Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0]) / Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]);

        if (totalMetaCapacity < mandatoryMetaCapacity) {
            logger.info("Available NVMe disks are not sufficient to create pool of type:" + pool.getFlags()
                    + " as totalMetaCapacity is less than mandatoryMetaCapacity.");
            return false;
        }
        return true;
    }

    /**
     * Appliance disks come first, then each JBOD's disks in list order. A null appliance gives an
     * empty list.
     */
    public List<Disk> getAllDisksFromAppliance(Appliance appliance) {
        List<Disk> diskList = new ArrayList<>();

        if (appliance != null) {
            diskList.addAll(appliance.getDiskList());

            for (JBOD jbod : appliance.getJbodList()) {
                diskList.addAll(jbod.getDiskList());
            }
        }

        return diskList;
    }

    @RemotingInclude
    @Secured("method#data#read")
    public SimplePoolCreationWizardData getSimplePoolCreationWizardData() {
        SimplePoolCreationWizardData wizardData = new SimplePoolCreationWizardData();

        List<String> hardwareTypes = new ArrayList<>();
        Map<String, Integer> availableHDDs = new HashMap<>();
        Map<String, Integer> availableSSDs = new HashMap<>();

        UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();

        List<Disk> unusedHDDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());

        List<Disk> unusedMetaSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());
        List<Disk> unusedGenericSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedGenericSSD());

        List<Disk> unusedSSDDisks = new ArrayList<>();
        unusedSSDDisks.addAll(unusedMetaSSDDisks);
        unusedSSDDisks.addAll(unusedGenericSSDDisks);

        List<Appliance> unusedApplianceList = new ArrayList<>();
        unusedApplianceList.add(unusedDiskInfo.getUnusedHDD());
        unusedApplianceList.add(unusedDiskInfo.getUnusedMetaSSD());
        unusedApplianceList.add(unusedDiskInfo.getUnusedGenericSSD());

        // Chassis models are collected once each, in first-seen order: the appliance first, then
        // its JBODs.
        for (Appliance appliance : unusedApplianceList) {
            if (!hardwareTypes.contains(appliance.getChassisModel())) {
                hardwareTypes.add(appliance.getChassisModel());
            }

            for (JBOD jbod : appliance.getJbodList()) {
                if (!hardwareTypes.contains(jbod.getChassisModel())) {
                    hardwareTypes.add(jbod.getChassisModel());
                }
            }
        }

        for (Disk disk : unusedHDDDisks) {
            // Disks are counted per formatted size string, so sizes that format alike share one
            // count.
            String formatSize = BaseZFSService.formatSize(disk.getSize());
            Integer numDisks = availableHDDs.get(formatSize);

            if (numDisks == null) {
                availableHDDs.put(formatSize, new Integer(1));
            } else {
                availableHDDs.put(formatSize, new Integer(++numDisks));
            }
        }

        for (Disk disk : unusedSSDDisks) {
            String formatSize = BaseZFSService.formatSize(disk.getSize());
            Integer numDisks = availableSSDs.get(formatSize);

            if (numDisks == null) {
                availableSSDs.put(formatSize, new Integer(1));
            } else {
                availableSSDs.put(formatSize, new Integer(++numDisks));
            }
        }

        wizardData.setHardwareTypes(hardwareTypes);
        wizardData.setAvailableHDDs(availableHDDs);
        wizardData.setAvailableSSDs(availableSSDs);

        List<SimplePoolCreationData> dataList = new ArrayList<>();

        // Special Conditions for Infiniflash
        boolean infiniflash = false;
        for (Disk disk : unusedSSDDisks) {
            // A single unused SSD in an "HD4000" chassis switches the whole wizard to the
            // Infiniflash rules. Every SSD must report a chassis model.
            if (disk.getSesChassisModel().equals("HD4000")) {
                infiniflash = true;
                break;
            }
        }

        // If Infiniflash is available, only double parity is offered.
        // Each pool needs the configured number of raid groups, 1 spare and 2 meta drives.
        if (infiniflash) {

            // The minimum data disk count is the configured number of RAID groups times the
            // Infiniflash group width.
            int minRequiredDataDisks = minRaidGroupsDoubleAllFlash * infiniflashRaidGroupWidth;
            int minRequiredSpareDisks = 1;
            // Worked example: 2 RAID groups of width 10 need 20 data disks plus 1 spare, so 21
            // generic SSDs and 2 meta SSDs. Active/active needs 42 and 4.
            int minRequiredGenericSSDs = minRequiredDataDisks + minRequiredSpareDisks;
            int minRequiredMetaSSDs = 2;

            // condition 1 for unused Infiniflash
            // Total generic ssds are greater than or equal to minimum required generic ssds for single active density
            if (!(unusedGenericSSDDisks.size() < minRequiredGenericSSDs || unusedMetaSSDDisks.size() < minRequiredMetaSSDs)) {
                SimplePoolCreationData data = new SimplePoolCreationData();
                data.setFlags(2);  // It should always be treated as active/passive pool creation. Hence setting flag to 2.

                List<Pool.SimplePoolType> supportedSimplePoolTypes = new ArrayList<>();
                supportedSimplePoolTypes.add(Pool.SimplePoolType.DOUBLE_PARITY);
                data.setSupportedSimplePoolTypes(supportedSimplePoolTypes);

                dataList.add(data);

                wizardData.setActivePassiveSupported(true);
                wizardData.setSimplePoolCreationDataListForActivePassive(dataList);

                int minRequiredGenericSSDsForActiveActive = 2 * minRequiredGenericSSDs;
                int minRequiredMetaSSDsForActiveActive = 2 * minRequiredMetaSSDs;

                // condition 2 for unused Infiniflash
                // Total generic ssds are greater than or equal to twice of minimum required generic ssds for single active density
                if (!(unusedGenericSSDDisks.size() < minRequiredGenericSSDsForActiveActive || unusedMetaSSDDisks.size() < minRequiredMetaSSDsForActiveActive)) {
                    dataList = new ArrayList<>();

                    dataList.add(data);
                    // Both entries are the same object, so a change to one shows in the other.
                    dataList.add(data);

                    wizardData.setActiveActiveSupported(true);
                    wizardData.setSimplePoolCreationDataListForActiveActive(dataList);
                }
            }

            // The Infiniflash path returns here, so isHAAppliance is never consulted for it, and
            // the non-Infiniflash options are never offered.
            return wizardData;
        }

        // All SSD pool for generic ssds, all ssd pool for meta ssds and hybrid pool for meta ssds and HDDs
        boolean allssdGeneric = checkIfPoolCreationPossible(1, unusedGenericSSDDisks.size(), 0);
        boolean allssdMeta = checkIfPoolCreationPossible(1, unusedMetaSSDDisks.size(), 0);
        boolean hybrid = checkIfPoolCreationPossible(0, unusedMetaSSDDisks.size(), unusedHDDDisks.size());

        if (allssdGeneric) {
            populateSimplePoolCreationDataList(1, true, unusedGenericSSDDisks.size(), 0, dataList);
        }

        // Only one of the hybrid and all-SSD meta options is offered. All-SSD meta appears only
        // when neither hybrid nor all-SSD generic is possible.
        if (hybrid) { // If Hybrid meta is possible, then All ssd meta is ignored
            populateSimplePoolCreationDataList(0, false, unusedMetaSSDDisks.size(), unusedHDDDisks.size(), dataList);
        } else if (allssdMeta && !allssdGeneric) { // If All ssd generic is possible, then All ssd for meta is ignored
            populateSimplePoolCreationDataList(1, false, unusedMetaSSDDisks.size(), 0, dataList);
        }

        if (!dataList.isEmpty()) {
            wizardData.setActivePassiveSupported(true);
            wizardData.setSimplePoolCreationDataListForActivePassive(dataList);
        }

        if (diskService.isHAAppliance()) {
            dataList = new ArrayList<>();

            // To check if active/active is possible
            if (allssdGeneric) {
                // Generic SSDs and meta SSDs or HDDs are separate disk sets, so each pool gets a
                // whole set and nothing is split.
                if (hybrid) {
                    populateSimplePoolCreationDataList(1, true, unusedGenericSSDDisks.size(), 0, dataList);
                    populateSimplePoolCreationDataList(0, false, unusedMetaSSDDisks.size(), unusedHDDDisks.size(), dataList);
                } else if (allssdMeta) {
                    populateSimplePoolCreationDataList(1, true, unusedGenericSSDDisks.size(), 0, dataList);
                    populateSimplePoolCreationDataList(1, false, unusedMetaSSDDisks.size(), 0, dataList);
                } else {
                    // Only one disk set qualifies, so it is divided into the first and second
                    // lists from splitDisks, one per pool.
                    List<List<Disk>> ssdList = splitDisks(unusedGenericSSDDisks);
                    populateSimplePoolCreationDataList(1, true, ssdList.get(0).size(), 0, dataList);
                    populateSimplePoolCreationDataList(1, true, ssdList.get(1).size(), 0, dataList);
                }
            } else if (hybrid) {
                List<List<Disk>> hddList = splitDisks(unusedHDDDisks);
                List<List<Disk>> ssdList = splitDisks(unusedMetaSSDDisks);
                populateSimplePoolCreationDataList(0, false, ssdList.get(0).size(), hddList.get(0).size(), dataList);
                populateSimplePoolCreationDataList(0, false, ssdList.get(1).size(), hddList.get(1).size(), dataList);
            } else if (allssdMeta) {
                List<List<Disk>> ssdList = splitDisks(unusedMetaSSDDisks);
                populateSimplePoolCreationDataList(1, false, ssdList.get(0).size(), 0, dataList);
                populateSimplePoolCreationDataList(1, false, ssdList.get(1).size(), 0, dataList);
            }

            // populateSimplePoolCreationDataList adds nothing when no type fits, so two entries
            // mean both pools qualified.
            if (dataList.size() == 2) {
                wizardData.setActiveActiveSupported(true);
                wizardData.setSimplePoolCreationDataListForActiveActive(dataList);
            }
        }
        return wizardData;
    }

    public boolean checkIfPoolCreationPossible(int flag, int numSSDs, int numHDDs) {
        List<Pool.SimplePoolType> types = getPossibleSimplePoolTypes(flag, numSSDs, numHDDs);
        // Possible exactly when at least one simple pool type fits the disk counts.
        if (types.isEmpty()) {
            return false;
        }
        return true;
    }

    private List<Pool.SimplePoolType> getPossibleSimplePoolTypes(int flag, int numSSDs, int numHDDs) {
        List<Pool.SimplePoolType> supportedTypes = new ArrayList<>();

        // if All ssd pool
        if (flag == 1 || flag == 3) {
            // An all-SSD pool needs one more SSD than the mirror group width. Double parity is
            // offered only when mirror already qualifies.
            if (numSSDs >= Mirror2Processor.GROUP_WIDTH + 1) {
                supportedTypes.add(Pool.SimplePoolType.TWO_WAY_MIRROR);

                if (numSSDs >= (getMinRequiredDataDisksToCreateDoubleParityPool(flag) + 1)) {
                    supportedTypes.add(Pool.SimplePoolType.DOUBLE_PARITY);
                }
            }
        } else {
            // A hybrid pool needs at least 2 SSDs and one more HDD than the mirror group width.
            // The double parity check counts HDDs only.
            if (numSSDs >= 2 && numHDDs >= Mirror2Processor.GROUP_WIDTH + 1) {
                supportedTypes.add(Pool.SimplePoolType.TWO_WAY_MIRROR);

                if (numHDDs >= (getMinRequiredDataDisksToCreateDoubleParityPool(flag) + 1)) {
                    supportedTypes.add(Pool.SimplePoolType.DOUBLE_PARITY);
                }
            }
        }

        return supportedTypes;
    }

    private void populateSimplePoolCreationDataList(int flag, boolean allssdGeneric, int numSSDs, int numHDDs,
            List<SimplePoolCreationData> dataList) {
        List<Pool.SimplePoolType> supportedTypes = getPossibleSimplePoolTypes(flag, numSSDs, numHDDs);

        if (supportedTypes.isEmpty() == false) {
            SimplePoolCreationData data = new SimplePoolCreationData();
            // Only flag 1 is kept as 1. Every other flag, including 3, is stored as 0.
            data.setFlags((flag == 1) ? 1 : 0);
            data.setAllssdGeneric(allssdGeneric);
            data.setSupportedSimplePoolTypes(supportedTypes);
            dataList.add(data);
        }
    }


	/**
	 * This method determines the pool type based on the input pool type.
	 */
	PoolCreationWizardData.PoolType getPoolType(Pool pool) {
		// There is no NVMe case here, so an NVMe pool maps to whichever later test it passes.
		PoolCreationWizardData.PoolType poolType = PoolCreationWizardData.PoolType.NONE;

		if (pool.isAllssdHybrid()) {
			poolType = PoolCreationWizardData.PoolType.FLASH_HD;
		} else if (pool.isAllSSDPool()) {
			poolType = PoolCreationWizardData.PoolType.ALL_FLASH;
		} else if (pool.isIflashPool()) {
			poolType = PoolCreationWizardData.PoolType.HYBRID;
		} else {
			poolType = PoolCreationWizardData.PoolType.HYBRID_LEGACY;
		}

		return poolType;
	}

	/**
	 * This method return the empty PoolExpansionWizardData changing it's type
	 * based on the input pool.
	 */
	PoolExpansionWizardData  getPoolExpansionWizardObject(Pool pool) {
		PoolExpansionWizardData wizardData = null;

		// Test order decides the type: HD Flash, then all flash, then NVMe, then hybrid, with
		// legacy hybrid as the fallback.
		if (pool.isAllssdHybrid()) {
			wizardData = new HDFlashPoolExpansionWizardData();
			logger.debug("Pool is detected as HD Flash.");
		} else if (pool.isAllSSDPool()) {
			wizardData = new AllFlashPoolExpansionWizardData();
			logger.debug("Pool is detected as All Flash.");
		} else if (pool.isAllNVMe()) {
			wizardData = new NVMePoolExpansionWizardData();
			logger.debug("Pool is detected as NVMe.");
		} else if (pool.isIflashPool()) {
			wizardData = new HybridPoolExpansionWizardData();
			logger.debug("Pool is detected as Hybrid.");
		} else {
			wizardData = new HybridLegacyPoolExpansionWizardData();
			logger.debug("Pool is detected as legacy Hybrid.");
		}

		return wizardData;
	}

	/**
	 * This method creates hash of unused disks mapping with disk capacity as key
	 * and disk list as a value.
	 * @param allUnusedDiskList List of unused disks
	 * @return sorted map
	 */
	private SortedMap<Long,List<Disk>> getAllUnusedDiskList (List<Disk> allUnusedDiskList) {
		SortedMap <Long,List<Disk>> sortedDiskList = new TreeMap<Long,List<Disk>>();
		for(Disk disk : allUnusedDiskList){
			// Groups disks by exact byte size; the TreeMap orders sizes ascending, e.g. sizes 4T,
			// 8T, 4T give {4T: two disks, 8T: one disk}.
			if(sortedDiskList.get(disk.getSize()) == null){
				List<Disk> unusedDiskList = new ArrayList<Disk>();
				unusedDiskList.add(disk);
				sortedDiskList.put(disk.getSize(),unusedDiskList);
			}else{
				List<Disk> unusedDiskList = sortedDiskList.get(disk.getSize());
				unusedDiskList.add(disk);
			}
		}
		return sortedDiskList;
	}

	/**
	 * This method return the count of unused disks of all types.
	 * @return HD, SSD and NVMe SSD count
	 */
	@PublicWebMethod
	@RemotingInclude
	public int getAllUnusedDiskCount() {
			int unusedDiskListCount = 0;
			UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);
			List<Disk> unusedSSDDisks = getAllDisksFromAppliance( unusedDiskInfo.getUnusedDataSSD());
			List<Disk> unusedHDDDisks = getAllDisksFromAppliance( unusedDiskInfo.getUnusedHDD());
			List<Disk> unusedNVMeDisks = getAllDisksFromAppliance( unusedDiskInfo.getUnusedNVMeSSD());
			// Counts only data SSD, HDD and NVMe lists; generic and meta SSD lists are not added.
			unusedDiskListCount = unusedSSDDisks.size() + unusedHDDDisks.size() + unusedNVMeDisks.size();
			return unusedDiskListCount;
	}

	/**
	 * This method calculates the min count of meta device.
	 * @param pool the pool
	 * @return min count
	 */
	private int getMinMetaCount(Pool pool) {
		// Defaults to 1 when the pool has no meta groups with children.
		int minCount = 1;
		TreeSet<Integer> uniqueSize = new TreeSet<Integer>();
		PoolConfig poolConfig =  pool.getPoolConfig();

		if (poolConfig != null) {
			VDevice metaVdev = poolConfig.getMeta();
			if (metaVdev != null && metaVdev.getChildren() != null
					&& metaVdev.getChildren().get(0) != null ) {
				for (VDevice vdevice: poolConfig.getMeta().getChildren()) {
					if (vdevice.getChildren() != null ) {
						uniqueSize.add(vdevice.getChildren().size());
					}
				}
			}
		}
		if (uniqueSize.size() > 0) {
			// TreeSet keeps sizes ascending, so first() is the narrowest group; meta groups of 3,
			// 3 and 5 disks give 3.
			minCount = uniqueSize.first();
		}

		return minCount;
	}

	/**
	 * This method calculates the min count of data vdev.
	 * @param pool the pool
	 * @return min count
	 */
	private int getMinDataCount(Pool pool) {
		// Starts at 0, unlike the meta count, so a pool with no data groups makes every caller
		// offer a minimum of 0.
		int minCount = 0;
		TreeSet<Integer> uniqueSize = new TreeSet<Integer>();
		PoolConfig poolConfig =  pool.getPoolConfig();

		if (poolConfig != null) {
			VDevice dataVdev = poolConfig.getData();
			if (dataVdev != null && dataVdev.getChildren() != null
					&& dataVdev.getChildren().get(0) != null ) {
				for (VDevice vdevice: poolConfig.getData().getChildren()) {
					uniqueSize.add(vdevice.getChildren().size());
				}
			}
		}
		if (uniqueSize.size() > 0) {
			minCount = uniqueSize.first();
		}

		return minCount;
	}

	/**
	 * This method generates a hash by alias/aliasPeer on working drives:
	 * @param disks
	 * @return Map<String, String>
	 */
	private Map<String, String> getAliasHash(List<Disk> disks) {
		Map<String, String> result = new HashMap<String, String>();

		for (Disk disk : disks) {
			String localAlias = disk.getAlias();
			String peerAlias = disk.getAliasPeer();
			// Key is "alias_peer"; a null alias becomes the text "null" through string
			// concatenation. Only the keys are used, never the "OK" value.
			String key = localAlias + '_' + peerAlias;
			result.put(key, "OK");
		}

		return result;
	}

	/**
	 * This method filters disks list keeping only disks listed in validHash:
	 * @param disks
	 * @param validHash
	 * @return List<Disk>
	 */
	private List<Disk> filterFailedDrives(List<Disk> disks, Map<String, String> validHash) {
		List<Disk> result = new ArrayList<Disk>();

		for (Disk disk : disks) {
			String localAlias = disk.getAlias();
			String peerAlias = disk.getAliasPeer();
			String key = localAlias + '_' + peerAlias;
			// Disks whose alias pair matches none of the keys are dropped, and a disk appears once
			// for each time it occurs in the input.
			if (validHash.containsKey(key)) {
				result.add(disk);
			}
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.selsario.skywalk.project.service.IPoolService#getPoolExpansionWizard(java.lang.String) */
	@Override
	@PublicWebMethod
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	@Secured("method#data#read")
	public PoolExpansionWizardData getPoolExpansionWizard(String poolName) throws ZebiException {
		// Always false in this method, so every considerShelfRedundancy call below receives false.
		boolean shelfRedundancy = false;

		if (poolName == null) {
			throw new ZebiException("Pool name is invalid.");
		}

		// With HA support, an offline default resource group stops the wizard before the pool is
		// looked up.
		if (haSupported()) {
			if (isAnyDefaultResourceGroupOffline()) {
				throw new ZebiException("Unable to proceed as one or more default resource group(s) are offline.");
			}
		}

		Pool pool = new Pool();
		try {
			pool.setPoolName(poolName);
			pool = getPool(pool);
		} catch (Exception e) {
			// Any lookup failure is rethrown as ZebiException with the cause text in the message.
			throw new ZebiException("Unable to find Pool " + poolName + ". " + e);
		}

		// Global vars
		configKey = getConfigKey();
		logger.info("applianceModel: {}", applianceModel);
		logger.info("configKey: {}", configKey);

		updateGlobalVars();

		logger.info("disk validation stage: {}", diskValidationStage);

		PoolExpansionWizardData wizardData = getPoolExpansionWizardObject(pool);

		/**
		 * if the same pool is requested again, then reset Data-Distribution
		 */
		if (poolName.equals(disksDistributionForPoolExpand.getPoolName())) {
			disksDistributionForPoolExpand = new DisksConfigForExpand();
		}

		disksDistributionForPoolExpand.setPoolName(poolName);
		disksDistributionForPoolExpand.setSimplePoolType(pool.getSimplePoolType());
		disksDistributionForPoolExpand.setPoolType(PoolCreationWizardData.PoolType.getPoolType(wizardData.getPoolType()));

		int minDataCount = 0;
		int minMetaCount = 0;

		// The distribution object already carries this pool's name and types when the request is
		// rejected here.
		if (pool.getSimplePoolType() == null) {
			throw new ZebiException("Pool expansion is not supported for redundancy type '" + pool.getRedundancyType() + "'.",
					ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
		}

		List<Disk> unusedHDDDisks = new ArrayList<Disk>();
		List<Disk> unusedSSDDisks = new ArrayList<Disk>();
		List<Disk> unusedMetaSSDDisks = new ArrayList<Disk>();
		List<Disk> unusedGenericSSDDisks = new ArrayList<Disk>();
		List<Disk> unusedNVMeSSDDisks = new ArrayList<Disk>();

		//Populate pool type configuration
		try {
			UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);

			// good place to put a warning if there are drive mismatches
			wizardData.setWarningMessage(unusedDiskInfo.getUnusedHDD().getWarning().toString());

			unusedHDDDisks = considerShelfRedundancy(unusedDiskInfo.getUnusedHDD(), shelfRedundancy);
			diskService.checkDriveCompatibility(unusedHDDDisks);

			unusedSSDDisks = considerShelfRedundancy(unusedDiskInfo.getUnusedDataSSD(), shelfRedundancy);
			diskService.checkDriveCompatibility(unusedSSDDisks);

			unusedNVMeSSDDisks = considerShelfRedundancy(unusedDiskInfo.getUnusedNVMeSSD(), shelfRedundancy);
			diskService.checkDriveCompatibility(unusedNVMeSSDDisks);

			// Extra validation runs only when the configured stage is "wizard", compared without
			// case.
			if (diskValidationStage.equalsIgnoreCase("wizard")) {
				wizardStageValidation(unusedHDDDisks, unusedSSDDisks, unusedNVMeSSDDisks);
			}

			// The HD Flash test must come before the all-SSD test, so a pool passing both is
			// expanded as HD Flash.
			if (pool.isAllssdHybrid()) {
				if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz2;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz3;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz;
				} else {
					// A pool type that is none of the three parity kinds needs at least 2 disks.
					minDataCount = 2;
				}
				// Meta starts from the same width as data and is then lowered to the narrowest
				// existing meta group.
				minMetaCount = minDataCount;

				// Checking min data count needed for pool expansion based on current membership
				int minvdevDataCount = getMinDataCount(pool);    // This value is Zfs group width.
				// The offered minimum is the smaller of the configured width and the narrowest
				// existing data group, e.g. a configured raidz2 width of 6 with existing groups of
				// 4 and 6 gives 4.
				if (minvdevDataCount < minDataCount ) {
					minDataCount = minvdevDataCount;
				}

				// Checking minvdev meta count for pool expansion based on current membership
				int minvdevMetaCount = getMinMetaCount(pool);
				if(minvdevMetaCount < minMetaCount){
					minMetaCount = minvdevMetaCount ;
				}

				unusedGenericSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedGenericSSD());
				diskService.checkDriveCompatibility(unusedGenericSSDDisks);

				unusedMetaSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());
				diskService.checkDriveCompatibility(unusedMetaSSDDisks);

				// Filter out any drives that fail validation prior to wizard
				Map<String, String> validSSD = getAliasHash(unusedSSDDisks);

				unusedGenericSSDDisks = filterFailedDrives(unusedGenericSSDDisks, validSSD);
				unusedMetaSSDDisks = filterFailedDrives(unusedMetaSSDDisks, validSSD);

				wizardData.setDataDiskConfigList(fillPoolExpansionDiskConfig(unusedGenericSSDDisks, minDataCount, "SSD"));
				wizardData.setMetaDiskConfigList(fillPoolExpansionDiskConfig(unusedMetaSSDDisks, minMetaCount, "SSD"));
				fillDisksCurrentUsageForExpand(wizardData, pool, unusedGenericSSDDisks, unusedMetaSSDDisks);

			} else if (pool.isAllSSDPool()) { // All flash

				if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz2;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz3;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz;
				} else {
					minDataCount = 2;
				}

				// Checking min data count needed for pool expansion based on current membership
				int minvdevCount = getMinDataCount(pool);
				if(minvdevCount < minDataCount ){
					minDataCount = minvdevCount ;
				}

				wizardData.setDataDiskConfigList(fillPoolExpansionDiskConfig(unusedSSDDisks,minDataCount, "SSD"));
				fillDisksCurrentUsageForExpand(wizardData, pool, unusedSSDDisks , new ArrayList<Disk>());

			}  else if (pool.isAllNVMe()) { // All NVMe
				if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
					minDataCount = minimumNvmeGroupWidthRaidz2;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
					minDataCount = minimumNvmeGroupWidthRaidz3;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
					minDataCount = minimumNvmeGroupWidthRaidz;
				} else {
					minDataCount = 2;
				}

				// Checking min data count needed for pool expansion based on current membership
				int minvdevCount = getMinDataCount(pool);
				if(minvdevCount < minDataCount ){
					minDataCount = minvdevCount ;
				}

				wizardData.setDataDiskConfigList(fillPoolExpansionDiskConfig(unusedNVMeSSDDisks, minDataCount, "NVMe"));
				fillDisksCurrentUsageForExpand(wizardData, pool, unusedNVMeSSDDisks , new ArrayList<Disk>());

			} else {
				// hybrid or legacy hybrid pool

				if (unusedNVMeSSDDisks.size() > 0) {
					// Unused NVMe drives take priority for meta; SSDs are used only when no NVMe
					// drive is free.
					unusedMetaSSDDisks = unusedNVMeSSDDisks;
				} else {
					unusedMetaSSDDisks = unusedSSDDisks;
				}

				if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
					minDataCount = minimumhddGroupWidthRaidz2;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
					minDataCount = minimumhddGroupWidthRaidz3;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY){
					// Single parity reads the SSD raidz width, as there is no HDD raidz width
					// field.
					minDataCount = minimumssdGroupWidthRaidz;
				} else {
					minDataCount = 2;
				}

				// Checking min data count needed for pool expansion based on current membership
				int minvdevdataCount = getMinDataCount( pool);
				if (minvdevdataCount < minDataCount) {
					minDataCount = minvdevdataCount;
				}

				wizardData.setDataDiskConfigList(fillPoolExpansionDiskConfig(unusedHDDDisks, minDataCount, "HDD"));

				// Min meta count follows the raid type of the first meta vdev; legacy hybrid pools use 2

				String raid = pool.getPoolConfig().getMeta().getChildren().get(0).getDevName();
				// The part before the last '-' is the raid type, e.g. "raidz2-0" gives "raidz2";
				// raidz1 names are first resolved through RaidzProcessor.
				if (raid.startsWith("raidz1")) {
					raid = new RaidzProcessor(pool, this).RedundancyType;
					minMetaCount = getMinimumIflashSSDcountForExpansion(raid.substring(0, raid.lastIndexOf('-')));
				} else if(raid.startsWith(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
					minMetaCount = getMinimumIflashSSDcountForExpansion(raid.substring(0, raid.lastIndexOf('-')));
				} else if (wizardData.getPoolType().equalsIgnoreCase(PoolCreationWizardData.PoolType.HYBRID_LEGACY.name())) {
					minMetaCount = 2;
				} else {
					minMetaCount = 1;
				}

				int minvdevMetaCount = getMinMetaCount(pool);			// get meta devce count which is minimum

				// do not use vdev count if it is not positive
				if ((minvdevMetaCount > 0 ) && (minvdevMetaCount < minMetaCount ))  {
					minMetaCount = minvdevMetaCount;
				}

				wizardData.setMetaDiskConfigList(fillPoolExpansionDiskConfig(unusedMetaSSDDisks, minMetaCount, "SSD"));
				fillDisksCurrentUsageForExpand(wizardData, pool, unusedHDDDisks, unusedMetaSSDDisks);

			}
		} catch (Exception e) {
			// Every failure after the pool lookup is only logged, so the caller still gets the
			// wizard object with whatever was filled in before the error.
			logger.info("Unable to get pool expansion wizard : " + e.getMessage(), e);
		}

		return wizardData;
	}

	/**
	 * This method fills the list of class PoolExpansionDiskConfig based on the input disks,
	 * minCount and the type
	 *
	 * @param unusedDisks
	 * @param minCount
	 * @param diskType
	 * @return one config per distinct disk size
	 */
	private List<PoolExpansionDiskConfig> fillPoolExpansionDiskConfig(List<Disk> unusedDisks,
			int minCount , String diskType) {

		// One config is built per distinct size, in ascending size order; an empty disk list gives
		// an empty result.
		SortedMap <Long,List<Disk>> UnusedDiskListMap = getAllUnusedDiskList(unusedDisks);

		Iterator<Long> keySetItrerator = UnusedDiskListMap.keySet().iterator();

		List<PoolExpansionDiskConfig> poolExpansionDiskConfigList = new ArrayList<PoolExpansionDiskConfig>();

		while(keySetItrerator.hasNext())
		{
			long size  = keySetItrerator.next();
			PoolExpansionDiskConfig poolExpansionDiskConfig = new PoolExpansionDiskConfig();
			// Every size group gets the same minimum and is marked as matching the existing
			// groups.
			poolExpansionDiskConfig.setMinCount(minCount);
			poolExpansionDiskConfig.setSizeInBytes(size);
			poolExpansionDiskConfig.setSize(formatSize(size));
			poolExpansionDiskConfig.setType(diskType);
			// Count is the number of unused disks of exactly this size.
			poolExpansionDiskConfig.setCount( UnusedDiskListMap.get(size).size());
			poolExpansionDiskConfig.setMatchVdev(PoolExpansionDiskConfig.MatchVdev.TRUE);

			poolExpansionDiskConfigList.add(poolExpansionDiskConfig);
		}

		return poolExpansionDiskConfigList;
	}

	@Override
	@PublicWebMethod
	@RemotingInclude
	@AutoForward
	@Secured("method#data#read")
	public PoolExpansionUserInput  reviewExpandPool(PoolExpansionUserInput data) {
		Pool pool = new Pool();
		try {
			pool.setPoolName(data.getPoolName());
			pool = getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to find Pool " + data.getPoolName() + ". " + e);
		}


		// Returns the input object itself, so whatever configurePoolToExpand sets on it is what
		// the caller receives.
		configurePoolToExpand(pool, data);
		return data;
	}

    /**
     * Sums the pool's current data, meta and cache capacity into the wizard data. Any failure
     * while reading sizes leaves that figure at 0 rather than aborting the wizard.
     */
    private void fillDisksCurrentUsageForExpand(PoolExpansionWizardData wizardData, Pool pool, List<Disk> dataDisks, List<Disk> metaDisks) {
        // Stays null for any pool type other than the four below. The HYBRID_LEGACY lookup then
        // fails inside the try, leaving meta and cache at 0.
        PoolConfigProcessor processor =  null;
        PoolConfig poolConfig = pool.getPoolConfig();
        if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
            processor = new Mirror2Processor(pool);
        } else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
            processor = new Raidz2Processor(pool, this);
        } else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
            processor = new RaidzProcessor(pool, this);
        } else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
            processor = new Raidz3Processor(pool, this);
        }

        double currentDataSize = 0D;
        double currentMetaSize = 0D;
        double currentRwCacheSize = 0D;
        ZfsObjectSpaceInfo info = getPoolSpaceInfo(pool);

        try {
            // Current data size counts free and used space together, e.g. 4.0 available + 6.0 used
            // gives 10.0.
            currentDataSize = info.getAvailableSpace() + info.getUsedSpace();
        } catch (Exception e) {
            logger.error("Unable to get the current Usable data capacity", e);
        }
        try {
            if (wizardData.getPoolType().equals("HYBRID_LEGACY")) {
                currentMetaSize = processor.getUsableMetaCapacity(poolConfig.getMeta());
                currentRwCacheSize = processor.getUsableCacheCapacity(poolConfig.getCache());
            } else {
                // Non-legacy pools report meta size from the space info instead of from the
                // processor, and get no cache size.
                currentMetaSize = SizeUtil.decimalIntegerToDouble(info.getTotalMetaSize());
            }
        } catch (Exception e) {

        }
        // Each cast requires wizardData to be the subclass matching its pool type string.
        switch (wizardData.getPoolType()) {
            case "HYBRID_LEGACY":
                ((HybridLegacyPoolExpansionWizardData)wizardData).setPoolCurrentRWCacheSize(currentRwCacheSize);
                ((HybridLegacyPoolExpansionWizardData)wizardData).setTotalMetaDisksCount(metaDisks.size());
                ((HybridLegacyPoolExpansionWizardData)wizardData).setMetaDiskSize((metaDisks.isEmpty()) ? 0D : metaDisks.get(0).getSize());
                ((HybridLegacyPoolExpansionWizardData)wizardData).setPoolCurrentMetaSize(currentMetaSize);
                wizardData.setDataDiskSize((dataDisks.isEmpty()) ? 0D : dataDisks.get(0).getSize());
                wizardData.setTotalDataDisksCount(dataDisks.size());
                wizardData.setPoolCurrentDataSize(currentDataSize);
                break;
            case "FLASH_HD":
            // No break before ALL_FLASH: hybrid types fall through so the data disk fields are
            // filled for them too.
            case "HYBRID":
                ((HybridPoolExpansionWizardData)wizardData).setTotalMetaDisksCount(metaDisks.size());
                ((HybridPoolExpansionWizardData)wizardData).setMetaDiskSize((metaDisks.isEmpty()) ? 0D : metaDisks.get(0).getSize());
                ((HybridPoolExpansionWizardData)wizardData).setPoolCurrentMetaSize(currentMetaSize);
            case "ALL_FLASH":
            case "NVMe":
                wizardData.setDataDiskSize((dataDisks.isEmpty()) ? 0D : dataDisks.get(0).getSize());
                wizardData.setTotalDataDisksCount(dataDisks.size());
                wizardData.setPoolCurrentDataSize(currentDataSize);
            default:
                break;
        }
    }

    @Override
    @PublicWebMethod
    @RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
    @Secured("method#data#update_property")
    public String expandPool(final String poolName, final PoolExpansionUserInput data) {
        // The job id is returned at once and tags every event the worker sends, so callers can
        // follow progress.
        final String jobId = java.util.UUID.randomUUID().toString();
        // Captured on the caller's thread because the security context is thread-local. The worker
        // and validation threads must set it again.
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        //currently running async
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("pool-expand");
                String diskLabelClearMsg = "";
                final PoolEventDataIF poolEventDataIF = new PoolEventDataIF(poolName);
                // A null name skips the resource group lookup and ends in the "No pool with name
                // null" failure below.
                if (poolName != null)
                    poolEventDataIF.setResourceGroupName(clusterService.getResourceGroupLabelByPool(poolName));
                Map<String, String> eventDescriptionParameters = new HashMap<>();
                // The same map is passed to every event, so each "<progress_message>" put changes
                // the text for the next send.
                eventDescriptionParameters.put("<pool_name>", poolName);
                EventGeneralData eventGeneralData = new EventGeneralData(jobId, poolName, "Pool-Service", eventDescriptionParameters);
                PoolEventTypeIF poolEventTypeIF = PoolEventTypeIF.POOL_EXPANSION_STARTED;

                // Set only when the validation future fails. It routes the failure text into the
                // disk validation report instead of the failure message.
                Boolean diskValidationErrorDetected = false;
                try {
                    SecurityContextHolder.getContext().setAuthentication(auth);
                    eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

                    //ensure the pool exists
                    if (poolName != null && projectService.checkIfDatasetExists(poolName)) {
                        Pool pool = new Pool();
                        pool.setPoolName(poolName);
                        //fetch pool details
                        pool = getPool(pool);
                        eventDescriptionParameters.put("<progress_message>", "Configuring pool disks..");
                        poolEventTypeIF = PoolEventTypeIF.POOL_EXPANSION_IN_PROGRESS;
                        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

                        configurePoolToExpand(pool, data);
                        eventDescriptionParameters.put("<progress_message>", "Configuring disks completed.");
                        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

                        List<Pool> poolList = new ArrayList<>();
                        poolList.add(pool);
                        eventDescriptionParameters.put("<progress_message>", "Clearing disk labels...");
                        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                        // The set drops duplicate disk names before labels are cleared.
                        Set<String> diskNames = new HashSet<>(pool.getPoolConfig().getAllPoolDisksNames());
                        Pair<String, String> result = clearDiskLabels(diskNames);
                        // Attached to the event data only after validation, so a validation
                        // failure does not carry this message.
                        diskLabelClearMsg = "Successfully cleared: " + result.getFirst() + " Failed to clear: " + result.getSecond();

                        //validate disks
                        if (data.isDisksValidation() && diskValidationStage.equalsIgnoreCase("create")) {

                            eventDescriptionParameters.put("<progress_message>", "Validating disks...");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            failIfKeyImportRequired(pool, "");
                            // validation runs in the background while progress events are sent
                            Callable<Boolean> diskValidationWorker = new Callable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    // Pooled threads do not inherit the caller's context, so auth
                                    // is set here as well.
                                    SecurityContextHolder.getContext().setAuthentication(auth);
                                    validatePoolDisks(poolList, false);
                                    return Boolean.TRUE;
                                }
                            };
                            Future<Boolean> future = executorService.submit(diskValidationWorker);
                            // Keeps the job's progress visible while validation runs, sending one
                            // event per second until it finishes.
                            while (!future.isDone()) {
                                Thread.sleep(1000);
                                eventDescriptionParameters.put("<progress_message>", diskValidationService.getInProgressMessage());
                                eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            }
                            try {
                                // Rethrows the validation failure wrapped in ExecutionException.
                                // The outer catch reads the message from its cause.
                                future.get();
                            } catch (ExecutionException err) {
                                diskValidationErrorDetected = true;
                                throw err;
                            }
                            //If validation succeeded then proceed
                            eventDescriptionParameters.put("<progress_message>", "Disks validation completed.");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                        }

                        poolEventDataIF.setDiskLabelClearStatusMsg(diskLabelClearMsg);
                        eventDescriptionParameters.put("<progress_message>", "expanding pool..");
                        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

                        addDisks(pool, true, false, false);

                        StringBuilder warningMessage = new StringBuilder();
                        // Warnings from the user input are carried into the final event, e.g. "
                        // Data Expansion : w1 Meta Expansion : w2".
                        if (data.getDataDisksConfig() != null
                                && !StringUtils.isEmpty(data.getDataDisksConfig().getWarningMessage())) {
                            warningMessage.append(" Data Expansion : ").append(data.getDataDisksConfig().getWarningMessage());
                        }
                        if (data.getMetaDisksConfig() != null
                                && !StringUtils.isEmpty(data.getMetaDisksConfig().getWarningMessage())) {
                            warningMessage.append(" Meta Expansion : ").append(data.getMetaDisksConfig().getWarningMessage());
                        }

                        createAndSendPoolEvent(pool, PoolEventTypeIF.POOL_EXPANDED, jobId, warningMessage);
                        logger.debug("Pool :" + poolName + " expanded successfully." + "Warning : " + warningMessage);
                    } else {
                        //No such pool exist
                        throw new Exception("No pool with name " + poolName + " exists to expand.");
                    }
                } catch (Exception ex) {
                    //show event messages
                    String failureMessage = null;
                    // The cause's message is preferred because wrapped failures, such as
                    // validation errors, hold the text meant for the UI.
                    if (ex.getCause() != null) {
                        //Exception will have error message which we can show in UI
                        failureMessage = ex.getCause().getMessage();
                    } else if (ex.getMessage() != null) {
                        failureMessage = ex.getMessage();
                    }

                    // When neither exception has a message, no error text is set, but the failed
                    // event is still sent.
                    if (failureMessage != null) {
                        eventGeneralData.setErrorMessage(failureMessage);
                        if (diskValidationErrorDetected) {
                            poolEventDataIF.setDiskValidationReport(failureMessage);
                        } else {
                            poolEventDataIF.setFailureMessage(failureMessage);
                        }
                    }
                    logger.error("Failed to expand pool : " + poolName + ". ", ex);
                    poolEventTypeIF = PoolEventTypeIF.POOL_EXPANSION_FAILED;
                    eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                } finally {
                    // Runs after every job, success or failure. The distribution is a single field
                    // on this service, shared by all jobs.
                    disksDistributionForPoolExpand = new DisksConfigForExpand();
                    // Clears the auth set at the start of run so the reused pool thread does not
                    // keep this caller's identity.
                    SecurityContextHolder.getContext().setAuthentication(null);
                }
            }
        };

        executorService.submit(worker);
        return jobId;
    }

	
	public void configurePoolToExpand(Pool pool, PoolExpansionUserInput data) {

		// Both arguments are required; everything below reads from them without further null
		// checks.
		if (pool == null || data == null) {
			throw new ZebiException("Pool or pool creation input info is empty ");
		}

		PoolConfigProcessor processor = null;
		List<Disk> dataDiskList = new ArrayList<>();
		List<Disk> metaDiskList = new ArrayList<>();
		List<Disk> spareDiskList = new ArrayList<>();
		List<Disk> rwDiskList = new ArrayList<>();
		List<Disk> alldataDiskList = new ArrayList<>();
		List<Disk> allmetaDiskList = new ArrayList<>();
		Boolean forceDataSpare=false;
		Boolean forceMetaSpare=false;

		PoolCreationPossibilityStatus status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE, "");
		UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);
		PoolConfig poolConfig = pool.getPoolConfig();
		List<Disk> usedSpareDisksList = poolConfig.getDisks(VDevType.SPARE);
		long hddLargerSize=0L;
		long ssdLargerSize=0L;
		long nvmeLargerSize=0L;
		// Track the largest existing spare per type so that new disks larger than any spare can be
		// given their own spare. A type containing "HDD" or "NVMe" counts as that type; every
		// other type counts as SSD.
		if(usedSpareDisksList!=null) {
			//find the largest spare disk size for each disk type
			for (Disk disk : usedSpareDisksList) {
				if (disk.getDiskType().contains("HDD")) {
					if (hddLargerSize < disk.getSize())
						hddLargerSize = disk.getSize();
				} else if(disk.getDiskType().contains("NVMe")) {
						if(nvmeLargerSize < disk.getSize())
							nvmeLargerSize = disk.getSize();
					
				}else {
						if(ssdLargerSize < disk.getSize())
							ssdLargerSize = disk.getSize();

				}
			}
		}
		if (data.getDataDisksConfig() != null) {
			// With no HDD or SSD spare in the pool, no spare is forced for data; the user only
			// gets a warning.
			if (!(hddLargerSize > 0 || ssdLargerSize > 0)) {
				data.getDataDisksConfig().setWarningMessage(" New disk groups are being created using larger disks, No spare disk has been reserved from the selected disks. ");
			} else {
				long inputDataSize = data.getDataDisksConfig().getSizeInBytes();
				if (data.getDataDisksConfig().getType().equalsIgnoreCase("HDD")) {
					{
						// For example, with a largest HDD spare of 4 TB and new 8 TB HDDs, one of
						// the new disks becomes a spare, because the existing spare could not
						// replace it.
						if (hddLargerSize < inputDataSize) {
							forceDataSpare = true;
							logger.info("Expansion is done with Higher size of HDD {} Hence adding forcefully one spare", data.getDataDisksConfig().getSize());
						}
					}
				} else if (data.getDataDisksConfig().getType().equalsIgnoreCase("NVMe")) {
					if (nvmeLargerSize < inputDataSize) {
						forceDataSpare = true;
						logger.info("Expansion is done with Higher size of NVMe {} Hence adding forcefully one spare", data.getDataDisksConfig().getSize());
					}
				} else {
					if (ssdLargerSize < inputDataSize) {
						forceDataSpare = true;
						logger.info("Expansion is done with Higher size of SSD {} Hence adding forcefully one spare", data.getDataDisksConfig().getSize());
					}
				}
			}
		}
		// A meta spare is only considered when more than one meta disk is requested. Its size is
		// compared against the largest SSD spare, whatever the meta disk type.
		if (data.getMetaDisksConfig() != null && data.getMetaDisksConfig().getCount()>1) {
			if(ssdLargerSize >0 ) {
				long inputMetaSize=data.getMetaDisksConfig().getSizeInBytes();
				if(ssdLargerSize < inputMetaSize) {
					forceMetaSpare = true;
					logger.info("Expansion is done with Higher size of SSD {} Hence adding forcefully one spare",data.getMetaDisksConfig().getSize());
				}
			}
			else {
				data.getMetaDisksConfig().setWarningMessage(" New disk groups are being created using larger disks, No spare disk has been reserved from the selected disks. ");
			}

		}
		// Each pool kind draws data and meta candidates from different unused-disk groups. The
		// last branch covers HDD pools, whose meta goes on flash.
		if (pool.isAllssdHybrid()) {
			if(data.getDataDisksConfig()!=null) {
				List<Disk> unusedDataDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedGenericSSD());
				SortedMap<Long, List<Disk>> UnusedDataDiskList = getAllUnusedDiskList(unusedDataDisks);

				// Only unused disks whose size equals the requested size in bytes exactly become
				// candidates. If no size group matches, the candidate list stays empty.
				Iterator<Long> keySetItr = UnusedDataDiskList.keySet().iterator();

				while(keySetItr.hasNext()){
					long size = keySetItr.next();
					if(size == data.getDataDisksConfig().getSizeInBytes()){
						alldataDiskList = UnusedDataDiskList.get(size);
					}
				}
			}

			if(data.getMetaDisksConfig()!=null) {
				List<Disk> unusedMetaDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());
				SortedMap<Long, List<Disk>> UnusedMetaDiskList = getAllUnusedDiskList(unusedMetaDisks);

				Iterator<Long> keySetmetaItr = UnusedMetaDiskList.keySet().iterator();
				while(keySetmetaItr.hasNext()){
					long size = keySetmetaItr.next();
					if(size == data.getMetaDisksConfig().getSizeInBytes()){
						allmetaDiskList = UnusedMetaDiskList.get(size);
					}
				}
			}
		}else if(pool.isAllSSDPool()||pool.isAllNVMe()) {
			if(data.getDataDisksConfig()!=null) {
				List<Disk> unusedDataDisks;
				if(pool.isAllNVMe())
					unusedDataDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedNVMeSSD());
				else
					unusedDataDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
				SortedMap<Long, List<Disk>> UnusedDataDiskList = getAllUnusedDiskList(unusedDataDisks);

				Iterator<Long> keySetItr = UnusedDataDiskList.keySet().iterator();

				while(keySetItr.hasNext()){
					long size = keySetItr.next();
					if(size == data.getDataDisksConfig().getSizeInBytes()){
						alldataDiskList = UnusedDataDiskList.get(size);
					}
				}
			}
		}else {
			if(data.getDataDisksConfig()!=null) {
				List<Disk> unusedDataDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
				SortedMap<Long, List<Disk>> UnusedDataDiskList = getAllUnusedDiskList(unusedDataDisks);

				Iterator<Long> keySetItr = UnusedDataDiskList.keySet().iterator();

				while(keySetItr.hasNext()){
					long size = keySetItr.next();
					if(size == data.getDataDisksConfig().getSizeInBytes()){
						alldataDiskList = UnusedDataDiskList.get(size);
					}
				}
			}


			if(data.getMetaDisksConfig()!=null) {
				List<Disk> unusedSSDDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
				List<Disk> unusedNVMeSSDDisks = this.getAllDisksFromAppliance(unusedDiskInfo.getUnusedNVMeSSD());
				List<Disk> unusedMetaDisks;
				// In a pool that is neither all-SSD nor all-NVMe, meta disks come from unused NVMe
				// whenever any exists; data SSDs are used only when there are no unused NVMe
				// disks.
				if(unusedNVMeSSDDisks.size() > 0)
					unusedMetaDisks = unusedNVMeSSDDisks;
				else
					unusedMetaDisks =  unusedSSDDisks;
					SortedMap<Long, List<Disk>> UnusedMetaDiskList = getAllUnusedDiskList(unusedMetaDisks);

				Iterator<Long> keySetmetaItr = UnusedMetaDiskList.keySet().iterator();
				while(keySetmetaItr.hasNext()){
					long size = keySetmetaItr.next();
					if(size == data.getMetaDisksConfig().getSizeInBytes()){
						allmetaDiskList = UnusedMetaDiskList.get(size);
					}
				}
			}
		}
		if (data.getDataDisksConfig() != null) {
			int currentDataCount = data.getDataDisksConfig().getCount();
			if (forceDataSpare) {
				currentDataCount--;
				// The first candidate becomes the spare and the data count drops by one. For
				// example, 7 requested disks give 1 spare and 6 data disks.
				spareDiskList.add(alldataDiskList.remove(0));
				data.getDataDisksConfig().setWarningMessage(" 1 disk will be chosen as hot spare for the disk groups created from new larger disk size. ");
			}
			for (int i = 0; i < currentDataCount; i++) {
				if (alldataDiskList != null && alldataDiskList.size() > 0) {
					dataDiskList.add(alldataDiskList.get(i));
				}
			}
		}
		if (data.getMetaDisksConfig() != null) {
			int currentMetaCount = data.getMetaDisksConfig().getCount();
			// The count check repeats the one made when forceMetaSpare was set, so at least one
			// meta disk always stays for meta use.
			if (forceMetaSpare && currentMetaCount > 1) {
				currentMetaCount--;
				spareDiskList.add(allmetaDiskList.remove(0));
				data.getMetaDisksConfig().setWarningMessage(" 1 disk will be chosen as hot spare for the disk groups created from new larger disk size. ");
			}
			for (int i = 0; i < currentMetaCount; i++) {
				if (allmetaDiskList != null && allmetaDiskList.size() > 0) {
					// Meta disks are removed from the candidate list rather than read by index, so
					// the read/write cache loop below picks from whatever meta left behind and
					// never reuses a meta disk.
					metaDiskList.add(allmetaDiskList.remove(0));
				}
			}
		}
		if(data.getRwCacheDisksConfig()!=null) {
			for (int i = 0; i < data.getRwCacheDisksConfig().getCount(); i++) {
				if (allmetaDiskList != null && allmetaDiskList.size() > 0) {
					// Read/write cache disks share the meta candidate list, indexed from its
					// remaining head.
					rwDiskList.add(allmetaDiskList.get(i));
				}
			}
		}
		//Below data utilised to show message on pool expand UI model
		if(pool.getSimplePoolType()==Pool.SimplePoolType.TWO_WAY_MIRROR) {
			// Sector size comes from a per-layout property and is set on the pool before the
			// processor is built from it.
			pool.setSectorsize(twoWayMirrorPoolSectorsize);

			processor = new Mirror2Processor(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList);
			if(pool.isIflashPool()) {
				status = sufficientMetaAvailable(pool,metaDiskList,new ArrayList<>(),null,new ArrayList<>(),
						dataDiskList, false, processor, data);
			}
			// Status starts as CREATION_POSSIBLE and changes only for iflash pools. Both branches
			// run the expansion; the other branch only adds a warning.
			if(status.getPoolCreationStatus()==PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				processor.processForExpansion(raidMeta,this,data);
			}else {
				processor.processForExpansion(raidMeta,this,data);
				//update the warning message to let user know that this meta processor cannot support this expansion.
				if(data.getDataDisksConfig()!=null) {
					data.getDataDisksConfig().setWarningMessage(" Current selected meta is not sufficient for the new expanded data size. ");
				}
			}
		} else if(pool.getSimplePoolType() == 
				Pool.SimplePoolType.DOUBLE_PARITY) {

			pool.setSectorsize(doubleParityPoolSectorsize);

			RaidProcessor raidProcessor = new Raidz2Processor(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList, this);
			if(data.getDataDisksConfig() !=null){
				PoolExpansionDiskConfig.MatchVdev matchvdev = data.getDataDisksConfig().getMatchVdev();
				// Only MatchVdev.TRUE enables matching; any other value, null included, disables
				// it.
				raidProcessor.setExpansionMatchVdev(matchvdev == PoolExpansionDiskConfig.MatchVdev.TRUE);
			}
			if(pool.isIflashPool()) {
				status = sufficientMetaAvailable(pool,metaDiskList,new ArrayList<>(),null,new ArrayList<>(),
						dataDiskList, false, raidProcessor, data);
			}
			if(status.getPoolCreationStatus()==PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				raidProcessor.processForExpansion(raidMeta,this,data);
			}else {
				raidProcessor.processForExpansion(raidMeta,this,data);
				//update the warning message to let user know that this meta processor cannot support this expansion.
				if(data.getDataDisksConfig()!=null) {
					data.getDataDisksConfig().setWarningMessage(" Current selected meta is not sufficient for the new expanded data size. ");
				}
			}
			//This string will hold the message like meta configration changed
			if (data.getDataDisksConfig() != null) {
				// This replaces any warning set earlier on the data config, including the spare
				// and meta-sufficiency messages, with the processor's own text.
				data.getDataDisksConfig().setWarningMessage(raidProcessor.getWarningMessage().toString());
			}


		} else if(pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
			pool.setSectorsize(tripleParityPoolSectorsize);
			RaidProcessor raidProcessor = new Raidz3Processor(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList, this);
			if(data.getDataDisksConfig() !=null){
				PoolExpansionDiskConfig.MatchVdev matchvdev = data.getDataDisksConfig().getMatchVdev();
				raidProcessor.setExpansionMatchVdev(matchvdev == PoolExpansionDiskConfig.MatchVdev.TRUE);
			}
			if(pool.isIflashPool()) {
				status = sufficientMetaAvailable(pool,metaDiskList,new ArrayList<>(),null,new ArrayList<>(),
						dataDiskList, false, raidProcessor, data);
			}
			if(status.getPoolCreationStatus()==PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				raidProcessor.processForExpansion(raidMeta,this,data);
			}else {
				raidProcessor.processForExpansion(raidMeta,this,data);
				if(data.getDataDisksConfig()!=null) {
					data.getDataDisksConfig().setWarningMessage(" Current selected meta is not sufficient for the new expanded data size. ");
				}
			}
			//This string will hold the message like meta configration changed
			if (data.getDataDisksConfig() != null) {
				data.getDataDisksConfig().setWarningMessage(raidProcessor.getWarningMessage().toString());
			}

		} else if( pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY ) {
			pool.setSectorsize(singleParityPoolSectorsize);
			RaidProcessor raidProcessor = new RaidzProcessor(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList, this);

			if(data.getDataDisksConfig() !=null){
				PoolExpansionDiskConfig.MatchVdev matchvdev = data.getDataDisksConfig().getMatchVdev();
				raidProcessor.setExpansionMatchVdev(matchvdev == PoolExpansionDiskConfig.MatchVdev.TRUE);
			}

			if(pool.isIflashPool()) {
				status = sufficientMetaAvailable(pool,metaDiskList,new ArrayList<>(),null,new ArrayList<>(),
						dataDiskList, false, raidProcessor, data);
			}
			if(status.getPoolCreationStatus()==PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				raidProcessor.processForExpansion(raidMeta,this,data);
			}else {
				raidProcessor.processForExpansion(raidMeta,this,data);
				if(data.getDataDisksConfig()!=null) {
					data.getDataDisksConfig().setWarningMessage(" Current selected meta is not sufficient for the new expanded data size. ");
				}
			}
			//This string will hold the message like meta configration changed
			if (data.getDataDisksConfig() != null) {
				data.getDataDisksConfig().setWarningMessage(raidProcessor.getWarningMessage().toString());
			}

		}

	}
	
	/**
	 * Returns true when the resource group on the active node of either the local or the peer side
	 * is offline. Both sides are checked so that each offline one is logged.
	 */
	private boolean isAnyDefaultResourceGroupOffline() {
		
		boolean offlineStatus = false;
		
		
		try {
			HAStatus haStatus = clusterService.getHAStatus();
			ResourceGroup localRG = haStatus.getLocalResourceGroup();
			ResourceGroup peerRG = haStatus.getPeerResourceGroup();
			
			//get the RG status
			HashMap<String, ResourceGroupStatus> localRGStatus = localRG.getStatus();
			HashMap<String, ResourceGroupStatus> peerRGStatus = peerRG.getStatus();
			
			// The state string must equal OFFLINE exactly, case included.
			if(localRGStatus.get(localRG.getActiveNode()).getState().equals(OFFLINE)) {
				offlineStatus = true;
				logger.error("Local node default resource group is offline.");
			}
			
			if(peerRGStatus.get(peerRG.getActiveNode()).getState().equals(OFFLINE)) {
				offlineStatus = true;
				logger.error("Peer node default resource group is offline.");
			}
			
		} catch (Exception e) {
			logger.error("Unable to find resource group status. {}", e.getMessage());
			throw new ZebiException("Unable to find resource group status. ", e);
		}
		
		return offlineStatus;
	}
 

	
	/**
	 * This will help calculated possibility of pool creation
	 *
	 * SINGLE evaluates all disks and HALF evaluates one half. SINGLE_DUAL evaluates all disks, the
	 * half and the other half. SINGLE_DUAL_CUSTOM evaluates all disks, the half and custom sizes,
	 * but not the other half.
	 */
	private enum POOL_POSSIBILITY {SINGLE,HALF,SINGLE_DUAL,SINGLE_DUAL_CUSTOM};

	
	/**
	 * Splits the unused SSDs into a pair of (hybrid metadata SSDs, all-flash data SSDs), or
	 * returns null when no split fits. More than two distinct SSD sizes throws a ZebiException,
	 * which is raised outside the try blocks and so reaches the caller.
	 */
	private Pair<List<Disk>,List<Disk>> getHybridAllFlashDiskSplitUp(Pool pool, Pool.SimplePoolType poolType, List<Disk> unusedHDDDisks, List<Disk> unusedMetaSSDDisks, boolean lastPool) {
		Pair<List<Disk>,List<Disk>> splitUp = null;
		int minDataDisksForHybrid = 0;
		int minDataDisksForAllFlash = 0;
		PoolConfigProcessor processor = null;
		Boolean mismatchInSSDDisks = false;
		long maxSSDDiskSize = 0;
		TreeSet<Long> uniqueMetaSSDDisksSize = new TreeSet<Long>();
		List<Disk> allFlashDisks =  new ArrayList<Disk>();
		List<Disk> hybridMetaDisks =  new ArrayList<Disk>();

		for (Disk disk : unusedMetaSSDDisks) {
			uniqueMetaSSDDisksSize.add(disk.getSize());
		}
		
			if(uniqueMetaSSDDisksSize.size()==1){
				mismatchInSSDDisks = false;
				
			}else if(uniqueMetaSSDDisksSize.size() > 2){
				// multiple disk size exists.
				mismatchInSSDDisks = true;
				throw new ZebiException("Unable to create the pool with three types of SSD's");
			}else{
				// two types of Disk
				mismatchInSSDDisks = true;
				// With two sizes, the larger SSDs become all-flash data disks and the smaller ones
				// become hybrid metadata.
				maxSSDDiskSize = uniqueMetaSSDDisksSize.last();
			}


		// These checks run in order and fall back. If there are too few HDDs for triple parity,
		// the minimums drop to double parity, and then to a two-way mirror.
		if (poolType == Pool.SimplePoolType.TRIPLE_PARITY) {
			processor = new Raidz3Processor(pool, this);
			minDataDisksForHybrid = getMinRequiredDataDisksToCreateTripleParityPool(0) + processor.getSpareCount();
			minDataDisksForAllFlash = getMinRequiredDataDisksToCreateTripleParityPool(1) + processor.getSpareCount();
		}

		if (poolType == Pool.SimplePoolType.DOUBLE_PARITY || unusedHDDDisks.size() < minDataDisksForHybrid) {
			processor = new Raidz2Processor(pool, this);
			minDataDisksForHybrid = getMinRequiredDataDisksToCreateDoubleParityPool(0) + processor.getSpareCount();
			minDataDisksForAllFlash = getMinRequiredDataDisksToCreateDoubleParityPool(1) + processor.getSpareCount();
		}

		if (poolType == Pool.SimplePoolType.TWO_WAY_MIRROR || unusedHDDDisks.size() < minDataDisksForHybrid) {
			processor = new Mirror2Processor(pool);
			minDataDisksForHybrid = (Mirror2Processor.GROUP_WIDTH * minMirrorGroups ) + processor.getSpareCount();
			minDataDisksForAllFlash = (Mirror2Processor.GROUP_WIDTH * minMirrorGroups) + processor.getSpareCount();
		}

		// Single parity sets the hybrid minimum to 0. Below, a non-last pool with same-size SSDs
		// then never gets a split.
		if (poolType == Pool.SimplePoolType.SINGLE_PARITY) {
			processor = new RaidzProcessor(pool, this);
			minDataDisksForHybrid = 0;
			minDataDisksForAllFlash = getMinRequiredDataDisksToCreateSingleParityPool(1) + processor.getSpareCount();
		}

		if(!mismatchInSSDDisks){

			if (!lastPool) {
				if ((unusedMetaSSDDisks.size()) >= getMinimumIflashSSDcount(Pool.RedundancyType.IFLASH.getIflashValue(), null) && minDataDisksForHybrid > 0 && minDataDisksForAllFlash > 0) {
					if ((unusedHDDDisks.size()) >= minDataDisksForHybrid) {
						try {
							int mandatoryMetaDisksCount = getMandatoryMetaDisksCount(unusedHDDDisks, unusedMetaSSDDisks, pool, processor, true);
							int remainingSSDs = (unusedMetaSSDDisks.size() - mandatoryMetaDisksCount);
							if (mandatoryMetaDisksCount > 0 && remainingSSDs >= minDataDisksForAllFlash) {
								// For example, with 12 SSDs, 4 mandatory, an all-flash minimum of
								// 6 and 2 spares, 8 remain and 8 >= 8. Hybrid then takes 6 and
								// all-flash takes 6.
								if(remainingSSDs >= (minIflashSpareCount + minDataDisksForAllFlash)){
									// enough SSDs remain for spares, so increase the hybrid count.
									mandatoryMetaDisksCount = (mandatoryMetaDisksCount + minIflashSpareCount);
								}
								// Hybrid gets the first SSDs in list order. Both parts are copied
								// into new lists.
								hybridMetaDisks = new ArrayList<>(unusedMetaSSDDisks.subList(0, mandatoryMetaDisksCount));
								allFlashDisks = new ArrayList<>(unusedMetaSSDDisks.subList(mandatoryMetaDisksCount, unusedMetaSSDDisks.size()));
								splitUp = new Pair<>(hybridMetaDisks, allFlashDisks);
							}
						} catch (Exception e) {
							logger.error("Unable to split disks to verify Hybrid and All-flash support. {}", e.getMessage());
						}
					}
				}
			} else {
				// Last pool.
				if ((unusedHDDDisks.size()) >= minDataDisksForHybrid) {
					// The last pool gives every SSD to one side, and hybrid wins when there are
					// enough HDDs.
					splitUp = new Pair<>(unusedMetaSSDDisks, new ArrayList<Disk>());
				} else if (unusedMetaSSDDisks.size() >= minDataDisksForAllFlash) {
					splitUp = new Pair<>(new ArrayList<Disk>(), unusedMetaSSDDisks);
				}
			}
		
		}else{
		// Handling mixed disks
			try{
				for (Disk disk : unusedMetaSSDDisks) {
					if(maxSSDDiskSize == disk.getSize()){
						allFlashDisks.add(disk);
					}else{
						hybridMetaDisks.add(disk);
					}
				}
				if (!lastPool) {

					if ((hybridMetaDisks.size()) >= getMinimumIflashSSDcount(Pool.RedundancyType.IFLASH.getIflashValue(), null) && hybridMetaDisks.size() > 0 && allFlashDisks.size() >= minDataDisksForAllFlash && (unusedHDDDisks.size()) >= minDataDisksForHybrid) {
						int mandatoryMetaDisksCount = getMandatoryMetaDisksCount(unusedHDDDisks, hybridMetaDisks, pool, processor, false);
						if (mandatoryMetaDisksCount > 0 && hybridMetaDisks.size() >= mandatoryMetaDisksCount) {
							splitUp = new Pair<List<Disk>, List<Disk>>(hybridMetaDisks, allFlashDisks);
						}
					}else if(allFlashDisks.size() >= minDataDisksForAllFlash){
						splitUp = new Pair<List<Disk>, List<Disk>>(hybridMetaDisks, allFlashDisks);
					}
				}else{
					// Last pool.
					if ((unusedHDDDisks.size()) >= minDataDisksForHybrid && hybridMetaDisks.size() >= getMinimumIflashSSDcount(Pool.RedundancyType.IFLASH.getIflashValue(), null)) {
						if(allFlashDisks.size() >= minDataDisksForAllFlash){
							splitUp = new Pair<List<Disk>, List<Disk>>(hybridMetaDisks, allFlashDisks);	
						}else{
							splitUp = new Pair<List<Disk>, List<Disk>>(hybridMetaDisks, new ArrayList<Disk>());
						}
					}else if(allFlashDisks.size() >= minDataDisksForAllFlash){
						splitUp = new Pair<List<Disk>, List<Disk>>(new ArrayList<Disk>(), allFlashDisks);
					}
				}

			}catch (Exception e) {
				logger.error("Unable to split disks to verify Hybrid and All-flash support. {}", e.getMessage());
			}
		}
		
		// A null return means neither hybrid nor all-flash fits.
		return  splitUp;
	}

    /**
     * Adds one two-pool template to poolTemplates, but only when at least one layout fits both
     * pools. The layouts are single, double or triple parity, and mirror when includeMirror is
     * set. For the three mixed types, each pool uses all disks of its own wizard data, so
     * secondWizardData must be non-null. For every other type, both pools come from halves of
     * wizardData, and secondWizardData is read only for failure messages.
     */
    private void populateDualPoolTemplate(List<PoolTemplate> poolTemplates, PoolCreationWizardData wizardData, PoolCreationWizardData secondWizardData,
            PoolTemplate.PoolTemplateType poolTempType, boolean includeMirror) {
        DisksDistribution raidzHalfDisks, raidzOtherHalfDisks;
        DisksDistribution raidz2HalfDisks, raidz2OtherHalfDisks;
        DisksDistribution raidz3HalfDisks, raidz3OtherHalfDisks;
        DisksDistribution mirrorHalfDisks, mirrorOtherHalfDisks;
        
        // Mixed templates: the first pool takes all of wizardData's disks and the second all of
        // secondWizardData's.
        if (poolTempType == PoolTemplate.PoolTemplateType.ONE_HYBRID_ONE_ALLFLASH
        	|| poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_ALLFLASH
        	|| poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_HYBRID) {        		
        	raidzHalfDisks = wizardData.getRaidzDisksInfo().getDisksDistributionForAllDisks();
            raidzOtherHalfDisks = secondWizardData.getRaidzDisksInfo().getDisksDistributionForAllDisks();
            raidz2HalfDisks = wizardData.getRaidz2DisksInfo().getDisksDistributionForAllDisks();
            raidz2OtherHalfDisks = secondWizardData.getRaidz2DisksInfo().getDisksDistributionForAllDisks();
            raidz3HalfDisks = wizardData.getRaidz3DisksInfo().getDisksDistributionForAllDisks();
            raidz3OtherHalfDisks = secondWizardData.getRaidz3DisksInfo().getDisksDistributionForAllDisks();
            mirrorHalfDisks = wizardData.getMirrorDisksInfo().getDisksDistributionForAllDisks();
            mirrorOtherHalfDisks = secondWizardData.getMirrorDisksInfo().getDisksDistributionForAllDisks();
        } 
        else {
        	// Same-kind templates: the disks of wizardData are split, one half per pool.
        	raidzHalfDisks = wizardData.getRaidzDisksInfo().getDisksDistributionForHalfDisks();
            raidzOtherHalfDisks = wizardData.getRaidzDisksInfo().getDisksDistributionForOtherHalfDisks();
            raidz2HalfDisks = wizardData.getRaidz2DisksInfo().getDisksDistributionForHalfDisks();
            raidz2OtherHalfDisks = wizardData.getRaidz2DisksInfo().getDisksDistributionForOtherHalfDisks();
            raidz3HalfDisks = wizardData.getRaidz3DisksInfo().getDisksDistributionForHalfDisks();
            raidz3OtherHalfDisks = wizardData.getRaidz3DisksInfo().getDisksDistributionForOtherHalfDisks();
            mirrorHalfDisks = wizardData.getMirrorDisksInfo().getDisksDistributionForHalfDisks();
            mirrorOtherHalfDisks = wizardData.getMirrorDisksInfo().getDisksDistributionForOtherHalfDisks();
        }
        
        // A layout counts only when both pools can use it. One failing half rules it out for both
        // pools.
        boolean raidzPossible = false;
        boolean raidz2Possible = false;
        boolean raidz3Possible = false;
        boolean mirrorPossible = false;
        
        // single parity
        if (raidzHalfDisks != null && raidzOtherHalfDisks != null &&
            raidzHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE &&
            raidzOtherHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            logger.debug("Dual Single-parity pool creation is possible");
            raidzPossible = true;
        }
        
        // double parity
        if (raidz2HalfDisks != null && raidz2OtherHalfDisks != null &&
            raidz2HalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE &&
            raidz2OtherHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            logger.debug("Dual double-parity pool creation is possible");
            raidz2Possible = true;
        }
        
        // triple parity
        if (raidz3HalfDisks != null && raidz3OtherHalfDisks != null &&
            raidz3HalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE &&
            raidz3OtherHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            logger.debug("Dual Triple-parity pool creation is possible");
            raidz3Possible = true;
        }
        
        // mirror
        if (includeMirror && mirrorHalfDisks != null && mirrorOtherHalfDisks != null &&
            mirrorHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE &&
            mirrorOtherHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            logger.debug("Dual 2-way mirror pool creation is possible");
            mirrorPossible = true;
        }
        
        // Nothing is added when no layout fits both pools, so poolTemplates can come back
        // unchanged.
        if (raidzPossible || raidz2Possible || raidz3Possible || mirrorPossible) {
            List<PoolWizardData> poolWizards = new ArrayList<PoolWizardData>();
            PoolTemplate dualPoolTemplate = new PoolTemplate();
            dualPoolTemplate.setPoolTemplateType(poolTempType);
            // The template carries only the first wizard's warning message.
            dualPoolTemplate.setWarningMessage(wizardData.getWarningMessage());
            
            // Both pools get the same supported-layout flags. Whether each layout is possible is
            // set further down.
            PoolWizardData firstPoolWizardData = new PoolWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),
                    isMirrorSupported());
            PoolWizardData secondPoolWizardData = new PoolWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),
                    isMirrorSupported());
            
            // The first pool always takes its type and data-disk figures from wizardData.
            firstPoolWizardData.setPoolType(wizardData.getPoolTypeSupported());
            firstPoolWizardData.setDataDiskSize(wizardData.getDataDiskSize());
            firstPoolWizardData.setTotalDataDisksCount(wizardData.getTotalDataDisksCount());
            
            // The same three mixed types as above. The second pool's type and data-disk figures
            // come from the wizard data its disks came from.
            if (poolTempType == PoolTemplate.PoolTemplateType.ONE_HYBRID_ONE_ALLFLASH
                || poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_ALLFLASH
                || poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_HYBRID) {
            	secondPoolWizardData.setPoolType(secondWizardData.getPoolTypeSupported());
            	secondPoolWizardData.setDataDiskSize(secondWizardData.getDataDiskSize());
                secondPoolWizardData.setTotalDataDisksCount(secondWizardData.getTotalDataDisksCount());
            } 
            else {
            	secondPoolWizardData.setPoolType(wizardData.getPoolTypeSupported());
            	secondPoolWizardData.setDataDiskSize(wizardData.getDataDiskSize());
                secondPoolWizardData.setTotalDataDisksCount(wizardData.getTotalDataDisksCount());
            }
        
            // TWO_ALLFLASH and TWO_NVMe leave meta size and count unset on both pools.
            if (poolTempType == PoolTemplate.PoolTemplateType.TWO_ALLFLASH
                || poolTempType == PoolTemplate.PoolTemplateType.TWO_NVMe) {
            	// two all-flash or two NVMe pools get no meta disk data
            } 
            else {
            	firstPoolWizardData.setMetaDiskSize(wizardData.getMetaDiskSize());
                firstPoolWizardData.setTotalMetaDisksCount(wizardData.getTotalMetaDisksCount());
                
            	// Only these two mixed types take the second pool's meta figures from
            	// secondWizardData. Any other type that reaches here, ONE_NVMe_ONE_ALLFLASH
            	// included, copies wizardData's figures.
            	if (poolTempType == PoolTemplate.PoolTemplateType.ONE_HYBRID_ONE_ALLFLASH
            		|| poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_HYBRID) {
            		secondPoolWizardData.setMetaDiskSize(secondWizardData.getMetaDiskSize());
                    secondPoolWizardData.setTotalMetaDisksCount(secondWizardData.getTotalMetaDisksCount());
            	}
            	else {
            		secondPoolWizardData.setMetaDiskSize(wizardData.getMetaDiskSize());
                    secondPoolWizardData.setTotalMetaDisksCount(wizardData.getTotalMetaDisksCount());
            	}
            }
            
            // set single parity
            if (raidzPossible) {
                firstPoolWizardData.setRaidz(raidzHalfDisks);
                secondPoolWizardData.setRaidz(raidzOtherHalfDisks);
            } else if (isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                String errorMessage = null;
                // equalsIgnoreCase is called on the first message, so that message must be
                // non-null whenever secondWizardData is passed.
                if (secondWizardData != null) {
                    // use the first wizard's failure reason, or the second's when the first is empty
                    errorMessage = (wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage().equalsIgnoreCase(""))
                        ? secondWizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage()
                            : wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage();
                } else {
                    // prefer the failure reason of the half-disks distribution when there is one
                    errorMessage = (wizardData.getRaidzDisksInfo().getDisksDistributionForHalfDisks() != null) ?
                            wizardData.getRaidzDisksInfo().getDisksDistributionForHalfDisks().getPoolCreationPossibilityStatus().getMessage() :
                                wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage();
                }
                
                // setRaidz is not called on this path, so the status goes on whatever getRaidz()
                // returns. Both pools get the same message even when only one half failed.
                firstPoolWizardData.getRaidz().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        errorMessage));
                secondPoolWizardData.getRaidz().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        errorMessage));
            }
            
            // set double parity
            if (raidz2Possible) {
				firstPoolWizardData.setRaidz2(raidz2HalfDisks);
				secondPoolWizardData.setRaidz2(raidz2OtherHalfDisks);
			} else if (isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
				String errorMessage = null;
				if (secondWizardData != null) {
					// use the first wizard's failure reason, or the second's when the first is empty
					errorMessage = (wizardData.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getMessage().equalsIgnoreCase("")) ? secondWizardData
						.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getMessage() : wizardData.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getMessage();
				} else {
					// prefer the failure reason of the half-disks distribution when there is one
					errorMessage = (wizardData.getRaidz2DisksInfo().getDisksDistributionForHalfDisks() != null) ? wizardData.getRaidz2DisksInfo()
						.getDisksDistributionForHalfDisks().getPoolCreationPossibilityStatus().getMessage() : wizardData.getRaidz2DisksInfo()
						.getPoolCreationPossibilityStatus().getMessage();
				}
				
				firstPoolWizardData.getRaidz2().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, errorMessage));
				secondPoolWizardData.getRaidz2().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, errorMessage));
			}
            
         	// set triple parity
			if (raidz3Possible) {
				firstPoolWizardData.setRaidz3(raidz3HalfDisks);
				secondPoolWizardData.setRaidz3(raidz3OtherHalfDisks);
			} else if (isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
				String errorMessage = null;
				if (secondWizardData != null) {
					// use the first wizard's failure reason, or the second's when the first is empty
					errorMessage = (wizardData.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getMessage().equalsIgnoreCase("")) ? secondWizardData
						.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getMessage() : wizardData.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getMessage();
				} else {
					// prefer the failure reason of the half-disks distribution when there is one
					errorMessage = (wizardData.getRaidz3DisksInfo().getDisksDistributionForHalfDisks() != null) ? wizardData.getRaidz3DisksInfo()
						.getDisksDistributionForHalfDisks().getPoolCreationPossibilityStatus().getMessage() : wizardData.getRaidz3DisksInfo()
						.getPoolCreationPossibilityStatus().getMessage();
				}
				
				firstPoolWizardData.getRaidz3().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, errorMessage));
				secondPoolWizardData.getRaidz3().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, errorMessage));
			}
         
            // With includeMirror false and mirror supported, the else branch marks the mirror not
            // possible for both pools, using the mirror disks-info message.
            if (includeMirror && mirrorPossible) {
                firstPoolWizardData.setMirror(mirrorHalfDisks);
                secondPoolWizardData.setMirror(mirrorOtherHalfDisks);
            } else if (isMirrorSupported()) {
                String errorMessage = null;
                if (secondWizardData != null) {
                    // use the first wizard's failure reason, or the second's when the first is empty
                    errorMessage = (wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage().equalsIgnoreCase(""))
                        ? secondWizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage()
                            : wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage();
                    
                } else {
                    // prefer the failure reason of the half-disks distribution when there is one
                    errorMessage = (wizardData.getMirrorDisksInfo().getDisksDistributionForHalfDisks() != null) ?
                            wizardData.getMirrorDisksInfo().getDisksDistributionForHalfDisks().getPoolCreationPossibilityStatus().getMessage() :
                                wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage();
                }
                firstPoolWizardData.getMirror().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        errorMessage));
                secondPoolWizardData.getMirror().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        errorMessage));
            }
            
            // The order is fixed. Index 0 is built from wizardData or its first half, and index 1
            // from the other half or from secondWizardData.
            poolWizards.add(firstPoolWizardData);
            poolWizards.add(secondPoolWizardData);
            
            //add these wizard data to pool template and add pool template to the list
            dualPoolTemplate.setPoolWizards(poolWizards);
            poolTemplates.add(dualPoolTemplate);
        }
    }
    
    /**
     * Adds a one-pool template that uses all disks of wizardData, but only when at least one
     * layout fits. Otherwise poolTemplates is left unchanged. wizardData and its four disks-info
     * objects must be non-null.
     */
    private void populateSinglePoolTemplate(List<PoolTemplate> poolTemplates, PoolCreationWizardData wizardData, PoolTemplate.PoolTemplateType poolTempType, boolean includeMirror) {
        DisksDistribution raidzAllDisks = wizardData.getRaidzDisksInfo().getDisksDistributionForAllDisks();
        DisksDistribution raidz2AllDisks = wizardData.getRaidz2DisksInfo().getDisksDistributionForAllDisks();
        DisksDistribution mirrorAllDisks = wizardData.getMirrorDisksInfo().getDisksDistributionForAllDisks();
        DisksDistribution raidz3AllDisks = wizardData.getRaidz3DisksInfo().getDisksDistributionForAllDisks();
        
        boolean raidzPossible = false;
        boolean raidz2Possible = false;
        boolean raidz3Possible = false;
        boolean mirrorPossible = false;
        
        // A null distribution counts as not possible.
        if (raidzAllDisks != null && 
            raidzAllDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            raidzPossible = true;
        }
        
        if (raidz2AllDisks != null &&
            raidz2AllDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            raidz2Possible = true;
        }
        
        if (raidz3AllDisks != null &&
        	raidz3AllDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
        	raidz3Possible = true;
        }
        
        // The mirror is offered only when includeMirror is set, whatever the distribution says.
        if (includeMirror && mirrorAllDisks != null &&
            mirrorAllDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            mirrorPossible = true;
        }
        
        if (raidzPossible || raidz2Possible || raidz3Possible || mirrorPossible) {
            List<PoolWizardData> poolWizards = new ArrayList<PoolWizardData>();
            PoolTemplate singlePoolTemplate = new PoolTemplate();
            singlePoolTemplate.setPoolTemplateType(poolTempType);
            // The template's warning comes from the same wizard data as the pool.
            singlePoolTemplate.setWarningMessage(wizardData.getWarningMessage());
            
            // The flags record which layouts are supported. Whether each one is possible is set
            // below.
            PoolWizardData poolWizardDataAll = new PoolWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
            poolWizardDataAll.setPoolType(wizardData.getPoolTypeSupported());
            poolWizardDataAll.setDataDiskSize(wizardData.getDataDiskSize());
            poolWizardDataAll.setTotalDataDisksCount(wizardData.getTotalDataDisksCount());
            
            // ONE_ALLFLASH and ONE_NVMe leave meta size and count unset. Every other type copies
            // them from wizardData.
            if (poolTempType == PoolTemplate.PoolTemplateType.ONE_ALLFLASH
                || poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe) {
            	// a single all-flash or NVMe pool gets no meta disk data
            } 
            else {
            	poolWizardDataAll.setMetaDiskSize(wizardData.getMetaDiskSize());
            	poolWizardDataAll.setTotalMetaDisksCount(wizardData.getTotalMetaDisksCount());
            }
        
            // set single-parityDisksInfo
            if (raidzPossible) {
                poolWizardDataAll.setRaidz(raidzAllDisks);
            } 
            else if (isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                poolWizardDataAll.getRaidz().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage()));
            }
                      
            // set double-parityDisksInfo
            if (raidz2Possible) {
                poolWizardDataAll.setRaidz2(raidz2AllDisks);
            } 
            else if (isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
                poolWizardDataAll.getRaidz2().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        wizardData.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getMessage()));
            }
            
            // set Triple Parity data.
			if (raidz3Possible) {
				poolWizardDataAll.setRaidz3(raidz3AllDisks);
			} else if (isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
				poolWizardDataAll.getRaidz3().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, wizardData
							.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getMessage()));
			}
   
            // set Mirror Data.
            if (includeMirror && mirrorPossible) {
                poolWizardDataAll.setMirror(mirrorAllDisks);
            } 
            else if (isMirrorSupported()) {
                poolWizardDataAll.getMirror().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage()));
            }
            
            // A single template always holds exactly one wizard entry.
            poolWizards.add(poolWizardDataAll);
            
            //add these wizard data to pool template and add pool template to the list
            singlePoolTemplate.setPoolWizards(poolWizards);
            poolTemplates.add(singlePoolTemplate);
        }
    }

    @PublicWebMethod
    @RemotingInclude
    @Secured({"method#data#read"})
    @Override
    @SuppressWarnings({ "PMD.ExcessiveMethodLength" })
    public ICWPoolWizard getICWPoolWizard() {
        // These values are passed unchanged to every fill call in this method.
        boolean noSpare = false;
        int sparePolicy = 5;
        ICWPoolWizard wizard = new ICWPoolWizard();
        final List<Pool> exportedPools = this.getLightImportablePoolList(false, false);
        // Exported pools that could be imported count too. Any existing pool stops the wizard
        // before disks are read.
        currentPoolsCount = clusterService.getPoolListByResource().size() + exportedPools.size();
        // If there is a pool present already return
        if (currentPoolsCount > 0) {
            wizard.setPoolCreationPossibilityStatus(
                    new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                            "There is/are " + currentPoolsCount
                            + " active or exported pool(s) present on the array. Additional pool creation is not allowed from this storage section. Please proceed to the next configuration section."));
            return wizard;
        }
        if (haSupported() && isAnyDefaultResourceGroupOffline()) {
            wizard.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                    "Unable to proceed as one or more default resource group(s) are offline."));
            return wizard;
        }

        // These are fields on a shared service bean, so they keep the values from the latest call.
        arrayDisksList = diskService.getArrayDisks();
        configKey = getConfigKey();
        logger.info("applianceModel: {}", applianceModel);
        logger.info("configKey: {}", configKey);
        updateGlobalVars();
        final Appliance appliance = diskService.getApplianceDisks(IncludeType.ALL);
        // an NVMe head cannot mix hybrid and all flash JBODs
        if (applianceModel.startsWith("N")) {
            boolean isJBODHybrid = false;
            boolean isJBODAllflash = false;
            for (final JBOD jbod : appliance.getJbodList()) {
                if (jbod.getChassisModel().startsWith("H")) {
                    isJBODHybrid = true;
                } else if (jbod.getChassisModel().startsWith("F")) {
                    isJBODAllflash = true;
                }
            }
            if (isJBODHybrid && isJBODAllflash) {
                wizard.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        "Unable to proceed as Pool creation does not support with both Hybrid and All Flash JBOD connected together with NVMe head"));
                return wizard;
            }
        }
        PoolCreationWizardData wizardData = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
        List<Appliance> unusedApplianceList = new ArrayList<Appliance>();
        List<Disk> unusedHDDDisks = new ArrayList<Disk>();
        List<Disk> unusedSSDDisks = new ArrayList<Disk>();
        List<Disk> unusedMetaSSDDisks = new ArrayList<Disk>();
        List<Disk> unusedGenericSSDDisks = new ArrayList<Disk>();
        List<Disk> unusedNVMeSSDDisks = new ArrayList<Disk>();
        try {
            UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);
            // The warning comes from the unused HDD group only and is attached to every wizard
            // data built below. Any exception in this block, from these lookups or from the split,
            // ends in the catch below.
            String warningMessage = unusedDiskInfo.getUnusedHDD().getWarning().toString();
            unusedApplianceList.add(unusedDiskInfo.getUnusedHDD());
            unusedApplianceList.add(unusedDiskInfo.getUnusedMetaSSD());
            unusedApplianceList.add(unusedDiskInfo.getUnusedGenericSSD());
            unusedApplianceList.add(unusedDiskInfo.getUnusedNVMeSSD());
            unusedHDDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
            unusedSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
            unusedNVMeSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedNVMeSSD());
            // split SSD disk's into generic and meta ssd's based on the size of the disks

            final Pair<List<Disk>, List<Disk>> SSDDiskSplitUp = splitSSDDisks(unusedSSDDisks);
            if (SSDDiskSplitUp != null) {
                // The smaller-size list becomes the meta SSDs and the largest-size list the
                // generic SSDs. When all data SSDs share one size, all of them count as meta and
                // the generic list stays empty.
                unusedMetaSSDDisks = SSDDiskSplitUp.getSecond();
                unusedGenericSSDDisks = SSDDiskSplitUp.getFirst();
            }



            // This one Pool object is passed to every fill call below. setFlags and setIflashPool
            // change it between calls, so each setter must stay ahead of the fill it is meant for.
            Pool pool = new Pool();
            PoolCreationWizardData.PoolType poolTypeSupported = findPoolTypeSupported(unusedApplianceList, unusedHDDDisks, unusedMetaSSDDisks, unusedGenericSSDDisks, unusedNVMeSSDDisks, pool);
            wizardData.setPoolTypeSupported(poolTypeSupported);
            wizardData.setWarningMessage(warningMessage);
            // NONE returns here with the HDD warning appended, before any template is built.
            if (poolTypeSupported == PoolCreationWizardData.PoolType.NONE) {
                final String warning = unusedDiskInfo.getUnusedHDD().getWarning().toString();
                wizard.setPoolCreationPossibilityStatus(
                        new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                "Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. " + warning));

                logger.debug("Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. " + warning);
                return wizard;
            }

            // we have the Pool type now check whether we can possibly create pool of that type or not
            final List<PoolTemplate> poolTemplates = new ArrayList<PoolTemplate>();
            switch (poolTypeSupported) {

                case NVMe:
                    logger.debug("Supported pool type is NVMe.");

                    // With no NVMe disks the fill is skipped, and the templates are built from
                    // wizardData as constructed.
                    if (!unusedNVMeSSDDisks.isEmpty()) {
                        fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedNVMeSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL, false, noSpare, sparePolicy);
                    }
                    final boolean includeMirror = true;
                    populateSinglePoolTemplate(poolTemplates, wizardData, PoolTemplate.PoolTemplateType.ONE_NVMe, includeMirror);
                    populateDualPoolTemplate(poolTemplates, wizardData, null, PoolTemplate.PoolTemplateType.TWO_NVMe, includeMirror);
                    break;
               
                case NVMe_SAS:
                    // Flags 3 apply to the NVMe fill only. They are replaced by 0 for the hybrid
                    // branch or 1 for the all flash branch before that second fill runs.
                    pool.setFlags(3);
                    PoolCreationWizardData wizardDataNVMe = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                        isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                    wizardDataNVMe.setPoolTypeSupported(PoolCreationWizardData.PoolType.NVMe);
                    wizardDataNVMe.setWarningMessage(warningMessage);
                    fillWizardDataWithSupportedDiskCounts(wizardDataNVMe, pool, unusedNVMeSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE, false, noSpare, sparePolicy);
                    // A hybrid second pool needs both unused HDDs and meta SSDs. Otherwise the
                    // second pool is all flash.
                    if (!unusedHDDDisks.isEmpty() && !unusedMetaSSDDisks.isEmpty()) {
                        logger.debug("Supported pool type is NVMe + Hybrid");
                        pool.setFlags(0);
                        pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                        PoolCreationWizardData wizardDataHybrid = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                            isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                        wizardDataHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);
                        wizardDataHybrid.setWarningMessage(warningMessage);
                        fillWizardDataWithSupportedDiskCounts(wizardDataHybrid, pool, unusedHDDDisks, unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, false, noSpare, sparePolicy);
                        populateDualPoolTemplate(poolTemplates, wizardDataNVMe, wizardDataHybrid, PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_HYBRID, true);
                        
                    } else {
                        logger.debug("Supported pool type is NVMe + ALL_FLASH");
                        pool.setIflashPool(false);
                        pool.setFlags(1);
                        PoolCreationWizardData wizardDataAllFlash = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                            isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                        wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
                        wizardDataAllFlash.setWarningMessage(warningMessage);
                        // Uses every unused data SSD, whatever its size, not the generic/meta
                        // split.
                        fillWizardDataWithSupportedDiskCounts(wizardDataAllFlash, pool, unusedSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, false, noSpare,
                                sparePolicy);
                        populateDualPoolTemplate(poolTemplates, wizardDataNVMe, wizardDataAllFlash, PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_ALLFLASH, true);
                    }
                    break;
                case ALL_FLASH:
                    logger.debug("Supported pool type is All Flash.");
                    // Generic SSDs are preferred. When they are empty, every data SSD has the same
                    // size and all of them sit in the meta list.
                    if (!unusedGenericSSDDisks.isEmpty()) {
                        fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedGenericSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL, false, noSpare, sparePolicy);
                    } else {
                        fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedMetaSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL, false, noSpare, sparePolicy);
                    }
                    populateSinglePoolTemplate(poolTemplates, wizardData, PoolTemplate.PoolTemplateType.ONE_ALLFLASH, true);
                    populateDualPoolTemplate(poolTemplates, wizardData, null, PoolTemplate.PoolTemplateType.TWO_ALLFLASH, true);
                    break;
                case FLASH_HD:
                    logger.debug("Supported pool type is Flash HD.");
                    pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                    // The same false value goes to the fill call and to both template calls.
                    final boolean includeHybrid = false;                
                    fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedGenericSSDDisks, unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL, includeHybrid, noSpare, sparePolicy);
                    populateSinglePoolTemplate(poolTemplates, wizardData, PoolTemplate.PoolTemplateType.ONE_HDFLASH, includeHybrid);
                    populateDualPoolTemplate(poolTemplates, wizardData, null, PoolTemplate.PoolTemplateType.TWO_HDFLASH, includeHybrid);
                    break;
                case HYBRID:
                    pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                    logger.debug("Supported pool type is Hybrid.");                 
                    fillWizardDataWithSupportedDiskCounts(wizardData, pool, unusedHDDDisks, unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL, false, noSpare, sparePolicy);
                    populateSinglePoolTemplate(poolTemplates, wizardData, PoolTemplate.PoolTemplateType.ONE_HYBRID, true);
                    populateDualPoolTemplate(poolTemplates, wizardData, null, PoolTemplate.PoolTemplateType.TWO_HYBRID, true);
                    // splitting disks for Hybrid+ALL_FLASH configuration
                    Pair<List<Disk>, List<Disk>> diskSplitUp = null;
                    // Splits are tried in order: triple parity, two way mirror, double parity,
                    // single parity. A later layout is tried only when every earlier attempt gave
                    // null and that layout is supported. The first non-null split is kept.
                    if (isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool, Pool.SimplePoolType.TRIPLE_PARITY, unusedHDDDisks, unusedSSDDisks, noSpare);
                    }
                    if ((diskSplitUp == null) && isMirrorSupported()) {
                        logger.info("Unable to split disks for hybrid and all flash dual Triple-parity pools, trying dual 2 way Mirror pools.");
                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool, Pool.SimplePoolType.TWO_WAY_MIRROR, unusedHDDDisks, unusedSSDDisks, noSpare);
                    }
                    if ((diskSplitUp == null) && isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
                        logger.info("Unable to split disks for hybrid and all flash dual 2 way Mirror pools, trying dual Double-parity pools.");
                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool, Pool.SimplePoolType.DOUBLE_PARITY, unusedHDDDisks, unusedSSDDisks, noSpare);
                    }
                    if ((diskSplitUp == null) && isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                        logger.info("Unable to split disks for hybrid and all flash dual Double-parity pools, trying dual Single-parity pools.");
                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool, Pool.SimplePoolType.SINGLE_PARITY, unusedHDDDisks, unusedSSDDisks, noSpare);
                    }
                    if (diskSplitUp != null) {
                        // In the split, the second list holds the SSDs for the all flash pool and
                        // the first holds the meta disks for the hybrid pool.
                        final List<Disk> allflashSSDDisks = diskSplitUp.getSecond();
                        final List<Disk> hybridMetaDisks = diskSplitUp.getFirst();
                        // The combined template is added only when both halves have disks.
                        // Otherwise only the hybrid single and dual templates built above are
                        // returned.
                        if (hybridMetaDisks.size() > 0 && allflashSSDDisks.size() > 0) {
                            logger.debug("Supported pool type is both Hybrid and All Flash.");
                            // Flags 0 and the iflash setting from the start of this case apply to
                            // the hybrid fill. iflash false and flags 1 are set afterwards, for
                            // the all flash fill only.
                            pool.setFlags(0);
                            PoolCreationWizardData wizardDataHybrid = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                                    isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                            wizardDataHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);
                            wizardDataHybrid.setWarningMessage(warningMessage);
                            fillWizardDataWithSupportedDiskCounts(wizardDataHybrid, pool, unusedHDDDisks, hybridMetaDisks, POOL_POSSIBILITY.SINGLE, false, noSpare, sparePolicy);
                            pool.setIflashPool(false);
                            pool.setFlags(1);
                            PoolCreationWizardData wizardDataAllFlash = new PoolCreationWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY), isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                                    isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
                            wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
                            wizardDataAllFlash.setWarningMessage(warningMessage);
                            fillWizardDataWithSupportedDiskCounts(wizardDataAllFlash, pool, allflashSSDDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE, false, noSpare, sparePolicy);
                            populateDualPoolTemplate(poolTemplates, wizardDataAllFlash, wizardDataHybrid, PoolTemplate.PoolTemplateType.ONE_HYBRID_ONE_ALLFLASH, true);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Templates are set only when no exception was thrown.
            wizard.setPoolTemplates(poolTemplates);

        } catch (Exception e) {
            // No return here. The template check below still runs and decides the final status.
            logger.error("Error while collecting info for the pool creation wizard. "+e.getMessage());
            wizard.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, "Error: "+e.getMessage()));
        }
        // A null or empty template list always ends in CREATION_NOT_POSSIBLE with this generic
        // message, replacing any status set earlier in this method.
        if (wizard.getPoolTemplates() == null
                || (wizard.getPoolTemplates() != null && wizard.getPoolTemplates().size() == 0)) {
            logger.debug("Unable to work out a best possible supported pool configuration with available disks. Please proceed to pool management for more options.");
            wizard.setPoolCreationPossibilityStatus(
                    new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                            "Unable to work out a best possible supported pool configuration with the available disks. Please proceed to pool management for more options."));
        } else {
            wizard.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE, ""));
        }
        return wizard;
    }

    /**
     * Splits SSDs by size into a pair whose first list holds the disks of the largest size and
     * whose second holds the rest. With one distinct size, every disk goes to the second list and
     * the first stays empty. With no disks, both lists are empty. Example: sizes 400, 800, 800
     * give first = two 800 disks, second = one 400 disk.
     */
    private Pair<List<Disk>, List<Disk>> splitSSDDisks(final List<Disk> unusedssddisks) {
        final TreeSet<Long> uniqueMetaSSDDisksSize = new TreeSet<Long>();
        List<Disk> highCapacitySSDList = new ArrayList<Disk>();
        List<Disk> lowCapacitySSDList = new ArrayList<Disk>();
        Pair<List<Disk>, List<Disk>> splitUp = null;
        for (final Disk disk : unusedssddisks) {
            uniqueMetaSSDDisksSize.add(disk.getSize());
        }
        // More than two distinct sizes throws. getICWPoolWizard catches it and reports it as an
        // error status.
        if (uniqueMetaSSDDisksSize.size() > 2) {
            throw new ZebiException("Unable to create the pool with three types of SSD's");
        }
        if (uniqueMetaSSDDisksSize.size() == 1) {
            lowCapacitySSDList = unusedssddisks;
        } else if (uniqueMetaSSDDisksSize.size() != 0) {
            final Long HighestMetaSSDDiskSize = uniqueMetaSSDDisksSize.last();
            for (final Disk disk : unusedssddisks) {
                // One side is a primitive long, so this compares values, not Long object identity.
                if (disk.getSize() == HighestMetaSSDDiskSize.longValue()) {
                    highCapacitySSDList.add(disk);
                } else {
                    lowCapacitySSDList.add(disk);
                }
            }
        }
        if (null != highCapacitySSDList && null != lowCapacitySSDList) {
            splitUp = new Pair<List<Disk>, List<Disk>>(highCapacitySSDList, lowCapacitySSDList);
        }
        return splitUp;
    }

    /**
     * With shelfRedundancy set, disks are interleaved across chassis so that neighbouring disks in
     * the list come from different chassis. Otherwise they keep the order getAllDisksFromAppliance
     * returns.
     */
    private List<Disk> considerShelfRedundancy(final Appliance appliance, final boolean shelfRedundancy) {
        final List<Disk> result = getAllDisksFromAppliance(appliance);

        if (shelfRedundancy) {
            return reorderForChassis(result);
        }
        return result;
    }

    /**
     * Round-robin over chassis in the map's key order, taking one disk from each per pass.
     * Example: chassis 0 holding A, B, C and chassis 1 holding D give A, D, B, C. An empty input
     * gives an empty result after one pass.
     */
    private List<Disk> reorderForChassis(final List<Disk> disks) {
        final List<Disk> result = new ArrayList<Disk>();
        final Map<Integer, List<Disk>> mapping = DiskService.arrangeDisksByChassis(disks);

        // rearrange so that we pick one from each chassis
        boolean notDone = true;
        while (notDone) {
            notDone = false;
            for (final Integer chassisIndex : mapping.keySet()) {
                final List<Disk> chassisDisks = mapping.get(chassisIndex);
                if (chassisDisks.size() != 0) {
                    // Removes from the lists inside the map returned by arrangeDisksByChassis.
                    final Disk d = chassisDisks.remove(0);
                    result.add(d);
                    // Another pass is needed only while some chassis still has disks after its
                    // removal.
                    if (chassisDisks.size() != 0) {
                        notDone = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when any of the single, double or triple parity or mirror layouts reports
     * CREATION_POSSIBLE.
     */
    private boolean anyPossible(PoolCreationWizardData w) {
        PoolCreationPossibilityStatus.PoolCreationStatus possible = PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE;
        if (w.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == possible) {
            return true;
        }
        if (w.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == possible) {
            return true;
        }
        if (w.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == possible) {
            return true;
        }
        if (w.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == possible) {
            return true;
        }
        return false;
    }

    /**
     * Each call returns a new object, so every wizard entry can get its own pool type and disk
     * counts.
     */
    private PoolCreationWizardData allTypesWizard() {
        return new PoolCreationWizardData(
            isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),
            isMirrorSupported()
        );
    }

    // Helper to add possible meta pool configurations
    private void addHalfMetaPools(List<PoolCreationWizardData> list, List<Disk> unusedHDDDisks, List<Disk> unusedNVMeSSDDisks, boolean noSpare, int sparePolicy) {
        POOL_POSSIBILITY single = POOL_POSSIBILITY.SINGLE;
        POOL_POSSIBILITY half = POOL_POSSIBILITY.HALF;

        // The NVMe drives are split into two groups. The first is paired with the HDDs in a hybrid
        // pool, and the second forms a separate NVMe pool.
        List<List<Disk>> disksSplit = splitDisks(unusedNVMeSSDDisks);
        List<Disk> disks1 = disksSplit.get(0);
        List<Disk> disks2 = disksSplit.get(1);

        Pool pool1 = new Pool();
        pool1.setFlags(0);
        pool1.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));

        PoolCreationWizardData hybrid = allTypesWizard();
        hybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);

        fillWizardDataWithSupportedDiskCounts(hybrid, pool1, unusedHDDDisks, disks1,
            single, true, noSpare, sparePolicy);

        List<Disk> empty = new ArrayList<>();
        // The NVMe pool is tried only when the hybrid pool is possible. Both are added together,
        // NVMe first, and only when both are possible.
        if (anyPossible(hybrid)) {
            Pool pool2 = new Pool();
            pool2.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
            pool2.setFlags(3);

            PoolCreationWizardData nvme = allTypesWizard();
            nvme.setPoolTypeSupported(PoolCreationWizardData.PoolType.NVMe);

            // The NVMe pool gets no second tier of disks, so an empty list is passed.
            fillWizardDataWithSupportedDiskCounts(nvme, pool2, disks2, empty,
                single, true, noSpare, sparePolicy);

            if (anyPossible(nvme)) {
                list.add(nvme);
                list.add(hybrid);

                Pool pool3 = new Pool();
                pool3.setFlags(0);
                pool3.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));

                PoolCreationWizardData halfDrivesHybrid = allTypesWizard();
                halfDrivesHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);

                // The half-drive hybrid option uses all unused NVMe drives with the HALF
                // possibility. It is offered only alongside the split pair above.
                fillWizardDataWithSupportedDiskCounts(
                    halfDrivesHybrid,
                    pool3,
                    unusedHDDDisks,
                    unusedNVMeSSDDisks,
                    half,
                    true,
                    noSpare,
                    sparePolicy
                );

                if (anyPossible(halfDrivesHybrid)) {
                    list.add(halfDrivesHybrid);
                }
            }
        }
    }

    // Whether any validation result reports a fatal error
    private boolean fatalValidationError(List<String> results) {
        for (String res : results) {
            // Only the exact string "Error" counts as fatal. "OK" and lists of drive names do not.
            if (res.equals("Error")) {
                return true;
            }
        }
        return false;
    }

    // Retrieve failed drive name from the string with 'regex' pattern
    private String getFailedDriveName(String line, Pattern pattern) {
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    // Build string with all failed drives from list file
    private String handleFailedListFile(String listFile) {
        List<String> names = new ArrayList<>();
        String result = "Error";
        String invalidDiskRegex = "Invalid Drive: (\\w+)";
        Pattern invalidDiskPattern = Pattern.compile(invalidDiskRegex);
        String slowDiskRegex = "Slow Valid Drive: (\\w+)";
        Pattern slowDiskPattern = Pattern.compile(slowDiskRegex);
        String notFoundDiskRegex = "Not found in results: (\\w+)";
        Pattern notFoundDiskPattern = Pattern.compile(notFoundDiskRegex);
        Matcher matcher = null;
        try {
            File f = new File(listFile);
            FileReader fr = new FileReader(f);
            BufferedReader reader = new BufferedReader(fr);
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info("Skipped {}", line);
                // The patterns are tried in order and the first match wins, so each line adds at
                // most one name. Since names match \w+ they contain no spaces, and
                // getFailedDrivesList can split the joined string on " ".
                String name = getFailedDriveName(line, invalidDiskPattern);
                if (name != null) {
                    names.add(name);
                    continue;
                }
                name = getFailedDriveName(line, slowDiskPattern);
                if (name != null) {
                    names.add(name);
                    continue;
                }
                name = getFailedDriveName(line, notFoundDiskPattern);
                if (name != null) {
                    names.add(name);
                }
            }

            // If the file cannot be read, or has no line naming a drive, the result stays "Error".
            // Exit status 6 with nothing parsable is therefore treated as fatal.
            if (names.size() > 0) {
                result = String.join(" ", names);
            }

            // The list file is deleted only after it was read without error.
            f.delete();
        } catch (FileNotFoundException e) {
            logger.error("Failed to read file: {}", e.getMessage());
        } catch (IOException e) {
            logger.error("Failed to read file: {}", e.getMessage());
        }
        return result;
    }
    // Run validation script for given file list
    private String validateDrives(String listFile, String script, String minReadMbps, String minWriteMbps) {
        try {
            logger.info("Validate Drives List file: {}", listFile);
            logger.info("Validate Drives Min Read: {} MiB/s", minReadMbps);
            logger.info("Validate Drives Min Write: {} MiB/s", minWriteMbps);
            String cmd = listFile + " " + minReadMbps.trim() + " " + minWriteMbps.trim();
            String output = commandExecutor.executeCBCommandString(cmd, script);
            int exitStatus = commandExecutor.getExitStatus();
            if (exitStatus == 0) {
                return "OK";
            } else if (exitStatus == 6) {
                return handleFailedListFile(output.replace("\n", ""));
            } else {
                logger.error("Failed to validate drives by the script: {}", script);
                return "Error";
            }
        } catch (Exception e) {
            logger.error("Unable to validate drives for the list file {}: {}", listFile, e.getMessage());
            return "Error";
        }
    }

    // Call remote validation service from peer node
    private String validateRemote(final List<String> names, String script, String minReadMbps, String minWriteMbps) {
        // Without HA there is no peer, so the peer side reports no failures.
        if (!haSupported()) {
            return "OK";
        }
        try {
            return serviceManager.getPeerService(IPoolService.class).validateLocal(names, script, minReadMbps, minWriteMbps);
        }
        catch (Exception e) {
            logger.error("Unable to validate drives on the peer node: {}", e.getMessage());
            return "Error";
        }
    }

    // Create temp file with drive names and run validation
    @Override
    public String validateLocal(final List<String> names, String script, String minReadMbps, String minWriteMbps) {
        if (!isValidationRequest(script, minReadMbps, minWriteMbps)) {
            logger.error("Unsupported drive validation request for the script: {}", script);
            return "Error";
        }
        // The file holds one name per line with a trailing newline. An empty list writes a single
        // "\n".
        String data = String.join("\n", names) + "\n";

        File tempFile = null;
        try {
            tempFile = File.createTempFile("drives_to_validate.", ".tmp");
            BufferedWriter out = new BufferedWriter(new FileWriter(tempFile));
            out.write(data);
            out.close();
        } catch (Exception e) {
            logger.error("Unable to create temp file for drives to validate");
            return "Error";
        }

        String listFile = tempFile.getAbsolutePath();
        String result;
        try {
            result = validateDrives(listFile, script, minReadMbps, minWriteMbps);
        }
        finally {
            // The temp list file is removed even if validation throws.
            tempFile.delete();
        }
        return result;
    }

    private static final Pattern SPEED_VALUE_PATTERN = Pattern.compile("\\d+(\\.\\d+)?");

    // Only the configured validation script with numeric speed limits is run
    private boolean isValidationRequest(String script, String minReadMbps, String minWriteMbps) {
        // Only the configured script is accepted, and speeds must be plain decimals such as "120"
        // or "95.5". Values like "-5", "1e3" or "" are rejected. The same trimmed values are then
        // joined into the command line.
        return script != null && script.equals(diskValidationScript)
            && minReadMbps != null && SPEED_VALUE_PATTERN.matcher(minReadMbps.trim()).matches()
            && minWriteMbps != null && SPEED_VALUE_PATTERN.matcher(minWriteMbps.trim()).matches();
    }

    // Parse output of validation script - extract failed drives
    private List<String> getFailedDrivesList(String res) {
        // Precondition: the caller has already rejected "Error" through fatalValidationError.
        // Otherwise "Error" would be returned here as a drive name.
        List<String> result = new ArrayList<>();
        if (!res.equals("OK")) {
            String[] names = res.split(" ");
            for (String name : names) {
                result.add(name);
            }
        }
        return result;
    }

    // Run local and peer validation simultaneously
    private List<String> validateLocalAndPeer(final List<String> local, final List<String> peer, String minReadMbps, String minWriteMbps) {
        List<String> result = new ArrayList<>();
        final String script = diskValidationScript;
        ExecutorService executorService = Executors.newCachedThreadPool();
        Callable<String> localWorker = new Callable<String>() {
            @Override
            public String call() {
                return validateLocal(local, script, minReadMbps, minWriteMbps);
            }
        };
        // The Authentication is captured on the calling thread because the worker thread starts
        // without it. It is cleared in finally so the pooled thread does not keep the caller's
        // identity.
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        Callable<String> peerWorker = new Callable<String>() {
            @Override
            public String call() {
                Thread.currentThread().setName("validatePeerDrives");
                SecurityContextHolder.getContext().setAuthentication(auth);
                String result = "Error";
                try {
                    result = validateRemote(peer, script, minReadMbps, minWriteMbps);
                } catch (Exception ex) {
                    logger.error("Unable to validate drives: {}", ex);
                } finally {
                    SecurityContextHolder.getContext().setAuthentication(null);
                }
                return result;
            }
        };
        Future<String> localFuture = executorService.submit(localWorker);
        Future<String> peerFuture = executorService.submit(peerWorker);
        String localRes = "Error";
        String peerRes = "Error";
        try {
            // The result list is always [local, peer], and validateUnused reads it by index in
            // that order. If the local wait fails, the peer result is not awaited and stays
            // "Error". Both tasks run concurrently, so the total wait is at most about 30 minutes.
            localRes = localFuture.get(15, TimeUnit.MINUTES);
            peerRes = peerFuture.get(15, TimeUnit.MINUTES);
        } catch (Exception ex) {
            logger.error("Unable to validate drives: {}", ex);
        } finally {
            // shutdown() does not interrupt a task that has timed out; it only stops new
            // submissions.
            executorService.shutdown();
        }
        result.add(localRes);
        result.add(peerRes);
        return result;
    }

    // Validate drives on both nodes and return the drives that passed
    private List<Disk> validateUnused(List<Disk> disks, String minReadMbps, String minWriteMbps) {
        List<Disk> result = new ArrayList<>();
        if (disks.size() == 0) {
            return result;
        }

        List<String> local = new ArrayList<>();
        List<String> local1 = new ArrayList<>();
        List<String> local2 = new ArrayList<>();
        List<String> peer = new ArrayList<>();
        List<String> peer1 = new ArrayList<>();
        List<String> peer2 = new ArrayList<>();
        List<String> res = new ArrayList<>();

        for (Disk disk : disks) {
            int bay = disk.getBayIndex();
            String localAlias = disk.getAlias();
            String peerAlias = disk.getAliasPeer();
            if (bay % 2 == 0) {
                local1.add(localAlias);
                peer1.add(peerAlias);
            } else {
                local2.add(localAlias);
                peer2.add(peerAlias);
            }
        }
        // Even-bay local aliases are paired with odd-bay peer aliases, and then the reverse. Each
        // node therefore tests a different set of bays in each round, and no bay is tested from
        // both nodes in the same round.
        res = validateLocalAndPeer(local1, peer2, minReadMbps, minWriteMbps);
        // Any "Error" from either node ends validation at once and returns an empty list, so no
        // disk counts as valid.
        if (fatalValidationError(res)) {
            return result;
        }
        local.addAll(getFailedDrivesList(res.get(0)));
        peer.addAll(getFailedDrivesList(res.get(1)));

        res = validateLocalAndPeer(local2, peer1, minReadMbps, minWriteMbps);
        if (fatalValidationError(res)) {
            return result;
        }
        local.addAll(getFailedDrivesList(res.get(0)));
        peer.addAll(getFailedDrivesList(res.get(1)));

        for (Disk disk : disks) {
            String localAlias = disk.getAlias();
            String peerAlias = disk.getAliasPeer();
            // A disk passes only if neither its local alias nor its peer alias was reported as
            // failed in either round.
            if (!local.contains(localAlias) && !peer.contains(peerAlias)) {
                result.add(disk);
            }
        }

        return result;
    }

    // Wizard validation
    private void wizardStageValidation(List<Disk> hdd, List<Disk> ssd, List<Disk> nvme) {
        int hddSize = hdd.size();
        int ssdSize = ssd.size();
        int nvmeSize = nvme.size();
        logger.info("HDD disks to validate: {}", hddSize);
        logger.info("SSD disks to validate: {}", ssdSize);
        logger.info("NVMe disks to validate: {}", nvmeSize);
        // A disabled speed test still runs validation, but with minimum speeds of "0".
        // Boolean.valueOf is true only for "true" in any case, so a null or other value disables
        // the test.
        String hddMinRead = "0";
        String hddMinWrite = "0";
        String ssdMinRead = "0";
        String ssdMinWrite = "0";
        if (Boolean.valueOf(diskValidationHddSpeedTest)) {
            hddMinRead = diskValidatorHddMinReadMbps;
            hddMinWrite = diskValidatorHddMinWriteMbps;
        }
        if (Boolean.valueOf(diskValidationSsdSpeedTest)) {
            ssdMinRead = diskValidatorSsdMinReadMbps;
            ssdMinWrite = diskValidatorSsdMinWriteMbps;
        }
        // Reassigning the parameters leaves the caller's lists unchanged. The filtered lists feed
        // only the counts logged below.
        hdd = validateUnused(hdd, hddMinRead, hddMinWrite);
        ssd = validateUnused(ssd, ssdMinRead, ssdMinWrite);
        // NVMe drives use the SSD speed limits.
        nvme = validateUnused(nvme, ssdMinRead, ssdMinWrite);
        int validHDD = hdd.size();
        int validSSD = ssd.size();
        int validNVMe = nvme.size();
        int invalidHDD = hddSize - validHDD;
        int invalidSSD = ssdSize - validSSD;
        int invalidNVMe = nvmeSize - validNVMe;
        if (invalidHDD > 0) {
            logger.info("Failed validation HDD disks: {}", invalidHDD);
        }
        if (invalidSSD > 0) {
            logger.info("Failed validation SSD disks: {}", invalidSSD);
        }
        if (invalidNVMe > 0) {
            logger.info("Failed validation NVMe disks: {}", invalidNVMe);
        }
        logger.info("Valid HDD disks: {}", validHDD);
        logger.info("Valid SSD disks: {}", validSSD);
        logger.info("Valid NVMe disks: {}", validNVMe);
    }

    private void nvmePoolConfig(Pool pool,
                                PoolCreationWizardData wizardData,
                                List<PoolCreationWizardData> wizardDataList,
                                List<Disk> unusedNVMeSSDDisks,
                                List<Disk> higherCapacityNVMeSSDDisks,
                                boolean noSpare,
                                int sparePolicy) {
        // This sets flags on the caller's Pool object, with the same value used for the NVMe pool
        // in addHalfMetaPools.
        pool.setFlags(3);
        PoolCreationWizardData wizardDataNVMe = new PoolCreationWizardData(
            isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),
            isMirrorSupported());
        wizardDataNVMe.setPoolTypeSupported(PoolCreationWizardData.PoolType.NVMe);
        // A mixed drive array builds the NVMe pool only from the higher-capacity NVMe drives.
        if (wizardData.isMixedDriveArray()) {
            wizardDataNVMe.setMixedDriveArray(true);
            fillWizardDataWithSupportedDiskCounts(wizardDataNVMe, pool, higherCapacityNVMeSSDDisks, new ArrayList<>(),
                POOL_POSSIBILITY.SINGLE, true, noSpare, sparePolicy);
        } else {
            fillWizardDataWithSupportedDiskCounts(wizardDataNVMe, pool, unusedNVMeSSDDisks, new ArrayList<>(),
                POOL_POSSIBILITY.SINGLE, true, noSpare, sparePolicy);
        }
        // The NVMe option is listed only if at least one of the three RAID-Z levels or mirror can
        // be created.
        if (wizardDataNVMe.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE
            || wizardDataNVMe.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE
            || wizardDataNVMe.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE
            || wizardDataNVMe.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            wizardDataList.add(wizardDataNVMe);
        }
    }

	@PublicWebMethod
	@RemotingInclude
	@Secured("method#data#read")
	public List<PoolCreationWizardData> getNewPoolCreationWizard(int sparePolicy,boolean shelfRedundancy) {
		List<PoolCreationWizardData> wizardDataList = new ArrayList<> ();
		Appliance appliance;
		// Reset so that a previous request's distribution does not carry over into this one.
		disksDistributionMapForPoolCreate = new ConcurrentHashMap<>();
		logger.info("Get new pool creation wizard options with sparePolicy: {}, shelfRedundancy: {}",sparePolicy, shelfRedundancy);
		boolean noSpare = false;
		// A spare policy of 0 means no spares. The raw policy is still passed on together with
		// this flag.
		if(sparePolicy == 0) {
			noSpare = true;
		}

		// Runs before disk enumeration, and outside the try below, so an offline default group
		// reaches the caller as an exception rather than as a wizard status.
		if (haSupported() && isAnyDefaultResourceGroupOffline()) {
			throw new ZebiException("Unable to proceed as one or more default resource group(s) are offline.");
		}
		// Any failure while listing disks or checking compatibility becomes a RESOURCE_NOT_FOUND
		// ZebiException carrying the original message.
		try {
			appliance = diskService.getApplianceDisks(IncludeType.ALL);
			arrayDisksList = diskService.getAllDisksFromAppliance(appliance);
			diskService.checkDriveCompatibility(arrayDisksList);
		}catch(Exception ex) {
			throw new ZebiException("Error enumerating disks. "+ex.getMessage(),ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
		}

	    configKey = getConfigKey();
	    logger.info("applianceModel: {}", applianceModel);
	    logger.info("configKey: {}", configKey);

	    updateGlobalVars();
logger.info("disk validation stage: {}", diskValidationStage);
		// Created before the try so the catch block can still write error statuses into it.
		PoolCreationWizardData wizardData = new PoolCreationWizardData(
			isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
			isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
			isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
		// This exception is thrown outside the try, so it reaches the caller directly.
		if(applianceModel.startsWith("N")) {
			boolean isJBODHybrid = false,isJBODAllflash = false;
			for(JBOD jbod: appliance.getJbodList()) {
				if(jbod.getChassisModel().startsWith("H")) {
					isJBODHybrid = true;
				} else if (jbod.getChassisModel().startsWith("F")) {
					isJBODAllflash = true;
				}
			}
			if(isJBODHybrid && isJBODAllflash) {
				throw new ZebiException("Unable to proceed as Pool creation does not support with both Hybrid and All Flash JBOD connected together with NVMe head");
			}
		}
		List<Appliance> unusedApplianceList = new ArrayList<>();
		List<Disk> unusedHDDDisks = new ArrayList<>();
		List<Disk> unusedSSDDisks = new ArrayList<>();
		List<Disk> unusedNVMeSSDDisks = new ArrayList<>();
		List<Disk> higherCapacityNVMeSSDDisks = new ArrayList<>();
		List<Disk> lowerCapacityNVMeSSDDisks = new ArrayList<>();
		List<Disk> unusedGenericSSDDisks = new ArrayList<>();
		List<Disk> unusedMetaSSDDisks = new ArrayList<>();

		PoolCreationWizardData.PoolType poolTypeSupported = null;
		try {

			UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);
			String WarningMessage = unusedDiskInfo.getUnusedHDD().getWarning().toString();

			unusedApplianceList.add(unusedDiskInfo.getUnusedHDD());
			unusedApplianceList.add(unusedDiskInfo.getUnusedMetaSSD());
			unusedApplianceList.add(unusedDiskInfo.getUnusedGenericSSD());
			unusedApplianceList.add(unusedDiskInfo.getUnusedNVMeSSD());

			// Shelf redundancy filtering applies to HDD, data SSD and NVMe. Meta and generic SSD
			// lists are later derived from the filtered data SSDs.
			unusedHDDDisks = considerShelfRedundancy(unusedDiskInfo.getUnusedHDD(),shelfRedundancy);
			unusedSSDDisks =  considerShelfRedundancy(unusedDiskInfo.getUnusedDataSSD(),shelfRedundancy);
			unusedNVMeSSDDisks =  considerShelfRedundancy(unusedDiskInfo.getUnusedNVMeSSD(),shelfRedundancy);

			// split up NVMe disks into higher and lower capacity disks
			List<Disk> tempDiskList1 = new ArrayList<>();
			List<Disk> tempDiskList2 = new ArrayList<>();
			Map<BigInteger, List<Disk>> tempDiskMap = new LinkedHashMap<>();
			// The first disk's size becomes the first key. Disks of that size go to list 1, and
			// every other size goes to list 2. Example: sizes 8, 8, 4, 2 give list 1 = [8, 8] and
			// list 2 = [4, 2], with map keys 8, 4, 2 where 4 and 2 both point at list 2.
			for(Disk disk : unusedNVMeSSDDisks) {
				if(!tempDiskList1.isEmpty()) {
					if(!tempDiskMap.keySet().iterator().next().equals(BigInteger.valueOf(disk.getSize()))) {
						if(!Objects.equals(tempDiskMap.keySet().iterator().next(), BigInteger.valueOf(disk.getSize())))
						{
							tempDiskList2.add(disk);
							tempDiskMap.put(BigInteger.valueOf(disk.getSize()), tempDiskList2);
						}
					}
					else {
						tempDiskList1.add(disk);
						tempDiskMap.put(BigInteger.valueOf(disk.getSize()), tempDiskList1);
					}
				}
				else {
					tempDiskList1.add(disk);
					tempDiskMap.put(BigInteger.valueOf(disk.getSize()), tempDiskList1);
				}
			}
			// With a single size, mixedDriveArray stays unset and both capacity lists stay empty.
			if (tempDiskMap.size() > 1){
				wizardData.setMixedDriveArray(true);
				List<BigInteger> keyList = tempDiskMap.keySet().stream().collect(Collectors.toList());
				// Compares the first size seen with the second distinct size seen. In the 8, 8, 4
				// example, 8 > 4, so list 1 is the higher-capacity group.
				if(keyList.get(0).compareTo(keyList.get(1)) == 1) {
					higherCapacityNVMeSSDDisks = tempDiskList1;
					lowerCapacityNVMeSSDDisks = tempDiskList2;
				}
				else {
					higherCapacityNVMeSSDDisks = tempDiskList2;
					lowerCapacityNVMeSSDDisks = tempDiskList1;
				}
			}



			if(diskValidationStage.equalsIgnoreCase("wizard")) {
				wizardStageValidation(unusedHDDDisks,unusedSSDDisks,unusedNVMeSSDDisks);
			}
			// If splitSSDDisks returns null, the meta and generic SSD lists stay empty.
			Pair<List<Disk>, List<Disk>> SSDDiskSplitUp = splitSSDDisks(unusedSSDDisks);
			if (SSDDiskSplitUp != null){
				unusedMetaSSDDisks = SSDDiskSplitUp.getSecond();
				unusedGenericSSDDisks = SSDDiskSplitUp.getFirst();
			}

			// This one Pool is mutated (flags, iflash, simple type) before each fill call below,
			// so each setter must come before the fill it is meant for.
			Pool pool = new Pool();

			poolTypeSupported = findPoolTypeSupported(unusedApplianceList,
				unusedHDDDisks,unusedMetaSSDDisks,unusedGenericSSDDisks,
				unusedNVMeSSDDisks,pool);

			wizardData.setPoolTypeSupported(poolTypeSupported);

			// Processing continues after this. NONE has no case in the switch, so wizardData ends
			// up returned alone with these statuses.
			if(poolTypeSupported == PoolCreationWizardData.PoolType.NONE) {
				if(isMirrorSupported()) {
					wizardData.getMirrorDisksInfo().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
							"Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "+WarningMessage));
				}
				if(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
					wizardData.getRaidzDisksInfo().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
							"Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "+WarningMessage));				}
				if(isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
					wizardData.getRaidz2DisksInfo().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
							"Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "+WarningMessage));				}
				if(isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
					wizardData.getRaidz3DisksInfo().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
							"Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "+WarningMessage));				}
				logger.debug("Unable to create supported pool type. Possibly due to unavailability of disks to create any pool. "
					+WarningMessage);
			}

			// check whether further pool creation is allowed or not
			List<Pool> exportedPools = getLightImportablePoolList(false,false);
			// Counts pools by resource plus exported importable pools. The exception below is
			// thrown inside the try, so the catch turns it into "Error:" statuses rather than
			// letting it propagate.
			currentPoolsCount = clusterService.getPoolListByResource().size() + exportedPools.size();

			if (currentPoolsCount >= maxPoolsAllowed) {
				throw new ZebiException("There is/are "+currentPoolsCount+" active or exported pool(s) present on the array. Additional pool creation is not allowed from this storage section. ");
			}

			boolean lastPool = isLastPool(currentPoolsCount);
			wizardData.setLastPool(lastPool);
			wizardData.setWarningMessage(WarningMessage);
			switch (poolTypeSupported) {
				case HYBRID:
					pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
					Pair<List<Disk>, List<Disk>> diskSplitUp = null;
					// First successful split wins, tried in this order: triple-parity, two-way
					// mirror, double-parity, single-parity. Mirror is tried before double-parity.
					if (!raidMeta.equalsIgnoreCase("on")) {
					if(isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
						diskSplitUp = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.TRIPLE_PARITY,
							unusedHDDDisks,unusedSSDDisks,lastPool);
					}

				  if (diskSplitUp == null && isMirrorSupported()) {
								logger.info("Unable to split disks for hybrid and all flash dual Triple-parity pools, trying dual 2 way Mirror pools." );
								diskSplitUp = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.TWO_WAY_MIRROR,
									unusedHDDDisks,unusedSSDDisks,lastPool);
						}

				if (diskSplitUp == null && isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
                                                        logger.info("Unable to split disks for hybrid and all flash dual 2 way Mirror pools, trying dual Double-parity pools." );
                                                        diskSplitUp = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.DOUBLE_PARITY,
                                                        unusedHDDDisks,unusedSSDDisks,lastPool);
                                               }


					 if (diskSplitUp == null && isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                                                        logger.info("Unable to split disks for hybrid and all flash dual Double-parity pools, trying dual Single-parity pools." );
							diskSplitUp = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.SINGLE_PARITY,
                                                        unusedHDDDisks,unusedSSDDisks,lastPool);
                                               }

				 if (diskSplitUp != null) {
						List<Disk> allflashDisks = diskSplitUp.getSecond();
						// The first element holds the hybrid meta disks and the second holds the
						// all-flash disks.
						List<Disk> hybridMetaDisks = diskSplitUp.getFirst();
						if(hybridMetaDisks.size() > 0){
                                                logger.debug("Supported pool type is both Hybrid and All Flash.");
                                                 // Flags 0 is set for the hybrid fill. Flags 1 and
                                                 // iflash false are set afterwards for the all-flash
                                                 // fill, so this order matters on the shared pool.
                                                 pool.setFlags(0);
                                                 // Hybrid options go into a separate entry.
                                                 // wizardData carries the all-flash options and is
                                                 // only added by the final step.
                                                 PoolCreationWizardData wizardDataHybrid = new PoolCreationWizardData(
                                                 isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
                                                 isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                                                 isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
                                                 wizardDataHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);
                                                 wizardDataHybrid.setLastPool(lastPool);
                                                 wizardDataHybrid.setWarningMessage(WarningMessage);
                                                 fillWizardDataWithSupportedDiskCounts(wizardDataHybrid,pool,
                                                 unusedHDDDisks,hybridMetaDisks,POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
                                                 wizardDataList.add(wizardDataHybrid);
						}
						if(allflashDisks.size() > 0){
							pool.setIflashPool(false);
							pool.setFlags(1);
							// If there are no all-flash disks, wizardData keeps its original type
							// and gets no counts from this branch.
							wizardData.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
							fillWizardDataWithSupportedDiskCounts(wizardData,pool,
								allflashDisks,new ArrayList<>(),POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,false,noSpare,sparePolicy);
						}
					}
				 else {
						//no split possible
						logger.info("Could not split disks for hybrid and All Flash pools. Trying Hybrid alone.");
						logger.debug("Supported pool type is Hybrid.");
	 					fillWizardDataWithSupportedDiskCounts(wizardData,pool,
	 					unusedHDDDisks,unusedMetaSSDDisks,POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
					}
					} else {
					 // Each supported RAID type gets its own split, and the pool's simple type is
					 // set before each one. Results go into wizardData (hybrid) and
					 // wizardDataAllFlash.
					 pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                                         PoolCreationWizardData wizardDataAllFlash = new PoolCreationWizardData(
                                         isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
                                         isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
                                         isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
                                         wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
                                         wizardDataAllFlash.setLastPool(lastPool);
                                         wizardDataAllFlash.setWarningMessage(WarningMessage);
					 wizardData.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);

					if(isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
					 	Pair<List<Disk>, List<Disk>> diskSplitUp3 = null;
					 	pool.setSimplePoolType(Pool.SimplePoolType.TRIPLE_PARITY);
					 	diskSplitUp3 = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.TRIPLE_PARITY,
							unusedHDDDisks,unusedSSDDisks,lastPool);
						 fillWizardDataForMatchFlag(diskSplitUp3,pool,unusedHDDDisks,unusedMetaSSDDisks,
							 wizardData,wizardDataAllFlash,Pool.SimplePoolType.TRIPLE_PARITY,noSpare,sparePolicy);
 					}

					if(isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
					 	Pair<List<Disk>, List<Disk>> diskSplitUp2 = null;
					 	pool.setSimplePoolType(Pool.SimplePoolType.DOUBLE_PARITY);
					 	diskSplitUp2 = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.DOUBLE_PARITY,
							unusedHDDDisks,unusedSSDDisks,lastPool);
						 fillWizardDataForMatchFlag(diskSplitUp2,pool,unusedHDDDisks,unusedMetaSSDDisks,
							 wizardData,wizardDataAllFlash,Pool.SimplePoolType.DOUBLE_PARITY,noSpare,sparePolicy);
 					}
					 if(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
					 	Pair<List<Disk>, List<Disk>> diskSplitUp1 = null;
					 	pool.setSimplePoolType(Pool.SimplePoolType.SINGLE_PARITY);
					 	diskSplitUp1 = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.SINGLE_PARITY,
							unusedHDDDisks,unusedSSDDisks,lastPool);
						 fillWizardDataForMatchFlag(diskSplitUp1,pool,unusedHDDDisks,unusedMetaSSDDisks,
							 wizardData,wizardDataAllFlash,Pool.SimplePoolType.SINGLE_PARITY,noSpare,sparePolicy);
 					}
					 if(isMirrorSupported()) {
						Pair<List<Disk>, List<Disk>> diskSplitUpmirr = null;
					 	pool.setSimplePoolType(Pool.SimplePoolType.TWO_WAY_MIRROR);
					 	diskSplitUpmirr = getHybridAllFlashDiskSplitUp(pool,Pool.SimplePoolType.TWO_WAY_MIRROR,
							unusedHDDDisks,unusedSSDDisks,lastPool);
						 fillWizardDataForMatchFlag(diskSplitUpmirr,pool,unusedHDDDisks,unusedMetaSSDDisks,
							 wizardData,wizardDataAllFlash,Pool.SimplePoolType.TWO_WAY_MIRROR,noSpare,sparePolicy);
					 }
					 // report the minimum disk requirement for all flash pool types that got no status
					PoolConfigProcessor processor = new Mirror2Processor(pool);
					RaidProcessor raidzProcessor = new RaidzProcessor(pool, PoolService.this);
					RaidProcessor raidz2Processor = new Raidz2Processor(pool, PoolService.this);
					RaidProcessor raidz3Processor = new Raidz3Processor(pool, PoolService.this);
					DisksInfo mirrorDisksInfo = wizardDataAllFlash.getMirrorDisksInfo();
				 	DisksInfo raidzDisksInfo = wizardDataAllFlash.getRaidzDisksInfo();
					DisksInfo raidz2DisksInfo = wizardDataAllFlash.getRaidz2DisksInfo();
					DisksInfo raidz3DisksInfo = wizardDataAllFlash.getRaidz3DisksInfo();
					if(mirrorDisksInfo.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(mirrorDisksInfo,
							"Available disk(s) is/are not sufficient to create two way"+
								" mirror pool. Require minimum "+
								(Mirror2Processor.GROUP_WIDTH*minMirrorGroups+
								processor.getSpareCount()) + " Disks");
					}
				 	if(raidzDisksInfo.getPoolCreationPossibilityStatus() == null) {
						// The RAID minimums depend on pool.getFlags() as it stands after the
						// matching calls above.
						appendWizardFailureMessage(raidzDisksInfo,"Available disk(s) is/are not sufficient to create single-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateSingleParityPool(pool.getFlags()) + raidzProcessor.getSpareCount())+" Disks");
				 	}
				 	if(raidz2DisksInfo.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidz2DisksInfo,"Available disk(s) is/are not sufficient to create double-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateDoubleParityPool(pool.getFlags()) + raidz2Processor.getSpareCount())+" Disks");
				 	}
				 	if(raidz3DisksInfo.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidz3DisksInfo,"Available disk(s) is/are not sufficient to create triple-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateTripleParityPool(pool.getFlags()) + raidz3Processor.getSpareCount())+" Disks");
				 	}

				 	// The all-flash entry is added only when at least one of its types is
				 	// CREATION_POSSIBLE. The hybrid wizardData is added by the final step, so it
				 	// comes after this entry.
				 	if(wizardDataAllFlash.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
						 wizardDataAllFlash.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE  ||
						 wizardDataAllFlash.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
						 wizardDataAllFlash.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
						 wizardDataList.add(wizardDataAllFlash);
				 	}
					// report the minimum disk requirement for hybrid pool types that got no status
					DisksInfo mirrorDisksInfoHybrid = wizardData.getMirrorDisksInfo();
				 	DisksInfo raidzDisksInfoHybrid = wizardData.getRaidzDisksInfo();
					DisksInfo raidz2DisksInfoHybrid = wizardData.getRaidz2DisksInfo();
					DisksInfo raidz3DisksInfoHybrid = wizardData.getRaidz3DisksInfo();
					if(mirrorDisksInfoHybrid.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(mirrorDisksInfoHybrid,
							"Available disk(s) is/are not sufficient to create two way"+
								" mirror pool. Require minimum "+
								(Mirror2Processor.GROUP_WIDTH*minMirrorGroups+
								processor.getSpareCount()) + " Disks");
					}
				 	if(raidzDisksInfoHybrid.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidzDisksInfoHybrid,"Available disk(s) is/are not sufficient to create single-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateSingleParityPool(pool.getFlags()) + raidzProcessor.getSpareCount())+" Disks");
				 	}
				 	if(raidz2DisksInfoHybrid.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidz2DisksInfoHybrid,"Available disk(s) is/are not sufficient to create double-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateDoubleParityPool(pool.getFlags()) + raidz2Processor.getSpareCount())+" Disks");
				 	}
				 	if(raidz3DisksInfoHybrid.getPoolCreationPossibilityStatus() == null) {
						appendWizardFailureMessage(raidz3DisksInfoHybrid,"Available disk(s) is/are not sufficient to create triple-parity pool. Require minimum "+(getMinRequiredDataDisksToCreateTripleParityPool(pool.getFlags()) + raidz3Processor.getSpareCount())+" Disks");
				 	}
				}
				break;
				case ALL_FLASH:
					logger.debug("Supported pool type is All Flash.");
					// Generic SSDs are preferred. Meta SSDs are used only when there are no
					// generic SSDs.
					if(!unusedGenericSSDDisks.isEmpty()) {
						fillWizardDataWithSupportedDiskCounts(wizardData,pool,unusedGenericSSDDisks,new ArrayList<>(),
							POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
					}else {
						fillWizardDataWithSupportedDiskCounts(wizardData,pool,unusedMetaSSDDisks,new ArrayList<>(),
							POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
					}
				break;
				case FLASH_HD:
					logger.debug("Supported pool type is Flash HD.");
					pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
					fillWizardDataWithSupportedDiskCounts(wizardData,pool,unusedGenericSSDDisks,unusedMetaSSDDisks,
						POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
				break;
				case NVMe:
					logger.debug("Supported pool type is NVMe.");
					// With no NVMe disks, wizardData keeps whatever statuses it already has.
					if(!unusedNVMeSSDDisks.isEmpty()) {
						fillWizardDataWithSupportedDiskCounts(wizardData,pool,unusedNVMeSSDDisks,new ArrayList<>(),
							POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
					}
				break;
				case NVMe_SAS:
					List<Pool> poolList = getLightPoolListHA(false);
					// True when there are no pools or the first pool is not all-NVMe. Only the
					// first pool is checked.
					if(!(poolList.size()>0 && poolList.get(0).isAllNVMe())) {
						if(!wizardData.isMixedDriveArray()) {
							addHalfMetaPools(wizardDataList,unusedHDDDisks, unusedNVMeSSDDisks,noSpare,sparePolicy);
						}
						// NVMe  & Hybrid
					 if(!unusedHDDDisks.isEmpty() && !unusedNVMeSSDDisks.isEmpty() && wizardDataList.isEmpty() && poolList.isEmpty() && unusedNVMeSSDDisks.size() > 12) {
						nvmePoolConfig(pool,wizardData,wizardDataList,unusedNVMeSSDDisks,higherCapacityNVMeSSDDisks,noSpare,sparePolicy);
					 }
					 if(unusedHDDDisks.isEmpty() && !unusedNVMeSSDDisks.isEmpty()) {
						nvmePoolConfig(pool,wizardData,wizardDataList,unusedNVMeSSDDisks,higherCapacityNVMeSSDDisks,noSpare,sparePolicy);
					 }
					}
					if(!unusedHDDDisks.isEmpty() && !unusedNVMeSSDDisks.isEmpty()) {
						logger.debug("Supported pool type is NVMe + Hybrid");
						pool.setFlags(0);
						pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
						PoolCreationWizardData wizardDataHybrid = new PoolCreationWizardData(
							isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
							isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
							isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
						wizardDataHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);
						// On a mixed-size array, hybrid pools get the lower-capacity NVMe disks.
						// The higher-capacity ones went to nvmePoolConfig above.
						if(wizardData.isMixedDriveArray()){
							wizardDataHybrid.setMixedDriveArray(true);
							fillWizardDataWithSupportedDiskCounts(wizardDataHybrid,pool,
									unusedHDDDisks,lowerCapacityNVMeSSDDisks,POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
						}
						else{
							fillWizardDataWithSupportedDiskCounts(wizardDataHybrid,pool,
								unusedHDDDisks,unusedNVMeSSDDisks,POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
						}
						if(wizardDataHybrid.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE||
								wizardDataHybrid.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
								wizardDataHybrid.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
								wizardDataHybrid.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
							wizardDataList.add(wizardDataHybrid);
						}
					} else {
						logger.debug("Supported pool type is NVMe + All Flash");
						// All-flash here uses the full filtered data SSD list, not the
						// generic/meta split.
						pool.setIflashPool(false);
						pool.setFlags(1);
						PoolCreationWizardData wizardDataAllFlash = new PoolCreationWizardData(
							isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
							isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
							isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),isMirrorSupported());
						wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
						fillWizardDataWithSupportedDiskCounts(wizardDataAllFlash,pool,
							unusedSSDDisks,new ArrayList<>(),POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM,true,noSpare,sparePolicy);
						if(wizardDataAllFlash.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE||
							wizardDataAllFlash.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
								wizardDataAllFlash.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
									wizardDataAllFlash.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
								wizardDataList.add(wizardDataAllFlash);
							}
					}
					// Returns early, so the final step that adds wizardData is skipped. The list
					// can come back empty.
					return wizardDataList;
			}
		} catch (Exception e) {
			logger.error("Error while collecting info for pool creation wizard. ", e);
			if(isMirrorSupported()) {
				wizardData.getMirrorDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
					PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
					"Error: "+ e.getMessage()));
			}
			if(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
				wizardData.getRaidzDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
					PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
					"Error: "+ e.getMessage()));
			}
			if(isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
				wizardData.getRaidz2DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
					PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
					"Error: "+ e.getMessage()));
			}
			if(isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
				wizardData.getRaidz3DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
					PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
					"Error: "+ e.getMessage()));
			}
		}
		// If nothing else was collected, wizardData is returned even when no layout is possible.
		// Otherwise it is appended only when at least one of its types is possible.
		if(wizardDataList.size() == 0) {
			wizardDataList.add(wizardData);
		}else {
			if(wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE||
				wizardData.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
				wizardData.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE ||
				wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
				wizardDataList.add(wizardData);
			}
		}
		return wizardDataList;
	}
  
  
  /**
   * Fills the wizard data for a hybrid pool and, when the disks could be split up,
   * also for an All-Flash pool.
   */
  private void fillWizardDataForMatchFlag(Pair<List<Disk>, List<Disk>> diskSplitUp
          , Pool pool, List<Disk> unusedHDDDisks, List<Disk> unusedMetaSSDDisks
          , PoolCreationWizardData wizardData, PoolCreationWizardData wizardDataAllFlash, 
          Pool.SimplePoolType simplepooltype, boolean nospare, int sparePolicy) {
    
    // If the disk split-up exists, create possibilities for both Hybrid and All Flash pools.
    // Otherwise only show the Hybrid pool possibility.
    List<Disk> allflashDisks;
    // The same pool object is reused for both fills, so iflashPool and flags are set again before
    // each call.
    List<Disk> hybridMetaDisks;
    if (diskSplitUp != null) {
      allflashDisks = diskSplitUp.getSecond();
      hybridMetaDisks = diskSplitUp.getFirst();
      if (hybridMetaDisks.size() > 0) {
        logger.debug("Supported pool type is both Hybrid and All Flash.");
        // Firstly, fill the info for Hybrid pool data; hdds are the data disks.
        pool.setIflashPool(true);
        pool.setFlags(0);
        // The hybrid fill uses the unused HDD and meta SSD lists. The first list of the split only
        // decides whether this fill happens.
        this.fillWizardDataWithSpecifiedSupportedDiskCounts(wizardData, pool
                , unusedHDDDisks, unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, true,simplepooltype,nospare, sparePolicy);
      }
      if (allflashDisks.size() > 0) {
        // All-Flash pool: the flash disks are the data disks and there are no meta disks.
        pool.setIflashPool(false);
        pool.setFlags(1);
        // The pool type must be ALL_FLASH before the fill, because single parity is offered only
        // to ALL_FLASH wizard data.
        wizardDataAllFlash.setPoolTypeSupported(PoolCreationWizardData.PoolType.ALL_FLASH);
        this.fillWizardDataWithSpecifiedSupportedDiskCounts(wizardDataAllFlash, pool
                , allflashDisks, new ArrayList<Disk>(), POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, false,simplepooltype,nospare,sparePolicy);
        // Only iflashPool is restored here. The flags stay 1 after the All-Flash fill.
        pool.setIflashPool(true); // reset for further processing based on this information.
      }
    }
    else {
      logger.info("Could not split disks for hybrid and All Flash pools. Trying Hybrid alone.");
      logger.debug("Supported pool type is Hybrid.");
      // hdds are the data disks in a Hybrid pool.
      pool.setIflashPool(true);
      pool.setFlags(0);
      this.fillWizardDataWithSpecifiedSupportedDiskCounts(wizardData, pool, unusedHDDDisks
              , unusedMetaSSDDisks, POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM, true,simplepooltype,nospare, sparePolicy);
    }
  }

  /**
   * Works out which pool type the unused disks support and sets the matching pool flags.
   */
  private PoolCreationWizardData.PoolType findPoolTypeSupported(List<Appliance> unusedApplianceList, List<Disk> unusedHDDDisks, List<Disk> unusedMetaSSDDisks, 
            List<Disk> unusedGenericSSDDisks, List<Disk> unusedNVMeSSDDisks, Pool pool) {
    PoolCreationWizardData.PoolType poolTypeSupported = PoolCreationWizardData.PoolType.NONE;
    // NVMe counts as supported when the NVMe disks fill at least one minimum group width. The
    // single-parity width counts only while minRaidGroupsSingleNVMe is positive. The double and
    // triple widths count on their own.
    if ((minRaidGroupsSingleNVMe > 0 && unusedNVMeSSDDisks.size() >= minimumNvmeGroupWidthRaidz) || unusedNVMeSSDDisks.size() >= minimumNvmeGroupWidthRaidz2 || unusedNVMeSSDDisks.size() >= minimumNvmeGroupWidthRaidz3) {
      if(!unusedHDDDisks.isEmpty() && !unusedGenericSSDDisks.isEmpty() && !unusedMetaSSDDisks.isEmpty()){
        poolTypeSupported = PoolCreationWizardData.PoolType.HYBRID;
        // Set pool flags
        pool.setFlags(0);
        logger.info("poolTypeSupported ::"+poolTypeSupported);
        return poolTypeSupported;
      } 
      else if(!unusedGenericSSDDisks.isEmpty() || !unusedMetaSSDDisks.isEmpty() || !unusedHDDDisks.isEmpty()) {
          // NVMe_SAS returns without touching the pool flags, so the pool keeps whatever flags it
          // already had.
          poolTypeSupported = PoolCreationWizardData.PoolType.NVMe_SAS;
          logger.info("poolTypeSupported :" + poolTypeSupported);
          return poolTypeSupported;
      } else {
        // If HDD & GenericSSD & MetaSSD are empty, we should have the NVMe pool type
        poolTypeSupported = PoolCreationWizardData.PoolType.NVMe;
        logger.info("poolTypeSupported ::"+poolTypeSupported);
        // Set pool flags
        pool.setFlags(3); 
      }
    }
      // Any single disk whose chassis model is HD4000 makes the whole set FLASH_HD. The break
      // leaves only the inner loop, but later appliances cannot reset the result.
      for (Appliance unusedAppliance : unusedApplianceList) {
        List<Disk> unusedList = getAllDisksFromAppliance(unusedAppliance);
        for (Disk disk : unusedList) {
          if (disk.getSesChassisModel().equals("HD4000")) {
            poolTypeSupported = PoolCreationWizardData.PoolType.FLASH_HD;
            break;
          }
        }
      }
    
      if (poolTypeSupported == PoolCreationWizardData.PoolType.FLASH_HD) {
        // Set pool flags
        pool.setFlags(2);
      } else {
        // When neither branch matches, for example HDDs with no meta SSDs, the result stays NONE
        // and the flags are left unchanged. Resulting flags: 0 hybrid, 1 all flash, 2 FLASH_HD, 3
        // NVMe.
        if (unusedHDDDisks.size() == 0 && (!unusedMetaSSDDisks.isEmpty() || !unusedGenericSSDDisks.isEmpty())) {
          poolTypeSupported = PoolCreationWizardData.PoolType.ALL_FLASH;
          // Set pool flags
          pool.setFlags(1);
        } else if ((!unusedHDDDisks.isEmpty() && !unusedMetaSSDDisks.isEmpty())) {
          poolTypeSupported = PoolCreationWizardData.PoolType.HYBRID;
          // Set pool flags
          pool.setFlags(0);
        }
      }
    logger.info("poolTypeSupported :" + poolTypeSupported);
    return poolTypeSupported;
  }
  /**
   * Every disk is compared with the first disk's size as passed in. Both lists are checked before
   * throwing, so one ZebiException message can report both kinds of mismatch. This returns false
   * or throws; it never returns true. Empty lists pass.
   */
  private boolean getmismatchInDisks(PoolCreationWizardData wizardData ,List<Disk> dataDisks, List<Disk> metaDisks, long dataDiskSize, long metaDiskSize) {
    // Data Disk Check
    StringBuilder sb = new StringBuilder();
    boolean mismatchInDisks = false;
    for (Disk disk : dataDisks) {
      if (dataDiskSize != disk.getSize()) {
        mismatchInDisks = true;
        logger.debug("Mismatch in data disk sizes is detected. Disks with different sizes are not supported for pool creation. ");
        sb.append("Mismatch in data disk sizes is detected. Disks with different sizes are not supported for pool creation. ");
        break;
      }
    }
    // Meta Disk Check
    for (Disk disk : metaDisks) {
      if (metaDiskSize != disk.getSize()) {
        mismatchInDisks = true;
        logger.debug("Mismatch in iFlash disks is detected. Disks with different sizes are not supported for pool creation.");
        sb.append("Mismatch in iFlash disks is detected. Disks with different sizes are not supported for pool creation.");
        break;
      }
    }
      if (mismatchInDisks) {
          throw (new ZebiException(sb.toString()));
        }
        return mismatchInDisks;
    }
  
  /**
   * Evaluates only the RAID layout named by simplepooltype, and only if the platform supports it.
   * The three other layouts keep their seeded "not possible" message.
   */
  private void fillWizardDataWithSpecifiedSupportedDiskCounts(PoolCreationWizardData wizardData, Pool pool, List<Disk> dataDisks, List<Disk> metaDisks, POOL_POSSIBILITY poolPossibility, boolean warningsRequired, Pool.SimplePoolType simplepooltype, boolean nospare, int sparePolicy) {

    boolean mirrorStatus = false;
    boolean raidzStatus = false;
    boolean raidz2Status = false;
    boolean raidz3Status = false;
    boolean mismatchInDisks = false;
    
    DisksInfo mirrorDisksInfo = wizardData.getMirrorDisksInfo();
    DisksInfo raidzDisksInfo = wizardData.getRaidzDisksInfo();
    DisksInfo raidz2DisksInfo = wizardData.getRaidz2DisksInfo();
    DisksInfo raidz3DisksInfo = wizardData.getRaidz3DisksInfo();

    // A failure message is seeded only where no status has been set yet. A CREATION_POSSIBLE
    // status from an earlier call is therefore kept.
    if (mirrorDisksInfo.getPoolCreationPossibilityStatus() == null) {
      this.appendWizardFailureMessage(mirrorDisksInfo, "Two Way Mirror pool creation is not possible");
    }
    if (raidzDisksInfo.getPoolCreationPossibilityStatus() == null) {
      this.appendWizardFailureMessage(raidzDisksInfo, "Single-Parity pool creation is not possible");
    }
    if (raidz2DisksInfo.getPoolCreationPossibilityStatus() == null) {
      this.appendWizardFailureMessage(raidz2DisksInfo, "Double-Parity pool creation is not possible");
    }
    
    if (raidz3DisksInfo.getPoolCreationPossibilityStatus() == null) {
      this.appendWizardFailureMessage(raidz3DisksInfo, "Triple-Parity pool creation is not possible");
    }

    // Both sizes come from the first disk of each list, and an empty list gives 0. Every other
    // disk must match that size.
    long dataDiskSize = !dataDisks.isEmpty() ? dataDisks.get(0).getSize() : 0L;
    long metaDiskSize = !metaDisks.isEmpty() ? metaDisks.get(0).getSize() : 0L;
    String dataDiskSizeString = formatSize(dataDiskSize);
    String metaDiskSizeString = formatSize(metaDiskSize);

    // Data Disk size mismatch check 
    mismatchInDisks = this.getmismatchInDisks(wizardData, dataDisks, metaDisks, dataDiskSize, metaDiskSize);
    if(mismatchInDisks)
        return;
      
      wizardData.setDataDiskSize(dataDiskSizeString);
      wizardData.setMetaDiskSize(metaDiskSizeString);
      wizardData.setTotalDataDisksCount(dataDisks.size());
      wizardData.setTotalMetaDisksCount(metaDisks.size());
      
  if(simplepooltype==Pool.SimplePoolType.TWO_WAY_MIRROR && this.isMirrorSupported()){
    logger.debug("Getting pool wizard info for 2-way mirror type pool.");
    mirrorStatus = fillDisksInfo(wizardData, Pool.SimplePoolType.TWO_WAY_MIRROR, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
    if(mirrorStatus) {
      logger.debug("Pool creation possibility is available for 2-way mirror type pool.");
      wizardData.getMirrorDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
    }
  }
  
  
// Create Raidz recommendation only if particular pool type is supported.
  if (simplepooltype == Pool.SimplePoolType.SINGLE_PARITY && this.isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                // Single parity is evaluated only for ALL_FLASH wizard data. Any other pool type
                // gets the "not supported for hybrid" message instead.
                if (wizardData.getPoolTypeSupported().equals(PoolCreationWizardData.PoolType.ALL_FLASH)) {
                          logger.debug("Getting pool wizard info for Single-parity type pool.");
                          raidzStatus = fillDisksInfo(wizardData, Pool.SimplePoolType.SINGLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
                          if (raidzStatus) {
                                    logger.debug("Pool creation possibility is available for Single-parity type pool.");
                                    wizardData.getRaidzDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
                          }
                }
                else {
                          this.appendWizardFailureMessage(raidzDisksInfo, "Single-Parity pool creation is not supported for hybrid type of pool.");
                }
          
}

  //Create Raidz RAID2 recommendation only if particular pool type is supported.
  if(simplepooltype==Pool.SimplePoolType.DOUBLE_PARITY && this.isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)){
    logger.debug("Getting pool wizard info for double-parity type pool.");
    raidz2Status = fillDisksInfo(wizardData, Pool.SimplePoolType.DOUBLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
    if(raidz2Status) {
      logger.debug("Pool creation possibility is available for double-parity type pool.");
      wizardData.getRaidz2DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
    }
    
}
  
  if(simplepooltype==Pool.SimplePoolType.TRIPLE_PARITY && this.isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)){
    logger.debug("Getting pool wizard info for Triple-parity type pool.");
    raidz3Status=fillDisksInfo(wizardData, Pool.SimplePoolType.TRIPLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
    if(raidz3Status) {
      logger.debug("Pool creation possibility is available for Triple-parity type pool.");
      wizardData.getRaidz3DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
    }
  }
    }
  
  
  /**
   * Unlike the simple-pool variant, this evaluates every supported layout in turn and does not
   * check for a status that was already set.
   */
  private void fillWizardDataWithSupportedDiskCounts(PoolCreationWizardData wizardData, Pool pool, List<Disk> dataDisks, List<Disk> metaDisks, POOL_POSSIBILITY poolPossibility, boolean warningsRequired, boolean nospare, int sparePolicy) {
    
    boolean mirrorStatus = false;
    boolean raidzStatus = false;
    boolean raidz2Status = false;
    boolean raidz3Status = false;
    boolean mismatchInDisks = false;
    
    DisksInfo mirrorDisksInfo = wizardData.getMirrorDisksInfo();
    DisksInfo raidzDisksInfo = wizardData.getRaidzDisksInfo();
    DisksInfo raidz2DisksInfo = wizardData.getRaidz2DisksInfo();
    DisksInfo raidz3DisksInfo = wizardData.getRaidz3DisksInfo();

    // Each supported layout starts with an empty failure message. The message is replaced only
    // when fillDisksInfo succeeds.
    if (this.isMirrorSupported()) {
      this.appendWizardFailureMessage(mirrorDisksInfo, "");
    }
    if (this.isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
      this.appendWizardFailureMessage(raidzDisksInfo, "");
    }
    if (this.isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
    this.appendWizardFailureMessage(raidz2DisksInfo, "");
    }
    if (this.isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
      this.appendWizardFailureMessage(raidz3DisksInfo, "");
    }

    long dataDiskSize1 = !dataDisks.isEmpty() ? dataDisks.get(0).getSize() : 0;
    String formattedSize1 = formatSize(dataDiskSize1);
    long metaDiskSize1 = !metaDisks.isEmpty() ? metaDisks.get(0).getSize() : 0;
    String formattedSize2 = formatSize(metaDiskSize1);
     
    // Data Disk Check
    mismatchInDisks = this.getmismatchInDisks(wizardData, dataDisks, metaDisks, dataDiskSize1, metaDiskSize1);
    if (mismatchInDisks) {
      // return if disksize differs
      return;
    }
    
    wizardData.setDataDiskSize(formattedSize1);
    wizardData.setMetaDiskSize(formattedSize2);
    wizardData.setTotalDataDisksCount(dataDisks.size());
    wizardData.setTotalMetaDisksCount(metaDisks.size());
    
    // FLASH_HD pools are never offered a two-way mirror.
    if (wizardData.getPoolTypeSupported() != PoolCreationWizardData.PoolType.FLASH_HD) {
     //Create Mirror recommendation only if particular pool type is supported.
      if (this.isMirrorSupported()) {
        logger.debug("Getting pool wizard info for 2-way mirror type pool.");
        mirrorStatus = fillDisksInfo(wizardData, Pool.SimplePoolType.TWO_WAY_MIRROR, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
        if(mirrorStatus) {
          logger.debug("Pool creation possibility is available for 2-way mirror type pool.");
          wizardData.getMirrorDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
        }
      }
    }
    
    // Single parity is offered only for ALL_FLASH and NVMe. Every other pool type gets the hybrid
    // message.
    if (wizardData.getPoolTypeSupported().equals(PoolCreationWizardData.PoolType.ALL_FLASH) || wizardData.getPoolTypeSupported().equals(PoolCreationWizardData.PoolType.NVMe)) {
      if (this.isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
        logger.debug("Getting pool wizard info for Single-parity type pool.");
        raidzStatus = fillDisksInfo(wizardData, Pool.SimplePoolType.SINGLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
        if(raidzStatus) {
          logger.debug("Pool creation possibility is available for Single-parity type pool.");
          wizardData.getRaidzDisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
        }
      }
    } else {
      if (this.isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
        this.appendWizardFailureMessage(raidzDisksInfo, "Single-Parity pool creation is not supported for hybrid type of pool.");
      }
    }
   
    
   // Create Raidz RAID2 recommendation only if particular pool type is supported.
    if (this.isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)){
    logger.debug("Getting pool wizard info for double-parity type pool.");
    raidz2Status = fillDisksInfo(wizardData, Pool.SimplePoolType.DOUBLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare, sparePolicy);
    if(raidz2Status) {
      logger.debug("Pool creation possibility is available for double-parity type pool.");
      wizardData.getRaidz2DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
    }
    
  }
    
    if (this.isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)){
          logger.debug("Getting pool wizard info for Triple-parity type pool.");
          raidz3Status=fillDisksInfo(wizardData, Pool.SimplePoolType.TRIPLE_PARITY, pool, dataDisks, metaDisks, poolPossibility, warningsRequired,nospare,sparePolicy);
          if(raidz3Status) {
            logger.debug("Pool creation possibility is available for Triple-parity type pool.");
            wizardData.getRaidz3DisksInfo().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,""));
          }
        }
    
  }

  
  /**
   * A non-empty arrayDisksList is returned as it is. While it is empty, every call asks
   * diskService again.
   */
  private List<Disk> getArayDisksList() {
    if(arrayDisksList.size() > 0) {
      return arrayDisksList;
    }
    return diskService.getArrayDisks();
  }
  
  /**
   * Counts disks by their type string, for example three HDDs and two NVMe disks give {HDD=3,
   * NVMe=2}. Types that do not occur have no entry.
   */
  private HashMap<String, Integer> getTotals() {
    HashMap<String, Integer> result = new HashMap<String, Integer>();
    List<Disk> diskList = this.getArayDisksList();
    int n;
    for(Disk disk: diskList) {
      String type = disk.getDiskType();
      if(result.containsKey(type)) 
      {
        n = result.get(type);
        ++n;
        result.put(type, n);
      } else {
        result.put(type, 1);
      }
    }
    for(String type: result.keySet()) {
      n = result.get(type);
      logger.info("Found {} {} drives.", n, type);
    }
    return result;
  }
         
  // Builds a key of the form "<count>.<type>" for HDD, generic SSD and NVMe drives, joined by dots.
  private String getConfigKey() {
    List<String> result = new ArrayList<String>();
    String [] types = {Disk.TYPE_HDD, Disk.TYPE_GENERIC_SSD, Disk.TYPE_NVMe};
    HashMap<String, Integer> totals = this.getTotals();
    int n;
    for(String type: types)
    {
      if(totals.containsKey(type)) {
        n = totals.get(type);
        result.add(Integer.toString(n));
      }
      else {
        result.add("0");
      }
      result.add(type);
    }
    return String.join(".", result);
  }
  
  // Looks up a config resource, most specific path first; returns null if none exists.
  public Resource getCustomConfig(String configName, boolean useDefault) {
    // String concatenation turns a null configKey into the text "null" in this path segment.
    String path1 = "/main-config/" + applianceModel + "/" + this.configKey + "/" + configName;
    String path2 = "/main-config/" + applianceModel + "/" + configName;
    String defaultPath = "/main-config/" + configName;
    Resource result = null;
    result = new ClassPathResource(path1);
    if(result.exists()) {
      return result;
    }
    result = new ClassPathResource(path2);
    if(result.exists()) {
      return result;
    }
    if(useDefault) {
      result = new ClassPathResource(defaultPath);
      if(result.exists()){
        return result;
      }
    }
    return null;
  }
  
  /**
   * Integer.parseInt throws NumberFormatException when the key is missing, because getProperty
   * then returns null. It also throws when the value is not a decimal integer.
   */
  private Integer getProp(Properties config, String key) {
    return Integer.parseInt(config.getProperty(key));
  }
    
    
    /**
     * Method to reload the pool configuration values from the custom spring.properties,
     * overriding the injected values. Does nothing if no custom configuration is found.
     */
    private void updateGlobalVars()
    {
        // Without a custom file, the values injected by Spring stay in effect.
        Resource resource = getCustomConfig("spring.properties", false);
        if (resource == null) {
            return;
        }

        try {
            Properties prop = PropertiesLoaderUtils.loadProperties(resource);

            // Only the fields assigned here are overridden; infiniflashRaidGroupWidth and
            // minRaidGroupsDoubleAllFlash always keep their injected values.
            minRaidGroupsSingleNVMe = getProp(prop, "min.raid.groups.single.nvme");
            minRaidGroupsDoubleNVMe = getProp(prop, "min.raid.groups.double.nvme");
            minRaidGroupsTripleNVMe = getProp(prop, "min.raid.groups.triple.nvme");

            // NVMe disks for pool configurations
            minimumNvmeGroupWidthRaidz = getProp(prop, "min.nvme.group.width.raidz");
            minimumNvmeGroupWidthRaidz2 = getProp(prop, "min.nvme.group.width.raidz2");
            minimumNvmeGroupWidthRaidz3 = getProp(prop, "min.nvme.group.width.raidz3");
            maximumNvmeGroupWidthRaidz = getProp(prop, "max.nvme.group.width.raidz");
            maximumNvmeGroupWidthRaidz2 = getProp(prop, "max.nvme.group.width.raidz2");
            maximumNvmeGroupWidthRaidz3 = getProp(prop, "max.nvme.group.width.raidz3");

            minimumssdGroupWidthRaidz = getProp(prop, "min.ssd.group.width.raidz");
            minimumssdGroupWidthRaidz2 = getProp(prop, "min.ssd.group.width.raidz2");
            minimumssdGroupWidthRaidz3 = getProp(prop, "min.ssd.group.width.raidz3");

            maximumssdGroupWidthRaidz = getProp(prop, "max.ssd.group.width.raidz");
            maximumssdGroupWidthRaidz2 = getProp(prop, "max.ssd.group.width.raidz2");
            maximumssdGroupWidthRaidz3 = getProp(prop, "max.ssd.group.width.raidz3");

            maximumhddGroupWidthRaidz2 = getProp(prop, "max.hdd.group.width.raidz2");
            minimumhddGroupWidthRaidz2 = getProp(prop, "min.hdd.group.width.raidz2");

            maximumhddGroupWidthRaidz3 = getProp(prop, "max.hdd.group.width.raidz3");
            minimumhddGroupWidthRaidz3 = getProp(prop, "min.hdd.group.width.raidz3");

            // Properties.getProperty returns null for a missing key, so a custom file without one
            // of these keys sets that field to null.
            diskValidationStage = prop.getProperty("disk.validation.stage");
            diskValidationScript = prop.getProperty("disk.validation.script");
            diskValidationHddSpeedTest = prop.getProperty("disk.validation.hdd.speed.test");
            diskValidationSsdSpeedTest = prop.getProperty("disk.validation.ssd.speed.test");
            customPoolConfigurationsEnabled = prop.getProperty("custom.pool.configurations.enabled");

        }catch(IOException e) {
            // A custom file that exists but cannot be read is treated as fatal, not as a reason to
            // fall back to the injected values.
            throw new ZebiException("Unable to get custom configuration for pool.", e);
        }
    }

    /**
     * Method to check and return the list of disk that were marked as spare. This
     * method will return the marked spare disks irrespective of chassis count
     * And disk type
     * 
     * @return list of disk that were marked as spare
     */
    private List<Disk> getAllSpares()
    {
        List<Disk> result = new ArrayList<>();
        List<Disk> diskList = getArayDisksList();

        for (Disk disk : diskList) {
            // Every disk marked as a spare is collected, whatever its chassis or type.
            if (disk.getUseType().equals(Disk.USETYPE_SPARE)) {
                result.add(disk);
            }
        }

        return result;
    }

    /**
     * Method to prepare a mapping of chassis index and spare disks
     *
     * @return a mapping of chassis index and spare disk
     */
    private HashMap<Integer, Disk> getChassisesSparesMapping()
    {
        List<Disk> diskList = getArayDisksList();
        HashMap<Integer, Disk> result = new HashMap<>();

        for(Disk disk : diskList) {
            int index = disk.getChassisIndex();

            if (disk.getUseType().equals(Disk.USETYPE_SPARE)) {
                // put replaces earlier entries, so a chassis with several spares keeps only the
                // last one in list order. The map size therefore counts chassis, not spares.
                result.put(index, disk);
            }
        }

        return result;
    }

    /**
     * Method to get the number of chassises that were assigned a spare disk
     *
     * @return an integer value representing the number of chassis that were assigned a spare disk
     */
    private int getChassisesSparesNumber()
    {
        HashMap <Integer, Disk> result = getChassisesSparesMapping();
        return result.size();
    }

    /**
     * Method to get the required number of spare disks based on the number of chassis
     *
     * @param disks various data disks
     * @param shared if true, chassis that already have a spare disk are not counted
     * @return an integer value representing number of spare disks required
     */
    private int getRequiredSparesNumber(List<Disk> disks, boolean shared)
    {
        Map<Integer, Disk> sparesMapping = getChassisesSparesMapping();
        Map<Integer, List<Disk>> disksMapping = DiskService.arrangeDisksByChassis(disks);

        int result = 0;

        // One spare is needed per chassis that holds data disks. For example, with data disks in
        // chassis 0, 1 and 2 and a spare already in chassis 1, shared gives 2 and unshared gives
        // 3. An empty list gives 0.
        for (Integer chassisIndex : disksMapping.keySet()) {
            if (shared && sparesMapping.containsKey(chassisIndex)) {
                continue;
            }

            result++;
        }

        return result;
    }

    /**
     * Method will check the state of user selected the no spare option and if so, return 0 irrespective
     * of the incoming value
     * 
     * @param value incoming value for spare
     * @param noSpare state of no-spare option
     * 
     * @return 0 if noSpare is true otherwise same incoming value (input value)
     */
    private int considerNoSpare(int value, boolean noSpare)
    {
        // Choosing no spare forces 0 whatever count was computed.
        if (noSpare) {
            return 0;
        }

        return value;
    }

    /**
     * Computes spare and data disk counts for the given spare policy.
     *
     * @return array of required spares, required minimum spares and required data disks
     */
    private int[] considerSparePolicy(List<Disk> dataDisks, int sparePolicy)
    {
        int[] res = new int[3];

        int requiredSpares = 0;
        int requiredMinSpares = 0;
        int requiredDataDisks = 0;
        int dataDisksSize = dataDisks.size();

        switch(sparePolicy)
        {
        case 0:
            requiredSpares = 0;
            requiredMinSpares = 0;
            break;

        case 1:

            // Policy 1 asks for one spare for every chassis holding data disks, even where a spare
            // already exists.
            requiredSpares = getRequiredSparesNumber(dataDisks, false);
            requiredMinSpares = requiredSpares;
            break;

        case 2:
            requiredSpares = 1;
            requiredMinSpares = 1;
            break;

        case 3:
            // Policy 3 counts only the chassis that hold data disks but have no spare yet.
            requiredSpares = getRequiredSparesNumber(dataDisks, true);
            requiredMinSpares = requiredSpares;
            break;

        case 4:

            // Policy 4 asks for a single spare only when no chassis has one yet; otherwise both
            // counts stay 0.
            if (getChassisesSparesNumber() < 1) {
                requiredSpares = 1;
                requiredMinSpares = 1;
            }
            break;

        default:

            // Any policy outside 0 to 4 keeps 2 spares once there are more than 31 data disks and
            // 1 otherwise, with a minimum of 1; for example, 32 disks give 2 spares and 30 data
            // disks.
            requiredSpares = dataDisksSize > 31 ? 2 : 1;
            requiredMinSpares = 1;
            break;

        }

        // This can go negative when the list is smaller than the spare count, e.g. an empty list
        // under the default policy gives -1.
        requiredDataDisks = dataDisksSize - requiredSpares;

        res[0] = requiredSpares;
        res[1] = requiredMinSpares;
        res[2] = requiredDataDisks;

        return res;
    }

    /**
     * Method to calculate spare and data disk counts for the given parity type
     *
     * @param parity type of parity
     * @param msg message
     * @param pool
     * @param processor
     * @param disksInfo
     * @param dataDisks the list of data disks
     * @param sparePolicy spare policy
     *
     * @return array of required spares, required minimum spares, required data disks and
     *         minimum data disks; all zero if the disks are not sufficient
     */
    private int[] forParity(int parity, String msg, Pool pool, PoolConfigProcessor processor, DisksInfo disksInfo,
            List<Disk> dataDisks, int sparePolicy)
    {
    	
    	int[] result = new int[4];
        int[] res = new int[3];

        int dataDisksSize = dataDisks.size();
        int minDataDisks = 0;
        int requiredSpares = 0;
        int requiredMinSpares = 0;
        int requiredDataDisks = 0;

        // The all-flash hybrid path ignores parity and never compares the data disks against
        // minDataDisks. It reports minDataDisks as the group count times the group width, e.g. 2
        // groups of 8 give 16.
        if (pool.isAllssdHybrid()) {

            minDataDisks = minRaidGroupsDoubleAllFlash * infiniflashRaidGroupWidth;
            
            res = considerSparePolicy(dataDisks, sparePolicy);
			
            result[0] = res[0];
            result[1] = res[1];
            result[2] = res[2];
            result[3] = minDataDisks;
			
			return result;
        }

        // A parity outside 1 to 3 leaves minDataDisks at 0, so the sufficiency check below always
        // passes.
        switch(parity)
        {
        case 1:
            minDataDisks = getMinRequiredDataDisksToCreateSingleParityPool(pool.getFlags());
            break;

        case 2:
            minDataDisks = getMinRequiredDataDisksToCreateDoubleParityPool(pool.getFlags());
            break;

        case 3:
            minDataDisks = getMinRequiredDataDisksToCreateTripleParityPool(pool.getFlags());
            break;
        }

        switch(sparePolicy)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:

            res = considerSparePolicy(dataDisks, sparePolicy);
            requiredSpares = res[0];
            requiredMinSpares = res[1];
            requiredDataDisks = res[2];

            if (requiredDataDisks < minDataDisks) {
                appendWizardFailureMessage(disksInfo, "Available " +
                        dataDisksSize + " disk(s) is/are not sufficient to create " + msg + " pool");
                logger.debug("Available " + dataDisksSize +
                        " disk(s) is/are not sufficient to create " + msg + " pool");
                // On failure the result is still all zeros, so callers can tell failure by a zero
                // data disk count.
                return result;
            }

            break;

        default:

            // Policies outside 0 to 4 let the processor split the disks, and any exception it
            // throws is reported as too few disks. This path never checks against minDataDisks.
            try {

                Pair<Integer, Integer> dataAndSpareMapping = processor.getDataAndSpareCount(dataDisksSize);
                requiredDataDisks = dataAndSpareMapping.getFirst();
                requiredSpares = dataAndSpareMapping.getSecond();
                requiredMinSpares = requiredSpares;
            }catch(Exception e) {
                appendWizardFailureMessage(disksInfo, "Available " + dataDisksSize +
                        " disk(s) is/are not sufficient to create " + msg + " pool");
                logger.debug("Available " + dataDisksSize + " disk(s) is/are not sufficient to create " + msg + " pool");
                return result;
            }

            break;
        }

        result[0] = requiredSpares;
        result[1] = requiredMinSpares;
        result[2] = requiredDataDisks;
        result[3] = minDataDisks;
        return result;
    }

    private int toEven(int n)
    {
        int result = n;

        // Odd values move down by one, e.g. 7 becomes 6 and -3 becomes -4, because Java's
        // remainder keeps the sign.
        if (result % 2 != 0) {
            result--;
        }

        return result;
    }

	/**
	 * This method decides if a particular pool can be created on selected disks
	 * of user.
	 *
	 * @param wizardData wizard data whose disks info gets filled
	 * @param poolType type of the pool to check
	 * @param pool pool being configured
	 * @param dataDisks available data disks
	 * @param metaDisks available meta disks
	 * @param poolPossibility which distributions to evaluate
	 * @param warningsRequired whether warnings are added to the status message
	 * @param noSpare whether the pool is created without spares
	 * @param sparePolicy spare policy to apply
	 * @return true if at least one distribution allows pool creation
	 */
	private boolean fillDisksInfo(PoolCreationWizardData wizardData, Pool.SimplePoolType poolType, Pool pool, List<Disk> dataDisks, List<Disk> metaDisks,
			POOL_POSSIBILITY poolPossibility, boolean warningsRequired, boolean noSpare, int sparePolicy) {
		boolean statusFlag = false;
		boolean statusOtherHalfFlag = false;
		boolean disksNotAvailable = false;
		boolean defaultSparePolicy = false;
		PoolCreationWizardData.PoolType poolSupported = wizardData.getPoolTypeSupported();
		Pool.SimplePoolType twoWayMirror = Pool.SimplePoolType.TWO_WAY_MIRROR;
		Pool.SimplePoolType tripleParity = Pool.SimplePoolType.TRIPLE_PARITY;
		Pool.SimplePoolType doubleParity = Pool.SimplePoolType.DOUBLE_PARITY;
		Pool.SimplePoolType singleParity = Pool.SimplePoolType.SINGLE_PARITY;
		PoolCreationWizardData.PoolType allFlashType = PoolCreationWizardData.PoolType.ALL_FLASH;
		PoolCreationWizardData.PoolType nvmeType = PoolCreationWizardData.PoolType.NVMe;
		String poolTypeName = "unknown";
		DisksInfo disksInfo = null;
		// Any pool type other than mirror, triple or double parity uses the single-parity disks
		// info.
		if (poolType == twoWayMirror) {
			disksInfo = wizardData.getMirrorDisksInfo();
		} else if (poolType == tripleParity) {
			disksInfo = wizardData.getRaidz3DisksInfo();
		} else if (poolType == doubleParity) {
			disksInfo = wizardData.getRaidz2DisksInfo();
		} else {
			disksInfo = wizardData.getRaidzDisksInfo();
		}
		PoolConfigProcessor processor = null;
		int minDataAndSpare = 0;
		int minDataDisks = 0;
		int requiredMinSpares = 0;
		int requiredDataDisks = 0;
		int requiredSpares = 0;
		int dataDisksSize = dataDisks.size();
		int metaDisksSize = metaDisks.size();
		// A TreeSet keeps only one of any distributions that compare equal under
		// DisksDistribution's ordering.
		Set<DisksDistribution> customDisksDistribution = new TreeSet<DisksDistribution>();
		DisksDistribution diskDistributionForAll = new DisksDistribution();
		DisksDistribution diskDistributionForHalf = new DisksDistribution();
		DisksDistribution diskDistributionForOtherHalf = new DisksDistribution();

		// Stops before any distribution is evaluated, so disksInfo only gets the failure message.
		if (currentPoolsCount >= maxPoolsAllowed) {
			appendWizardFailureMessage(disksInfo,
					"Current pools count : " + currentPoolsCount + ". Maximum " + maxPoolsAllowed + " pools are allowed on an array.");
			logger.debug("Current pools count : " + currentPoolsCount + ". Maximum " + maxPoolsAllowed + " pools are allowed on an array.");
			return false;
		}
		// Hybrid pools need at least minIflashssdCount meta SSDs. ALL_FLASH and NVMe pools skip
		// this check.
		if (poolSupported != allFlashType && poolSupported != nvmeType && metaDisksSize < minIflashssdCount) {
			appendWizardFailureMessage(disksInfo,
					"Available SSD disks are not sufficient to create pool - Require minimum " + minIflashssdCount + " SSDs for iFlash.");
			logger.debug("Available SSD disks are not sufficient to create pool - Require minimum " + minIflashssdCount + " SSDs for iFlash.");
			return false;
		}
		// The layout returned by forParity is spares, minimum spares, required data disks, minimum
		// data disks.
		int[] res = new int[4];
		if (poolType == doubleParity) {
			poolTypeName = "double-parity";
			processor = new Raidz2Processor(pool, this);
			pool.setSimplePoolType(doubleParity);
			res = forParity(2, poolTypeName, pool, processor, disksInfo, dataDisks, sparePolicy);
			requiredSpares = res[0];
			requiredMinSpares = res[1];
			requiredDataDisks = res[2];
			minDataDisks = res[3];
		} else if (poolType == tripleParity) {
			poolTypeName = "Triple-parity";
			processor = new Raidz3Processor(pool, this);
			pool.setSimplePoolType(tripleParity);
			res = forParity(3, poolTypeName, pool, processor, disksInfo, dataDisks, sparePolicy);
			requiredSpares = res[0];
			requiredMinSpares = res[1];
			requiredDataDisks = res[2];
			minDataDisks = res[3];
		} else if (poolType == twoWayMirror) {
			poolTypeName = "2-way mirror";
			minDataDisks = Mirror2Processor.GROUP_WIDTH * minMirrorGroups;
			processor = new Mirror2Processor(pool);
			pool.setSimplePoolType(twoWayMirror);
			int[] r = new int[3];
			// Policies 0 to 4 go through considerSparePolicy. The data count is then made even so
			// the disks pair up into two-way mirrors.
			switch (sparePolicy) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				r = considerSparePolicy(dataDisks, sparePolicy);
				requiredSpares = r[0];
				requiredMinSpares = r[1];
				requiredDataDisks = toEven(r[2]);
				break;
			default:
				requiredMinSpares = 1;
				// With an even count two spares are reserved, with an odd count one, so the data
				// count is always even. For example, 12 disks give 2 spares and 10 data, and 11
				// disks give 1 spare and 10 data.
				requiredSpares = (dataDisksSize % 2) == 0 ? 2 : 1;
				requiredDataDisks = dataDisksSize - requiredSpares;
				break;
			}
		} else if (poolType == singleParity) {
			poolTypeName = "Single-parity";
			processor = new RaidzProcessor(pool, this);
			pool.setSimplePoolType(singleParity);
			res = forParity(1, poolTypeName, pool, processor, disksInfo, dataDisks, sparePolicy);
			requiredSpares = res[0];
			requiredMinSpares = res[1];
			requiredDataDisks = res[2];
			minDataDisks = res[3];
		}

		// Without spares the minimum drops the spare part and no spares are reserved.
		// requiredDataDisks is left as computed.
		if (noSpare) {
			minDataAndSpare = minDataDisks;
			requiredSpares = 0;
		} else {
			minDataAndSpare = minDataDisks + requiredMinSpares;
		}

		if (dataDisksSize < minDataAndSpare) {
			appendWizardFailureMessage(disksInfo, "Available " + dataDisksSize + " data disk(s) is/are not sufficient to create " + poolTypeName
					+ " pool - Require minimum " + minDataAndSpare + " disks for data and spare");
			logger.debug("Available " + dataDisksSize + " data disk(s) is/are not sufficient to create " + poolTypeName
					+ " pool - Require minimum " + minDataAndSpare + " disks for data and spare");
			return false;
		}
		POOL_POSSIBILITY single = POOL_POSSIBILITY.SINGLE;
		POOL_POSSIBILITY half = POOL_POSSIBILITY.HALF;
		POOL_POSSIBILITY singleDual = POOL_POSSIBILITY.SINGLE_DUAL;
		POOL_POSSIBILITY singleDualCustom = POOL_POSSIBILITY.SINGLE_DUAL_CUSTOM;
		PoolCreationPossibilityStatus.PoolCreationStatus creationPossible = PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE;
		PoolCreationPossibilityStatus.PoolCreationStatus creationNotPossible = PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE;
		// The all-disks distribution is stored in disksInfo whether or not creation is possible.
		if (poolPossibility == single || poolPossibility == singleDual || poolPossibility == singleDualCustom) {
			populateDisksInfo(diskDistributionForAll, poolSupported, pool, processor, dataDisks, metaDisks, requiredSpares, requiredDataDisks,
					true, sparePolicy);
			if (diskDistributionForAll.getPoolCreationPossibilityStatus().getPoolCreationStatus() == creationPossible) {
				logger.debug("Pool creation is possible using all disks.");
				statusFlag = true;
			} else {
				logger.info("Pool creation is not possible using all disks.");
			}
			disksInfo.setDisksDistributionForAllDisks(diskDistributionForAll);
		}
		if (poolPossibility == singleDual || poolPossibility == singleDualCustom || poolPossibility == half) {
			// Splitting needs room for two new pools. With a maximum of 2 and one pool present, 2
			// < 2 fails and the half option is refused.
			if ((currentPoolsCount + 1) < maxPoolsAllowed) {
				List<Disk> halfDataDisks = null;
				int requiredSparesForHalf = 1;
				int requiredDataDisksForHalf = 0;
				List<Disk> otherHalfDataDisks = null;
				int requiredSparesForOtherHalf = 1;
				int requiredDataDisksForOtherHalf = 0;
				List<List<Disk>> dataDisksSplit = null;
				List<List<Disk>> metaDisksSplit = null;
				if (poolType == doubleParity) {
					try {
						// The parity processors return two lists. Index 1 is used as the half and
						// index 0 as the other half, and the mirror split below follows the same
						// convention.
						dataDisksSplit = processor.splitDisks(dataDisks, pool.getFlags(), defaultSparePolicy);
						halfDataDisks = dataDisksSplit.get(1);
						otherHalfDataDisks = dataDisksSplit.get(0);
					} catch (Exception e) {
						if (e.getMessage().indexOf("cannot be created") != -1) {
							// Minimum for two double-parity pools: the minimum data group width,
							// times two pools, times the minimum group count, plus the processor's
							// spare count.
							int n = ((Raidz2Processor) processor).MINIMUM_DATA_GROUP_WIDTH * 2 * minRaidGroupsDoubleHybrid
									+ processor.getSpareCount();
							diskDistributionForHalf
									.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
											"Failed to create Double-parity pool with " + dataDisksSize + " disks . Minimum disks required are " + n));
							logger.debug("Failed to split " + dataDisksSize + " disks for double-parity pool - Minimum disks required are 26.");
						} else {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
									"Failed to create Double-parity pool with " + dataDisksSize + " disks. Unable to check if pool creation is possible with 50% disks."));
							logger.debug("Failed to split " + dataDisksSize
									+ " disks for 2 double-parity pools - Unable to check if pool creation is possible with 50% disks.");
						}
					}
				} else if (poolType == tripleParity) {
					try {
						dataDisksSplit = processor.splitDisks(dataDisks, pool.getFlags(), defaultSparePolicy);
						halfDataDisks = dataDisksSplit.get(1);
						otherHalfDataDisks = dataDisksSplit.get(0);
					} catch (Exception e) {
						int n = dataDisks.size();
						if (e.getMessage().indexOf("cannot be created") != -1) {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
									"Failed to create Triple-parity pool with " + n + " disks. Minimum disks required are 50."));
							logger.debug("Failed to create Triple-parity pool with " + n + " disks. Minimum disks required are 50.");
						} else {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible, "Failed to create Triple-parity pool with " + n
									+ "  disks. Unable to check if pool creation is possible with 50% disks."));
							logger.debug("Failed to split " + n
									+ " disks for 2 Triple-parity pools - Unable to check if pool creation is possible with 50% disks.");
						}
					}
				} else if (poolType == singleParity) {
					try {
						dataDisksSplit = processor.splitDisks(dataDisks, pool.getFlags(), defaultSparePolicy);
						halfDataDisks = dataDisksSplit.get(1);
						otherHalfDataDisks = dataDisksSplit.get(0);
					} catch (Exception e) {
						int n = dataDisks.size();
						if (e.getMessage().indexOf("cannot be created") != -1) {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
									"Failed to create Single-parity pool with " + n + " disks. Minimum disks required are 26."));
							logger.debug("Failed to split " + n + " disks for Single-parity pool - Minimum disks required are 26.");
						} else {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible, "Failed to create Single-parity pool with " + n
									+ " disks. Unable to check if pool creation is possible with 50% disks."));
							logger.debug("Failed to split " + n
									+ " disks for 2 Single-parity pools - Unable to check if pool creation is possible with 50% disks.");
						}
					}
				} else {
					dataDisksSplit = splitDisks(dataDisks);
					List<Disk> dataDisks1 = dataDisksSplit.get(0);
					List<Disk> dataDisks2 = dataDisksSplit.get(1);
					halfDataDisks = dataDisks2;
					otherHalfDataDisks = dataDisks1;
				}

				if (halfDataDisks != null && halfDataDisks.size() > 0) {
					int noOfHalfdataDisks = halfDataDisks.size();
					int noOfOtherHalfdataDisks = otherHalfDataDisks.size();
					int mandatoryMetaDisksCountHalf = 0;
					int mandatoryMetaDisksCountOtherHalf = 0;
					List<Disk> halfMetaDisks = new ArrayList<>();
					List<Disk> otherHalfMetaDisks = new ArrayList<>();
					int noOfMetaDisks = 0;
					int noOfHalfMetaDisks = 0;
					int[] res1 = new int[3];
					// For any mode other than SINGLE_DUAL, the other half keeps its defaults of
					// one spare and zero data disks. It is never evaluated in those modes.
					res1 = considerSparePolicy(halfDataDisks, sparePolicy);
					requiredSparesForHalf = res1[0];
					requiredDataDisksForHalf = res1[2];
					if (poolPossibility == singleDual) {
						int[] res2 = new int[3];
						res2 = considerSparePolicy(otherHalfDataDisks, sparePolicy);
						requiredSparesForOtherHalf = res2[0];
						requiredDataDisksForOtherHalf = res2[2];
					}
					// Mirror halves also need an even data count to pair disks.
					if (poolType == twoWayMirror) {
						requiredDataDisksForHalf = toEven(requiredDataDisksForHalf);
						requiredDataDisksForOtherHalf = toEven(requiredDataDisksForOtherHalf);
					}
					// Meta disks are split only for hybrid pools. If the mandatory count lookup
					// throws, both counts stay 0 and the half is then treated as not possible.
					if (poolSupported != PoolCreationWizardData.PoolType.ALL_FLASH && poolSupported != PoolCreationWizardData.PoolType.NVMe) {
						metaDisksSplit = splitDisks(metaDisks);
						halfMetaDisks = metaDisksSplit.get(1);
						otherHalfMetaDisks = metaDisksSplit.get(0);
						noOfMetaDisks = metaDisks.size();
						noOfHalfMetaDisks = halfMetaDisks.size();
						try {
							mandatoryMetaDisksCountHalf = getMandatoryMetaDisksCount(halfDataDisks, halfMetaDisks, pool, processor, false);
							if (poolPossibility == singleDual) {
								mandatoryMetaDisksCountOtherHalf = getMandatoryMetaDisksCount(otherHalfDataDisks, otherHalfMetaDisks, pool, processor,
										false);
							}
						} catch (Exception e) {
							logger.error("Unable to find mandatory meta disks count. " + e.getMessage());
						}
					}

					// Since && binds tighter than ||, this reads: no data disks left for the half,
					// or the half is below the minimum, or (hybrid and (all meta disks fall short
					// of the half's mandatory count, or that count is zero or less)). A failed
					// mandatory-count lookup leaves the count at 0, so it lands here.
					if ((requiredDataDisksForHalf <= 0 || (noOfHalfdataDisks < minDataAndSpare))
							|| (poolSupported != PoolCreationWizardData.PoolType.ALL_FLASH && poolSupported != PoolCreationWizardData.PoolType.NVMe)
							&& ((noOfMetaDisks < mandatoryMetaDisksCountHalf || (mandatoryMetaDisksCountHalf <= 0)))) {
						String status = "";
						if (noOfHalfdataDisks < minDataAndSpare || requiredDataDisksForHalf <= 0) {
							status = "50% disks are not sufficient to create pool - Require minimum " + minDataAndSpare + " disks for data and spare.";
							logger.debug("50% disks are not sufficient to create pool - Require minimum " + minDataAndSpare + " disks for data and spare.");
						}
						if ((poolSupported != PoolCreationWizardData.PoolType.ALL_FLASH && poolSupported != PoolCreationWizardData.PoolType.NVMe)
								&& ((noOfMetaDisks < mandatoryMetaDisksCountHalf) || (mandatoryMetaDisksCountHalf == 0))) {
							status += " Available iFlash disks are not sufficient - Require minimum " + mandatoryMetaDisksCountHalf + ".";
							logger.debug("Available iFlash disks are not sufficient - Require minimum " + mandatoryMetaDisksCountHalf + ".");
						}
						diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible, status));
					} else if ((poolSupported != PoolCreationWizardData.PoolType.ALL_FLASH && poolSupported != PoolCreationWizardData.PoolType.NVMe)
							&& (noOfHalfMetaDisks < mandatoryMetaDisksCountHalf || mandatoryMetaDisksCountHalf <= 0)) {
						// Reached when all meta disks together cover the mandatory count but the
						// half does not. Two pools would each need their own share, so SINGLE_DUAL
						// is refused outright.
						if (poolPossibility == singleDual) {
							diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible, "Number of iFlash disks are not sufficient for 2 pools"));
						} else {
							// Half of the meta disks is too few, so take the mandatory count (plus one when available) from all meta disks
							List<Disk> modifiedHalfMetaDisks;
							// For example, with a mandatory count of 3 and 8 meta disks, the first
							// 4 are taken. That leaves 4 for another pool, so no warning is
							// raised.
							if (noOfMetaDisks > mandatoryMetaDisksCountHalf) {
								modifiedHalfMetaDisks = metaDisks.subList(0, mandatoryMetaDisksCountHalf + 1);
							} else {
								modifiedHalfMetaDisks = metaDisks.subList(0, mandatoryMetaDisksCountHalf);
							}
							populateDisksInfo(diskDistributionForHalf, poolSupported, pool, processor, halfDataDisks, modifiedHalfMetaDisks,
									requiredSparesForHalf, requiredDataDisksForHalf, true, sparePolicy);
							int remainingMetaDisksForNextPool = noOfMetaDisks - modifiedHalfMetaDisks.size();
							PoolCreationPossibilityStatus status = diskDistributionForHalf.getPoolCreationPossibilityStatus();
							// The warning only replaces the message when warningsRequired is set.
							// The status stays CREATION_POSSIBLE either way.
							if (status.getPoolCreationStatus() == creationPossible && remainingMetaDisksForNextPool < mandatoryMetaDisksCountHalf) {
								if (warningsRequired) {
									status.setMessage("Remaining " + remainingMetaDisksForNextPool
											+ " meta disk(s) is/are not sufficient for another similar pool - Require minimum "
											+ mandatoryMetaDisksCountHalf + " meta disks");
								}
								logger.debug("Remaining " + remainingMetaDisksForNextPool
										+ " meta disk(s) is/are not sufficient for another similar pool - Require minimum "
										+ mandatoryMetaDisksCountHalf + " meta disks");
							}
						}
					} else {
						populateDisksInfo(diskDistributionForHalf, poolSupported, pool, processor, halfDataDisks, halfMetaDisks, requiredSparesForHalf,
								requiredDataDisksForHalf, false, sparePolicy);
						// The other half is evaluated only for SINGLE_DUAL, and only after the
						// half is possible. Its distribution is stored in disksInfo only when it
						// is possible too.
						if (poolPossibility == singleDual
								&& diskDistributionForHalf.getPoolCreationPossibilityStatus().getPoolCreationStatus() == creationPossible) {
							if (requiredDataDisksForOtherHalf > 0 && (noOfOtherHalfdataDisks >= minDataAndSpare)
									&& (poolSupported == PoolCreationWizardData.PoolType.ALL_FLASH || poolSupported == PoolCreationWizardData.PoolType.NVMe
											|| (mandatoryMetaDisksCountOtherHalf > 0 && otherHalfMetaDisks.size() >= mandatoryMetaDisksCountOtherHalf))) {
								populateDisksInfo(diskDistributionForOtherHalf, poolSupported, pool, processor, otherHalfDataDisks, otherHalfMetaDisks,
										requiredSparesForOtherHalf, requiredDataDisksForOtherHalf, false, sparePolicy);
								if (diskDistributionForOtherHalf.getPoolCreationPossibilityStatus().getPoolCreationStatus() == creationPossible) {
									disksInfo.setDisksDistributionForOtherHalfDisks(diskDistributionForOtherHalf);
									statusOtherHalfFlag = true;
									logger.debug("Pool creation is possible using other half disks.");
								} else {
									logger.debug("Pool creation is not possible using other half disks.");
								}
							}
						}
					}
				} else {
					// A failed split has already stored a specific not-possible message in the
					// catch above. This check keeps that message rather than overwriting it with
					// the generic one.
					if (diskDistributionForHalf.getPoolCreationPossibilityStatus()
							.getPoolCreationStatus() != creationNotPossible) {
						diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
								"Half of the Available disks are not sufficient to create pool - Require minimum " + minDataAndSpare
										+ " disks for data and spare."));
						logger.info("Half of the available disks are not sufficient to create pool - Require minimum " + minDataAndSpare
								+ " disks for data and spare.");
					}
				}
			} else {
				diskDistributionForHalf.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(creationNotPossible,
						"Maximum " + maxPoolsAllowed + " pools are allowed on an array - Already " + currentPoolsCount
								+ " pool(s) is/are present, cannot use the not selected disks for pool creation."));
				logger.debug("Maximum " + maxPoolsAllowed + " pools are allowed on an array - Already " + currentPoolsCount
						+ " pool(s) is/are present, cannot use the not selected disks for pool creation.");
			}
			// For SINGLE_DUAL a possible half counts only if the other half is also possible.
			// Otherwise statusFlag keeps the all-disks result. For HALF and SINGLE_DUAL_CUSTOM a
			// possible half alone sets it.
			if (diskDistributionForHalf.getPoolCreationPossibilityStatus().getPoolCreationStatus() == creationPossible) {
				logger.debug("Pool creation is possible using half of the available disks." + diskDistributionForHalf.getPoolCreationPossibilityStatus().getMessage());
				if (poolPossibility == singleDual) {
					statusFlag = (statusOtherHalfFlag == true) ? true : statusFlag;
				} else {
					statusFlag = true;
				}
			} else {
				logger.info("Pool creation is not possible using half of the available disks.");
			}
			// The half distribution is stored whatever its outcome, including the pool-limit
			// refusal.
			disksInfo.setDisksDistributionForHalfDisks(diskDistributionForHalf);
		}

		// Boolean.valueOf is true only for "true" in any case. Any other value, or null, leaves
		// custom configurations off.
		if (poolPossibility == singleDualCustom && Boolean.valueOf(customPoolConfigurationsEnabled)) {
			// Tries every prefix of the data disk list, from the minimum size up to all disks. For
			// example, a minimum of 8 with 12 disks gives sizes 8 to 12. Each prefix is paired
			// with the full meta disk list, and sizes that throw are skipped.
			for (int dataAndSpare = minDataAndSpare; dataAndSpare <= dataDisksSize; dataAndSpare++) {
				List<Disk> disks = dataDisks.subList(0, dataAndSpare);
				int requiredSparesCount = 0;
				int requiredDataCount = 0;
				int[] tempRes = new int[3];
				tempRes = considerSparePolicy(disks, sparePolicy);
				requiredSparesCount = tempRes[0];
				requiredDataCount = tempRes[2];
				try {
					populateCustomDisks(customDisksDistribution, wizardData, pool, processor, disks, metaDisks, minDataAndSpare, requiredDataCount,
							requiredSparesCount, warningsRequired, sparePolicy);
				} catch (Exception e) {
					logger.debug("Ignoring the option for pool creation with data:" + requiredDataCount + " spare:" + requiredSparesCount + ". " + e);
				}
			}
			// Any custom size that succeeded is enough to report success.
			if (!customDisksDistribution.isEmpty()) {
				statusFlag = true;
			} else {
				logger.info("Pool creation is not possible using custom number of disks.");
			}
			disksInfo.setCustomDisksDistribution(customDisksDistribution);
		}
		return statusFlag;
	}


	/**
	 * Builds a variant of a stored distribution with a different iFlash disk list. Data counts
	 * come from mandMetaDd, and the disk lists come from the config stored under its id.
	 */
	private void copyDiskDistributionAndUpdateMeta(DisksDistribution dd,
			DisksDistribution mandMetaDd, List<Disk> updatedMetaDisks,PoolConfigProcessor processor,Pool pool){
		DisksConfig disksConfig = new DisksConfig();
		DisksConfig orgDisksConfig = disksDistributionMapForPoolCreate.get(mandMetaDd.getDiskConfigUniqueId());
		if(orgDisksConfig == null){
			logger.error("Stored disk config must have got corrupted. Failed to copy the disk distribution data.");
			return;
		}
		PoolCreationPossibilityStatus status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE,"");
		dd.setPoolCreationPossibilityStatus(status);
		dd.setDataDisksCount(mandMetaDd.getDataDisksCount());
		dd.setSpareDataDisksCount(mandMetaDd.getSpareDataDisksCount());
		dd.setDataDiskUsableCapacity(mandMetaDd.getDataDiskUsableCapacity());
		disksConfig.setDataDisksList(orgDisksConfig.getDataDisksList());
		disksConfig.setSpareDataDisksList(orgDisksConfig.getSpareDataDisksList());
		disksConfig.setSimplePoolType(orgDisksConfig.getSimplePoolType());
		disksConfig.setPoolType(orgDisksConfig.getPoolType());
		// Every disk but the last is used as a meta disk, and the spare disks are taken from the
		// end of the list.
		List<Disk> metaDisks = new ArrayList<Disk>(updatedMetaDisks.subList(0,updatedMetaDisks.size()-1));		
		List<Disk> spareMetaDisks = new ArrayList<Disk>();
		String iflashType = getSuitableIflashType(metaDisks.size(),raidMeta,pool,processor);
		PoolConfigProcessor metaprocessor = null;
		if(iflashType.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())){
			// Plain iFlash keeps exactly one meta spare, the last disk.
			spareMetaDisks = new ArrayList<Disk>(updatedMetaDisks.subList(updatedMetaDisks.size()-1,updatedMetaDisks.size()));
		}else {
			if(iflashType.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue())){
				metaprocessor = new RaidzProcessor(pool,this);
			}else if(iflashType.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue())){
				metaprocessor = new Raidz2Processor(pool,this);
			}else if(iflashType.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue())){
				metaprocessor = new Raidz3Processor(pool,this);
			}
			// The RAIDZ-style types take as many trailing disks as the matching processor reports
			// as its meta spare count.
			spareMetaDisks = new ArrayList<>(updatedMetaDisks.subList(updatedMetaDisks.size()-metaprocessor.getMetaSpareCount(),updatedMetaDisks.size()));
		}
		dd.setMetaDisksCount(metaDisks.size());
		disksConfig.setMetaDisksList(metaDisks);
		dd.setMetaDiskUsableCapacity(processor.getUsableIflashCapacity(metaDisks,iflashType,this));
		dd.setSpareMetaDisksCount(spareMetaDisks.size());
		disksConfig.setSpareMetaDisksList(spareMetaDisks);
		if(dd.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE){
			// Each variant is stored under its own new id, so the original config for the
			// mandatory count stays as it was.
			String uniqueId = UUID.randomUUID().toString();
			disksDistributionMapForPoolCreate.put(uniqueId,disksConfig);
			dd.setDiskConfigUniqueId(uniqueId);
		}
	}
	
	private void populateCustomDisks(Set<DisksDistribution> customDisksDistribution,PoolCreationWizardData wizardData, 
			Pool pool,PoolConfigProcessor processor,List<Disk> dataDisks,List<Disk> metaDisks, 
			int minDataAndSpare,int requiredDataCount,int requiredSparesCount,boolean warningsRequired,int sparePolicy){
		DisksDistribution dd;
		DisksDistribution disksDistribution = new DisksDistribution();
		List<Disk> tempDataDisks;
		List<Disk> tempMetaDisksForNextPool;
		List<Disk> tempDataDisksForNextPool;
		List<Disk> modifiedMetaDisks = new ArrayList<Disk>();
		boolean noSufficientMetaRemaining = false;
		int mandatoryMetaDisksCount = 0,remainingMetaDisksForNextPool;
		int mandatoryMetaDisksForNextPool ;
		int noOfMetaDisks = 0;
		
		// All-flash and NVMe pools have no separate iFlash disks, so an empty meta list is passed.
		if(wizardData.getPoolTypeSupported() == PoolCreationWizardData.PoolType.ALL_FLASH ||
				wizardData.getPoolTypeSupported() == PoolCreationWizardData.PoolType.NVMe){
			populateDisksInfo(disksDistribution,wizardData.getPoolTypeSupported(), pool, processor, dataDisks, modifiedMetaDisks, 
					requiredSparesCount, requiredDataCount, true,sparePolicy);
			if(disksDistribution.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE){
				if(warningsRequired)
					setWarningForCustomOption(disksDistribution,wizardData.getPoolTypeSupported(),minDataAndSpare,dataDisks.size(),
							noOfMetaDisks,noSufficientMetaRemaining);
				customDisksDistribution.add(disksDistribution);
				logger.debug("Pool creation is possible for custom option with data disks:" + disksDistribution.getDataDisksCount()+
						" spare data disks:" + disksDistribution.getSpareDataDisksCount()+ " ." + 
						disksDistribution.getPoolCreationPossibilityStatus().getMessage());
			}else{
				logger.debug("Pool creation is not possible for custom option with data disks:" + disksDistribution.getDataDisksCount()+
						" spare data disks:" + disksDistribution.getSpareDataDisksCount()+ " ." + 
						disksDistribution.getPoolCreationPossibilityStatus().getMessage());
			}
		}else{
			noOfMetaDisks = metaDisks.size();
			// The first requiredDataCount disks are treated as this pool's data disks.
			tempDataDisks = dataDisks.subList(0, requiredDataCount);
			
			try{
				mandatoryMetaDisksCount = getMandatoryMetaDisksCount(tempDataDisks, metaDisks,pool,processor,true);
			}catch(Exception e){
				logger.debug("Unable to find mandatory meta disks count. "+e.getMessage());
			}
			/* If there are no sufficient disks for data and meta and minimum mandatory data that can be supported then don't attempt pool creation*/
			if(noOfMetaDisks < mandatoryMetaDisksCount || mandatoryMetaDisksCount == 0){
				logger.debug("Pool creation is not possible due to no sufficient iFlash disks for custom option with data disks:" + 
						requiredDataCount +
						" iFlash disks:" + metaDisks.size()+" spare data disks:"
						+requiredSparesCount+" .");
				return;
			}
			List<Disk> mandatoryMetaDisks = metaDisks.subList(0, mandatoryMetaDisksCount);
			populateDisksInfo(disksDistribution,wizardData.getPoolTypeSupported(), pool, processor, dataDisks, mandatoryMetaDisks, 
					requiredSparesCount, requiredDataCount, false,sparePolicy);
			if(disksDistribution.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE){
				modifiedMetaDisks = new ArrayList<Disk>(metaDisks);
				// Walks from every iFlash disk down to the mandatory count, dropping the last disk
				// each pass. With 8 iFlash disks and 5 mandatory, it offers entries for 8, 7, 6
				// and 5 disks.
				for(int metaCount = noOfMetaDisks; metaCount >= mandatoryMetaDisksCount; metaCount--){
					// The mandatory-count entry was already filled by populateDisksInfo, so it is
					// reused rather than copied.
					if(metaCount == mandatoryMetaDisksCount){
						dd = disksDistribution;
					}else{
						dd = new DisksDistribution(); 
						copyDiskDistributionAndUpdateMeta(dd,disksDistribution,modifiedMetaDisks,processor,pool);
					}
					
					if(warningsRequired){
						/* If number of iflash disks remaining are sufficient to create another pool but not by supporting
						 * maximum data available for it then populate warning saying iFlash disks remaining are not sufficient for
						 * maximum data of next pool. */
						if(currentPoolsCount+1 < maxPoolsAllowed){
							remainingMetaDisksForNextPool = noOfMetaDisks - modifiedMetaDisks.size();
							if(remainingMetaDisksForNextPool < minIflashssdCount){
								noSufficientMetaRemaining = true; 
							}else{
								// The next pool is sized by the data and iFlash disks left after
								// this pool.
								tempDataDisksForNextPool = dataDisks.subList(0, dataDisks.size()-requiredDataCount);
								tempMetaDisksForNextPool = metaDisks.subList(0, metaDisks.size()-modifiedMetaDisks.size());
								mandatoryMetaDisksForNextPool = 0;
								try{
									mandatoryMetaDisksForNextPool =  getMandatoryMetaDisksCount(tempDataDisksForNextPool, 
											tempMetaDisksForNextPool, pool, processor, true);
								}catch(Exception e){
									logger.debug("Unable to find mandatory meta disks count for next pool with "+tempDataDisksForNextPool.size()+ 
											" data disks"+e.getMessage());
									noSufficientMetaRemaining = true;
								}
								if(remainingMetaDisksForNextPool < mandatoryMetaDisksForNextPool){
									noSufficientMetaRemaining = true;
								}
							}
						}
					}
					
					// A copy whose stored config could not be found returns early without setting
					// a status, so the null check keeps that entry out of the results.
					if(((dd.getPoolCreationPossibilityStatus() != null) && 
						(dd.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE))){
						if(warningsRequired)
							setWarningForCustomOption(dd,wizardData.getPoolTypeSupported(),minDataAndSpare,dataDisks.size(),
									noOfMetaDisks,noSufficientMetaRemaining);
						customDisksDistribution.add(dd);
						logger.debug("Pool creation is possible for custom option with data disks:" + dd.getDataDisksCount()+
								" iFlash disks:" + dd.getMetaDisksCount()+" spare data disks:"
								+dd.getSpareDataDisksCount()+" spare meta disks:" + dd.getSpareMetaDisksCount()+ " ."+
								dd.getPoolCreationPossibilityStatus().getMessage());
					}else{
						logger.debug("Pool creation is not possible for custom option with data disks:" + requiredDataCount+
								" iFlash disks:" + metaCount+" spare data disks:"
								+requiredSparesCount+" ." +dd.getPoolCreationPossibilityStatus().getMessage());
					}
					modifiedMetaDisks.remove(modifiedMetaDisks.size()-1);
					// The warning flag describes one candidate only, so it is cleared before the
					// next, smaller one.
					noSufficientMetaRemaining = false;
				}
			}else{
				logger.debug("Pool creation is not possible for custom option with data disks:" + disksDistribution.getDataDisksCount()+
						" iFlash disks:" + disksDistribution.getMetaDisksCount()+" spare data disks:"
						+disksDistribution.getSpareDataDisksCount()+" spare meta disks:" + disksDistribution.getSpareMetaDisksCount()+ " ."+
						disksDistribution.getPoolCreationPossibilityStatus().getMessage());
			}
		}
	}
	
	private String getSuitableIflashType(int metaDiskSize,String raidMeta,Pool pool,PoolConfigProcessor processor){
		String raid = Pool.RedundancyType.IFLASH.getIflashValue();
		// Exactly 6 or 12 disks always get RAIDZ or RAIDZ2, whatever the configuration says.
		if(metaDiskSize == 6){
			raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
			return raid;
		}else if(metaDiskSize == 12){
			raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			return raid;
		}
		// With meta RAID "on", the meta layout follows the data parity, and a two-way mirror maps
		// to RAIDZ2. The parameter shadows the field, so the field itself never changes here.
		if(raidMeta.equalsIgnoreCase("on")){
			if((pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz2-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz3-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ3.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) || (pool.getRedundancyType().equalsIgnoreCase(Mirror2Processor.REDUNDANCY_TYPE))){
				raidMeta = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			}
		}
		// Falls back to narrower layouts when there are too few disks, and to plain iFlash when
		// none fit. Each width counts the processor's meta spares. For example, a RAIDZ2 width of
		// 6 with 1 spare needs 7 disks.
		if(!raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())){
			if((raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue())) && (metaDiskSize >= (minimumssdGroupWidthRaidz + processor.getMetaSpareCount()))){
				raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
			}else if(raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue())){
				if(metaDiskSize >= (minimumssdGroupWidthRaidz2  + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
				}else if(metaDiskSize >= (minimumssdGroupWidthRaidz + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
				}
			}else if(raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue())){
				if(metaDiskSize >= (minimumssdGroupWidthRaidz3 + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ3.getIflashValue();
				}else if(metaDiskSize >= (minimumssdGroupWidthRaidz2 + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
				}else if(metaDiskSize >= (minimumssdGroupWidthRaidz + processor.getMetaSpareCount())){
					raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
				}
			}	
		}
		return raid;
	}

	/**
	 * Same choice as getSuitableIflashType, except the thresholds compare against group width
	 * alone, without meta spares.
	 */
	private String getSuitableIflashTypeWhilePoolCreation(int metaDiskSize,String raidMeta,Pool pool,PoolConfigProcessor processor){
		String raid = Pool.RedundancyType.IFLASH.getIflashValue();
		if(metaDiskSize == 6){
			raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
			return raid;
		}else if(metaDiskSize == 12){
			raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			return raid;
		}
		if(raidMeta.equalsIgnoreCase("on")){
			if((pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz2-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz3-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ3.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) || (pool.getRedundancyType().equalsIgnoreCase("raidz-d"))){
				raidMeta = Pool.RedundancyType.IFLASHZ.getIflashValue();
			}else if((pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) || (pool.getRedundancyType().equalsIgnoreCase(Mirror2Processor.REDUNDANCY_TYPE))){
				raidMeta = Pool.RedundancyType.IFLASHZ2.getIflashValue();
			}
		}
		if(!raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())){
			if((raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ.getIflashValue())) && (metaDiskSize >= minimumssdGroupWidthRaidz )){
				raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
			}else if(raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ2.getIflashValue())){
				if(metaDiskSize >= minimumssdGroupWidthRaidz2 ){
					raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
				}else if(metaDiskSize >= minimumssdGroupWidthRaidz ){
					raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
				}
			}else if(raidMeta.equalsIgnoreCase(Pool.RedundancyType.IFLASHZ3.getIflashValue())){
				if(metaDiskSize >= minimumssdGroupWidthRaidz3 ){
					raid = Pool.RedundancyType.IFLASHZ3.getIflashValue();
				}else if(metaDiskSize >= minimumssdGroupWidthRaidz2 ){
					raid = Pool.RedundancyType.IFLASHZ2.getIflashValue();
				}else if(metaDiskSize >= minimumssdGroupWidthRaidz){
					raid = Pool.RedundancyType.IFLASHZ.getIflashValue();
				}
			}	
		}
		return raid;
	}
	/**
	 * Returns the fewest meta disks whose usable capacity reaches the configured meta-to-data
	 * ratio of the data capacity. It throws ZebiException when all the given meta disks together
	 * fall short.
	 */
	private int getMandatoryMetaDisksCount(List<Disk> unusedDataDisks,List<Disk> metaDisks,
			Pool pool,PoolConfigProcessor processor,boolean custom) throws ZebiException{
		double totalDataCapacity;
		double mandatoryMetaCapacity,usableCapacity = 0;
		int metaDisksCount = 0,count;
		List<Disk> tempDiskArray;
		List<Disk> tempMetaDisks;
		// Default minimum for custom layouts and existing pools. New pools built outside the
		// custom flow use a minimum that depends on the iFlash type instead.
		count = minIflashssdCount + minIflashSpareCount;
		int p;
		List<Disk> mirrorGroup;
		// With no processor given, one is built from the simple pool type.
		if(processor == null){
			if(pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR){
				processor = new Mirror2Processor(pool);
			}else if(pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY){
				processor = new RaidzProcessor(pool,this);
			}else if(pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY){
				processor = new Raidz2Processor(pool,this);
			}else if(pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY){
				processor = new Raidz3Processor(pool,this);
			}
		}
		if(pool.getGuid() == null && !custom){
			count = getMinimumIflashSSDcount(getSuitableIflashType(metaDisks.size(),raidMeta,pool,processor),processor);
		}
		p = percentageFromRatio(mandatoryMinMetaToDataRatio);
		processor.setMinCachePercentage(p);
		totalDataCapacity = processor.getUsableDataCapacity(unusedDataDisks);
		// The ratio is "meta:data". For example, "1:100" against 50000 of data capacity requires
		// 500 of meta capacity. A malformed ratio throws here.
		mandatoryMetaCapacity = totalDataCapacity * Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0])/Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]);
		if(pool.isIflashPool()){
			tempDiskArray = new ArrayList<Disk>();
			for(Disk disk:metaDisks){
			  tempDiskArray.add(disk);
			  metaDisksCount++ ;
			  // Capacity is not tested until the minimum disk count is reached, so the result is
			  // never below that minimum.
			  if(metaDisksCount  < count){
				  continue;
			  }
			  // Existing pools keep their current meta layout, while new pools get the layout
			  // suited to the disk count so far.
			  usableCapacity = processor.getUsableMetaCapacity(tempDiskArray, pool.getGuid() != null ? 
					  isPoolRaidzMeta(pool) :  getSuitableIflashType(metaDisksCount,raidMeta,pool,processor), this);
			  if(usableCapacity >= mandatoryMetaCapacity){
				  break;
			  }
			}
		}else{
			tempMetaDisks = new ArrayList<Disk>(metaDisks);
			// Adds mirror pairs until enough capacity is found or no more than the minimum count
			// of disks remains.
			while(tempMetaDisks.size() > count){
				mirrorGroup = processor.getDisks(tempMetaDisks, 2);
				// A mirror pair provides only the size of its smaller disk.
				usableCapacity += Math.min(mirrorGroup.get(0).getSize(), mirrorGroup.get(1).getSize());  
				 metaDisksCount+=2;	
			   // Usable space is taken as 63/64 of raw, so a raw 64 counts as 63.
			   if((usableCapacity * 63.0)/64.0 >= mandatoryMetaCapacity){
				   break;  
			   }
			}
			usableCapacity = (usableCapacity * 63.0)/64.0;
		}
		// Also reached with an empty meta list whenever any meta capacity is required.
		if(usableCapacity < mandatoryMetaCapacity){
			logger.debug("Not enough meta space available for data space, iFlash:{} data:{}",metaDisks.size(),unusedDataDisks.size());
			throw new ZebiException("Not enough meta space available for data space, iFlash:"+metaDisks.size()+
					" data:"+unusedDataDisks.size()+".");
		}
		if(pool.isIflashPool()){
			if(metaDisksCount < count){
				metaDisksCount = count; 
			}
		}else{
			// A mirrored meta layout needs at least one pair.
			if(metaDisksCount < 2){
				metaDisksCount = 2; 
			}
		}
		return metaDisksCount;
	}

    private void setWarningForCustomOption(DisksDistribution disksDistribution, PoolType poolType,
                                           int minDataAndSpare, int noOfDataDisks, int noOfMetaDisks, boolean noSufficientMetaRemaining) {
	    
    	PoolCreationPossibilityStatus poolCreationStatus = disksDistribution.getPoolCreationPossibilityStatus();
    	
    	int dataDisksUsed = disksDistribution.getDataDisksCount() + disksDistribution.getSpareDataDisksCount();
    	int remainingDataDisks = noOfDataDisks - dataDisksUsed;
    	
    	int metaDisksUsed = 0;
    	int remainingMetaDisks = 0;
    	// For all-flash pools the meta counts stay 0, so no meta warning can be produced.
    	if(poolType != PoolType.ALL_FLASH){
    		metaDisksUsed = disksDistribution.getMetaDisksCount() + disksDistribution.getSpareMetaDisksCount();
        	remainingMetaDisks = noOfMetaDisks - metaDisksUsed;
    	}
    	
    	String message = "";
    	
    	// Below the pool limit, leftovers are reported only when they are too few for another
    	// similar pool. At the last allowed pool, any leftover is reported as unused. Past the
    	// limit, the message is left untouched.
    	if (currentPoolsCount + 1 < maxPoolsAllowed) {
    		// Zero remaining disks produce no warning, since nothing is stranded.
    		if(remainingDataDisks < minDataAndSpare && remainingDataDisks > 0){
    			message = message + "Remaining " +remainingDataDisks + " data disk(s) is/are not sufficient for another similar pool. ";
    		}
    		if(poolType != PoolType.ALL_FLASH && remainingMetaDisks > 0 && 
    				(remainingMetaDisks < minIflashssdCount || noSufficientMetaRemaining)) {
    			message = message + "Remaining " +remainingMetaDisks + " iFlash disk(s) is/are not sufficient for another similar pool. ";
    		}
    		
    		poolCreationStatus.setMessage(message);
    	}
    	else if (currentPoolsCount + 1 == maxPoolsAllowed) {
			if(remainingDataDisks > 0){
				message = message + remainingDataDisks + " data disk(s) will remain unused after the pool creation. ";
    		}
    		if(poolType != PoolType.ALL_FLASH && remainingMetaDisks > 0) {
    			message = message + remainingMetaDisks + " iFlash disk(s) will remain unused after the pool creation. ";
    		}
    		
			poolCreationStatus.setMessage(message);
		}
    	
	    
    }


    /**
     * Does nothing when disksInfo is null. If creation is already refused, the new message is
     * joined to the old one with ". ", so "A" and "B" become "A. B". Otherwise the status is
     * replaced.
     */
    private void appendWizardFailureMessage(DisksInfo disksInfo, String msg) {
        if(disksInfo != null){
            String prevErrorMsg = "";
            PoolCreationPossibilityStatus status = disksInfo.getPoolCreationPossibilityStatus();
            if(status != null && status.getPoolCreationStatus() == PoolCreationStatus.CREATION_NOT_POSSIBLE){
                prevErrorMsg = status.getMessage();
                if(!prevErrorMsg.equals(""))
                    prevErrorMsg += ". ";
                status.setPoolCreationStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE);
                status.setMessage(prevErrorMsg+msg);
            } else {
                disksInfo.setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE, msg));
            }
        }
    }
    
    private List<Disk> fillUnusedDisks(Pool pool, PoolConfigProcessor processor, 
    								   List<Disk> Disks, List<Disk> unusedDisks, 
    								   List<Disk> unusedSpareDisks) {
    			
		List<Disk> tempDataList = new ArrayList<>();
		int tempDataDisksCount = 0;
		
		if(pool.getSimplePoolType() != SimplePoolType.TWO_WAY_MIRROR) {
			
			List<Integer> raidDataCount;
			
			try {
				raidDataCount = processor.getVdevGroups(unusedDisks.size(), false);
				for(int a : raidDataCount) {
					tempDataDisksCount+=a;
				}
				// Only when the vdev groups cannot use every selected disk, the disks after the
				// first unusedDisks.size() entries of Disks are reported as unused. This relies on
				// the selected disks being a prefix of Disks.
				if(unusedDisks.size() > tempDataDisksCount && tempDataDisksCount > 0) {
					//Fill unused data/meta disks such that it won't affect the group formations
					for(int i = unusedDisks.size(); i < Disks.size(); i++) {
						tempDataList.add(Disks.get(i));
					}
				}
			} catch (Exception e) {
				// A failure from the processor yields the list collected so far, so callers see it
				// as no unused disks and never as an error.
				return tempDataList;
			}
			
		}else {
			//Fill unused data/meta disks such that it won't affect the group formations
			tempDataList.addAll(Disks);
			tempDataList.removeAll(unusedDisks);
			tempDataList.removeAll(unusedSpareDisks);
		}
		
		//tempDataList would be empty if no additional possibility exists
		return tempDataList;
    }
    
    /**
     * Default spare policy. The last of the first requiredSpareAndData disks becomes a spare, and
     * the rest are cut into full groups of infiniflashRaidGroupWidth. A remainder shorter than one
     * group is left out. This is the only distribution that can return false, and it sets the
     * failure status itself when it does.
     */
    private boolean defaultDataAndSpareDistribution(DisksDistribution disksDistribution, List<Disk> dataDisks, int requiredSpareAndData,
    		                                        List<Disk> unusedSpareDisks, List<Disk> unusedDataDisks) {
    	// subList throws if requiredSpareAndData exceeds dataDisks.size(); the hybrid path checks
    	// this first. A value of zero leaves nothing to take the spare from.
    	List<Disk> copyOfDataDisks = new ArrayList<>(dataDisks.subList(0, requiredSpareAndData));

        unusedSpareDisks.add(copyOfDataDisks.remove(copyOfDataDisks.size() - 1));     	

        while (copyOfDataDisks.size() >= infiniflashRaidGroupWidth) {

            List<Disk> raidDisks = copyOfDataDisks.subList(0, infiniflashRaidGroupWidth);

            boolean addSpare = false;
            
            // An extra spare is reserved once this group would take the data count past 30 while
            // fewer than two spares are held. With a group width of 12 and 38 disks: one spare
            // leaves 37, groups at 0 and 12 pass, and at 24 the third group would reach 36, so a
            // second spare is taken. The result is 36 data and 2 spares.
            if((unusedDataDisks.size()+infiniflashRaidGroupWidth > 30) && ( unusedSpareDisks.size() < 2)){
            	// If this is the last full group, there is no disk left over for the extra spare,
            	// so the whole distribution is refused.
            	if(copyOfDataDisks.size() == infiniflashRaidGroupWidth){
            		disksDistribution
                    	.setPoolCreationPossibilityStatus(
                        		new PoolCreationPossibilityStatus(
                            		PoolCreationStatus.CREATION_NOT_POSSIBLE,
                            		"Additional spare is unavailable for the available data disks.")
                        	);
                        return false;
            	}
            	addSpare = true; //Allocate an additional spare for this pool
            }
            
            // addAll copies the elements out of the subList view before the clear below removes
            // them from copyOfDataDisks; swapping the two lines would add nothing.
            unusedDataDisks.addAll(raidDisks);
            copyOfDataDisks.subList(0, infiniflashRaidGroupWidth).clear();
            
            //The spare is taken only after the group's disks are removed, so the order here is important
            if(addSpare)
                unusedSpareDisks.add(copyOfDataDisks.remove(copyOfDataDisks.size() - 1));
        }
        
        return true;
    }
    
    /**
     * One spare per chassis. With shared set, a chassis that already has a spare reuses it and
     * keeps all its disks for data. Otherwise the chassis gives up its last disk. The disks left
     * from all chassis are pooled and cut into full groups, and any remainder is dropped.
     */
    private boolean oneDrivePerChassis(List<Disk> dataDisks, int requiredSpareAndData, List<Disk> unusedSpareDisks, List<Disk> unusedDataDisks, boolean shared) {
    	List<Disk> copyOfDataDisks = new ArrayList<>(dataDisks.subList(0, requiredSpareAndData));
    	
    	Map<Integer, List<Disk>> disksMapping = DiskService.arrangeDisksByChassis(copyOfDataDisks);
    	
    	Map<Integer, Disk> sparesMapping = getChassisesSparesMapping();
    	
    	List<Disk> disks = new ArrayList<>();
    	for (Integer chassisIndex : disksMapping.keySet()) {
    		List<Disk> chassisDisks = disksMapping.get(chassisIndex);
    		Disk spare;
    		if (shared) {
    			if (sparesMapping.containsKey(chassisIndex)) {
    				spare = sparesMapping.get(chassisIndex);
    			} else {
    				spare = chassisDisks.remove(chassisDisks.size() - 1);
    			}
    		} else {
    			spare = chassisDisks.remove(chassisDisks.size() - 1);
    		}
    		unusedSpareDisks.add(spare);
    		disks.addAll(chassisDisks);
		}
		
		while (disks.size() >= infiniflashRaidGroupWidth) {
            List<Disk> raidDisks = disks.subList(0, infiniflashRaidGroupWidth);
            unusedDataDisks.addAll(raidDisks);
            disks.subList(0, infiniflashRaidGroupWidth).clear();
        }
    	
    	return true;
    }
    
    /**
     * One spare for the whole pool. With shared set, the first existing spare is reused, so no
     * data disk is consumed for it.
     */
    private boolean oneDrivePerPool(List<Disk> dataDisks, int requiredSpareAndData, List<Disk> unusedSpareDisks, List<Disk> unusedDataDisks, boolean shared) {
    	List<Disk> copyOfDataDisks = new ArrayList<>(dataDisks.subList(0, requiredSpareAndData));
    	
    	if (shared) {
			List<Disk> spares = getAllSpares();
			if (spares.size() > 0) {
				unusedSpareDisks.add(spares.get(0));
			} else {
				unusedSpareDisks.add(copyOfDataDisks.remove(copyOfDataDisks.size() - 1));
			}
    	} else {
    		unusedSpareDisks.add(copyOfDataDisks.remove(copyOfDataDisks.size() - 1));
    	}
    	
    	while (copyOfDataDisks.size() >= infiniflashRaidGroupWidth) {
            List<Disk> raidDisks = copyOfDataDisks.subList(0, infiniflashRaidGroupWidth);
            unusedDataDisks.addAll(raidDisks);
            copyOfDataDisks.subList(0, infiniflashRaidGroupWidth).clear();
        }
		
		return true;
	}
    
    private boolean dataAndSpareDistribution(DisksDistribution disksDistribution, List<Disk> dataDisks, int requiredSpareAndData,
                                             List<Disk> unusedSpareDisks, List<Disk> unusedDataDisks, int sparePolicy) {
    	// Policies 1 and 2 use dedicated spares, 3 and 4 use shared ones. Any other value falls
    	// back to the default layout.
    	switch (sparePolicy) {
			case 1:
				return oneDrivePerChassis(dataDisks, requiredSpareAndData, unusedSpareDisks, unusedDataDisks, false);
			case 2:
				return oneDrivePerPool(dataDisks, requiredSpareAndData, unusedSpareDisks, unusedDataDisks, false);
			case 3:
				return oneDrivePerChassis(dataDisks, requiredSpareAndData, unusedSpareDisks, unusedDataDisks, true);
			case 4: 
				return oneDrivePerPool(dataDisks, requiredSpareAndData, unusedSpareDisks, unusedDataDisks, true);
 			default:
				return defaultDataAndSpareDistribution(disksDistribution, dataDisks, requiredSpareAndData,
		                                             unusedSpareDisks, unusedDataDisks);
		}
    }
    
    /**
     * Returns true when the layout does not match the request. The data count must always match
     * exactly. Dedicated policies need the exact spare count, shared policies need at least that
     * many, and the default policy checks data only.
     */
    private boolean incorrectDistr(int requiredDataDisks, List<Disk> unusedDataDisks, int requiredSpares, List<Disk> unusedSpareDisks,
    							   int sparePolicy) {
    	
    	if (requiredDataDisks != unusedDataDisks.size()) {
			return true;
		}
		
		boolean result = false;
		int spares = unusedSpareDisks.size();
		
		switch (sparePolicy) {
			case 1:
			case 2:
				if (requiredSpares != spares) {
					result = true;
				}
				break;
			case 3:
			case 4:
				if (requiredSpares > spares) {
					result = true;
				}
				break;
			default:
				break;
		}
		
		return result;
    }
    
    private void populateDisksInfo(DisksDistribution disksDistribution,
                                   PoolType poolType, Pool pool,
                                   PoolConfigProcessor processor,
                                   List<Disk> dataDisks, List<Disk> metaDisks,
                                   int requiredSpares, int requiredDataDisks,
                                   boolean strictCheck, int sparePolicy) {

        List<Disk> unusedDataDisks = new ArrayList<>();
        List<Disk> unusedSpareDisks = new ArrayList<>();
        List<Disk> unusedMetaDisks = new ArrayList<>();
        List<Disk> unusedSpareMetaDisks = new ArrayList<>();

        PoolCreationPossibilityStatus status =
            new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_POSSIBLE, "");

        double usableDataDisksCapacity = 0;
        DisksConfig disksConfig = new DisksConfig();
        int requiredSpareAndData = requiredSpares + requiredDataDisks;

        if (pool.isAllssdHybrid()) {
            if (dataDisks.size() < requiredSpareAndData) {
                status = new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                                           "Available data disks are not sufficient.");
                disksDistribution.setPoolCreationPossibilityStatus(status);
                return;
            }

            if (!dataAndSpareDistribution(disksDistribution, dataDisks, requiredSpareAndData, 
                                          unusedSpareDisks, unusedDataDisks, sparePolicy)) {
            	
            	return;
            }

            // Minimum data disks for a hybrid all-SSD pool, for example 2 groups of 12 gives 24.
            int minRequiredDataDisks = minRaidGroupsDoubleAllFlash * infiniflashRaidGroupWidth;
            // A strict check also requires the exact requested layout. The lenient path only
            // requires enough disks for the minimum groups.
            if (strictCheck) {
                if (unusedDataDisks.size() < minRequiredDataDisks || incorrectDistr(requiredDataDisks, unusedDataDisks,
                		                                                            requiredSpares, unusedSpareDisks, 
                		                                                            sparePolicy)) {
                    status =
                        new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                                          "Unable to form disk groups with " + requiredDataDisks + " data disks.");
                    disksDistribution.setPoolCreationPossibilityStatus(status);
                    return;
                }
            } else {
                if (unusedDataDisks.isEmpty() || unusedDataDisks.size() < minRequiredDataDisks) {
                    status =
                        new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                                          "Unable to create pool with " + requiredDataDisks + " data disks.");
                    disksDistribution.setPoolCreationPossibilityStatus(status);
                    return;
                }
            }

            status =
                sufficientMetaAvailable(pool, metaDisks, unusedMetaDisks, unusedSpareMetaDisks,
                                        new ArrayList(), unusedDataDisks,
                                        true, processor);
            if (status.getPoolCreationStatus() ==
                PoolCreationStatus.CREATION_NOT_POSSIBLE) {
                disksDistribution.setPoolCreationPossibilityStatus(status);
                return;
            }

            disksDistribution.setMetaDisksCount(unusedMetaDisks.size());
            disksConfig.setMetaDisksList(unusedMetaDisks);
            disksDistribution.setMetaDiskUsableCapacity(processor.getUsableIflashCapacity(unusedMetaDisks, getSuitableIflashType(unusedMetaDisks.size(),
                                                                                                                                 raidMeta, pool,
                                                                                                                                 processor), 
                                                                                                                                 this));

            disksDistribution.setSpareMetaDisksCount(unusedSpareMetaDisks.size());
            disksConfig.setSpareMetaDisksList(unusedSpareMetaDisks);
        } else {
        	
			try {
	    		distributeUnusedHDDs(dataDisks, unusedDataDisks, unusedSpareDisks, 
	    			                 new ArrayList<>(), new ArrayList<>(), requiredSpares, 
	    			                 requiredDataDisks, sparePolicy);
	    		
	    		// Computed before the emptiness check below, so it is recorded even when the pool
	    		// is then refused.
	    		List<Disk> tempDataList = fillUnusedDisks(pool, processor, dataDisks, unusedDataDisks, unusedSpareDisks);
				disksConfig.setUnusedDataDisksList(tempDataList);
				disksDistribution.setUnusedDataDisksCount(tempDataList.size());
	            
			} catch (Exception e) {

				// Any failure while distributing HDDs ends here, and its message becomes the
				// status shown to the user.
				status = new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,e.getMessage());
		        disksDistribution.setPoolCreationPossibilityStatus(status);
				return;
    		}

            if (unusedDataDisks.isEmpty() || (strictCheck && incorrectDistr(requiredDataDisks, unusedDataDisks,
                                  												requiredSpares, unusedSpareDisks, 
                                  												sparePolicy))) {
                status =
                    new PoolCreationPossibilityStatus(PoolCreationStatus.CREATION_NOT_POSSIBLE,
                                                      "Unable to create pool with " + requiredDataDisks + " data disks.");
                disksDistribution.setPoolCreationPossibilityStatus(status);
                return;
            } else if (pool.isAllSSDPool() || pool.isAllNVMe()) {
                /* We are not checking for the meta for allflash pools. */
            } else {
                status =
                    sufficientMetaAvailable(pool, metaDisks, unusedMetaDisks, unusedSpareMetaDisks,
                                            new ArrayList(), unusedDataDisks,
                                            true, processor);
                if (status.getPoolCreationStatus() != PoolCreationStatus.CREATION_POSSIBLE) {
                    disksDistribution.setPoolCreationPossibilityStatus(status);
                    return;
                }
                List<Disk> tempMetaList = fillUnusedDisks(pool, processor, metaDisks, unusedMetaDisks, unusedSpareMetaDisks);
    			disksConfig.setUnusedMetaDisksList(tempMetaList);
            	disksDistribution.setUnusedMetaDisksCount(tempMetaList.size());
            	
                disksDistribution.setMetaDisksCount(unusedMetaDisks.size());
                disksConfig.setMetaDisksList(unusedMetaDisks);

                disksDistribution.setSpareMetaDisksCount(unusedSpareMetaDisks.size());
                disksConfig.setSpareMetaDisksList(unusedSpareMetaDisks);

                disksDistribution.setMetaDiskUsableCapacity(processor.getUsableIflashCapacity(unusedMetaDisks, getSuitableIflashType(unusedMetaDisks.size(), raidMeta, pool, processor), this));
            }
        }
        disksDistribution.setDataDisksCount(unusedDataDisks.size());
        disksConfig.setDataDisksList(unusedDataDisks);

        disksDistribution.setSpareDataDisksCount(unusedSpareDisks.size());
        disksConfig.setSpareDataDisksList(unusedSpareDisks);

		// A capacity failure only leaves the usable capacity at 0; it does not block creation.
		try {
			usableDataDisksCapacity = processor.getUsableDataCapacity(unusedDataDisks);
		} catch (Exception e) {
			logger.debug("Exception Message: " + e.getMessage());
		}
        disksDistribution.setDataDiskUsableCapacity(usableDataDisksCapacity);
        disksDistribution.setPoolCreationPossibilityStatus(status);

        disksConfig.setSimplePoolType(pool.getSimplePoolType());
        disksConfig.setPoolType(poolType);

        // Only a possible configuration is stored. Its random key is handed back so a later create
        // call can fetch this exact disk selection.
        if (disksDistribution.getPoolCreationPossibilityStatus().getPoolCreationStatus() ==
            PoolCreationStatus.CREATION_POSSIBLE) {
            String uniqueId = UUID.randomUUID().toString();

            disksDistributionMapForPoolCreate.put(uniqueId, disksConfig);
            disksDistribution.setDiskConfigUniqueId(uniqueId);
        }
    }

    /**
     * Total iFlash disks needed for a new pool: the group width for the RAID level plus the
     * processor's meta spare count. Names are compared case-insensitively, and both the creation
     * and the expansion names are accepted. An unrecognised level needs 1.
     */
    private int getMinimumIflashSSDcount(String raid, PoolConfigProcessor processor) {
        int minIflashSSDCount = 1;

        if (raid.equalsIgnoreCase(RedundancyType.IFLASH.getIflashValue())) {
            minIflashSSDCount = minIflashssdCount + minIflashSpareCount;
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz + processor.getMetaSpareCount();
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ2.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ2.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz2 + processor.getMetaSpareCount();
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ3.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz3 + processor.getMetaSpareCount();
        }

        return minIflashSSDCount;
    }

    /**
     * Same group widths as for creation but without spares, since an expansion adds to an existing
     * pool. IFLASH and unknown levels need 0.
     */
    private int getMinimumIflashSSDcountForExpansion(String raid) {
        int minIflashSSDCount = 0;
        if (raid.equalsIgnoreCase(RedundancyType.IFLASH.getIflashValue())) {
            minIflashSSDCount = 0;
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz;
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ2.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ2.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz2;
        } else if (raid.equalsIgnoreCase(RedundancyType.IFLASHZ3.getIflashValue()) ||
                   raid.equalsIgnoreCase(RedundancyTypeForExpansion.RAIDZ3.getIflashValue())) {
            minIflashSSDCount = minimumssdGroupWidthRaidz3;
        }

        return minIflashSSDCount;
    }

    /**
     * Like the overload below, but a not-possible result is copied to the meta disk config's
     * warning when one exists and then thrown as ZebiException.
     */
    private PoolCreationPossibilityStatus sufficientMetaAvailable(Pool pool, List<Disk> metaDisks, List<Disk> unusedMetaDisks,
                                                          List<Disk> unusedSpareMetaDisks, List<Disk> unusedRWDisks, List<Disk> unusedDataDisks, boolean poolCreate, PoolConfigProcessor processor, PoolExpansionUserInput data) {
        PoolCreationPossibilityStatus status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE, "");
        status = sufficientMetaAvailable(pool, metaDisks, unusedMetaDisks, unusedSpareMetaDisks, unusedRWDisks, unusedDataDisks, poolCreate, processor);
        if(status.getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE){
            if(data.getMetaDisksConfig()!=null){
                data.getMetaDisksConfig().setWarningMessage(status.getMessage());
            }
            throw new ZebiException(status.getMessage());
        }
        return status;
    }

    private PoolCreationPossibilityStatus sufficientMetaAvailable(Pool pool, List<Disk> metaDisks, List<Disk> unusedMetaDisks,
                                                          List<Disk> unusedSpareMetaDisks, List<Disk> unusedRWDisks, List<Disk> unusedDataDisks, boolean poolCreate, PoolConfigProcessor processor) {
        PoolCreationPossibilityStatus status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE, "");
        // The minimum SSD count is enforced only when creating a pool, not when expanding.
        if(poolCreate && metaDisks.size() < minIflashssdCount) {
            status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, "Available SSD disks are not sufficient to create pool - Require minimum " + minIflashssdCount + " SSDs for iFlash disk group(s).");
            return status;
        }else if(!distributeUnusedSSDs(metaDisks, unusedMetaDisks, unusedRWDisks, unusedDataDisks, pool, processor)) {
            status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, "Available NVMe disks are not sufficient to create pool of type: "+pool.getFlags()+" and redundancy: "+pool.getSimplePoolType().name()+" for the number of data disks ("+unusedDataDisks.size()+") selected.");
            logger.info("Available NVMe disks are not sufficient to create pool of type: "+pool.getFlags()+" and redundancy: "+pool.getSimplePoolType().name()+" for the number of data disks ("+unusedDataDisks.size()+") selected.");
            return status;
        }else if(!poolCreate){
            return status;
        }
        // The iFlash RAID type is chosen from the total meta disk count, while the minimum is
        // compared against the unused ones.
        String raid = getSuitableIflashType(metaDisks.size(), raidMeta, pool, processor);
        if(unusedMetaDisks.size() < getMinimumIflashSSDcount(raid, processor)) {
            status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, "Available NVMe disks count: " + unusedMetaDisks.size() + " are not sufficient to create pool of type: " + pool.getFlags() + " and redundancy: "+raid+" for the number of data disks ("+unusedDataDisks.size()+") selected.");
            return status;
        }else if(unusedMetaDisks.size() >= getMinimumIflashSSDcount(raid, processor) && raid.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())) {
            // Needs at least minIflashSpareCount disks in unusedMetaDisks, since the tail is
            // removed one by one.
            List<Disk> tempMetaDisks = new ArrayList<>(unusedMetaDisks);
            for(int i=0; i< minIflashSpareCount; i++){
                tempMetaDisks.remove(tempMetaDisks.size()-1);
            }
            List<Disk> tempUnusedMetaDisks = new ArrayList<>();
            // Trial distribution on a copy that leaves out the last minIflashSpareCount disks;
            // e.g. 8 unused and a spare count of 2 tries with 6, and the 2 tail disks become
            // spares only if the trial succeeds and fills the trial list with all 6.
            if(distributeUnusedSSDs(tempMetaDisks, tempUnusedMetaDisks, unusedRWDisks, unusedDataDisks, pool) && tempUnusedMetaDisks.size() == tempMetaDisks.size()) {
                for(int i=0; i< minIflashSpareCount; i++){
                    Disk forSpareMeta = unusedMetaDisks.remove(unusedMetaDisks.size()-1);
                    unusedSpareMetaDisks.add(forSpareMeta);
                }
            }
        }else {
            List<Disk> tempMetaDisks = new ArrayList<>(unusedMetaDisks);
            for(int i=0; i< processor.getMetaSpareCount(); i++){
                tempMetaDisks.remove(tempMetaDisks.size()-1);
            }
            List<Disk> tempUnusedMetaDisks = new ArrayList<>();
            // Same spare reservation as the iFlash branch, but the count comes from the processor;
            // if the trial fails, no spares are reserved and creation still counts as possible.
            if(distributeUnusedSSDs(tempMetaDisks, tempUnusedMetaDisks, unusedRWDisks, unusedDataDisks, pool) && tempUnusedMetaDisks.size() == tempMetaDisks.size()) {
                for(int i=0; i< processor.getMetaSpareCount(); i++){
                    Disk forSpareMeta = unusedMetaDisks.remove(unusedMetaDisks.size()-1);
                    unusedSpareMetaDisks.add(forSpareMeta);
                }
            }
        }
        return status;
    }

     /**
     * This method is used to create pools from the config in ICW in the background.
     *
     * @param poolAData PoolCreationUserInput object for the first pool.
     * @param poolBData PoolCreationUserInput object for the second pool.
     * @return id of the pool creation job.
     */
    @PublicWebMethod
    @RemotingInclude
    @Secured("method#data#create")
    public synchronized String createPoolsFromICW(PoolCreationUserInput poolAData, PoolCreationUserInput poolBData) {
        List<PoolCreationUserInput> dataList = new ArrayList<>();
        // An entry is dropped when it is null or lacks a name or disk config id; if both are
        // dropped, a job id is still returned and the job does nothing.
        if (poolAData != null && !StringUtil.isEmpty(poolAData.getPoolName()) && !StringUtil.isEmpty(poolAData.getDiskConfigUniqueId())) {
            dataList.add(poolAData);
        }
        if (poolBData != null && !StringUtil.isEmpty(poolBData.getPoolName()) && !StringUtil.isEmpty(poolBData.getDiskConfigUniqueId())) {
            dataList.add(poolBData);
        }
        return createPools(dataList);
    }

    /**
     * This method is used to create pool from the pre-configured disk configuration.
     *
     * @param data PoolCreationUserInput object.
     * @return id of the pool creation job.
     */
    @PublicWebMethod
    @RemotingInclude
    @Secured("method#data#create")
    public synchronized String createNewPool(PoolCreationUserInput data) throws ZebiException {
        List<PoolCreationUserInput> dataList =  new ArrayList<>();
        dataList.add(data);
        return createPools(dataList);
    }

    /**
     * Synchronization covers only building and submitting the job; the pools themselves are
     * created later on the executor, so two calls can still create pools concurrently.
     */
    private synchronized String createPools(final List<PoolCreationUserInput> dataList) throws ZebiException {
        // The id is returned at once; progress and outcome are reported only through events keyed
        // by pool name plus this id.
        final String jobId = UUID.randomUUID().toString();
        // The security context is thread-bound, so the caller's authentication is captured here
        // and installed on each worker thread; without it the pool work would run unauthenticated.
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("pool-create");
                    SecurityContextHolder.getContext().setAuthentication(auth);
                    // Pools are created one after another; each iteration catches its own
                    // failures, so one failed pool does not stop the next.
                    for (PoolCreationUserInput data : dataList) {
                        String poolName = data.getPoolName();
                        String jobIdWithPoolName = poolName + "_" + jobId;
                        String diskLabelClearMsg = "";
                        PoolEventDataIF poolEventDataIF = new PoolEventDataIF(poolName);
                        // The resource group is looked up only for a named pool; a null name is
                        // rejected inside the try below.
                        if (poolName != null)
                            poolEventDataIF.setResourceGroupName(clusterService.getResourceGroupLabelByPool(poolName));
                        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
                        eventDescriptionParameters.put("<pool_name>", poolName);
                        EventGeneralData eventGeneralData = new EventGeneralData(jobIdWithPoolName, poolName, "Pool-Service", eventDescriptionParameters);
                        PoolEventTypeIF poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_STARTED;
                        Boolean diskValidationErrorDetected = false;
                        try {
                            /* Notify GUI that pool creation is started. */
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            if(poolName == null){
                                throw new ZebiException("Pool name is invalid.");
                            }else if(projectService.checkIfDatasetExists(poolName)) {
                                throw new ZebiException("A pool with the same name already exists.");
                            }
                            Pool pool = new Pool();
                            pool.setPoolName(poolName);
                            eventDescriptionParameters.put("<progress_message>", "Configuring pool disks..");
                            poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_IN_PROGRESS;
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            configurePoolToCreate(pool, data);
                            eventDescriptionParameters.put("<progress_message>", "Configuring disks completed.");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            List<Pool> poolList = new ArrayList<Pool>();
                            poolList.add(pool);

                            eventDescriptionParameters.put("<progress_message>", "Clearing disk labels if any...");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            failIfKeyImportRequired(pool, "");
                            // The set drops duplicate disk names before labels are cleared.
                            Set<String> diskNames = new HashSet<>(thisPoolOnlyDiskNames(pool));
                            Pair<String, String> result = clearDiskLabels(diskNames);
                            diskLabelClearMsg = "Successfully cleared: "+result.getFirst() + " Failed to clear: "+result.getSecond();

                            // Validation runs only when the input asks for it and the configured
                            // stage is "create", compared case-insensitively.
                            if (data.isDisksValidation() && diskValidationStage.equalsIgnoreCase("create")) {
                                eventDescriptionParameters.put("<progress_message>", "Validating disks...");
                                eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                                // Validation runs on its own executor thread so this thread can
                                // poll and push progress events; the authentication is installed
                                // there too.
                                Callable<Boolean> diskValidationWorker = new Callable<Boolean>() {
                                    @Override
                                    public Boolean call() {
                                        SecurityContextHolder.getContext().setAuthentication(auth);
                                        validatePoolDisks(poolList, false);
                                        return true;
                                    }
                                };
                                Future<Boolean> future = executorService.submit(diskValidationWorker);
                                // Polls once a second, sending the validation service's current
                                // progress text each time until the task finishes.
                                while (!future.isDone()) {
                                    Thread.sleep(1000);
                                    eventDescriptionParameters.put("<progress_message>", diskValidationService.getInProgressMessage());
                                    eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                                }
                                // An ExecutionException marks the failure as a validation error,
                                // so the catch below reports the cause's message as the disk
                                // validation report instead of a failure message.
                                try {
                                    future.get();
                                } catch (ExecutionException err) {
                                    diskValidationErrorDetected = true;
                                    throw err;
                                }
                                eventDescriptionParameters.put("<progress_message>", "Disks validation completed.");
                                eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            }
                            eventDescriptionParameters.put("<progress_message>", "Creating pool..");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            createPool(pool, false, "", "", "", false);
                            notifyPoolCreation(pool, jobIdWithPoolName, diskLabelClearMsg);
                            // Existence is checked again because createPool can return without the
                            // dataset appearing; this sends a failure event but throws nothing, so
                            // the loop moves on to the next pool.
                            if (!projectService.checkIfDatasetExists(poolName)) {
                                logger.error("Failed to create pool : {}.", poolName);
                                poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_FAILED;
                                String failureMessage = "Internal error : failed to create pool.";
                                poolEventDataIF.setFailureMessage(failureMessage);
                                eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            }
                            logger.debug("Pool :" + poolName + " created successfully.");
                        } catch (NullPointerException ex) {
                            String errorMessage = "Internal error : Could be the corruption in stored disk config. Retry after requesting latest pool configuration.";
                            eventGeneralData.setErrorMessage(errorMessage);
                            logger.error("Failed to create pool : {}. {}", new Object[]{poolName, errorMessage, ex});
                            poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_FAILED;
                            poolEventDataIF.setFailureMessage(errorMessage);
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                        } catch (Exception ex) {
                            String failureMessage = null;
                            // The cause's message is used only for validation failures, where the
                            // real error is wrapped in the ExecutionException.
                            if (ex.getCause() != null && diskValidationErrorDetected) {
                                failureMessage = ex.getCause().getMessage();
                            } else if (ex.getMessage() != null) {
                                failureMessage = ex.getMessage();
                            }
                            // With no message available, the failure event is still sent, just
                            // without detail.
                            if (failureMessage != null) {
                                eventGeneralData.setErrorMessage(failureMessage);
                                if (diskValidationErrorDetected) {
                                    poolEventDataIF.setDiskValidationReport(failureMessage);
                                } else {
                                    poolEventDataIF.setFailureMessage(failureMessage);
                                }
                            }
                            logger.error("Failed to create pool : " + poolName + ". ", ex);
                            poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_FAILED;
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                        }
                    }
                }finally {
                    // Cleared so the pooled thread does not keep this caller's authentication for
                    // later tasks.
                    SecurityContextHolder.getContext().setAuthentication(null);
                }
            }
        };
        executorService.submit(worker);
        return jobId;
    }


    /**
     * we have the disks distribution. now go ahead and configure the pool for creation
     */
    public void configurePoolToCreate(Pool pool, PoolCreationUserInput data) {
        if (pool == null || data == null) {
            throw new ZebiException("Pool information is empty ");
        }

        final String uniqueId = data.getDiskConfigUniqueId();
        if (uniqueId == null) {
            throw new ZebiException("Disk config unique identifier is null.");
        }
        // The key comes from an earlier wizard call. An unknown or stale key is rejected, so the
        // client must request the configuration again.
        DisksConfig disksConfig = disksDistributionMapForPoolCreate.get(uniqueId);
        if (disksConfig == null) {
            throw new ZebiException("Invalid or old identifier. Request for pool configuration wizard to get latest " +
                    "unique identifier.");
        }

        // set pool redundancy type
        if (disksConfig.getSimplePoolType() == null) {
            throw new ZebiException("Either 2-way mirror or double-parity pool redundancy type is not specified");
        }
        pool.setSimplePoolType(disksConfig.getSimplePoolType());
        if (disksConfig.getPoolType() == null) {
            throw new ZebiException("Pool type : All Flash or Flash HD or Hybrid is not specified.");
        }

        // set data devices
        if (disksConfig.getDataDisksList() == null || disksConfig.getDataDisksList().isEmpty()) {
            throw new ZebiException("Disk config information stored is incorrect, cannot proceed with pool creation. " +
                    "Retry after requesting latest pool configuration.");
        }
        /* Spares are mandatory. But, after the disks configuration
           a) some disks may remain unused.
           b) it may happen that pool is trying to use all the disks available without keeping spare itself.
           In case a), the option provided to the user in pool creation wizard is that if user wishes to,
           then he can select those unused disks to be used as spares.
           In case b), user is informed to select spares himself, wizard does not do it.
        */
        if (disksConfig.getSpareDataDisksList() == null) {
            throw new ZebiException("Disk config information stored is incorrect, cannot proceed with pool creation. " +
                    "Retry after requesting latest pool configuration.");
        }
        // set meta devices
        if (disksConfig.getMetaDisksList() == null && disksConfig.getPoolType() != PoolCreationWizardData.PoolType.NVMe
                && disksConfig.getPoolType() != PoolCreationWizardData.PoolType.ALL_FLASH) {
            throw new ZebiException("Disk config information stored is incorrect, cannot proceed with pool creation. " +
                    "Retry after requesting latest pool configuration.");
        }
        PoolConfigProcessor processor = null;
        List<Disk> spareMetaDisks = null;
        // Spare meta disks are appended in place to the stored spare data list, so the processor
        // receives every spare in one list. Unused data and meta disks are added as spares only
        // inside this branch, when a spare meta list exists and the user chose to add them.
        if(((spareMetaDisks = disksConfig.getSpareMetaDisksList()) != null)) {
            List<Disk> spareDataDisks = disksConfig.getSpareDataDisksList();
            spareDataDisks.addAll(spareMetaDisks);
            if(data.isAddUnusedDisks()) {
                spareDataDisks.addAll(disksConfig.getUnusedDataDisksList());
                spareDataDisks.addAll(disksConfig.getUnusedMetaDisksList());
            }
            disksConfig.setSpareDataDisksList(spareDataDisks);
        }
        // The order matters here: FLASH_HD is checked before the redundancy type below, so it
        // always gets the infiniflash sector size and a Raidz2Processor, whatever simple pool type
        // was stored.
        switch (disksConfig.getPoolType()) {
            case NVMe:
                // Each pool type maps to a fixed flags value: NVMe 3, ALL_FLASH 1, FLASH_HD 2,
                // HYBRID 0. The iflash setting is applied only for FLASH_HD and HYBRID.
                pool.setFlags(3);
                break;
            case ALL_FLASH:
                pool.setFlags(1);
                break;
            case FLASH_HD:
                pool.setFlags(2);
                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // property value turns the iflash pool off.
                pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                break;
            case HYBRID:
                pool.setFlags(0);
                pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
                break;
            default:
                throw new ZebiException("Unknown pool type.");
        }

        // These defaults match the ones in createSimplePoolInternal. Keep the two in step.
        pool.setDescription("");
        pool.setAutoreplace("on");
        pool.setAutoexpand("off");
        pool.setFailmode("continue");
        pool.setDedupditto("0");
        pool.setSync("standard");
        pool.setLocal(true);
        // The sector size is taken from the property for the chosen layout, and the matching
        // processor is built with the same data, spare and meta lists.
        if(disksConfig.getPoolType() == PoolCreationWizardData.PoolType.FLASH_HD) {
            pool.setSectorsize(infiniflashSectorsize);
            processor = new Raidz2Processor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>(), this );
        }else if(pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR){
            pool.setSectorsize(twoWayMirrorPoolSectorsize);
            processor = new Mirror2Processor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>());
        }else if(pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
            pool.setSectorsize(doubleParityPoolSectorsize);
            processor = new Raidz2Processor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>(), this );
        } else if(pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
            pool.setSectorsize(tripleParityPoolSectorsize);
            processor = new Raidz3Processor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>(), this );
        }else if(pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
            pool.setSectorsize(singleParityPoolSectorsize);
            processor = new RaidzProcessor(pool, disksConfig.getDataDisksList(), disksConfig.getSpareDataDisksList(),
                    disksConfig.getMetaDisksList(), new ArrayList<>(), this );
        }
        processor.process(getSuitableIflashTypeWhilePoolCreation(disksConfig.getMetaDisksList().size(),raidMeta,
                        pool, processor), this);
    }


    @RemotingInclude
    @Secured("method#data#create")
    public void createSimplePool(String poolName, Pool.SimplePoolType simplePoolType, int flag, boolean force) {
        // An empty preferred node name makes createSimplePoolInternal fall back to the local node.
        createSimplePoolInternal( poolName,   simplePoolType,   flag,  force, "", new HashSet<>( ) );


    }

    @RemotingInclude
    @Secured("method#data#create")
    public void createSimplePool(String poolName, Pool.SimplePoolType simplePoolType, HashSet<String> disksToUse) {
          // This overload requires a local node name up front, and always uses flag 0 and
          // force=true.
          String preferredNodeName = clusterService.getLocalNodeName();
          if( org.springframework.util.StringUtils.isEmpty( preferredNodeName ) ) {
              throw new ZebiException( String.format( "Unable to find an active resource group for the pool:%s", poolName ) );
          }
        createSimplePoolInternal(poolName, simplePoolType, 0, true, preferredNodeName, disksToUse);
    }

    private void createSimplePoolInternal(final String poolName, final Pool.SimplePoolType simplePoolType,
                                          final int flag, final boolean force,final String preferredNodeName,
			final HashSet<String> disksToUse ) {
        Pool pool = new Pool();

		pool.setPoolName(poolName);
		pool.setSimplePoolType(simplePoolType);
		pool.setFlags(flag);
		pool.setDescription("");
		pool.setAutoreplace("on");
		pool.setAutoexpand("off");
		pool.setFailmode("continue");
		pool.setDedupditto("0");
		pool.setSync("standard");
		pool.setLocal(true);

                List<Pool> poolList = new ArrayList<Pool>();
                poolList.add(pool);

                // An empty preferred node name falls back to the local node name.
                String newPreferredNodeName =  preferredNodeName;

                if( StringUtils.isEmpty( preferredNodeName ) ) {
                    newPreferredNodeName = clusterService.getLocalNodeName();
		}
		// Disks are assigned before createPool, so the pool carries its configuration when it is
		// created.
		configurePoolsToCreate(poolList, disksToUse);

		createPool(pool, force, newPreferredNodeName, "", "");
	}

    /* This method returns true if there are excessive spare disks for a speed pool
     * with the given number of data disks: an even count up to 30 disks, an odd count above that. */
    private boolean hasExcessiveSparesForSpeedPool(int numDataDisks)  {
        boolean excessiveSpares = false;
        // For example, 30 and 31 data disks both give true, while 29 and 32 both give false.
        if (numDataDisks <= 30) {
            if (numDataDisks % 2 == 0) {
                excessiveSpares = true;
            }
        } else {
            if (numDataDisks % 2 != 0) {
                excessiveSpares = true;
            }
        }

        return excessiveSpares;
    }

    public void populateStorageInfo(List<Pool> poolList) {
        for (Pool pool : poolList) {
            PoolConfigProcessor processor = null;
            // set pool related device info and size.
            if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
                processor = new Mirror2Processor(pool);
            }else if(pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
                processor = new Raidz2Processor(pool, this);
            }else if(pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
                processor = new Raidz3Processor(pool, this);
            }else if(pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
                processor = new RaidzProcessor(pool, this);
            }
            processor.populateStorageInfo();
        }
    }




    @RemotingInclude
    @Secured("method#data#read")
    public void validatePoolDisks( List<Pool> poolList, boolean force ) {
        logger.info( "Pool disk validation has been called with force: {}", force ) ;

        // Without force, every pool is first test-created under a "t_d_v-" prefixed name. Each
        // failure message goes on its own line, and all of them are thrown together after the
        // loop.
        if( !force ) {
            // dry-run pool creation under a temporary name to validate each pool configuration
            StringBuilder sb = new StringBuilder();
            for (Pool pool : poolList) {
                String poolName = pool.getPoolName();
                pool.setPoolName("t_d_v-" + poolName);
                PoolConfig poolConfig = pool.getPoolConfig();
                String config = poolConfig.getConfigString(true, false, pool.isAllssdHybrid(), pool.isIflashPool());
                try {
                    createPool(pool, config, false, true);
                } catch (Exception e) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(e.getMessage());
                }
                // The real name is restored even when the test creation failed, because the
                // exception is caught above.
                pool.setPoolName(poolName);
            }
            if (sb.length() > 0) {
                throw new ZebiException(sb.toString());
            }
        }
        
        // Disks from all pools are validated in a single call, after the dry runs succeed.
        List<Disk> diskList = new ArrayList<Disk>();
        for (Pool pool : poolList) {
            List<Disk> this_pool_only_disks = this.thisPoolOnlyDisks(pool);
            diskList.addAll(this_pool_only_disks);
        }
        diskValidationService.validateDisks( diskList );

        for (Pool pool : poolList) {
            // The set removes names repeated within the pool before labels are cleared.
            Set<String> diskNames = new HashSet<>(thisPoolOnlyDiskNames(pool));
            clearDiskLabels(diskNames);
        }
    }
    /**
     * PoolConfig would already have disks with category.
     * @param pool
     * @return
     */
    private List<Disk> thisPoolOnlyDisks(Pool pool){
        PoolConfig pc = pool.getPoolConfig();
        List<Disk> result = new ArrayList<>();

        result.addAll(pc.getDisks(VDevType.DATA));
        result.addAll(pc.getDisks(VDevType.LOG));
        result.addAll(pc.getDisks(VDevType.CACHE));
        result.addAll(pc.getDisks(VDevType.META));
        result.addAll(pc.getDisks(VDevType.RW));

        /*
        For voiding duplicate spare disks, handling for each pool is different.
        In order to void duplicates, spare disks are handled separately. It helps in excluding duplicate.
         */
        List<Disk> allSpares = getAllSpares();
        List<Disk> poolSpares = pc.getDisks(VDevType.SPARE);

        // A spare is left out when its alias matches the alias of any disk from getAllSpares().
        // Such a spare is neither validated nor has its label cleared.
        for( Disk spare : poolSpares){
            String spareName = spare.getAlias();
            boolean notFound = true;
            for( Disk s: allSpares){
                String name = s.getAlias();
                if(Objects.equals(spareName, name)){
                    notFound = false;
                }
            }
            if(notFound)
                result.add(spare);
        }

        return result;

    }

    private ArrayList<String> thisPoolOnlyDiskNames(Pool pool){
        PoolConfig pc = pool.getPoolConfig();
        ArrayList<String> result = new ArrayList<>();

        result.addAll(pc.getDisksNames(VDevType.DATA));
        result.addAll(pc.getDisksNames(VDevType.LOG));
        result.addAll(pc.getDisksNames(VDevType.CACHE));
        result.addAll(pc.getDisksNames(VDevType.META));
        result.addAll(pc.getDisksNames(VDevType.RW));

        /*
        Handling of spare diskNames is different from other vdevs because there is a chance that
        one or more spare diskNames may be shared between pools. In that case duplicates will come which
        is to be avoided
         */
        List<Disk> allSpares = getAllSpares();
        List<String> poolSpareNames = pc.getDisksNames(VDevType.SPARE);
        // Spare names are compared against aliases from getAllSpares(). A name is added only when
        // no alias equals it.
        for( String spareName : poolSpareNames){
            boolean notFound = true;
            for( Disk s: allSpares){
                //TODO: Comparison is between diskNames but atribute used is getAlias
                String name = s.getAlias();
                if(Objects.equals(spareName, name)){
                    notFound = false;
                }
            }
            if(notFound)
                result.add(spareName);
        }
        return result;
    }

    private void createAndSendPoolEvent( Pool pool, PoolEventTypeIF poolEventType ) {
        createAndSendPoolEvent( pool, poolEventType, "" ) ;
    }

    private void createAndSendPoolEvent( Pool pool, PoolEventTypeIF poolEventType, String jobID ) {
        createAndSendPoolEvent( pool, poolEventType, jobID, null ) ;
    }

    /**
     * Notification failures are only logged at debug level, so they never fail the pool operation
     * that sent them.
     */
    private void createAndSendPoolEvent( Pool pool, PoolEventTypeIF poolEventType, String jobID, StringBuilder warningMessage ) {
        try {
            // An empty job ID is replaced with a random UUID, so every event carries an ID.
            if( jobID.isEmpty() ) {
                jobID = UUID.randomUUID().toString() ;
            }

            ZfsObjectSpaceInfo poolSpaceInfo = null ;
            // Space info is fetched from the pool only when the caller has not already attached
            // it.
            if( pool.getSpaceInfo() == null ) {
                poolSpaceInfo = getPoolSpaceInfo( pool ) ;
            } else {
                poolSpaceInfo = pool.getSpaceInfo() ;
            }

            PoolUsageStat poolUsageStat = UsageReportUtil.createPoolUsageStat( pool, poolSpaceInfo ) ;
            PoolEventDataIF poolEventDataIF = new PoolEventDataIF( poolUsageStat ) ;

            String poolName = poolUsageStat.getPoolName() ;
            poolEventDataIF.setWarningMessage( warningMessage );
            // The resource group label is looked up by pool name from the usage stat, not from the
            // Pool object.
            poolEventDataIF.setResourceGroupName( clusterService.getResourceGroupLabelByPool( poolName ) );

            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put( "<pool_name>", poolName );
            EventGeneralData eventGeneralData =
                    new EventGeneralData( jobID, poolName, "Pool-Service", eventDescriptionParameters );
            eventCreatorIF.createAndSendEvent( PoolEventIF.class, poolEventType, eventGeneralData, poolEventDataIF );
        }
        catch( Exception e ) {
            logger.debug( "Unable to send notification for " + poolEventType.name() ) ;
        }
    }

    //Used for events that only have the pool name, without a PoolUsageStat or getPoolSpaceInfo( pool )
    private void createAndSendPoolEvent( String poolName, PoolEventTypeIF poolEventType ) {
        try {

            // This overload needs no space info, so it also works when the pool cannot be queried.
            PoolEventDataIF poolEventDataIF = new PoolEventDataIF( poolName ) ;
            poolEventDataIF.setResourceGroupName( clusterService.getResourceGroupLabelByPool( poolName ) );

            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put( "<pool_name>", poolName );
            EventGeneralData eventGeneralData =
                    new EventGeneralData( UUID.randomUUID().toString(), poolName,
                            "Pool-Service", eventDescriptionParameters );
            eventCreatorIF.createAndSendEvent( PoolEventIF.class, poolEventType, eventGeneralData, poolEventDataIF );
        }
        catch( Exception e ) {
            logger.debug( "Unable to send notification for " + poolEventType.name() ) ;
        }
    }

    private void createAndSendPoolEvent( Pool pool, PoolEventTypeIF poolEventType,
                                         Map<String, String> eventDescriptionParameters ) {
        try {
            // With no parameter map, the event is sent with only the <pool_name> parameter and a
            // generated job ID.
            if( eventDescriptionParameters == null ) {
                createAndSendPoolEvent( pool, poolEventType ) ;
            } else {
                ZfsObjectSpaceInfo poolSpaceInfo = null;
                if (pool.getSpaceInfo() == null) {
                    poolSpaceInfo = getPoolSpaceInfo(pool);
                } else {
                    poolSpaceInfo = pool.getSpaceInfo();
                }

                PoolUsageStat poolUsageStat = UsageReportUtil.createPoolUsageStat( pool, poolSpaceInfo );
                PoolEventDataIF poolEventDataIF = new PoolEventDataIF( poolUsageStat );

                String poolName = poolUsageStat.getPoolName();
                // The caller's map is changed in place: <pool_name> is added or overwritten.
                eventDescriptionParameters.put( "<pool_name>", poolName );
                poolEventDataIF.setResourceGroupName( clusterService.getResourceGroupLabelByPool(poolName ) );

                EventGeneralData eventGeneralData = new EventGeneralData( UUID.randomUUID().toString(), poolName,
                        "Pool-Service", eventDescriptionParameters );
                eventCreatorIF.createAndSendEvent( PoolEventIF.class, poolEventType, eventGeneralData, poolEventDataIF );
            }
        }
        catch( Exception e ) {
            logger.debug( "Unable to send notification for " + poolEventType.name() ) ;
        }
    }

    @AutoForward
    @Override
    public String getThresholds(Pool pool, String eventCode) {
        String threshold = notificationConfigurationService.getConfiguredThreshold(eventCode, pool.getPoolName());
        // When this pool has no configured threshold, the default is returned as the string
        // "98.0".
        if(threshold == null) {
            // notification configuration for this pool does not exist, fetch the default one
            threshold = String.valueOf(98.0);
        }
        return threshold;
    }

    @AutoForward
    public ArrayList<String> getPoolActiveProtocolsFromSubprojects(Pool pool) {
        List<Project> projectList = projectService.getLightProjectList( pool );
        ArrayList<String> activeProtocols = new ArrayList<>();
        // A project whose root dataset fails to open is logged and skipped, and the remaining
        // projects are still scanned.
        for( Project project : projectList ) {
            ZFSObject zfsObject = null ;
            try {
                zfsObject = libzfs.open( project.getZfsDataSetName() ) ;
                List<ZFSObject> list = zfsObject.filesystems( false ) ;

                for( ZFSObject z : list ) {
                    String protocol = "Unknown" ;
                    String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE ) ;
                    // A filesystem counts as SMB or NFS when the matching share property holds
                    // anything other than "off".
                    if( type != null && "filesystem".equals( type ) ) {
                        if( !"off".equals( z.getZfsProperty( zfs_prop_t.ZFS_PROP_SHARESMB ) ) ) {
                            protocol = "SMB" ;
                        }

                        if( !"off".equals( z.getZfsProperty( zfs_prop_t.ZFS_PROP_SHARENFS ) ) ) {
                            // When both SMB and NFS are on, SMB is recorded here and protocol then
                            // becomes NFS, so both are reported.
                            if( protocol.equals( "SMB" ) ) {
                                if( !activeProtocols.contains( protocol ) ) {
                                    activeProtocols.add( protocol );
                                }
                            }

                            protocol = "NFS";
                        }
                    } else if( type != null && "volume".equals( type ) ) {
                        // For volumes, only the user property values "iSCSI" and "FC" count. Any
                        // other value stays "Unknown".
                        String lunProtocol = z.getUserProperty( "com.selsario.zebi:protocol" );
                        if( "iSCSI".equals( lunProtocol ) ) {
                            protocol = "iSCSI";
                        } else if( "FC".equals( lunProtocol ) ) {
                            protocol = "FC";
                        }
                    }

                    // Each protocol is listed once, in the order it is first seen. "Unknown" is
                    // never listed.
                    if( !activeProtocols.contains( protocol ) && !protocol.equals( "Unknown" ) )  {
                        activeProtocols.add( protocol );
                    }
                    z.dispose() ;
                }
            } catch( Exception e ) {
                logger.error( "Unable to open the root file system of Project " + project.getProjectName(), e );
            } finally {
                // The dataset is disposed only after its children have been scanned, also when the scan fails.
                if( zfsObject != null ) {
                    zfsObject.dispose() ;
                }
            }
        }

        return activeProtocols ;
    }
	
    /**
     * Creates diskEncryptionData event and delegates it to the event creator
     * to generate the event of type "DiskEventTypeIF.MIXED_ENCRYPTED_DRIVES".
     * Note: Does NOT send event if all or no disks are encrypted.
     * 
     * @param   operation   The type of operation performed on pool.
     */
    public void sendSEDEvent(String operation) {
        Map<String, Boolean> disksEncryptionStatus = libDiskEncryption.getDisksEncryptionStatus();
        HashSet<Boolean> booleans = new HashSet<Boolean>(disksEncryptionStatus.values());
        
        // A set of the status values has size 0 or 1 when every disk reports the same status or no
        // disk is reported. So the event goes out only when encrypted and non-encrypted disks are
        // both present.
        boolean areAllDrivesEncrypted = booleans.size() <= 1;
        if (!areAllDrivesEncrypted) {
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put("<array_os_name>", systemInfoService.getArrayOSName());
            DiskEventTypeIF diskEventTypeIF = DiskEventTypeIF.MIXED_ENCRYPTED_DRIVES;
            
            EventGeneralData eventGeneralData =
                new EventGeneralData(UUID.randomUUID().toString(), "", "Pool-Service", eventDescriptionParameters);
            
            final String warning = operation + ", may have a mix of SEDs and non-SEDs.";
            
            List<IEventSpecificDataIF> otherData = new ArrayList<IEventSpecificDataIF>();
            otherData.add(new DiskEncryptionData(disksEncryptionStatus));
            
            // This anonymous subclass puts the Warning triplet ahead of the base identification
            // data. The warning string is final so this inner class can capture it.
            DiskEventData diskEventData = new DiskEventData(null, otherData) {
                
                @Override
                public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
                    List<Triplet<String, String, Boolean>> eventIdentificationData =
                        new ArrayList<Triplet<String, String, Boolean>>();
                    
                    eventIdentificationData.add(new Triplet<String, String, Boolean>("Warning", warning, true));
                    
                    List<Triplet<String, String, Boolean>> otherData = super.getEventIdentificationData();
                    eventIdentificationData.addAll(otherData);
                    
                    return eventIdentificationData;
                }
            };
            
            eventCreatorIF.createAndSendEvent(DiskEventIF.class, diskEventTypeIF, eventGeneralData, diskEventData);
        }
    }
	
	/**
	 * Checks warning from unusedDiskInfo object and throws {@link ZebiException}
	 * if a warning exists.
	 *  
	 * @param unusedDiskInfo unused disk information
	 * 
	 * @throws ZebiException whenever warning exists
	 */
	private void checkUnusedDiskInfoWarning(UnusedDiskInfo unusedDiskInfo) {
		StringBuilder unusedDiskInfoWarning = unusedDiskInfo.getUnusedHDD().getWarning();
		// Any non-blank warning text on the unused HDD info aborts the operation with that text as
		// the message.
		if (!StringUtil.isWhite(unusedDiskInfoWarning.toString())) {
			throw new ZebiException(unusedDiskInfoWarning.toString());
		}
	}
	@RemotingInclude
	@Secured("auth#")
	public boolean isIflashPoolCreateEnabled() {
		// Only "true", in any case, enables this; null or any other text gives false.
		return Boolean.valueOf(iflashPoolCreateEnabled);
	}
	/**
	 * This method determines whether, given the number of pools that already exist, this next pool that's being created will be the last 
	 * pool that can exist for this array.
	 * 
	 * @param currentPoolsCount the number of pools that currently exist in this array
	 * @return true if this next pool creation would create the last possible pool in this array; false othewise
	 */
	private boolean isLastPool(int currentPoolsCount) {
		// Example: with maxPoolsAllowed 4, a count of 3 returns true and a count of 2 returns
		// false.
		return currentPoolsCount >= this.maxPoolsAllowed - 1;
	}
	/**
	 * This method determines whether the specified raid is supported, based upon the configured minimum
	 * raid group counts for all-flash and hybrid pools.
	 * 
	 * @param simplePoolType Raid Single / Double / Triple
	 * @return true if the pool type is supported; false otherwise
	 */
	private boolean isRaidSupported(Pool.SimplePoolType simplePoolType) {
		boolean isRaidSupported = false;
		if (simplePoolType == Pool.SimplePoolType.SINGLE_PARITY){
			// Each parity level counts as supported only when both the all-flash and the hybrid
			// minimums are positive. NVMe minimums are not considered, and any other pool type
			// returns false.
			isRaidSupported = this.minRaidGroupsSingleAllFlash>0 && this.minRaidGroupsSingleHybrid>0;
		}
		if (simplePoolType == Pool.SimplePoolType.DOUBLE_PARITY){
			isRaidSupported = this.minRaidGroupsDoubleAllFlash>0 && this.minRaidGroupsDoubleHybrid>0;
		}
		if (simplePoolType == Pool.SimplePoolType.TRIPLE_PARITY){
			isRaidSupported = this.minRaidGroupsTripleAllFlash>0 && this.minRaidGroupsTripleHybrid>0;
		}
		return isRaidSupported;
	}

	/**
	 * This method determines whether mirror is supported, based upon the configured minimum number of mirror groups.
	 */
	private boolean isMirrorSupported() {
		// A minimum of zero or less disables mirror pools.
		return this.minMirrorGroups>0;
	}

	public List<String> getPoolDataAndSpareConfig(int numDisks, boolean create, boolean activeActive, boolean allFlash, Pool.SimplePoolType simplePoolType) {
		// Expansion configs cannot be computed for Active-Active pools; creation configs can.
		if (!create && activeActive) {
			throw new ZebiException("Cannot get pool configuration to expand Active-Active pools.");
		}
		// Only double and triple parity are accepted, so a processor is always assigned below.
		if(simplePoolType != Pool.SimplePoolType.DOUBLE_PARITY && simplePoolType != Pool.SimplePoolType.TRIPLE_PARITY) {
			throw new ZebiException("Cannot get pool configuration other then Double And Triple parity.");
		}

		List<String> configList = new ArrayList<String>();
		RaidProcessor processor = null;
		Pool pool = new Pool();
		// Flag 1 marks all-flash and 0 marks hybrid, matching the flag values used by the
		// minimum-disk helpers.
		pool.setFlags(allFlash?1:0);
		if (!create) {
			// A dummy guid stands for an existing pool when expanding
			pool.setGuid("123");
		}
		if (simplePoolType == Pool.SimplePoolType.DOUBLE_PARITY) {
			processor = new Raidz2Processor(pool, this);
		} else if (simplePoolType == Pool.SimplePoolType.TRIPLE_PARITY) {
			processor = new Raidz3Processor(pool, this);
		}
		// The Disk objects are blank; this list only carries the disk count into the processor.
		List<Disk> diskList = new ArrayList<Disk>();
		for (int i=0; i< numDisks; i++) {
			diskList.add(new Disk());
		}
		List<List<Disk>> list = new ArrayList<List<Disk>>();
		// For Active-Active, the disks are split by the processor and one config string is
		// produced per resulting group. Otherwise a single string covers all disks.
		if (activeActive) {
			list.addAll(processor.splitDisks(diskList, 1,true));
		} else {
			list.add(diskList);
		}

		for (List<Disk> l : list) {
			Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(l.size());
			List<Integer> dataVdevs = processor.getRaidGroups(dataAndSpare.getFirst(),false);
			StringBuilder config = new StringBuilder();
			for(int vdev : dataVdevs) {
				if (config.length() == 0) {
					config.append(vdev);
				} else {
					config.append(",").append(vdev);
				}
			}
			// Config format is the data group widths, comma-separated, then "#" and the spare
			// count. For example, groups of 6 and 6 with 1 spare give "6,6#1".
			config.append("#").append(dataAndSpare.getSecond());
			configList.add(config.toString());
		}
		
		return configList;
	}
	/**
	 * This method uses the configured raid group minimums to determine the minimum number of data disks needed to create a single parity pool
	 * of the specified storage media type.
	 * 
	 * @param flag 1 for all-flash (SSD), 3 for NVMe; denotes the type of storage to be used for this pool creation
	 * 
	 * @return the minimum number of data disks needed to create a single parity pool for the specified storage media type; 0 for any
	 * other storage media type
	 */
	private int getMinRequiredDataDisksToCreateSingleParityPool(int flag) {
		int minCount=0;
		// There is no hybrid branch, so flag 0 yields 0 for single parity. Example: 2 groups of
		// minimum width 5 require 10 data disks.
		if (flag == 1) {
			minCount = minRaidGroupsSingleAllFlash * minimumssdGroupWidthRaidz;
		} else if (flag == 3) {
			minCount = minRaidGroupsSingleNVMe * minimumNvmeGroupWidthRaidz;
		}
		return minCount;
	}
	/**
	 * This method uses the configured raid group minimums to determine the minimum number of data disks needed to create a double parity pool
	 * of the specified storage media type.
	 * 
	 * @param flag 1 for all-flash (SSD), 0 for hybrid (HDD), 3 for NVMe; denotes the type of storage to be used for this pool creation
	 * 
	 * @return the minimum number of data disks needed to create a double parity pool for the specified storage media type; 0 for any
	 * other storage media type
	 */
	private int getMinRequiredDataDisksToCreateDoubleParityPool(int flag) {
		int minCount = 0;
		if (flag == 1) {
			// Example: 3 groups of minimum width 6 require 18 data disks.
			minCount = minRaidGroupsDoubleAllFlash * minimumssdGroupWidthRaidz2;
		} else if (flag == 0) {
			minCount = minRaidGroupsDoubleHybrid * minimumhddGroupWidthRaidz2;
		} else if (flag == 3) {
			minCount = minRaidGroupsDoubleNVMe * minimumNvmeGroupWidthRaidz2;
		}
		return minCount;
	}
	
	/**
	 * This method uses the configured raid group minimums to determine the minimum number of data disks needed to create a triple parity pool
	 * of the specified storage media type.
	 * 
	 * @param flag 1 for all-flash (SSD), 0 for hybrid (HDD), 3 for NVMe; denotes the type of storage to be used for this pool creation
	 * 
	 * @return the minimum number of data disks needed to create a triple parity pool for the specified storage media type; 0 for any
	 * other storage media type
	 */
	private int getMinRequiredDataDisksToCreateTripleParityPool(int flag) {
		int minCount = 0;
		if (flag == 1) {
			minCount = minRaidGroupsTripleAllFlash * minimumssdGroupWidthRaidz3;
		} else if (flag == 0) {
			minCount = minRaidGroupsTripleHybrid * minimumhddGroupWidthRaidz3;
		} else if (flag == 3) {
			minCount = minRaidGroupsTripleNVMe * minimumNvmeGroupWidthRaidz3;
		}
		return minCount;
	}
	public boolean areAllFlashPools() {
		List<Pool> poolList = getHAPoolList();
		for (Pool p: poolList) {
			String poolName = p.getPoolName();
			// The system pools are ignored. With no other pools this returns true.
			if (!poolName.equals("ZebiVarPool") && !poolName.equals("ZebiSystem") ) {
				boolean allFlash = isAllFlash(p);
				if (!allFlash) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This method determines whether the specified pool is all flash: all of its drives are SSDs and it is not an all-SSD
	 * hybrid pool. Received pool object must be complete including all disk drives so that their storage types can be checked. 
	 * 
	 * @param p A pool object that must be complete including all its disk drives
	 * 		
	 * @return true if the pool is all flash/SSD; false otherwise
	 */
	public boolean isAllFlash(Pool p) {
		return p.isAllSSDPool() && !p.isAllssdHybrid();
	}

	public Pool findPoolByName(String poolName) {
		Pool pool = null;
		if (! StringUtils.isEmpty(poolName)) {
			for (Pool poolItr : getHAPoolList()) {
				// The system pool is never matched. The name match ignores case and the first
				// match wins; null is returned for an empty name or no match.
				if (poolItr.getPoolName().equals("ZebiSystem")) {
					continue;
				} if (poolName.equalsIgnoreCase(poolItr.getPoolName())) {
					pool =poolItr;
					break;
				}
			}
		}
		return pool;
	}

	/**
	 * This method will return the list of the storage pool names to which 
	 * each NVL device belongs by parsing each pool's configuration
	 *
	 * @return Map of the NVL device ID and the name of the pool to which it belongs
	 */
	@Override
	public Map<String,String> getNVLDevicePoolMap() {
		Map<String,String> nvlDevices = new HashMap<String,String>();

		// Get list of pools without the system pool
		for (Pool pool: getLightPoolList(false)) {
			// Open pool
			ZFSPool zfsPool = libzfs.getPool(pool.getPoolName());
			try {
				// parse config fetching list of NVL Devices
				VDevice nvl = new VDevice(zfsPool.getConfig(null),VDevType.NVL);
				if (null != nvl.getChildren()) {
					// process list of attached NVL devices
					for (VDevice vdev : nvl.getChildren()) {
						// If a device name appears in two pools, the pool processed later wins.
						nvlDevices.put(vdev.getDevName(),pool.getPoolName());
						logger.debug("NVL Devices: {} : {}", pool.getPoolName(), vdev.getDevName());
					}
				}
			} catch (Exception ex) {
				logger.error("Error getting NVL devices from pool {} : {}",pool.getPoolName(), ex.getMessage());
			} finally {
				zfsPool.dispose();
			}
		}

		return nvlDevices;
	}

	@Secured("auth#")
	public Map<String,String> getNVLDevicePoolMapHA() {
		Map<String,String> nvlDevices = getNVLDevicePoolMap();
		if (haSupported()) {
			// Get list of NVL Devices from peer node
			try {
				Map<String,String> peerNVLDevices =
					serviceManager.getPeerService(IPoolService.class).getNVLDevicePoolMap();
				// On a key collision, peer entries overwrite local ones. Peer failures are logged
				// and then rethrown rather than returning the local map alone.
				nvlDevices.putAll(peerNVLDevices);
			} catch (Exception e) {
				logger.error("Unable to get NVL device list from peer node: "+e.getMessage(),e);
				throw e;
			}
		}

		return nvlDevices;
	}

	/**
	 * This method will process a detach call and remove each of the given
	 * NVL devices from the pool.
	 *
	 * @param pool the pool to detach the NVL devices from
	 * @param nvlDevices the NVL devices to detach
	 *
	 * @return status code (0 = success, otherwise failed.)
	 */
	public int detachNVLDevices(Pool pool, List<String> nvlDevices) {
		int result = 0;

		// An empty list returns 0 without taking the lock. Failures from removeDisk propagate, and
		// the result is otherwise always 0.
		if (0==nvlDevices.size()) {
			logger.info("No NVL devices to detach");
			/* Do nothing if the list is empty */
			return 0;
		}

		// The lock is static, so attach and detach calls are serialized across all instances of
		// this service, not just this one.
		synchronized (nvlLockObject) {
			for (String nvlDevice : nvlDevices) {
				logger.debug("detachNVLDevices: {} : {}",pool.getPoolName(), nvlDevice);
				removeDisk(pool,nvlDevice);
			}
		}
 
		return result;
	}

	/**
	 * This method will process an attach call and add all of the given
	 * NVL devices to the pool.
	 *
	 * @param poolName name of the pool to attach the NVL devices to
	 * @param nvlDevices the NVL devices to attach
	 *
	 * @return status code (0 = success, otherwise failed.)
	 */
	public int attachNVLDevices(String poolName, List<String> nvlDevices) {
		int result = 0;
		ZFSPool zfsPool = null;

		try {
			zfsPool = libzfs.getPoolCanFail(poolName);
			
			// This exception is caught below and replaced by a message-only ZebiException, so the
			// resource-not-found code does not reach the caller.
			if(null == zfsPool)
				throw new ZebiException("Unable to add NVL devices to pool "+
					poolName, ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);		

			synchronized (nvlLockObject) {
				// Builds a vdev spec of the form "nvl <dev> <dev> ...". For example, devices d1
				// and d2 give "nvl d1 d2".
				StringBuilder nvlDeviceStr = new StringBuilder();
				nvlDeviceStr.append("nvl");
				for (String nvl : nvlDevices) {
					// format into a string to pass
					nvlDeviceStr.append(" ").append(nvl);
				}
				logger.debug("attachNVLDevices: {} : {}",poolName,nvlDeviceStr.toString());
				zfsPool.addVdev(nvlDeviceStr.toString(), true);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ZebiException("Unable to add NVL devices to pool "+poolName);
		} finally {
			if (zfsPool != null)
				zfsPool.dispose();
			// The disk cache is refreshed in finally, so it runs after a failed attach as well as
			// a successful one.
			refreshDiskCache();
		}

		return result;
	}

	/**
	 * This method will process an attach and delete call depending on the
	 * operation.
	 *
	 * @param pool the pool to change
	 * @param nvlOperation operation to perform ("attach" or "detach")
	 * @param nvlDevices the NVL devices to process
	 *
	 * @return status code (0 = success, otherwise failed.)
	 */
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0)
	public int processNVLConfiguration(Pool pool, String nvlOperation, List<String> nvlDevices) {
		int result = 0;

		logger.info("processNVLConfiguration: {} : {}",pool.getPoolName(),nvlOperation);

		try {
			// Only ZebiException is caught here, so a null operation or any other exception
			// propagates. An unknown operation is logged and returns 0.
			switch(nvlOperation) {
				case "detach":
					result = detachNVLDevices(pool,nvlDevices);
					break;
				case "attach":
					result = attachNVLDevices(pool.getPoolName(),nvlDevices);
					break;
				default:
					logger.error("unknown NVL Operation: {}",nvlOperation);
					break;
			}
		} catch (ZebiException ze) {
			logger.error("Failed at processNVLConfiguration: ({}) : {}",ze.getCode(),ze.getMessage());
			// Any ZebiException from attach or detach is reported to the caller as -1.
			result = -1;
		}

		return result;
	}
	
	public Set<ProtocolType> getProtocolsInUseForPools() {
		List<Pool> poolList = getCachedPoolList();
		Set<ProtocolType> uniqueProtocolSet = new HashSet<>();
		for(Pool p : poolList) {
			if(p.getPoolName().equals("ZebiSystem"))
				continue;
			uniqueProtocolSet.addAll(getProtocolsInUseForSpecificPool(p.getPoolName()));
			// Only four protocol types (NFS, SMB, iSCSI, FC) are ever added, so reaching four
			// means nothing more can be found.
			if(uniqueProtocolSet.size() == 4)
				break;
		}
		return uniqueProtocolSet;
	}
	
	public Set<ProtocolType> getProtocolsInUseForSpecificPool(String poolName) {
		Pool pool = new Pool();
		pool.setPoolName(poolName); 
		List<Project> projectList = projectService.getLightProjectList(pool);
		Set<ProtocolType> uniqueProtocols = new HashSet<ProtocolType>();
		for(Project project : projectList) {
			// Replica projects do not count toward protocols in use.
			if(project.getContainerName().equals("Replica"))
				continue;
			try {
				ZFSObject zfsObject = libzfs.open(project.getZfsDataSetName());
				List<ZFSObject> list = zfsObject.filesystems(false);
				for(ZFSObject z : list) {
					// once all protocols are found the remaining objects are only disposed
					if(uniqueProtocols.size() != 4) {
						String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
						if(type != null && "filesystem".equals(type)) {
							if(!"off".equals(z.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARENFS))) {
								uniqueProtocols.add(ProtocolType.NFS);
							}
							// An Autohome share counts as SMB even when sharesmb is off.
							if(!"off".equals(z.getZfsProperty(zfs_prop_t.ZFS_PROP_SHARESMB)) || 
									"Autohome".equals(z.getUserProperty("com.selsario.zebi:purpose"))) {
								uniqueProtocols.add(ProtocolType.SMB);
							}
						}else if(type != null && "volume".equals(type)) {
							String lunProtocol = z.getUserProperty("com.selsario.zebi:protocol");
							if("iSCSI".equals(lunProtocol)) {
								uniqueProtocols.add(ProtocolType.ISCSI);
							}
							else if("FC".equals(lunProtocol)) {
								uniqueProtocols.add(ProtocolType.FC);
							}
						}
					}
					// Every child object is disposed, including those skipped after all protocols
					// are found.
					z.dispose();
					z = null;
				}
				zfsObject.dispose();
				zfsObject = null;
				if (uniqueProtocols.size() == 4) {
					break;
				}
			} catch (Exception e) {
				// A project that cannot be opened is logged and skipped; the others are still
				// scanned.
				logger.error(
						"Unable to open the root file system of Project " + project.getProjectName(),
						e);
				
			}
		}
		return uniqueProtocols;
	}

	@Override
	public List<Pool> getCachedLightDataPoolList(boolean local) {
		List<Pool> dataPoolList = new ArrayList<Pool>();
		if (local) {
			// The local list always excludes ZebiSystem. For a remote request the peer's own local
			// list is returned. Without HA, or when the peer call fails, the result is an empty
			// list.
			List<Pool> localCachedPoolList = getCachedPoolList();
			for(Pool pool : localCachedPoolList) {
				if(!pool.getPoolName().equals("ZebiSystem")) {
					dataPoolList.add(pool);
				}
			}
		} else if (haSupported()) {
			try {
				List<Pool> peerCachedPoolList = serviceManager.getPeerService(IPoolService.class)
																.getCachedLightDataPoolList(true);
				return peerCachedPoolList;
			} catch (Exception e) {
				logger.error("Unable to retrieve pool list from peer node. Reason: {}", e.getMessage());
				return dataPoolList;
			}
		}
		return dataPoolList;
	}
		
	
	/**
	 * Checks the pool's first META vdev: returns its type prefix if it is a RAIDZ, IFLASHZ or MIRROR
	 * device, the IFLASH value for any other META vdev, and a blank string if there is none.
	 * 
	 * @param pool
	 * @return string
	 */
	public static String isPoolRaidzMeta(Pool pool) {
		String raidzMeta = "";
		if (pool.getPoolConfig() != null) {
			VDevice metaVdev = pool.getPoolConfig().getMeta();
			if(metaVdev != null && metaVdev.getChildren() != null && metaVdev.getChildren().get(0) != null) {
				// The IFLASH value is the default once a first META child exists.
				raidzMeta = Pool.RedundancyType.IFLASH.getIflashValue();
				VDevice dev = metaVdev.getChildren().get(0);
				if(dev.getDevName().startsWith(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())
					|| dev.getDevName().startsWith(Pool.RedundancyType.IFLASHZ.getIflashValue())
					|| dev.getDevName().startsWith("mirror")) {
					
					// The default is replaced by the name up to the first "-" (for example
					// "mirror-0" gives "mirror"). A name with no "-", or one starting with "-",
					// keeps the default.
					int index = dev.getDevName().indexOf("-");
					if(index>0)
						raidzMeta = dev.getDevName().substring(0, index);
				}
			}
		}
		return raidzMeta;
	}
	
	@Override
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH)
	public void checkAndDisableNFSResource(String poolName) {
		resourceDao.checkAndDisableNFSResource(poolName);
	}

    private void configureDefaultTargets(final String poolName) {
    	iscsiService.configureDefaultIscsiTargets(poolName);
		// NPIV resources are rebuilt before they are configured for the pool.
		if (fcService.isNpivSupported()) {
			this.rebuildNpivResources(poolName);
			fcService.configureNPIVResources(Arrays.asList(poolName), true);
		}
    }

	public void unconfigureDefaultTargets(String poolName) {
    	iscsiService.unconfigureDefaultIscsiTargets(poolName);
    	fcService.unconfigureNPIVResources(poolName);
    	// The CCR is updated only after both the iSCSI and the NPIV targets have been removed.
    	baseSTMFService.updateCCR();
    }
	
	@Override
	@AutoForward(paramType=ForwardType.DATA_PATH)
	public synchronized void configureNPIVResources(String poolName, List<FcHbaPort> localPhysPorts, List<FcHbaPort> peerPhysPorts, boolean addDefaultVirtualMppings) {
		  String poolResourceGroupName = clusterService.getResourceGroupNameByPool(poolName);
		  // Without a resource group for the pool, nothing is changed, including target groups and
		  // ZFS properties.
		  if(poolResourceGroupName == null) {
			  logger.error("Unable to find pool resource - cannot configure NPIV resources for pool: {}", poolName);
			  return;
		  }
		  getPoolResource(poolName).getDataSource();
		  
		  clusterService.configureNPIVResources(poolName, localPhysPorts, peerPhysPorts);
		  
		  String defaultTargetGroupName = FcService.getDefaultNpivTargetGroupName(poolName);
		  TargetGroup targetGroup = new TargetGroup();
		  targetGroup.setTargetGroupName(defaultTargetGroupName);
		  targetGroup.getResourceGroupNameList().add(poolResourceGroupName);
		  // The default target group is created only if absent, so repeated calls reuse it.
		  if (baseSTMFService.checkTargetGroup(defaultTargetGroupName) == null) {
			  baseSTMFService.createTargetGroupNoSync(targetGroup);
		  }
		  

	      fcService.updateNpivTargetGroupMembers(poolName);
	      
	        if (addDefaultVirtualMppings) {
	            ZFSPool pool = null;
	            boolean updateCCR = false;
	            try {
		            pool = libzfs.getPool(poolName);
		            if (pool != null) {
		                ZFSObject zfsObject = libzfs.open(poolName + "/" + "Local");
		                List<ZFSFileSystem> projectList= zfsObject.children(ZFSFileSystem.class);
		                for (ZFSObject project : projectList) {
		                    String purpose = project.getUserProperty("com.selsario.zebi:purpose");
		                    String protocol = project.getUserProperty("com.selsario.zebi:protocol");
		                    // A project qualifies if its purpose is "custom" or its protocol
		                    // contains "FC". Volumes must match "FC" exactly.
		                    if ("custom".equals(purpose) || (protocol != null && protocol.contains("FC"))) {
		                        String npivStatus = project.getUserProperty("com.selsario.zebi:npiv_status");
		                        if (!NpivStatus.ENABLED.toString().equals(npivStatus)) {
		                            List<ZFSVolume> volumeList = project.children(ZFSVolume.class);
		                            for (ZFSVolume volume : volumeList) {
		                                if ("FC".equals(volume.getProtocol())) {
		                                    // Views are keyed by "hostGroup:targetGroup", so a
		                                    // duplicate pair keeps only the last view. The key
		                                    // also lets line 121 check whether the virtual mapping
		                                    // already exists.
		                                    Map<String, StmfView> sViewMap = new HashMap<String, StmfView>();
		                                    for (StmfView sView : LibStmf.listView(volume.getLuName())) {
		                                        String hgtg = sView.getHostGroup() + ":" +sView.getTargetGroup();
		                                        sViewMap.put(hgtg, sView);
		                                    }
		                                    for (StmfView sView : sViewMap.values()) {
		                                        if (!defaultTargetGroupName.equals(sView.getTargetGroup())) {
		                                            String virtualMapping = sView.getHostGroup() + ":" + defaultTargetGroupName;
		                                            // Skipping host groups that already map to the
		                                            // default NPIV target group means a rerun adds no
		                                            // duplicate views.
		                                            if (sViewMap.get(virtualMapping) == null) {
		                                            	try {
		                                            		volumeService.addView(volume.getLuName(), sView.getLun(), sView.getHostGroup(), defaultTargetGroupName, sView.getReadOnly(), volume.getName(), new short[]{});                                                
		                                            		updateCCR = true;
		                                            	} catch (Exception e){
		                                            		logger.error("Unable to add default fc virtual mapping.", e);
		                                            	}
		                                                
		                                            }
		                                        }
		                                    }
		                                }

		                                volume.dispose();
		                            }
		                            // The project is marked SUPPORTED once its FC volumes have
		                            // been walked, even if some views failed to add. Projects
		                            // already ENABLED are never revisited.
		                            project.setProperty("com.selsario.zebi:npiv_status", NpivStatus.SUPPORTED.toString());
		                        }
		                    }
		                    project.dispose();
		                }
		                
		                zfsObject.dispose();
		                zfsObject = libzfs.open(poolName);
		                // npiv_ready is set whenever the pool opens, even if no project needed
		                // changes. getNpivStatus reports NOT_SUPPORTED until this is set.
		                zfsObject.setProperty("com.selsario.zebi:npiv_ready", String.valueOf(true));
		                zfsObject.dispose();
		            }
	            } finally {
	            	if (pool != null) {
	            		pool.dispose();
	            	}
	            	// The CCR is updated once, after all views are added, and only if at least one
	            	// view was added. Because this runs in finally, it still happens when a later
	            	// project step throws.
	            	if (updateCCR) {
	            		baseSTMFService.updateCCR();
	            	}
	            }
	        }
	    }
    
	
	public void rebuildNpivResources(String poolName) {
		ZFSObject z  = libzfs.open(poolName);
		String defaultNpivPorts = z.getUserProperty("com.selsario.zebi:default_npiv_ports");
		z.dispose();
		if(!StringUtil.isEmpty(defaultNpivPorts)) {
			// Trailing empty strings are dropped by split, so the final '#' adds no entry. For
			// example, "p1:n1,m1,m2#p2#" yields p1 with node n1 and members m1 and m2, then p2
			// with no node or members.
			for(String portInfo : defaultNpivPorts.split("#")) {
				String portInfoArr[] = portInfo.split(",");
				FcHbaPort port = new FcHbaPort();
				port.setPoolName(poolName);
				String portAndNodeWWN[] = portInfoArr[0].split(":");
				port.setPortWWN(portAndNodeWWN[0]);
				if(portAndNodeWWN.length > 1) { port.setNodeWWN(portAndNodeWWN[1]); }
				for(int i=1; i<portInfoArr.length; i++) {
					port.getNpivMembers().add(portInfoArr[i]);
				}
				clusterService.createNpivPort(port);
			}
		}				
	}
	
	// Stored as "portWWN[:nodeWWN],member,member#..." per NPIV port
	@Override
	@AutoForward(paramType=ForwardType.DATA_PATH)
	public void storeNpivPortInfo(String poolName) {
		// Every entry ends with '#'. With no NPIV ports an empty string is stored, which
		// rebuildNpivResources treats as nothing to rebuild.
		StringBuilder sb = new StringBuilder();
		for (com.selsario.skywalk.ha.dto.Resource resource : clusterService.getNpivPortListByPool(poolName)) {
			sb.append(resource.getNpivPortWWN());
			if (!StringUtil.isEmpty(resource.getNpivNodeWWN())) {
				sb.append(":").append(resource.getNpivNodeWWN());
			}
			for (String member : resource.getNpivMembers()) {
				sb.append(",").append(member);
			}
			sb.append("#");
		}
		ZFSObject z = libzfs.open(poolName);
		z.setProperty("com.selsario.zebi:default_npiv_ports", sb.toString());
		z.dispose();
	}
	
	@Override
	@RemotingInclude
	@Secured("auth#")
	@AutoForward(paramType=ForwardType.DATA_PATH)
	public NpivStatus getNpivStatus(String poolName) {
        if (!fcService.isNpivSupported()) {
            return NpivStatus.NOT_SUPPORTED;
        }

        ZFSObject zfsObject = libzfs.open(poolName);
        
        try {
            String npivReady = zfsObject.getUserProperty("com.selsario.zebi:npiv_ready");
            // A missing property parses as false, so the result is NOT_SUPPORTED.
            if (!Boolean.parseBoolean(npivReady)) {
                return NpivStatus.NOT_SUPPORTED;
            }
        }
        finally {
            zfsObject.dispose();
        }
        
        // The status starts as ENABLED, so a pool with no custom or FC projects reports ENABLED.
        // One ENABLED project wins at once. Otherwise any qualifying project makes the result
        // SUPPORTED.
        NpivStatus status = NpivStatus.ENABLED;
        String parentPoolName = poolName + "/" + "Local";
        zfsObject = libzfs.open(parentPoolName);
        List<ZFSFileSystem> projectList= zfsObject.children(ZFSFileSystem.class);
        for (ZFSObject project : projectList) {
            String purpose = project.getUserProperty("com.selsario.zebi:purpose");
            String protocol = project.getUserProperty("com.selsario.zebi:protocol");
            if ("custom".equals(purpose) || (protocol != null && protocol.contains("FC"))) {
                String npivStatus = project.getUserProperty("com.selsario.zebi:npiv_status");
                if (NpivStatus.ENABLED.toString().equals(npivStatus)) {
                    status = NpivStatus.ENABLED;
                    break;
                }
                else {
                    status = NpivStatus.SUPPORTED;
                }
            }
        }
        
        for (ZFSObject project : projectList) {
            project.dispose();
        }
        
        zfsObject.dispose();
        
        return status;
    }

	
	@Override
	@RemotingInclude
	@Secured("auth#")
	@AutoForward(paramType=ForwardType.DATA_PATH)
	public PoolDependencyResult getPoolDependencyResult(String poolName, boolean active) {
		PoolDependencyResult result = new PoolDependencyResult();
		if (!active) {
			// For an inactive pool only the disk count is filled in, from its importable config.
			// If no config matches the name, every count keeps its default.
			for (PoolConfig poolConfig: getImportablePoolConfigList(false)) {
				if (poolConfig.getDevName().equals(poolName)) {
					result.setNumDisks(getUniqueDiskNames(poolConfig.getAllPoolDisksNames()).size());
					break;
				}
			}
		}
		else {
			Pool pool = new Pool();
			pool.setPoolName(poolName);
			PoolConfig poolConfig = getPoolConfig(pool);
			
			result.setNumDisks(getUniqueDiskNames(poolConfig.getAllPoolDisksNames()).size());
			
			List<Project> projectList = projectService.getLightProjectList(pool);
			result.setNumProjects(projectList.size());
			
			List<ReplicationConfig> replicationConfigList = replicationConfigService.getInBoundReplicationConfigList(pool);
			// Inbound replications are counted by distinct remote host, not by config.
			Set<String> replicationHosts = new HashSet<String>();
			for (ReplicationConfig config: replicationConfigList) {
				replicationHosts.add(config.getRemoteHost());
			}
			result.setNumReplicationHosts(replicationHosts.size());
		}	
		return result;
	}
	
	private Set<String> getUniqueDiskNames(List<String> diskNames) {
		Set<String> diskNameSet = new HashSet<String>();
		for (String dName: diskNames) {
			// Text from the first 's' or 'S' onward is dropped, so "c1t0d0s1" and "c1t0d0s2" count
			// as one disk, "c1t0d0".
			diskNameSet.add(dName.split("[sS]")[0]);
		}
		return diskNameSet;
	}
	
	 private String getPreferredNodeToAddPool(String poolName, boolean create) {
	    	try {
	    		HAStatus haStatus = this.clusterService.getHAStatus();
	    		ResourceGroup localRG = haStatus.getLocalResourceGroup();
	    		ResourceGroup peerRG = haStatus.getPeerResourceGroup();
	    		
	    		// For an existing pool with a stored resource group, that group's preferred node
	    		// is kept. Any name other than the local group's is taken as the peer.
	    		if (!create) {
	    			String rgName = commonInfoService.getProperty("resource_group_" + poolName); 
				 	if (!StringUtil.isEmpty(rgName)) {
				 		if (localRG.getGroupName().equals(rgName)) {
			    			return localRG.getPreferredNode();
			    		}
			    		else {
			    			return peerRG.getPreferredNode();
			    		}
				 	}
	    		}
	    		
	    		int localPoolCount = 0;
	    		for (com.selsario.skywalk.ha.dto.Resource r: localRG.getResourceList()) {
	    			if (r.getResourceType().contains(HA_PLUGIN_NAME)) {
	    				localPoolCount++;
	    			}
	    		}
	    		int peerPoolCount = 0;
	    		for (com.selsario.skywalk.ha.dto.Resource r: peerRG.getResourceList()) {
	    			if (r.getResourceType().contains(HA_PLUGIN_NAME)) {
	    				peerPoolCount++;
	    			}
	    		}
			 // Importable pools count toward the node whose resource group they were recorded
			 // under. Pools with no recorded group count for neither node.
			 for (PoolConfig config: getImportablePoolConfigList(false)) {
				 String rgName = commonInfoService.getProperty("resource_group_" + config.getDevName()); 
				 if (!StringUtil.isEmpty(rgName)) {
					 if (localRG.getGroupName().equals(rgName)) {
						 localPoolCount++;
					 }
					 else {
						 peerPoolCount++;
					 }
				 }
			 }
	    		
	    		String preferredNode = null;
	    		// The node holding fewer pools is chosen. For example, local 2 and peer 3 gives
	    		// the local node.
	    		if (localPoolCount < peerPoolCount) {
	    			preferredNode = localRG.getPreferredNode();
	    		}
	    		else if (peerPoolCount < localPoolCount) {
	    			preferredNode = peerRG.getPreferredNode();
	    		}
	    		else { // equal pool counts on both nodes
	    			// On a tie, the node whose group is "defaultResourceGroup1" is chosen.
	    			if (localRG.getGroupName().equals("defaultResourceGroup1")) {
	    				preferredNode = localRG.getPreferredNode();
		    		}
		    		else {
	        			preferredNode =  peerRG.getPreferredNode();
	            	}
	    		}
	    		
	    		return preferredNode;
	    	}
	    	catch (Exception e) {
	    		// Any failure, including a null HA status or group, is rethrown as ZebiException.
	    		throw new ZebiException("Error while evaluating preferred node for pool: " + poolName, e);
	    	}
	    }
	 
	 private HashMap<String,Disk> getAllDiskMap(){
			
			HashMap<String,Disk> diskMap = new HashMap<String,Disk>(); 
			List<Disk> diskList = getArayDisksList();
			
			for(Disk disk : diskList){
				// Disks are keyed by device id; a repeated id keeps the last disk.
				diskMap.put(disk.getDeviceId(), disk);
			}
			
			return diskMap; 
		}
	 
	 public String getNpivNodeWWN(String poolName) { 
		 	String wwnn = null;
		 	ZFSObject z = null;
		 	try {
			 	 	z = libzfs.open(poolName);
					wwnn = z.getUserProperty("com.selsario.zebi:npiv_node_wwn");
					// The node WWN is fetched over the network only when the pool has none stored.
					// It is then saved, so later calls read the property.
					if(StringUtil.isEmpty(wwnn)) {
						String rgName = clusterService.getResourceGroupNameByPool(poolName);
						//perform a network call in order to get wwnn
						wwnn = networkCommandExecutorBridge.getNpivWWN(rgName);
						z.setProperty("com.selsario.zebi:npiv_node_wwn", wwnn);
					}					
					return wwnn;
			} finally {
				if(z!= null) {
					z.dispose();
				}
			}
	  }
	 
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public void startScanPool(Pool pool) {
		int type = 1;
		scanPool(pool, type);
	}
	
	@RemotingInclude
	@AutoForward
	@Secured("object#data#read")
	public void stopScanPool(Pool pool) {
		int type = 0;
		scanPool(pool, type);
	}

}
