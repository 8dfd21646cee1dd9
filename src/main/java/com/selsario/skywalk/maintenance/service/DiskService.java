/*
 * Spring service that lists the local node's disks through the disk library and SES enclosure
 * data, sorts them into types and bays using XML profile files, merges in state reported by the HA
 * peer, and serves filtered, sorted disk views along with self-encrypting-drive key, passcode,
 * lock and erase operations. At startup afterPropertiesSet reads appliance identity and the three
 * XML profiles. The post-initialize hook then builds the disk cache, fills the chassis model map
 * and registers a pool listener that clears caches on every pool event. Scans flow from
 * getDiskList into the instance disksCache, then into per-request Appliance objects held in two
 * static maps guarded by the class lock. Encryption calls finish by refreshing the encryption
 * status file on this node and, when HA is supported, on the peer.
 */
package com.selsario.skywalk.maintenance.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.dao.DownloadInfoDao;
import com.selsario.skywalk.common.dto.DownloadInfo;
import com.selsario.skywalk.common.dto.MasterKey;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.DiskEncryptionStatus;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.dto.UnusedDiskInfo;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.disk.DiskException;
import com.selsario.solaris.lib.disk.DiskInfo;
import com.selsario.solaris.lib.disk.encryption.DiskAuthorizationEnableStatus;
import com.selsario.solaris.lib.disk.encryption.DiskAuthorizationStatus;
import com.selsario.solaris.lib.disk.encryption.LibDiskEncryption;
import com.selsario.solaris.lib.disk.encryption.pool_encryption_state_t;
import com.selsario.solaris.lib.ses.LibSes;
import com.selsario.solaris.lib.ses.SesDevice;
import com.selsario.solaris.lib.ses.SesDisk;
import com.selsario.solaris.lib.topo.LibZebiTopo;

import java.io.File;
import java.rmi.ConnectException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Published as a remoting destination, so methods marked RemotingInclude can be called remotely,
 * each gated by its Secured permission strings. libdisk, logger and haSupported() are inherited
 * from BaseZFSService. The peer node is reached two ways: through HAService, and through
 * serviceManager.getPeerService for the IDiskService methods refreshDiskCache and isPoolLocked.
 */
@Service("diskService")
@RemotingDestination
public class DiskService extends BaseZFSService implements InitializingBean, IDiskService {

    /**
     * Copied upper-cased into every Appliance view. Exact-match checks against it pick the quorum
     * rules in getQuorumDisks and getUnusedDiskInfo.
     */
    @Value("${appliance.model}")
    public String applianceModel;

    /**
     * The first letter drives most hardware decisions. A through F marks a known appliance; C
     * through F also marks an HA appliance; the prefix also picks the quorum bay rule and whether
     * disk authorization is probed.
     */
    @Value("${appliance.revision}")
    public String applianceRevision;

    /**
     * When true, isHAAppliance returns false whatever the model or revision.
     */
    @Value("${appliance.force.standalone}")
    public boolean applianceForceStandalone;

    /**
     * SES serial of the head chassis. Disks whose chassis serial equals it count as head-chassis
     * disks for quorum selection; disks whose SES chassis serial differs from it are treated as a
     * foreign enclosure that may need chassis info flashed. SSD topology entries are stamped with
     * it, trimmed.
     */
    @Value("${appliance.head.ses}")
    public String applianceSes;

    /**
     * Directory holding ssdmodel.xml and ssdtopo.xml.
     */
    @Value("${appliance.profile.path}")
    public String applianceProfilePath;

    /**
     * Passed straight into getApplianceInfo.
     */
    @Value("${zebi.guid}")
    public String zebiGuid;

    /**
     * Disk alias, compared case-insensitively. It is chosen as the quorum disk on unknown
     * appliances and is never offered as an unused HDD.
     */
    @Value("${appliance.quorum.disk}")
    public String customQuorumDisk;

    /**
     * Only reported back through getApplianceInfo.
     */
    @Value("${appliance.controller.no}")
    private String controllerNo;

    /**
     * Compared for exact equality with disk.getSize() on unknown appliances, so the configured
     * value must use the same unit as that getter. A match turns the disk into a
     * read-write-plus-meta SSD.
     */
    @Value("${appliance.unknown.meta.ssd.size}")
    private long metaSsdSizeForUnknownAppliance;

    /**
     * Same exact-size rule as the meta size. A match turns the disk into a generic SSD, unless the
     * meta size also matched, because that branch is checked first.
     */
    @Value("${appliance.unknown.generic.ssd.size}")
    private long genericSsdSizeForUnknownAppliance;

    /**
     * Spring injects the property over this initializer. Uploaded key files are looked up by name
     * in this directory, and generated master key files are written here.
     */
    @Value("${webapi.file.upload.temp.location}")
    private String fileUploadTempLocation = "/tmp/file-uploads-temp";

    // Default customer support email ID
    @Value("${customer.support.email}")
    private String csEmail_tintri;

    // Manufacturer-specific customer support email ID
    @Value("${customer.support.email.ddn}")
    private String csEmail_ddn;

    /**
     * Lifetime of cached Appliance views, in seconds; canFetchFromCache multiplies it by 1000 to
     * compare with elapsed milliseconds. At zero or below, no cache entry is ever read or written.
     */
    @Value("${appliance.cache.delta}")
    private int applianceCacheDelta;

    @Autowired
    public HAService haService;

    @Autowired
    public SystemInfoService systemInfoService;

    @Autowired
    public CCRService ccrService;

    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    private PoolService poolService;

    /**
     * Maps a disk alias to a Disk whose only useful value is the bay index from disktopo.xml.
     * Empty, not null, when the file is missing.
     */
    protected HashMap<String, Disk> diskTopoMap;
    /**
     * Ordered list of product-name regular expressions paired with a disk type. processDisk stops
     * at the first match, so file order sets priority.
     */
    protected ArrayList<Disk> ssdModelList;
    /**
     * Keyed by "chassis id,revision,target" from ssdtopo.xml. Values carry bay, disk index and the
     * head chassis serial.
     */
    protected HashMap<String, Disk> ssdTopoMap;

    /**
     * Set in afterPropertiesSet. Known appliances are scanned with topology data; unknown ones
     * with LUN data, size-based SSD typing and unknown-disk promotion.
     */
    protected boolean isKnownAppliance;

    @Autowired
    private DownloadInfoDao downloadInfoDao;

    @Autowired
    private LibDiskEncryption libDiskEncryption;

    @Autowired
    protected LibSes libSes;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private AuthenticationService authService;

    /**
     * The last full disk scan, replaced as a whole rather than edited. It stays null until
     * initializeDiskInfoList or findDiskByAlias first fills it, and pool events do not reset it.
     */
    private List<Disk> disksCache;

    /**
     * Snapshot of SES bay keys taken at the last cache build. needCacheRefresh compares a fresh
     * snapshot against it to decide whether disksCache is stale.
     */
    private Set<RefreshDeciderKey> diskCacheRefreshDecider = Collections.newSetFromMap(new ConcurrentHashMap<RefreshDeciderKey, Boolean>());


    /**
     * Runs after the bean is fully wired and after afterPropertiesSet has loaded the profiles. The
     * disk cache must be built before populateChassisModelMap asks for an Appliance view.
     */
    @PostInitialize
    public void initialize() {
        // Clears local and peer caches, scans disks and seeds the refresh decider, so the first
        // refreshDiskCache compares against this scan.
        initializeDiskInfoList();
        // The first disk view request, which also stores the view in the appliance cache when
        // caching is enabled.
        populateChassisModelMap();

        // Keeps a repeated initialize from adding a second listener that would clear caches twice
        // per pool event.
        if (!isEventRegistered) {
            poolService.addListener(PoolEvent.class, new PoolEventListener());
            isEventRegistered = true;
        }
        // Fills the static substitution map each time initialize runs; putting the same entries
        // again only overwrites them.
        populateSubstitutionMatrix();
    }

    /**
     * Any pool change can change a disk's use type or pool. The listener drops the cached
     * Appliance views and asks HAService to clear the disk caches on both nodes; disksCache itself
     * is left as it is.
     */
    protected class PoolEventListener implements ServiceEventListener {
        public void onEvent(PoolEvent event) {
            clearDiskCache();
        }
    }

    /**
     * Turns SES disks into value keys built from chassis path, bay number, SAS address and LED
     * state. Because the result is a set, two disks with identical keys count once. For example,
     * an LED going from off to on yields a key missing from the old snapshot, which forces a
     * rescan.
     */
    private Set<RefreshDeciderKey> getRefreshDeciderKeys(Collection<SesDisk> sesDisks) {

        Set<RefreshDeciderKey> refreshDeciderKeyList = new HashSet<RefreshDeciderKey>();

        for(SesDisk sesDisk : sesDisks) {
            String path = sesDisk.getChassis().getPath();
            long sesBayNumber = sesDisk.getSesBayNumber();
            long sesSasAddress = sesDisk.getSesSasAddress();
            int ledState = sesDisk.getLedState();
            refreshDeciderKeyList.add(new RefreshDeciderKey(path, sesBayNumber, sesSasAddress, ledState));
        }

        return refreshDeciderKeyList;
    }

    /**
     * Spring calls this once injection is done, before the post-initialize hook. A revision "B2"
     * makes the appliance known and "G1" makes it unknown. The XML parsers need the profile path
     * and head SES serial already injected, and the static chassis and node IDs are set here so
     * that every later Appliance view can carry them.
     */
    public void afterPropertiesSet() {
        isKnownAppliance = Stream.of("A", "B", "C", "D", "E", "F").anyMatch(applianceRevision::startsWith);
        parseSSDModelXml();
        parseDiskTopoXml();
        parseSSDTopoXml();
        populateHostId();
        setApplianceChassisID();
        setApplianceNodeID();
        setProductManufacturer();
    }

    /**
     * Stores the topology library's chassis ID in a static field shared by all instances.
     * getApplianceInfo maps a null value to an empty string.
     */
    private void setApplianceChassisID() {
        LibZebiTopo libtopo = new LibZebiTopo();
        APPLIANCE_CHASSIS_ID = libtopo.getChassisId();
    }

    /**
     * Same pattern as the chassis ID, for the node ID.
     */
    private void setApplianceNodeID() {
        LibZebiTopo libtopo = new LibZebiTopo();
        APPLIANCE_NODE_ID = libtopo.getNodeId();

    }

    /**
     * Picks the support email that call-home messages use, based on the manufacturer string
     * reported by the topology library.
     */
    private void setProductManufacturer() {
        LibZebiTopo libtopo = new LibZebiTopo();
        // Upper-cased before the contains check so that a manufacturer reported in lower case
        // still matches the upper-case constant.
        PRODUCT_MANUFACTURER = libtopo.getProductManufacturer().toUpperCase();
        logger.info("Product Manufacturer : {}", PRODUCT_MANUFACTURER);
        // Any manufacturer string containing the manufacturer constant gets the
        // manufacturer-specific address; every other value, and null, gets the default address.
        if(null != PRODUCT_MANUFACTURER && PRODUCT_MANUFACTURER.contains(DDN)) {
            CS_EMAIL = csEmail_ddn;
        } else {
            CS_EMAIL = csEmail_tintri;
        }
        logger.info("customer/call-home emails steer to email Id : {}", CS_EMAIL);
    }

    /**
     * Full rebuild: caches are cleared on both nodes, disks are rescanned and the current SES keys
     * are added to the refresh decider. The keys are added to whatever set is already held rather
     * than replacing it.
     */
    public void initializeDiskInfoList() {
        clearDiskCache();
        disksCache = getDiskList();
        Map<String, SesDisk> diskSES = getDiskSES();
        diskCacheRefreshDecider.addAll(getRefreshDeciderKeys(diskSES.values()));
    }

    /**
     * Runs the configuration script on every uncached disk view build and stores the trimmed,
     * newline-free answer in driveCertificationType, which checkDriveCompatibility reads. A
     * non-zero exit, a null or empty answer, or any exception gives "N/A".
     */
    private String populateDriveCertificationType() {
        try {
            String driveCertificationType = commandExecutor.executeCBCommandString("getDriveCertificationType", "cbconfig.sh");
            // The exit status belongs to the command executor's most recent run, so it must be
            // read straight after the command, before any other script call.
            int exitStatus = commandExecutor.getExitStatus();
            if (exitStatus != 0 || driveCertificationType == null || driveCertificationType.length() < 1) {
                driveCertificationType = "N/A";
            }
            this.driveCertificationType = driveCertificationType.trim().replaceAll("\n", "");
        } catch (Exception e) {
            logger.error("Unable to get driveCertificationType information using command executor", e);
            this.driveCertificationType = "N/A";
        }
        return this.driveCertificationType;
    }

    /**
     * Same pattern as the certification type, using a different script. The host ID is read once
     * at startup and reported by getHostId and getApplianceInfo.
     */
    private void populateHostId() {
        try {
            String hostId = commandExecutor.executeCBCommandString("getHostId", "misc.pl");
            int exitStatus = commandExecutor.getExitStatus();
            if (exitStatus != 0 || hostId == null || hostId.length() < 1) {
                hostId = "N/A";
            }
            this.hostId = hostId.trim().replaceAll("\n", "");
        } catch (Exception e) {
            logger.error("Unable to get hostId information using command executor", e);
            this.hostId = "N/A";
        }
    }

    public String getHostId() {
        return hostId;
    }

    /**
     * Works on raw DiskInfo. It wraps each entry in a Disk and returns the chassis index of the
     * first disk in the pool with the fixed name compared here, or 0 when no disk is in that pool.
     * Callers read it as the head chassis index.
     */
    private int getApplianceIndex(List<DiskInfo> diskList) {
        for (DiskInfo info : diskList) {
            Disk disk = new Disk(info);
            Pool pool = disk.getPool();
            if (pool != null && "ZebiSystem".equals(pool.getPoolName())) {
                return disk.getChassisIndex();
            }
        }
        return 0;
    }

    /**
     * Straight pass-through to the disk library.
     */
    public List<DiskInfo> getSatadoms() {
        return libdisk.getSatadoms();
    }

    /**
     * Plain overload: all usage states kept, cache read allowed, no forced rescan, cache source.
     */
    public Appliance getApplianceDisks(int includeFlags) {
        return getApplianceDisksNew(includeFlags, false, false);
    }

    /**
     * Lets in-process callers force a rescan; the cache source returns any cached entry regardless
     * of age.
     */
    public Appliance getApplianceDisks(int includeFlags, boolean skipUsedDisks, boolean refreshDisksCache) {
        return getApplianceDisksNew(includeFlags, skipUsedDisks, false, refreshDisksCache,
                ApplianceDataSource.CACHE);
    }

    /**
     * Remote entry point. CACHE_OR_SCAN serves a cached entry only while it is younger than
     * applianceCacheDelta seconds; otherwise it scans.
     */
    @RemotingInclude
    @Secured({"method#hardware/disk#read", "method#data#read"})
    public Appliance getApplianceDisks(int includeFlags, boolean skipUsedDisks) {
        return getApplianceDisksNew(includeFlags, skipUsedDisks, false, false,
                ApplianceDataSource.CACHE_OR_SCAN);
    }

    /**
     * Keeps only disks that report authorization support, including support merged in from the
     * peer.
     */
    @RemotingInclude
    @Secured("method#hardware/disk#read")
    public Appliance getApplianceSEDDisks(int includeFlags, boolean skipUsedDisks) {
        return getApplianceDisksNew(includeFlags, skipUsedDisks, true);
    }

    /**
     * Overload without a forced rescan, reading from the cache source.
     */
    public Appliance getApplianceDisksNew(int includeFlags, boolean skipUsedDisks, boolean onlySEDDisks) {
        return getApplianceDisksNew(includeFlags, skipUsedDisks, onlySEDDisks, false,
                ApplianceDataSource.CACHE);
    }

    /**
     * Returns true on the first SES disk whose chassis lacks a model or chassis ID, has a chassis
     * serial starting with "Unknown", has an SES serial other than the head's and reports a node
     * serial. That is the same condition under which getDiskList flashes chassis info, and it
     * forces a rescan. Disks with no chassis are skipped.
     */
    private boolean newSBBNodePluggedIn(Map<String, SesDisk> diskSES) {
        boolean newSBBNode = false;
        for (SesDisk sesDisk : diskSES.values()) {
            // There may be disks with no chassis information.
            if (sesDisk.getChassis() == null) {
                continue;
            }
            String chassisModel = (sesDisk.getChassis().getModel() != null) ? sesDisk.getChassis().getModel().toString() : "";
            String sesChassisSerial = sesDisk.getChassis().getSesChassisSerial();
            String chassisId = sesDisk.getChassis().getChassisSerialId();
            String chassisSerial = sesDisk.getChassis().getChassisSerial();
            boolean nodeSerialPresent = sesDisk.getChassis().isNodeSerialPresent();
            if ((StringUtil.isEmpty(chassisModel) || StringUtil.isEmpty(chassisId))
                    && chassisSerial.startsWith("Unknown") && !sesChassisSerial.equals(applianceSes) && nodeSerialPresent) {
                newSBBNode = true;
                break;
            }
        }
        return newSBBNode;
    }

    /**
     * Swaps in empty maps under the class lock, so the next getApplianceDisksNew call for any key
     * rebuilds its view. Called on LED changes and from clearDiskCache.
     */
    private void clearApplianceCache() {
        logger.info("Clear Appliance Cache");
        synchronized (DiskService.class) {
            applianceCacheUpdateMap = new HashMap<>();
            applianceCacheMap = new HashMap<>();
        }
    }

    /**
     * Joins the flags and set options with dots. includeFlags 7 with skipUsedDisks gives
     * "7.skipUsedDisks"; with SED-only as well it gives "7.skipUsedDisks.onlySEDDisks". The rescan
     * flag and the data source are not in the key, so the cache and cache-or-scan callers share
     * entries.
     */
    private String getApplianceCacheKey(int includeFlags, boolean skipUsedDisks, boolean onlySEDDisks) {
        List<String> result = new ArrayList<>();
        result.add(Integer.toString(includeFlags));
        if (skipUsedDisks) {
            result.add("skipUsedDisks");
        }
        if (onlySEDDisks) {
            result.add("onlySEDDisks");
        }
        return String.join(".", result);
    }

    /**
     * Builds a filtered, sorted Appliance view, reusing a cached one when allowed. On a miss it
     * refreshes the disk scan on both nodes, fills the appliance header, filters disksCache by
     * flags, usage and SED support, sorts, and stores the result when caching is enabled.
     */
    public Appliance getApplianceDisksNew(int includeFlags, boolean skipUsedDisks, boolean onlySEDDisks,
            boolean refreshDisksCache, ApplianceDataSource applianceDataSource) {

        String cacheKey = getApplianceCacheKey(includeFlags, skipUsedDisks, onlySEDDisks);

        // No cache read when a rescan is forced, when caching is disabled, or when the caller
        // asked for a scan.
        if (checkCache(refreshDisksCache, applianceDataSource)) {
            synchronized (DiskService.class) {
            // The timestamp and the view live in separate maps; both are read under the class lock
            // so they stay paired.
            if (applianceCacheUpdateMap.containsKey(cacheKey)) {
                long lastUpdate = applianceCacheUpdateMap.get(cacheKey);
                long delta = System.currentTimeMillis() - lastUpdate;
                // For example, with applianceCacheDelta 5 and an entry written 4000 ms ago, a
                // cache-or-scan caller gets the cached view; at 6000 ms it rebuilds. A
                // cache-source caller gets the entry at any age.
                if (canFetchFromCache(applianceDataSource, delta, cacheKey)) {
                    logger.info("Return Disks from Appliance Cache for key: {}", cacheKey);
                    return applianceCacheMap.get(cacheKey);
                }
            }
            }
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // Reached on every cache miss, including miss calls from the cache source, so a cache-only
        // request can still trigger a local and peer rescan.
        checkAndRefreshDiskCache(refreshDisksCache);
        // Serializing the whole disk list is costly, so it is done only when debug logging is on.
        if (logger.isDebugEnabled()) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                String cache = mapper.writeValueAsString(disksCache);
                logger.debug("Disk cache: {}", cache);
            } catch (JsonProcessingException e) {
                logger.debug("Error while logging disk cache.", e);
            }
        }
        // Reads the head chassis index from the cached disks rather than running a new library
        // scan.
        int applianceIndex = getApplianceIndexFromCache(disksCache);
        Appliance appliance = new Appliance();
        appliance.setChassisModel(applianceModel.toUpperCase());
        appliance.setChassisRevision(applianceRevision.toUpperCase());
        appliance.setChassisSerial(applianceSes.toUpperCase().trim());
        appliance.setChassisId(APPLIANCE_CHASSIS_ID);
        appliance.setNodeId(APPLIANCE_NODE_ID);
        appliance.setChassisIndex(applianceIndex);
        // Also refreshes the stored certification type as a side effect, which
        // checkDriveCompatibility then uses.
        appliance.setDriveCertificationType(populateDriveCertificationType());

        logger.trace("appliance serial {}, appliance index {}", appliance.getChassisSerial(), applianceIndex);
        logger.trace("appliance model {}, appliance revision {}", appliance.getChassisModel(),
                appliance.getChassisRevision());

        // Fetched once per build so each disk's usage check is a set lookup.
        Set<String> exportedDiskAlias = poolService.getExportedPoolDiskAlias(
                "ALL_EXPORTED_POOLS");

        // A disk is kept when its type and usage match the flags, it is not in any imported or
        // exported pool (only when skipUsedDisks is set), and it supports authorization (only when
        // SED-only is set).
        for (Disk disk : disksCache) {
            if (shouldIncludeDisk(disk, includeFlags)) {
                // When "skipUsedDisks" is true, don't include any disks associated with any pool (even ZebiSystem).
                if (!skipUsedDisks || !isDiskUsedInPool(disk, exportedDiskAlias)) {
                    boolean authorizationSupported = disk.isAuthorizationSupported();
                    if (onlySEDDisks) {
                        if (authorizationSupported){
                            appliance.addDisk(disk);
                        }
                    } else {
                        appliance.addDisk(disk);
                    }
                }
            }
        }
        // IGNORE_SIZE order, unlike the size-ordered lists in getUnusedDiskInfo.
        appliance.sortDisks(SizeMode.IGNORE_SIZE);
        stopWatch.stop();

        long time = stopWatch.getTime();
        logger.debug("Time taken to fetch Disk list(in milliseconds): {}",time);

        // The cache holds the same object that is returned, so changes a caller makes to it appear
        // in later cache hits for that key.
        if (applianceCacheDelta > 0) {
            long lastUpdate = System.currentTimeMillis();
            synchronized (DiskService.class) {
                applianceCacheUpdateMap.put(cacheKey, lastUpdate);
                applianceCacheMap.put(cacheKey, appliance);
            }
            logger.info("Update Appliance Cache for key: {}", cacheKey);
        }
        return appliance;
    }

    /**
     * Both the age test and the cache-source override still need a stored view for the key.
     * applianceCacheDelta * 1000L is computed in long, so large settings do not overflow int.
     */
    private boolean canFetchFromCache(ApplianceDataSource applianceDataSource, long delta, String cacheKey) {
        return (((delta < applianceCacheDelta * 1000L) || applianceDataSource.equals(ApplianceDataSource.CACHE))
                && applianceCacheMap.containsKey(cacheKey));
    }

    /**
     * Reading the cache needs all three: no forced rescan, caching enabled, and a source other
     * than scan.
     */
    private boolean checkCache(boolean refreshDisksCache, ApplianceDataSource applianceDataSource) {
        return !refreshDisksCache && applianceCacheDelta > 0 && !applianceDataSource.equals(ApplianceDataSource.SCAN);
    }

    /**
     * Also reached from the peer through checkAndRefreshDiskCache. It rescans when forced, when
     * the SES key snapshot differs, or when a new enclosure matching newSBBNodePluggedIn appears.
     * Otherwise it keeps the current disksCache.
     */
    @Override
    public void refreshDiskCache(boolean refreshDisksCache) {
        Map<String, SesDisk> diskSES = getDiskSES();
        if (refreshDisksCache || needCacheRefresh(diskSES) || newSBBNodePluggedIn(diskSES)) {
            disksCache = getDiskList();
            // Replaces the decider with the keys from the same SES read that triggered the rescan,
            // so the next comparison starts from this state.
            diskCacheRefreshDecider = getRefreshDeciderKeys(diskSES.values());
            logger.debug("Disk cache has been refreshed.");
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            String cache = mapper.writeValueAsString(disksCache);
            logger.debug("Disk cache: {}", cache);
        } catch (JsonProcessingException e) {
            logger.debug("Error while logging disk cache.", e);
        }
    }

    /**
     * Asks the peer to refresh its own disk cache on a one-thread executor and, meanwhile,
     * refreshes the local cache on the calling thread. The peer task is never waited on, so a peer
     * failure does not delay or stop the local refresh. shutdown lets the submitted task finish
     * but accepts no more.
     */
    private void checkAndRefreshDiskCache(boolean refreshDisksCache) {
        ExecutorService executorService = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("DS", true, false));
        try {
            Runnable refreshDisk = new Runnable() {

                @Override
                public void run() {
                    IDiskService diskService = serviceManager.getPeerService(IDiskService.class);
                    diskService.refreshDiskCache(refreshDisksCache);
                }

            };
            executorService.submit(refreshDisk);
            refreshDiskCache(refreshDisksCache);
        } catch (Exception e) {
            logger.error("Unable to refresh diskCache " + e.getMessage());
        } finally {
            executorService.shutdown();
        }
    }

    /**
     * Scans local disks on a background thread while the peer's disk map is fetched, then joins
     * them. It classifies each disk, merges peer state, flashes missing chassis info to foreign
     * enclosures, and releases the pool handles. A failed local scan yields an empty list; a
     * failed peer fetch leaves peerDiskMap null, so no peer state is merged.
     */
    public List<Disk> getDiskList() {
        final boolean includeTopo = isKnownAppliance;
        final boolean includeZebiLun = !isKnownAppliance;
        List<DiskInfo> diskInfoList = new ArrayList<>();
        Future<List<DiskInfo>> future = null;
        // A fresh single-thread executor per call; shutdown right after submit still lets the scan
        // run to completion.
        ExecutorService executorService = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("DS", true, false));
        try {
            Callable<List<DiskInfo>> getDiskInfoList = new Callable<List<DiskInfo>>() {

                @Override
                public List<DiskInfo> call() throws Exception {
                    // Known appliances are scanned with topology data and unknown ones with LUN
                    // data. Pool and SED status are always requested.
                    return libdisk.getDisks(includeTopo, true, includeZebiLun, true);
                }
            };
            future = executorService.submit(getDiskInfoList);
        } catch (Exception e) {
            logger.error("Unable to get disk List from getDisks API " + e.getMessage());
        } finally {
            executorService.shutdown();
        }
        boolean haSupported = haSupported();
        HashMap<String, Disk> peerDiskMap = null;
        if (haSupported) {
            try {
                peerDiskMap = haService.getAllDiskMap(HAService.PEER_NODE, true, true);
            } catch (Exception e) {
                logger.warn("Unable to get disk list from the peer node");
            }
        }
        if (future != null) {
            try {
                diskInfoList = future.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("Unable to get disk list from future object " + e.getMessage());
            }
        }
        List<Disk> disks = new ArrayList<>();
        // One entry per SES chassis serial, holding the chassis ID and model taken from the peer's
        // copy of a disk in that enclosure. The first disk seen for a serial wins.
        Map<String, Pair<String, String>> flashMap = new HashMap<>();
        for (DiskInfo info : diskInfoList) {
            Disk disk = new Disk(info);
            processDisk(disk);
            processPeerDisk(disk, peerDiskMap);
            String chassisModel = null;
            // Prefers the topology model; falls back to the model already on the Disk when
            // topology is absent.
            if (info.getTopo() != null) {
                chassisModel = info.getTopo().getChassisModel();
            } else {
                chassisModel = disk.getChassisModel();
            }
            // Matches the newSBBNodePluggedIn test, adding an SES serial that is present and an HA
            // requirement. Such a disk gets the peer's chassis ID and model, and its enclosure is
            // queued for flashing.
            if (haSupported && (StringUtil.isEmpty(chassisModel) || StringUtil.isEmpty(disk.getChassisId()))
                    && disk.getChassisSerial().startsWith("Unknown") && !StringUtil.isEmpty(disk.getSesChassisSerial()) && !disk.getSesChassisSerial().equals(applianceSes) && disk.isNodeSerialPresent()) {
                Disk peerDisk = null;
                // Disks are matched across nodes by device ID.
                if (peerDiskMap != null && (peerDisk = peerDiskMap.get(disk.getDeviceId())) != null) {
                    disk.setChassisId(peerDisk.getChassisId());
                    disk.setChassisModel(peerDisk.getSesChassisModel());
                    if (flashMap.get(disk.getSesChassisSerial()) == null) {
                        flashMap.put(disk.getSesChassisSerial(),
                                new Pair<>(peerDisk.getChassisId(), peerDisk.getSesChassisModel()));
                    }
                } else {
                    logger.warn(
                            "Flashing info on jbod with sesChassisSerial:{} is unsuccessful. Peer node is not up or required info unavailable in peer node.",
                            disk.getSesChassisSerial());
                }
            }
            disks.add(disk);
        }
        // Runs the flash script once per queued enclosure, passing SES serial, chassis ID and
        // model. A non-zero exit is logged and does not fail the scan.
        if (haSupported) {
            for (Map.Entry<String, Pair<String, String>> localEntry : flashMap.entrySet()) {
                String seschassisSerial = localEntry.getKey();
                String chassisId = localEntry.getValue().getFirst();
                String chassisModel = localEntry.getValue().getSecond();
                logger.debug("Flashing serial and model info on jbod with sesChassisSerial:{} started.", seschassisSerial);
                String command = "flashSelsarioInfoToJBOD " + seschassisSerial + " " + chassisId + " " + chassisModel;
                commandExecutor.executeCBCommandString(command, "cbconfig.sh");
                if (commandExecutor.getExitStatus() == 0) {
                    logger.debug("Flashing chassis id:{} and model:{} is successful on jbod with sesChassisSerial:{}.",
                            chassisId, chassisModel, seschassisSerial);
                } else {
                    logger.error("Flashing chassis id:{} and model:{} is unsuccessful on jbod with sesChassisSerial:{}.",
                            chassisId, chassisModel, seschassisSerial);
                }
            }
        }
        // Releases the native pool handles attached to each DiskInfo once every Disk has been
        // built and flashing is done.
        for (DiskInfo info : diskInfoList) {
            ZFSPool zfsPool = info.getPool();
            if (zfsPool != null) {
                zfsPool.dispose();
            }
        }
        return disks;
    }

    /**
     * Always true when no snapshot or no disks are cached. Otherwise it compares the new key set
     * with the snapshot and with the disk count. With 24 cached disks and 24 stored keys, an
     * identical SES read returns false. A 25th disk, a moved bay or a toggled LED returns true. If
     * the disk list holds more entries than SES reports keys, the sizes never match and every call
     * rescans.
     */
    private boolean needCacheRefresh(Map<String, SesDisk> diskSES) {
        if (diskCacheRefreshDecider == null || disksCache == null || disksCache.isEmpty()) {
            return true;
        }

        Set<RefreshDeciderKey> newKeys = getRefreshDeciderKeys(diskSES.values());

        return (newKeys.size() != diskCacheRefreshDecider.size() || newKeys.size() != disksCache.size()
                || !diskCacheRefreshDecider.containsAll(newKeys));
    }

    /**
     * Same rule as getApplianceIndex, but over already-built Disk objects, so no library scan is
     * needed.
     */
    private int getApplianceIndexFromCache(List<Disk> disksCache) {
        for (Disk disk : disksCache) {
            Pool pool = disk.getPool();
            if (pool != null && "ZebiSystem".equals(pool.getPoolName())) {
                return disk.getChassisIndex();
            }
        }
        return 0;
    }

    @RemotingInclude
    @Secured("method#hardware/disk#read")
    public Map<String, SesDisk> getDiskSES() {
        // SES disk map straight from the enclosure library; callers read only its values.
        return libSes.getDiskMap();
    }

    public List<SesDevice> getSesDeviceList() {
        return libSes.getSesDeviceList();
    }

    /**
     * A disk with a pool attached, possibly merged from the peer, counts as used. Otherwise the
     * disk is used only if its alias belongs to an exported pool.
     */
    private boolean isDiskUsedInPool(Disk disk, Set<String> exportedDiskAlias) {
        boolean used = false;
        Pool pool = disk.getPool();
        if (pool != null) {
            used = true;
        } else {
            used = exportedDiskAlias.contains(disk.getAlias());
        }
        return used;
    }

    /**
     * Get unused disks information, including disks used in exported pools.
     *
     * @return unused disks grouped by type
     *
     * @see #getUnusedDiskInfo(boolean)
     */
    @RemotingInclude
    @Secured({"method#hardware/disk#read", "method#data#read"})
    public UnusedDiskInfo getUnusedDiskInfo() {
        return getUnusedDiskInfo(false);
    }

    /**
     * Get unused disks information. If excludeExportedPoolDisks is set to true, then the list will not include disks
     * used in exported pools.
     *
     * @param excludeExportedPoolDisks whether to skip disks of exported pools
     *
     * @return unused disks grouped by type
     */
    @Secured({"method#hardware/disk#read", "method#data#read"})
    public UnusedDiskInfo getUnusedDiskInfo(boolean excludeExportedPoolDisks) {
        // Runs the local scan, the exported-alias lookup and (with HA) the peer disk fetch as
        // parallel tasks. It drops disks with hard errors, locked disks, disks failing the
        // authorization probe and, on request, disks of exported pools. It then sorts the rest
        // into per-type unused lists with warnings, promotes unknown disks and sorts each list.
        final boolean includeTopo = isKnownAppliance;
        final boolean includeZebiLun = !isKnownAppliance;
        ExecutorService executorService = Executors.newCachedThreadPool();
        Callable<List<DiskInfo>> diskInfoPopulatorWorker = new Callable<List<DiskInfo>>() {
            @Override
            public List<DiskInfo> call() {
                return libdisk.getDisks(includeTopo, true, includeZebiLun, true);
            }
        };
        Callable<Set<String>> exportedDiskAliasPopulatorWorker = new Callable<Set<String>>() {
            @Override
            public Set<String> call() {
                // The worker runs on a pool thread rather than the caller's, so it grants the
                // system role itself before the secured pool call.
                authService.grantSystemRole();
                return poolService.getExportedPoolDiskAlias("ALL_EXPORTED_POOLS");
            }
        };
        Future<List<DiskInfo>> diskInfoListFuture = executorService.submit(diskInfoPopulatorWorker);
        Future<Set<String>> exportedDiskAliasFuture = executorService.submit(exportedDiskAliasPopulatorWorker);
        HashMap<String, Disk> peerDiskMap = null;
        StringBuilder warning = new StringBuilder();
        // The whole call fails when the peer map cannot be read, rather than offering disks the
        // peer may be using.
        if (haSupported()) {
            try {
                Callable<HashMap<String, Disk>> peerDiskMapPopulatorWorker = new Callable<HashMap<String, Disk>>() {
                    @Override
                    public HashMap<String, Disk> call() {
                        authService.grantSystemRole();
                        return haService.getAllDiskMap(HAService.PEER_NODE, true, false);
                    }
                };
                Future<HashMap<String, Disk>> peerDiskMapFuture = executorService.submit(peerDiskMapPopulatorWorker);
                peerDiskMap = peerDiskMapFuture.get();
            } catch (Exception e) {
                logger.error("Unable to get disk list from the peer node");
                warning.append("Warning: Unable to get disk information from the host '"
                        + clusterService.getPeerHostName() + "' of this HA pair."
                        + " Disks currently used in the node " + clusterService.getPeerNodeName()
                        + " might get corrupted if being used in a new pool.");
                throw new ZebiException("Unable to get disk list from the peer node, can't proceed further");
            }
        }
        List<DiskInfo> diskInfoList = new ArrayList<>();
        Set<String> exportedDiskAlias = new HashSet<>();
        try {
            // Both results are needed. Either failing aborts the call, and the executor is shut
            // down on every path from here.
            diskInfoList = diskInfoListFuture.get();
            exportedDiskAlias = exportedDiskAliasFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Unable to get disk list information and exported disk alias from future object", e);
            throw new ZebiException("Unable to get unused disk information.");
        } finally {
            executorService.shutdown();
        }
        // Head chassis index from the raw scan; the quorum exclusions below compare disks against
        // it.
        int applianceIndex = getApplianceIndex(diskInfoList);

        UnusedDiskInfo unusedDiskInfo = new UnusedDiskInfo(applianceModel.toUpperCase(), applianceRevision.toUpperCase(),
                applianceIndex);

        if (!warning.toString().isEmpty()) {
            unusedDiskInfo.getUnusedHDD().setWarning(warning);
        }
        ArrayList<String> disksWithHardErrors = new ArrayList<String>();
        ArrayList<String> lockedDisks = new ArrayList<String>();
        ArrayList<String> authKeyMismatchDisks = new ArrayList<String>();
        // Checks run in this order, and each exclusion skips the rest: hard errors, a locked disk,
        // a failed authorization probe, then exported-pool membership. Each of the first three
        // exclusions is recorded for the warnings.
        for (DiskInfo info : diskInfoList) {
            // Skip disks containing hard errors.
            if (info.getHardErrors() > 0) {
                disksWithHardErrors.add(info.getAlias());
                continue;
            }
            if(info.getDiskAuthorizationStatus() != null && info.getDiskAuthorizationStatus().isDiskLocked()){
                lockedDisks.add(info.getAlias());
                continue;
            }else{
                try{
                    // Revisions other than E and F probe every disk; revision E probes only
                    // non-NVMe disks; revision F never probes. A DiskException from the probe
                    // marks the disk as having an authorization key mismatch.
                    if(!(applianceRevision.startsWith("E") || applianceRevision.startsWith("F"))
                        || (applianceRevision.startsWith("E") && !info.isNVMe())){
                        libDiskEncryption.getDiskAuthorizationStatus(info.getAlias(), true);
                    }
                } catch(DiskException e){
                    authKeyMismatchDisks.add(info.getAlias());
                    continue;
                }
            }

            // Skip disks of exported pools when requested.
            if (excludeExportedPoolDisks && exportedDiskAlias.contains(info.getAlias())) {
                continue;
            }
            Disk disk = new Disk(info);
            processDisk(disk);
            processPeerDisk(disk, peerDiskMap);
            // HDDs in quorum positions are held back. On the two fixed models at revision A1,
            // these are head-chassis bays 0 to 3. On HA appliances at revision A, they are
            // head-chassis bays 0 and 1. Any disk whose alias equals the configured quorum disk is
            // also held back.
            if (shouldIncludeDisk(disk, IncludeType.UNUSED_HDD)) {
                if (((applianceModel.equals("HA2000") || applianceModel.equals("HA2100"))
                            && applianceRevision.equals("A1") && disk.getChassisIndex() == applianceIndex && disk.getBayIndex() < 4)
                        || (isHAAppliance() && applianceRevision.startsWith("A") && disk.getChassisIndex() == applianceIndex
                            && disk.getBayIndex() < 2)
                        || (!StringUtil.isEmpty(disk.getAlias()) && disk.getAlias().equalsIgnoreCase(customQuorumDisk))) {
                    // Quorum disks are not offered as unused HDDs.
                } else {
                    unusedDiskInfo.getUnusedHDD().addDisk(disk);
                }
            } else if (shouldIncludeDisk(disk, IncludeType.UNUSED_READ_SSD)) {
                unusedDiskInfo.getUnusedReadSSD().addDisk(disk);
            } else if (shouldIncludeDisk(disk, IncludeType.UNUSED_WRITE_SSD)) {
                unusedDiskInfo.getUnusedWriteSSD().addDisk(disk);
            } else if (shouldIncludeDisk(disk, IncludeType.UNUSED_RW_SSD)) {
                unusedDiskInfo.getUnusedRWSSD().addDisk(disk);
            }

            // A second, independent chain, so a disk can also land in the meta or generic list.
            // Meta disks also go to the data list. Generic NVMe disks go only to the NVMe list,
            // and other generic disks go to both the generic and data lists.
            if (shouldIncludeDisk(disk, IncludeType.UNUSED_META_SSD)) {
                unusedDiskInfo.getUnusedMetaSSD().addDisk(disk);
                unusedDiskInfo.getUnusedDataSSD().addDisk(disk);
            } else if (shouldIncludeDisk(disk, IncludeType.UNUSED_GENERIC_SSD)) {
                if(disk.getDiskType().equals(Disk.TYPE_NVMe)) {
                    unusedDiskInfo.getUnusedNVMeSSD().addDisk(disk);
                } else {
                    unusedDiskInfo.getUnusedGenericSSD().addDisk(disk);
                    unusedDiskInfo.getUnusedDataSSD().addDisk(disk);
                }
            }
        }
        // Each exclusion group adds a count-only sentence to the HDD warning; the aliases go only
        // to the log.
        if(!disksWithHardErrors.isEmpty()){
            logger.error("The following disk(s) are skipped as they contain hard errors: {}", disksWithHardErrors.toString());
            StringBuilder warningMessage = unusedDiskInfo.getUnusedHDD().getWarning();
            warningMessage.append(" " + disksWithHardErrors.size() + " disk(s) are skipped as they contain hard errors. ");
        }

        if(!lockedDisks.isEmpty()){
            logger.error("The following disk(s) are skipped as they are locked: {}", lockedDisks.toString());
            StringBuilder warningMessage = unusedDiskInfo.getUnusedHDD().getWarning();
            warningMessage.append(" " + lockedDisks.size() + " disk(s) are skipped as they are locked. " +
                    "Please use Encryption page to unlock the disks. ");
        }

        if(!authKeyMismatchDisks.isEmpty()){
            logger.error("The following disk(s) are skipped as the authentication of the disks do not match: {}", authKeyMismatchDisks.toString());
            StringBuilder warningMessage = unusedDiskInfo.getUnusedHDD().getWarning();
            warningMessage.append(" " + authKeyMismatchDisks.size() + " disk(s) are skipped as they are not authorized."
                    + " Please do secure erase for these disks from Encryption page");
        }

        // Releases the native pool handles once every Disk has been built.
        for (DiskInfo info : diskInfoList) {
            ZFSPool zfsPool = info.getPool();
            if (zfsPool != null) {
                zfsPool.dispose();
            }
        }

        // For unknown appliances, a list with no recognised disks falls back to its unknown-disk
        // entries; see promoteUnknownApplianceDisks.
        promoteUnknownApplianceDisks(unusedDiskInfo.getUnusedHDD());
        promoteUnknownApplianceDisks(unusedDiskInfo.getUnusedReadSSD());
        promoteUnknownApplianceDisks(unusedDiskInfo.getUnusedWriteSSD());
        promoteUnknownApplianceDisks(unusedDiskInfo.getUnusedRWSSD());
        promoteUnknownApplianceDisks(unusedDiskInfo.getUnusedMetaSSD());
        promoteUnknownApplianceDisks(unusedDiskInfo.getUnusedGenericSSD());
        promoteUnknownApplianceDisks(unusedDiskInfo.getUnusedDataSSD());

        unusedDiskInfo.getUnusedHDD().sortDisks(SizeMode.LARGE_FIRST);
        unusedDiskInfo.getUnusedReadSSD().sortDisks(SizeMode.LARGE_FIRST);
        unusedDiskInfo.getUnusedWriteSSD().sortDisks(SizeMode.LARGE_FIRST);
        // Read-write SSDs are listed smallest first; every other list is listed largest first.
        unusedDiskInfo.getUnusedRWSSD().sortDisks(SizeMode.SMALL_FIRST);
        unusedDiskInfo.getUnusedMetaSSD().sortDisks(SizeMode.LARGE_FIRST);
        unusedDiskInfo.getUnusedGenericSSD().sortDisks(SizeMode.LARGE_FIRST);
        unusedDiskInfo.getUnusedDataSSD().sortDisks(SizeMode.LARGE_FIRST);
        unusedDiskInfo.getUnusedNVMeSSD().sortDisks(SizeMode.LARGE_FIRST);

        return unusedDiskInfo;
    }

    /**
     * Applies only on unknown appliances, and only when the known-disk list is empty and the
     * unknown list is not. For example, an empty HDD list with three unknown disks ends up with
     * those three. A list holding even one known disk is left alone.
     */
    private void promoteUnknownApplianceDisks(Appliance appliance) {
        if (!isKnownAppliance && appliance.getDiskList().size() == 0
                && appliance.getUnknownDiskList().size() > 0) {
            appliance.getDiskList().addAll(appliance.getUnknownDiskList());
        }
    }

    @Secured({"method#hardware/disk#read", "method#ha#read", "method#data#read"})
    public HashMap<String, Disk> getAllDiskMap(boolean includePool) {
        return getAllDiskMap(includePool, false);
    }

    @Secured({"method#hardware/disk#read", "method#ha#read", "method#data#read"})
    public HashMap<String, Disk> getAllDiskMap(boolean includePool, boolean includeSEDStatus) {
        final boolean includeTopo = isKnownAppliance;
        final boolean includeZebiLun = !isKnownAppliance;
        List<DiskInfo> diskInfoList = libdisk.getDisks(includeTopo, includePool, includeZebiLun, includeSEDStatus);
        HashMap<String, Disk> diskMap = new HashMap<>();
        for (DiskInfo info : diskInfoList) {
            Disk disk = new Disk(info);
            processDisk(disk);
            diskMap.put(disk.getAlias(), disk);
        }
        if (includePool) {
            for (DiskInfo info : diskInfoList) {
                ZFSPool zfsPool = info.getPool();
                if (zfsPool != null) {
                    zfsPool.dispose();
                }
            }
        }
        return diskMap;
    }

    @RemotingInclude
    @Secured({"method#hardware/disk#read", "method#ha#read", "method#replication#read", "method#main#read"})
    public Appliance getApplianceInfo() {
        Appliance appliance = new Appliance();
        appliance.setChassisModel(applianceModel.toUpperCase());
        appliance.setChassisRevision(applianceRevision.toUpperCase());
        appliance.setZebiGuid(zebiGuid);
        appliance.setHostId(hostId);
        appliance.setControllerNo(controllerNo);
        appliance.setHostName(systemInfoService.getLocalHostName());
        // there are machines with no chassis ID
        if (APPLIANCE_CHASSIS_ID == null) {
            appliance.setChassisId("");
        } else {
            appliance.setChassisId(APPLIANCE_CHASSIS_ID);
        }
        if(APPLIANCE_NODE_ID == null ) {
            appliance.setNodeId("");
        } else {
            appliance.setNodeId(APPLIANCE_NODE_ID);
        }
        return appliance;
    }

    @RemotingInclude
    @Secured({ "method#hardware/disk#read", "method#ha#read" })
    public String getApplianceChassisID(boolean local) {
        String chassisID;
        if (local) {
            chassisID = APPLIANCE_CHASSIS_ID;
        } else {
            if (haSupported()) {
                chassisID = haService.getApplianceInfo(HAService.PEER_NODE).getChassisId();
            } else {
                chassisID = "";
            }
        }
        return chassisID;
    }

    @RemotingInclude
    @Secured({ "method#hardware/disk#read", "method#ha#read" })
    public Pair<String, String> getAppliancesChassisIDs() {
        String peerChassisID;
        peerChassisID = getApplianceChassisID(HAService.PEER_NODE);
        return new Pair<>(APPLIANCE_CHASSIS_ID, peerChassisID);
    }

    @RemotingInclude
    @Secured("auth#")
    public boolean isHAAppliance() {
        if (applianceForceStandalone) {
            return false;
        }
        return (applianceModel.startsWith("HA") || applianceModel.startsWith("T") || applianceRevision.startsWith("C")
                || applianceRevision.startsWith("D") || applianceRevision.startsWith("E") || applianceRevision.startsWith("F"));
    }

    @Secured({ "method#hardware/disk#read", "method#ha#update" })
    public List<String> getQuorumDisks() {
        List<String> quorumList = new ArrayList<>();
        // The two fixed models at revision A1: head-chassis bays 0 to 3, with the head chassis
        // found by pool index. No count check is made.
        if ((applianceModel.equals("HA2000") || applianceModel.equals("HA2100"))
                && applianceRevision.equals("A1")) {
            final boolean includeTopo = true;
            final boolean includePool = true;
            // Pools are loaded here because getApplianceIndex needs them, which is why their
            // handles are released below.
            List<DiskInfo> diskInfoList = libdisk.getDisks(includeTopo, includePool);
            int applianceIndex = getApplianceIndex(diskInfoList);
            for (DiskInfo info : diskInfoList) {
                Disk disk = new Disk(info);
                if ((disk.getChassisIndex() == applianceIndex) && (disk.getBayIndex() >= 0) && (disk.getBayIndex() <= 3)) {
                    quorumList.add(disk.getAlias());
                }
            }
            for (DiskInfo info : diskInfoList) {
                ZFSPool zfsPool = info.getPool();
                if (zfsPool != null) {
                    zfsPool.dispose();
                }
            }
        } else if (isHAAppliance() && (applianceRevision.startsWith("A"))) {
            final boolean includeTopo = true;
            final boolean includePool = false;
            List<DiskInfo> diskInfoList = libdisk.getDisks(includeTopo, includePool);
            for (DiskInfo info : diskInfoList) {
                Disk disk = new Disk(info);
                if (disk.getChassisSerial().equals(applianceSes)
                        && (disk.getBayIndex() >= 0) && (disk.getBayIndex() <= 1)) {
                    quorumList.add(disk.getAlias());
                }
            }
        } else if (isHAAppliance() && (applianceRevision.startsWith("B")
                || applianceRevision.startsWith("C") || applianceRevision.startsWith("D"))) {
            final boolean includeTopo = true;
            final boolean includePool = false;
            List<DiskInfo> diskInfoList = libdisk.getDisks(includeTopo, includePool);
            for (DiskInfo info : diskInfoList) {
                Disk disk = new Disk(info);
                // There is no enclosure attached to head node in revision D.

                // Quorum disks ought to be the NVMe SSDs in revision D
                if ((!applianceRevision.startsWith("D") || disk.isNVMe())
                        && (disk.getChassisSerial().equals(applianceSes) || applianceRevision.startsWith("D"))
                        && (disk.getBayIndex() >= 0) && (disk.getBayIndex() <= 2)) {
                    quorumList.add(disk.getAlias());
                    logger.info("Found quorum disk " + disk.getAlias() + " bay = " + disk.getBayIndex()
                            + " diskChassis = " + disk.getChassisSerial() + " applianceSes = "
                            + applianceSes);
                }
            }
            int quorumSize = 3;
            // Exactly three are required. Two or four disks dump the disk list to the trace log
            // and fail.
            if (quorumList.size() != quorumSize) {
                traceDisks ("ForQuorum", diskInfoList);
                throw new ZebiException("Incorrect number of quorum disks detected. Check disks in bay 0, 1 and 2.");
            }
        } else if (isHAAppliance() && (applianceRevision.startsWith("E") || applianceRevision.startsWith("F"))) {
            final boolean includeTopo = true;
            final boolean includePool = false;
            List<DiskInfo> diskInfoList = libdisk.getDisks(includeTopo, includePool);
            for (DiskInfo info : diskInfoList) {
                Disk disk = new Disk(info);
                // Revisions E and F use head-chassis bays 1 to 3 instead of 0 to 2.
                if (disk.getChassisSerial().equals(applianceSes)
                    && (disk.getBayIndex() >= 1) && (disk.getBayIndex() <= 3)) {
                    quorumList.add(disk.getAlias());
                    logger.info("Found quorum disk " + disk.getAlias() + " bay = " + disk.getBayIndex() +
                                " diskChassis = " + disk.getChassisSerial() + " applianceSes = " + applianceSes);
                }
            }
            int quorumSize = 3;
            if (quorumList.size() != quorumSize) {
                traceDisks ("ForQuorum", diskInfoList);
                throw new ZebiException("Incorrect number of quorum disks detected. Check disks in bay 1, 2 and 3.");
            }
        } else if (!this.isKnownAppliance && !StringUtil.isEmpty(customQuorumDisk)) {
            final boolean includeTopo = false;
            final boolean includePool = false;
            final boolean includeZebiLun = true;
            List<DiskInfo> diskInfoList = libdisk.getDisks(includeTopo, includePool,
                    includeZebiLun);
            for (DiskInfo info : diskInfoList) {
                Disk disk = new Disk(info);
                if (!StringUtil.isEmpty(disk.getAlias())
                        && disk.getAlias().equalsIgnoreCase(this.customQuorumDisk)) {
                    quorumList.add(disk.getAlias());
                }
            }
        }
        return quorumList;
    }

    /**
     * Does nothing unless trace logging is on. It lists every disk, then the disks in bays 1 to 3.
     * All exceptions are swallowed, so tracing cannot replace the quorum error thrown right after
     * it.
     */
    private void traceDisks(String operation, List<DiskInfo> diskInfoList) {
        try {
            if (!logger.isTraceEnabled()) {
                return;
            }
            logger.info("Trace disks for {}, applianceSes:{}:", operation, applianceSes);
            for (DiskInfo diskInfo : diskInfoList) {
                Disk disk = new Disk(diskInfo);
                logger.info("  Disk bay:{}" + " alias:{}" + " chassis:{}" + " rev:{}", disk.getBayIndex(), disk.getAlias(),
                        disk.getChassisSerial(), disk.getDiskRevision());
            }
            for (DiskInfo diskInfo : diskInfoList) {
                Disk disk = new Disk(diskInfo);
                if ((disk.getBayIndex() >= 1) && (disk.getBayIndex() <= 3)) {
                    logger.info("  Quorum cadidate," + "  bay:{}" + " alias:{}" + " chassis:{}" + " rev:{}",
                            disk.getBayIndex(), disk.getAlias(), disk.getChassisSerial(), disk.getDiskRevision());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Two gates. The disk's type must have its flag bit set in includeFlags, then its usage must
     * match. A read-write-plus-meta SSD passes when either the read-write or the meta bit is set.
     * Generic and NVMe SSDs share the generic bit. Types not tested here pass the type gate.
     */
    protected boolean shouldIncludeDisk(Disk disk, int includeFlags) {
        // Check if this disk matches SSD/HDD filter bits.
        if (disk.getDiskType().equals(Disk.TYPE_READ_SSD) && (includeFlags & IncludeType.FLAG_READ_SSD) == 0) {
            return false;
        }
        if (disk.getDiskType().equals(Disk.TYPE_WRITE_SSD)
                && (includeFlags & IncludeType.FLAG_WRITE_SSD) == 0) {
            return false;
        }
        if (disk.getDiskType().equals(Disk.TYPE_RW_META_SSD) && (includeFlags & IncludeType.FLAG_RW_SSD) == 0
                && (includeFlags & IncludeType.FLAG_META_SSD) == 0) {
            return false;
        }
        if (disk.getDiskType().equals(Disk.TYPE_RW_SSD) && (includeFlags & IncludeType.FLAG_RW_SSD) == 0) {
            return false;
        }
        if (disk.getDiskType().equals(Disk.TYPE_META_SSD) && (includeFlags & IncludeType.FLAG_META_SSD) == 0) {
            return false;
        }
        if (disk.getDiskType().equals(Disk.TYPE_GENERIC_SSD)
                && (includeFlags & IncludeType.FLAG_GENERIC_SSD) == 0) {
            return false;
        }
        if(disk.getDiskType().equals(Disk.TYPE_NVMe) && (includeFlags & IncludeType.FLAG_GENERIC_SSD) == 0) {
            return false;
        }

        if (disk.getDiskType().equals(Disk.TYPE_HDD) && (includeFlags & IncludeType.FLAG_HDD) == 0) {
            return false;
        }
        // Check if this disk matches used/unused filter bit.
        if (!disk.getUseType().isEmpty() && (includeFlags & IncludeType.FLAG_USED) == 0) {
            return false;
        }
        if (disk.getUseType().isEmpty() && (includeFlags & IncludeType.FLAG_UNUSED) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Matches the peer's copy by device ID. Use type and pool are copied only when the local disk
     * lacks them, and either copy marks the disk remote. LED status and authorization support are
     * combined with OR. The peer's alias is kept in aliasPeer for peer-side calls such as LED
     * updates.
     */
    protected void processPeerDisk(Disk disk, HashMap<String, Disk> peerDiskMap) {
        if (peerDiskMap != null) {
            Disk peerDisk = peerDiskMap.get(disk.getDeviceId());
            if (peerDisk != null) {
                if (disk.getUseType().isEmpty() && !peerDisk.getUseType().isEmpty()) {
                    disk.setUseType(peerDisk.getUseType());
                    disk.setRemote(true);
                }
                if (disk.getPool() == null && peerDisk.getPool() != null) {
                    disk.setPool(peerDisk.getPool());
                    disk.setRemote(true);
                }
                if (disk.isLedStatus() || peerDisk.isLedStatus()) {
                    disk.setLedStatus(true);
                }
                if (!disk.isAuthorizationSupported() && peerDisk.isAuthorizationSupported()) {
                    disk.setAuthorizationSupported(true);
                }
                disk.setAliasPeer(peerDisk.getAlias());
            }
        }
    }

    /**
     * Sets the disk type, then the bay. Type comes from the first model regex match, is then
     * overridden by the size match on unknown appliances, and finally by NVMe, which wins over
     * both. The bay is resolved only while it is still -1: first from disktopo by alias, then, for
     * non-HDD disks, from ssdtopo by target number.
     */
    protected void processDisk(Disk disk) {
        if (ssdModelList != null) {
            String model = disk.getProduct();
            for (Disk info : ssdModelList) {
                String regex = info.getProduct();
                // String.matches needs the whole product string to match, so patterns must cover
                // the full name.
                if (model.matches(regex)) {
                    disk.setDiskType(info.getDiskType());
                    break;
                }
            }
        }
        // Tag generic SSDs by there size, this is only applied to unknown
        // appliances. SSD size of unknown appliance should be defined in build configuration.
        if (!isKnownAppliance) {
            if (disk.getSize() == metaSsdSizeForUnknownAppliance) {
                disk.setDiskType(Disk.TYPE_RW_META_SSD);
            } else if (disk.getSize() == genericSsdSizeForUnknownAppliance) {
                disk.setDiskType(Disk.TYPE_GENERIC_SSD);
            }
        }
        if (disk.isNVMe()) {
            disk.setDiskType(Disk.TYPE_NVMe);
        }
        if (disk.getBayIndex() == -1 && diskTopoMap != null) {
            String name = disk.getAlias();
            Disk location = diskTopoMap.get(name);
            if (location != null) {
                disk.setBayIndex(location.getBayIndex());
                // A disktopo match ends processing, so the SSD topology lookup never overrides it.
                return;
            }
        }
        if (disk.getBayIndex() == -1 && ssdTopoMap != null && (!disk.getDiskType().equals(Disk.TYPE_HDD))) {
            String name = disk.getAlias();
            // Splitting on 't' and 'd' isolates the target number; an alias "c0t5d0" gives ["c0",
            // "5", "0"], target "5", and the key "model,revision,5" from the injected model and
            // revision.
            String[] split = name.split("[td]");
            if (split.length >= 2) {
                String target = split[1];
                Disk location = ssdTopoMap.get(applianceModel + "," + applianceRevision + "," + target);
                if (location == null) {
                    logger.warn("Location of SSD {} could not be detected with key {}", name,
                            applianceModel + "," + applianceRevision + "," + target);
                    return;
                }
                disk.setBayIndex(location.getBayIndex());
                disk.setDiskIndex(location.getDiskIndex());
                disk.setChassisSerial(location.getChassisSerial());
            }
        }
    }

    /**
     * Builds ssdModelList from the element children of the first "models" element. Each child
     * gives a product-name regex, a vendor and a type from its bias attribute. A missing file
     * leaves an empty list. A parse error keeps the entries read so far.
     */
    protected void parseSSDModelXml() {
        ssdModelList = new ArrayList<>();
        String fullPath = applianceProfilePath + "/ssdmodel.xml";
        File file = new File(fullPath);
        if (!file.exists()) {
            logger.error("Cannot access ssd model xml file {}.", fullPath);
            return;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Disables external general and parameter entities for the profile parse.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            doc.getDocumentElement().normalize();
            logger.debug("Root element {}", doc.getDocumentElement().getNodeName());
            Node disksNode = doc.getElementsByTagName("models").item(0);
            NodeList diskNodeList = disksNode.getChildNodes();
            for (int s = 0; s < diskNodeList.getLength(); s++) {
                Node diskNode = diskNodeList.item(s);
                if (diskNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element diskElement = (Element) diskNode;
                    String model = diskElement.getAttribute("name");
                    String vendor = diskElement.getAttribute("vendor");
                    String bias = diskElement.getAttribute("bias");
                    logger.debug("Model:{} Bias:{}", model, bias);
                    Disk disk = new Disk();
                    disk.setProduct(model);
                    disk.setVendor(vendor);
                    // read, write, rw, meta and rw+meta map to their SSD types; any other or
                    // missing bias becomes a generic SSD.
                    if (bias.equals("read")) {
                        disk.setDiskType(Disk.TYPE_READ_SSD);
                    } else if (bias.equals("write")) {
                        disk.setDiskType(Disk.TYPE_WRITE_SSD);
                    } else if (bias.equals("rw")) {
                        disk.setDiskType(Disk.TYPE_RW_SSD);
                    } else if (bias.equals("meta")) {
                        disk.setDiskType(Disk.TYPE_META_SSD);
                    } else if (bias.equals("rw+meta")) {
                        disk.setDiskType(Disk.TYPE_RW_META_SSD);
                    } else {
                        disk.setDiskType(Disk.TYPE_GENERIC_SSD);
                    }
                    ssdModelList.add(disk);
                }
            }
        } catch (Exception e) {
            logger.error("Unable to parse ssd profile file " + fullPath, e);
        }
    }

    /**
     * Reads a fixed path, not the profile directory. Each child of "disks" maps the alias in "id"
     * to the bay in "no". A non-numeric bay ends the parse, keeping the earlier entries.
     */
    protected void parseDiskTopoXml() {
        diskTopoMap = new HashMap<>();
        String fullPath = "/etc/zebi/conf/disktopo.xml";
        File file = new File(fullPath);
        if (!file.exists()) {
            logger.info("Cannot access disk topo xml file " + fullPath);
            return;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            doc.getDocumentElement().normalize();
            logger.debug("Root element " + doc.getDocumentElement().getNodeName());
            Node disksNode = doc.getElementsByTagName("disks").item(0);
            NodeList diskNodeList = disksNode.getChildNodes();
            for (int s = 0; s < diskNodeList.getLength(); s++) {
                Node diskNode = diskNodeList.item(s);
                if (diskNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element diskElement = (Element) diskNode;
                    String index = diskElement.getAttribute("no");
                    String alias = diskElement.getAttribute("id");
                    logger.debug("index : " + index + " Name : " + alias);
                    Disk disk = new Disk();
                    disk.setAlias(alias);
                    disk.setBayIndex(Integer.parseInt(index));
                    diskTopoMap.put(alias, disk);
                }
            }
        } catch (Exception e) {
            logger.error("Unable to parse appliance profile file " + fullPath, e);
        }
    }

    /**
     * Walks appliances, then chassis elements, then disk elements, keying each disk by chassis id,
     * revision and target index. An unparsable bay becomes -1 and an unparsable disk index becomes
     * 0. Every entry is stamped with the head chassis serial, so matched SSDs report as sitting in
     * the head chassis.
     */
    protected void parseSSDTopoXml() {
        ssdTopoMap = new HashMap<>();
        String fullPath = applianceProfilePath + "/ssdtopo.xml";
        File file = new File(fullPath);
        if (!file.exists()) {
            logger.error("Cannot access ssd topo xml file {}.", fullPath);
            return;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            doc.getDocumentElement().normalize();
            logger.debug("Root element {}", doc.getDocumentElement().getNodeName());
            Node appliancesNode = doc.getElementsByTagName("appliances").item(0);
            NodeList chassisNodeList = appliancesNode.getChildNodes();
            for (int s = 0; s < chassisNodeList.getLength(); s++) {
                Node chassisNode = chassisNodeList.item(s);
                if (chassisNode.getNodeType() != Node.ELEMENT_NODE) {
                    logger.debug("chassis node is not element node");
                } else {
                    Element chassisElement = (Element) chassisNode;
                    String chassisId = chassisElement.getAttribute("id");
                    String chassisRev = chassisElement.getAttribute("rev");
                    logger.debug("Chassis Id: {}", chassisId);
                    logger.debug("Chassis Rev: {}", chassisRev);
                    NodeList diskNodeList = chassisNode.getChildNodes();
                    for (int n = 0; n < diskNodeList.getLength(); n++) {
                        Node diskNode = diskNodeList.item(n);
                        if (diskNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element diskElement = (Element) diskNode;
                            String target = diskElement.getAttribute("index");
                            String strBay = diskElement.getAttribute("bay");
                            int bayId = -1;
                            try {
                                bayId = Integer.parseInt(strBay);
                            } catch (Exception e) {
                                logger.debug("bay index {} is invalid.", strBay);
                            }
                            int diskId = 0;
                            String strDisk = diskElement.getAttribute("disk");
                            try {
                                diskId = Integer.parseInt(strDisk);
                            } catch (Exception e) {
                                logger.debug("disk index {} is invalid.", strDisk);
                            }
                            Disk disk = new Disk();
                            disk.setChassisId(chassisId);
                            disk.setBayIndex(bayId);
                            disk.setDiskIndex(diskId);
                            disk.setChassisSerial(applianceSes.trim());
                            ssdTopoMap.put(chassisId + "," + chassisRev + "," + target, disk);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unable to parse ssd topo file " + fullPath, e);
        }
    }

    @Secured("auth#")
    public void partitionRWDisk(String diskAlias) {
        // 10737418240 equals 10 × 1024³, handed to the script along with the alias.
        long slogSize = 10737418240L;
        commandExecutor.executeCBCommand("createEFISlices " + diskAlias + " " + slogSize, "diskutil.sh");
    }

    @Secured("auth#")
    public String getNodeKeys() {
        // Straight pass-through to the HA script. The same applies to the two key methods below,
        // which add the alias to the command string.
        return commandExecutor.executeCBCommandString("getNodeKeys", "ha.sh");
    }

    @Secured("auth#")
    public String getDiskSCSI3Keys(String diskAlias) {
        return commandExecutor.executeCBCommandString("getDiskSCSI3Keys " + diskAlias, "ha.sh");
    }

    @Secured("auth#")
    public String scrubDiskSCSI3Keys(String diskAlias) {
        return commandExecutor.executeCBCommandString("scrubDiskSCSI3Keys " + diskAlias, "ha.sh");
    }

    @RemotingInclude
    @Secured("method#hardware/disk#update")
    public void updateDiskLEDStatus(Disk disk, boolean blinkLED) {
        clearApplianceCache();
        if (disk.isNVMe()){
            haService.updateNVMeDiskLEDStatus(HAService.LOCAL_NODE, disk.getAlias(), blinkLED);
            if (haSupported()) {
                try {
                    haService.updateNVMeDiskLEDStatus(HAService.PEER_NODE, disk.getAliasPeer(), blinkLED);
                } catch (Exception e) {
                    logger.error("Failed to update disk LED status in the peer node.", e);
                }
            }
        } else {
            haService.updateDiskLEDStatus(HAService.LOCAL_NODE, disk.getAlias(), blinkLED);
            if (haSupported()) {
                try {
                    haService.updateDiskLEDStatus(HAService.PEER_NODE, disk.getAliasPeer(), blinkLED);
                } catch (Exception e) {
                    logger.error("Failed to update disk LED status in the peer node.", e);
                }
            }
        }
    }

    /**
     * Get the list of all the appliance disks along with the expansion jbod disks
     *
     * @return Collection of Disk objects
     */
    public List<Disk> getArrayDisks() {
        List<Disk> disksFound = new ArrayList<>();
        try {
            Appliance appliance;
            // The ALL flags with the cache source, so a cached view of any age may be used. Any
            // failure is rethrown as a resource-not-found error.
            appliance = getApplianceDisks(IncludeType.ALL);
            disksFound = getAllDisksFromAppliance(appliance);
            return disksFound;
        } catch (Exception ex) {
            throw new ZebiException("Error enumerating disks." + ex.getMessage(), ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
        }
    }

    /**
     * Fills the static index-to-model map with the head chassis first, then each JBOD's updated
     * model. A JBOD sharing the head's index overwrites it.
     */
    private void populateChassisModelMap() {
        Appliance appliance = getApplianceDisks(IncludeType.ALL);
        chassisModelMap.put(appliance.getChassisIndex(), appliance.getChassisModel());
        for (JBOD jbod : appliance.getJbodList()) {
            chassisModelMap.put(jbod.getChassisIndex(), jbod.getUpdatedChassisModel());
        }
    }

    public static String getChassisModelByIndex(int chassisIndex) {
        // Returns null for an index that populateChassisModelMap never saw.
        return chassisModelMap.get(chassisIndex);
    }

    /**
     * Arrange disks by chassis index
     *
     * @param diskList List of disks
     * @return Map of Chassis Index to relevant disk
     */
    public static Map<Integer, List<Disk>> arrangeDisksByChassis(List<Disk> diskList) {
        Map<Integer, List<Disk>> chassisToDisksMap = new HashMap<Integer, List<Disk>>();
        for (Disk disk : diskList) {
            Integer chassisIndex = disk.getChassisIndex();
            if (chassisToDisksMap.keySet().contains(chassisIndex)) {
                List<Disk> list = chassisToDisksMap.get(chassisIndex);
                list.add(disk);
            } else {
                List<Disk> list = new ArrayList<Disk>();
                list.add(disk);
                chassisToDisksMap.put(chassisIndex, list);
            }
        }
        return chassisToDisksMap;
    }


    @RemotingInclude
    @Secured({"method#hardware/disk#read", "method#hardware/disk#write"})
    public boolean isEncryptionModuleInitialized() {
        return libDiskEncryption.isAuthorizationInitialized();
    }

    @RemotingInclude
    @Secured({"method#hardware/disk#read", "method#hardware/disk#write"})
    public DiskEncryptionStatus getDiskEncryptionStatus(String diskName) {
        if (!isEncryptionModuleInitialized()) {
            logger.error("Disk Encryption status couldn't be retrieved as Authorization is not initialized");
            throw new ZebiException("Disk Encryption status couldn't be retrieved as Authorization is not initialized");
        }

        DiskAuthorizationStatus diskAuthorizationStatus = libDiskEncryption.getDiskAuthorizationStatus(diskName);
        if (diskAuthorizationStatus == null) {
            return null;
        }
        return new DiskEncryptionStatus(diskAuthorizationStatus);
    }

    @RemotingInclude
    @Secured({"method#hardware/disk#read", "method#hardware/disk#write"})
    public List<String> enableAuthorization() {
        try {
            if (!isEncryptionModuleInitialized()) {
                logger.error("Couldn't enable Authorization as Authorization is not initialized");
                throw new ZebiException("Couldn't enable Authorization as Authorization is not initialized");
            }

            logger.info("Authorization enabled on encrypted drives.");
            DiskAuthorizationEnableStatus diskAuthorizationEnableStatus =  libDiskEncryption.enableAuthorization();

            logger.info("Newly enable disks count ::" + diskAuthorizationEnableStatus.getNewlyEnabledDisksList().size());
            if (diskAuthorizationEnableStatus.getNewlyEnabledDisksList().size() > 0) {
                //synchronize CCR after authorization updated
                ccrService.syncSystemResource(CCRService.SYSTEM_RESOURCE.DISK_ENCRYPT_KEY);
                logger.info(" Syncronization of all system resources is successfully done.");
            }
            return diskAuthorizationEnableStatus.getFailedDisksList();
        } finally {
            refreshEncryptionStatusCacheFileHA();
        }
    }

    @RemotingInclude
    @Secured({"method#hardware/disk#read", "method#hardware/disk#write"})
    public List<String> enableAuthorization(ArrayList<String> inputDisks) {
        try {
            if (!isEncryptionModuleInitialized()) {
                logger.error("Authorization Keys couldn't be changed as Authorization is not initialized");
                throw new ZebiException("Authorization Keys couldn't be changed as Authorization is not initialized");
            }

            logger.info("Authorization enabled on encrypted drives.");
            DiskAuthorizationEnableStatus diskAuthorizationEnableStatus = libDiskEncryption.enableAuthorization(inputDisks.toArray(new String[inputDisks.size()]));

            if (diskAuthorizationEnableStatus.getNewlyEnabledDisksList().size() > 0) {
                ccrService.syncSystemResource(CCRService.SYSTEM_RESOURCE.DISK_ENCRYPT_KEY);
            }
            return diskAuthorizationEnableStatus.getFailedDisksList();
        } finally {
            refreshEncryptionStatusCacheFileHA();
        }
    }

    @RemotingInclude
    @Secured({"method#hardware/disk#read", "method#hardware/disk#write"})
    public List<String> disableAuthorization() {
        try {
            if (!isEncryptionModuleInitialized()) {
                logger.error("Couldn't disable Authorization as Authorization is not initialized");
                throw new ZebiException("Couldn't disable Authorization as Authorization is not initialized");
            }

            ArrayList<String> disableAuthorizationFailedDisks = libDiskEncryption.disableAuthorization();
            logger.info("Authorization disabled on encrypted drives.");
            return disableAuthorizationFailedDisks;
        } finally {
            refreshEncryptionStatusCacheFileHA();
        }

    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public boolean changeAuthorizationKeys() {
        if (!isSEDPresent()) {
            logger.info("Authorization Keys couldn't be changed as the no SED Drive is available.");
            throw new ZebiException("Authorization Keys couldn't be changed as the no SED Drive is available.");
        }
        if (!isEncryptionModuleInitialized()) {
            logger.error("Authorization Keys couldn't be changed as Authorization is not initialized");
            throw new ZebiException("Authorization Keys couldn't be changed as Authorization is not initialized");
        }
        return libDiskEncryption.changeAuthorizationKeys();
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public String getCheckSumOfUploadedKeyFile(String fileName) {
        // Check if there is no malicious userinput in the filename.
        FileUtil.validateFileName(fileName);
        // The name is validated before being joined to the upload directory.
        File f = new File(fileUploadTempLocation + "/" + fileName);
        if (!f.exists()) {
            throw new ZebiException("File name is invalid.");
        }
        byte[] bytes = FileUtil.getBytesFromSmallFile(f);
        return DigestUtils.md5Hex(bytes);
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public boolean updateEncryptionKeyFromFile(String fileName, String passcode) {
        // check if there is no malicious userinput in the filename
        FileUtil.validateFileName(fileName);
        File f = new File(fileUploadTempLocation + "/" + fileName);
        if (!f.exists()) {
            throw new ZebiException("File name is invalid.");
        }
        byte[] bytes = FileUtil.getBytesFromSmallFile(f);
        boolean result = updateKey(bytes, passcode);
        f.delete();

        return result;
    }


    /**
     * getEncryptionKeyDescriptionFromFile   Returns hashmap with meta-data for encryption key file name.
     *
     * @param   fileName  Name of uploaded encryption key file
     * @return  Name/value pairs with key file meta-data; "valid" is false if unable to determine values.
     */
    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public Map<String, String> getEncryptionKeyDescriptionFromFile(String fileName) {
        Boolean valid = false;
        Map<String, String> validation = new HashMap<String, String>();
        try {
            String[]     fnameItems      = fileName.split("_");
            String       fnArrayMgtHostName  = "";
            String       fnArrayMgtAddr  = "";
            String       fnTimeRaw  = "";
            String       fnTimeFmt  = "";
            String       fnDateFmt  = "";

           if ((null == fnameItems) || (0 == fnameItems.length)) { }       // Do nothing - requires at least three items

            // Determine fileName format
            else if ((5 <= fnameItems.length) && (MASTERKEY_FILENAME_VERSION_E2.contentEquals(fnameItems[0]))) {
                /*
                 * Version 2 or later fileName format:
                 *   :-name  date time address     :-file
                 *   e2_array-01_2012-01-18T19-42-17_203-0-113-10_encryption-master-key.bin
                */
                try {
                    fnArrayMgtHostName = fnameItems[1];
                    fnTimeRaw = fnameItems[2];
                    // Dashes become dots, undoing the replacement processMasterKeyDownload makes
                    // when building the name.
                    fnArrayMgtAddr = fnameItems[3]; fnArrayMgtAddr = fnArrayMgtAddr.replace("-", ".");
                    DateFormat timeFmt = new SimpleDateFormat(MASTERKEY_FILETIME_FMT);
                    // Uses the same pattern as the writer. A parse failure leaves valid false, but
                    // the raw time, address and array name captured before the failure are still
                    // returned.
                    Date keyFileTime = timeFmt.parse(fnTimeRaw);
                    fnDateFmt = new SimpleDateFormat("yyyy-MM-dd").format(keyFileTime);
                    fnTimeFmt = new SimpleDateFormat("HH:mm:ss").format(keyFileTime);
                    valid=true;
                } catch (ParseException ex) {
                    logger.error("Unexpected error parsing file time for encryption key file", ex);
                }
            } else if ((fnameItems.length == 3)) {
                fnArrayMgtHostName = fnameItems[0];
                valid=true;
            } // Else something bogus about fileName format
            // Blank values are left out, so callers must treat every key except "valid" as
            // optional.
            if (!StringUtil.isWhite(fnTimeRaw)) validation.put("keyDateTimeRaw", fnTimeRaw);
            if (!StringUtil.isWhite(fnTimeFmt)) validation.put("keyTime", fnTimeFmt);
            if (!StringUtil.isWhite(fnDateFmt)) validation.put("keyDate", fnDateFmt);
            if (!StringUtil.isWhite(fnArrayMgtAddr)) validation.put("netAddress", fnArrayMgtAddr);
            if (!StringUtil.isWhite(fnArrayMgtHostName)) validation.put("arrayName", fnArrayMgtHostName);
        } catch (Exception ex) {
            logger.error("Unexpected error validating the key file name", ex);
        }
        validation.put("valid", valid.toString());
        return validation;
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public Map<String, String> processMasterKeyDownload(String passcode) {
        try {
            MasterKey mk = getMasterKeyWithChecksum(passcode);
            byte[] masterKey = mk.getMasterKey();

            String arrayMgmtHostName = clusterService.getArrayManagementHostName();
            // Underscores in the host name become dashes so the file name splits back into exactly
            // five parts; host and address are each cut to 30 characters.
            arrayMgmtHostName = arrayMgmtHostName.replace("_", "-"); arrayMgmtHostName= StringUtil.truncate(arrayMgmtHostName,30);
            String arrayMgmtAddress  = clusterService.getArrayManagementAddress();
            arrayMgmtAddress  = arrayMgmtAddress.replace(".", "-"); arrayMgmtAddress = StringUtil.truncate(arrayMgmtAddress, 30);
            Date   currentTime  = new Date();
            SimpleDateFormat newDateFormat = new SimpleDateFormat(MASTERKEY_FILETIME_FMT);
            String keyfileTime  =  newDateFormat.format(currentTime);

           String encMasterKeyFilename = String.format("%s_%s_%s_%s_%s",
                   MASTERKEY_FILENAME_VERSION_E2, arrayMgmtHostName, keyfileTime, arrayMgmtAddress, ENCRYPTION_MASTER_KEY);
            File f = new File(fileUploadTempLocation + "/" + encMasterKeyFilename);
            FileUtil.storeBytesIntoFile(masterKey, f);
            // The file name itself is the token, matching the token in the returned URL.
            createDownloadToken(encMasterKeyFilename, f.getAbsolutePath());
            Map<String, String> result = new HashMap<String, String>();
            result.put("md5sum", DigestUtils.md5Hex(masterKey));
            result.put("downloadURL", "/zebi/apps/filedownload?token=" + encMasterKeyFilename);
            return result;
        } catch (Exception e) {
            logger.error("Unable to process master key download.", e);
            throw new ZebiException("Unable to process master key download.");
        }
    }

    /**
     * Inserts a mapping only when the token is not already mapped, so a repeated name within the
     * same second keeps the first path.
     */
    private void createDownloadToken(String token, String filePath) {
        String downloadPath = downloadInfoDao.getDownloadPathFromToken(token);
        if (StringUtil.isEmpty(downloadPath)) {
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setDownloadToken(token);
            downloadInfo.setReportPath(filePath);
            downloadInfoDao.insert(downloadInfo);
        }
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public boolean updateMasterKey(MasterKey masterKey, String passcode) {
        byte[] masterKeyBytes = masterKey.getMasterKey();
        long checksum = getChecksum(masterKeyBytes);
        if (masterKey.getChecksum() != checksum) {
            logger.error("Checksum not matching for the key.");
            throw new ZebiException("Master Key Data may be corrupted. Checksum not matching for the key.");
        }

        return updateKey(masterKeyBytes, passcode);
    }

    /**
     * CRC32 over the whole array. The result uses only the low 32 bits of the long, so it always
     * falls between 0 and 4294967295.
     */
    private long getChecksum(byte[] masterKey) {
        Checksum crc32 = new CRC32();
        crc32.update(masterKey, 0, masterKey.length);
        return crc32.getValue();
    }

    @Deprecated
    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public boolean updateMasterKey(byte[] masterKey, String passcode) {
        if (!isMasterKeyValid(masterKey, passcode)) {
            logger.info("Master Key is invalid, can't be imported. ");
            throw new ZebiException("Master Key is invalid, can't be imported. ");
        }
        if (!isSEDPresent()) {
            logger.info("Master Key couldn't be imported as no SED is present.");
            throw new ZebiException("Master Key couldn't be imported as no SED is present.");
        }
        if (!isEncryptionModuleInitialized()) {
            logger.error("Master Key couldn't be imported as Authorization is not initialized");
            throw new ZebiException("Master Key couldn't be imported as Authorization is not initialized");
        }

        if (!haSupported()) {
            logger.error("Master Key couldn't be imported as HA is not supported");
            throw new ZebiException("Master Key couldn't be imported as HA is not supported");
        }
        return libDiskEncryption.updateMasterKey(masterKey, passcode);
    }

    private boolean isMasterKeyValid(byte[] masterKey, String passcode) {
        return libDiskEncryption.isMasterKeyValid(masterKey, passcode);
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public MasterKey getMasterKeyWithChecksum(String passcode) {
        if (!isEncryptionModuleInitialized()) {
            logger.error("Master Key couldn't be exported as Authorization is not initialized");
            throw new ZebiException("Master Key couldn't be exported as Authorization is not initialized");
        }
        byte[] masterKey = libDiskEncryption.getMasterKey(passcode);
        if (masterKey == null) {
            throw new ZebiException("Master Key couldn't be retrieved");
        }
        long checksum = getChecksum(masterKey);
        return new MasterKey(masterKey, checksum);
    }

    @Deprecated
    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public byte[] getMasterKey(String passcode) {
        if (!isSEDPresent()) {
            logger.info("Master Key couldn't be exported as no SED is present.");
            throw new ZebiException("Master Key couldn't be exported as no SED is present.");
        }
        if (!isEncryptionModuleInitialized()) {
            logger.error("Master Key couldn't be exported as Authorization is not initialized");
            throw new ZebiException("Master Key couldn't be exported as Authorization is not initialized");
        }
        return libDiskEncryption.getMasterKey(passcode);
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public void secureErase() {
        if (!isEncryptionModuleInitialized()) {
            logger.error("Couldn't erase disks as Authorization is not initialized");
            throw new ZebiException("Couldn't erase disks as Authorization is not initialized");
        }
        // the encrypted drives that no pool uses, erased as the bulk overload erases the named ones
        List<String> sedDisks = new ArrayList<String>();
        // The SED-only view with skipUsedDisks set, read through the cache source, so a cached
        // view of any age may choose which disks get erased.
        for (Disk disk : getAllDisksFromAppliance(getApplianceSEDDisks(IncludeType.ALL, true))) {
            sedDisks.add(disk.getAlias());
        }
        secureErase(sedDisks.toArray(new String[sedDisks.size()]));
    }

    // Thread task creator
    private Map<String, ArrayList<String>> executeTasks(String[] inputDisksArray) {
        StopWatch timer = new StopWatch();
        timer.start();
        // Create a custom ThreadPoolExecutor
        int maximumPoolSize = 1;
        // One worker with room for 100 queued tasks; shutdownNow in the finally block stops it on
        // every path.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));
        try{
        int numberOfDisks = inputDisksArray.length;
        int packSize  = numberOfDisks/maximumPoolSize;
        // Ensuring that for smaller size of number of inputDisks, we always get a list of at least 1.
        packSize = (packSize == 0)? 1 : packSize;
        List<Callable<Map<String, ArrayList<String>>>> tasks = new ArrayList<Callable<Map<String, ArrayList<String>>>>();

        // Ideally we should chunk same number of disks, in this code section and distribute it among the threads.
        int disksInPack=0;
         List<String> disks = new ArrayList<String>();
         for (String disk: inputDisksArray){
           disks.add(disk);
             if(++disksInPack == packSize){
                 // calling the secure erase function for packSize(no of disks)
                 tasks.add(createDiskEraseTask(disks.toArray(new String[disks.size()])));
                 disks.clear();
                 disksInPack = 0;
             }
        }
        // Puts the remainder in its own pack when the disk count is not a multiple of packSize.
        if (!disks.isEmpty()){
            tasks.add(createDiskEraseTask(disks.toArray(new String[disks.size()])));
            disks.clear();
        }

        // Map for storing the disks failed
        Map<String, ArrayList<String>> finalMap = new HashMap<String, ArrayList<String>>();
        // The three reason keys are created up front so each task's results can be appended
        // without null checks.
        finalMap.put(DISK_ASSOCIATED_WITH_POOL,  new ArrayList<String>());
        finalMap.put(SECURE_ERASE_FAILED,  new ArrayList<String>());
        finalMap.put(NON_SED_DISKS,  new ArrayList<String>());
        try {
            List<Future<Map<String, ArrayList<String>>>> futures = threadPoolExecutor.invokeAll(tasks);
            for (Future<Map<String, ArrayList<String>>> future: futures){
                try {
                    Map<String, ArrayList<String>> map = future.get();
                    if(map != null && !map.isEmpty()){
                        for(String key: map.keySet()){
                            finalMap.get(key).addAll(map.get(key));
                        }
                    }
                } catch (ExecutionException e) {
                    logger.error("Failed to Erase some drives.");
                }
            }
        } catch (InterruptedException e) {
            throw new ZebiException("Secure Erase failed.");
        }
        timer.stop();
        logger.info("Total Time Taken to erase drives(milliseconds): " +timer.getTime());
        return finalMap;
    } finally {
            threadPoolExecutor.shutdownNow();
        }
}

    // To create a task for given set of disks
    private Callable<Map<String, ArrayList<String>>> createDiskEraseTask(final String[] inputDisksArray) {
            return new Callable<Map<String, ArrayList<String>>>() {
                @Override
                public Map<String, ArrayList<String>> call() throws Exception {
                    try{
                    return libDiskEncryption.secureErase(inputDisksArray);
                    } catch (Exception e) {
                        logger.error("Error in Erasing of Disks: '{}'", Arrays.asList(inputDisksArray).toString());
                        return Collections.singletonMap(SECURE_ERASE_FAILED, new ArrayList<String>(Arrays.asList(inputDisksArray)));
                    }
                }
            };
        }

    // For bulk Selected Disks
    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public void secureErase(String[] disks) {

        try {
            if (!isEncryptionModuleInitialized()) {
                logger.error("Couldn't erase disks as Authorization is not initialized");
                throw new ZebiException("Couldn't erase disks as Authorization is not initialized");
            }
            /*
             * Segregate disks into different packs to be run in different threads.
             * The thread pool size is kept fixed to 1 for now.
             */
            Map<String, ArrayList<String>> failedDisksMap = executeTasks(disks);

         // Extracting all failled disks.
            ArrayList<String> allFailedDisks = new ArrayList<String>();
            StringBuilder message = new StringBuilder();
            for(String failedReason : failedDisksMap.keySet()) {
                ArrayList<String> failedDisks = failedDisksMap.get(failedReason);
                allFailedDisks.addAll(failedDisks);
                if(failedDisks.isEmpty()) continue;
                message.append(failedReason).append(failedDisks.toString()).append(". ");
            }

            if (!allFailedDisks.isEmpty()) {
                logger.info("All encrypted drives erased except following: {}", allFailedDisks.toString());
                throw new ZebiException("The Secure Erase operation failed for some or all disks. "+ message.toString());
            }
            logger.info("All encrypted drives erased.");

        } finally {
            refreshEncryptionStatusCacheFileHA();
        }
    }

    @RemotingInclude
    @Secured({ "method#hardware/disk#read", "method#hardware/disk#write", "method#main#read" })
    public boolean isSEDPresent() {
        Appliance appliance = getApplianceSEDDisks(IncludeType.ALL, false);
        List<Disk> diskList = getAllDisksFromAppliance(appliance);
        return !diskList.isEmpty();
    }

    /**
     * Get a list of disks from a given appliance
     *
     * @param appliance : Appliance to fetch the list from
     * @return List of disks from the appliance
     */
    public List<Disk> getAllDisksFromAppliance(Appliance appliance) {
        List<Disk> diskList= new ArrayList<>();
        if(appliance != null) {
            List<Disk> tempDiskList= appliance.getDiskList();
            if(tempDiskList != null) {
                diskList.addAll(tempDiskList);
            }
            tempDiskList= appliance.getUnknownDiskList();
            if(tempDiskList != null) {
                diskList.addAll(tempDiskList);
            }
            List<JBOD> jbodList = appliance.getJbodList();
            if(jbodList !=null) {
                for(JBOD jbod : jbodList) {
                    List<Disk> tempJbodDiskList = jbod.getDiskList();
                    if(tempJbodDiskList != null) {
                        diskList.addAll(tempJbodDiskList);
                    }
                }
            }
        }
        return diskList;
    }

    @RemotingInclude
    @Secured({ "method#hardware/disk#read", "method#hardware/disk#write" })
    public boolean isMixedDisksLot() {
        // Straight pass-through to the encryption library.
        return libDiskEncryption.isMixedLot();
    }


    @Secured({"method#hardware/disk#read", "method#hardware/disk#write"})
    public void refreshEncryptionStatusCacheFileHA() {
        refreshEncryptionStatusCacheFile();
        if (haSupported()) {
            haService.refreshEncryptionStatusCacheFile(false);
        }
    }


    @Secured({"method#hardware/disk#read", "method#hardware/disk#write"})
    public void refreshEncryptionStatusCacheFile() {
        // Refreshes only when the status file already exists, but logs the refresh either way.
        if (FileUtil.isFile(ENCRYPTION_STATUS_CACHE_FILE_PATH)) {
            libDiskEncryption.refreshEncryptionStatusCacheFile();
        }
        logger.info("Encryption status file refreshed.");
    }

    /**
     * The head summary covers known and unknown disks; each JBOD gets a summary of its own disks
     * only.
     */
    public void populateStorageInfo(Appliance appliance) {
        List<Disk> diskList = new ArrayList<>();
        diskList.addAll(appliance.getDiskList());
        diskList.addAll(appliance.getUnknownDiskList());
        appliance.setStorageInfo(getStorageInfo(diskList));
        for (JBOD jbod : appliance.getJbodList()) {
            diskList = jbod.getDiskList();
            jbod.setStorageInfo(getStorageInfo(diskList));
        }
    }

    /**
     * Counts disks by size text with spaces removed, in separate tallies for HDD, NVMe and every
     * other type (counted as SSD). Two "4 TB" HDDs and one "800 GB" SSD give "2 x 4TB HDD, 1 x
     * 800GB SSD". Groups always appear as HDD, then SSD, then NVMe, but sizes within a group
     * follow HashMap order.
     */
    public String getStorageInfo(List<Disk> diskList) {
        StringBuilder storageInfo = new StringBuilder();
        HashMap<String, Integer> hddCountMap = new HashMap<>();
        HashMap<String, Integer> ssdCountMap = new HashMap<>();
        HashMap<String, Integer> nvmeCountMap = new HashMap<>();
        for (Disk disk : diskList) {
            String diskSizeWithMetric = disk.getSizeH().replace(" ", "");
            if (disk.getDiskType().equals(Disk.TYPE_HDD)) {
                Integer count = hddCountMap.get(diskSizeWithMetric);
                if (count == null) {
                    hddCountMap.put(diskSizeWithMetric, new Integer(1));
                } else {
                    count++;
                    hddCountMap.put(diskSizeWithMetric, new Integer(count));
                }
            }
            else if(disk.getDiskType().equals(Disk.TYPE_NVMe)) {
                Integer count = nvmeCountMap.get(diskSizeWithMetric);
                if(count==null) {
                    nvmeCountMap.put(diskSizeWithMetric, new Integer(1));
                } else {
                    count++;
                    nvmeCountMap.put(diskSizeWithMetric, new Integer(count));
                }
            }
            else {
                Integer count = ssdCountMap.get(diskSizeWithMetric);
                if (count == null) {
                    ssdCountMap.put(diskSizeWithMetric, new Integer(1));
                } else {
                    count++;
                    ssdCountMap.put(diskSizeWithMetric, new Integer(count));
                }
            }
        }
        for (String capacity : hddCountMap.keySet()) {
            Integer count = hddCountMap.get(capacity);
            if (storageInfo.length() > 0) {
                storageInfo.append(", " + count + " x " + capacity + " HDD");
            } else {
                storageInfo.append(count + " x " + capacity + " HDD");
            }
        }
        for (String capacity : ssdCountMap.keySet()) {
            Integer count = ssdCountMap.get(capacity);
            if (storageInfo.length() > 0) {
                storageInfo.append(", " + count + " x " + capacity + " SSD");
            } else {
                storageInfo.append(count + " x " + capacity + " SSD");
            }
        }
        for (String capacity : nvmeCountMap.keySet()) {
            Integer count = nvmeCountMap.get(capacity);
            if (storageInfo.length() > 0) {
                storageInfo.append(", " + count + " x " + capacity + " NVMe SSD");
            } else {
                storageInfo.append(count + " x " + capacity + " NVMe SSD");
            }
        }
        return storageInfo.toString();
    }

    /**
     * Lets other services choose between topology-based and LUN-based handling.
     */
    public boolean isKnownAppliance() {
        return isKnownAppliance;
    }

    /**
     * Value key for one SES bay. Two keys are equal only when chassis path, bay number, SAS
     * address and LED state all match, so a change in any of them makes needCacheRefresh rescan.
     */
    private static class RefreshDeciderKey {
        private String path;
        private long sesBayNumber;
        private long sesSasAddress;
        private int ledState;

        public RefreshDeciderKey(String path, long sesBayNumber, long sesSasAddress, int ledState) {
            this.path = path;
            this.sesBayNumber = sesBayNumber;
            this.sesSasAddress = sesSasAddress;
            this.ledState = ledState;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RefreshDeciderKey that = (RefreshDeciderKey) o;

            if (sesBayNumber != that.sesBayNumber) return false;
            if (sesSasAddress != that.sesSasAddress) return false;
            if (ledState != that.ledState) return false;
            return path != null ? path.equals(that.path) : that.path == null;
        }

        @Override
        public int hashCode() {
            int result = path != null ? path.hashCode() : 0;
            // Folds each long into an int by XOR-ing its high and low halves, so both halves
            // affect the hash.
            result = 31 * result + (int) (sesBayNumber ^ (sesBayNumber >>> 32));
            result = 31 * result + (int) (sesSasAddress ^ (sesSasAddress >>> 32));
            result = 31 * result + ledState;
            return result;
        }
    }

    @Secured({"method#hardware/disk#update", "method#data#create", "method#data#delete"})
    public void clearDiskCacheRefreshDecider() {
        diskCacheRefreshDecider.clear();
    }

    /**
     * Checks initialization, then key validity, then HA support. An invalid key carries the
     * extended-data flag "invalid_master_key" so the caller can tell it apart from the other
     * failures.
     */
    private boolean updateKey(byte[] masterKeyBytes, String passcode) {
        if (!isEncryptionModuleInitialized()) {
            logger.error("Master Key couldn't be imported as Authorization is not initialized");
            throw new ZebiException("Master Key couldn't be imported as Authorization is not initialized");
        }

        if (!isMasterKeyValid(masterKeyBytes, passcode)) {
            logger.error("Master Key is invalid, can't be imported.");
            ZebiException zebiException = new ZebiException("Master Key is invalid, can't be imported.");
            Map<String,String> extendedData = new HashMap<>();
            extendedData.put("invalid_master_key", "true");
            zebiException.setExtendedData(extendedData);
            throw zebiException;
        }

        if (!haSupported()) {
            logger.error("Master Key couldn't be imported as HA is not supported");
            throw new ZebiException("Master Key couldn't be imported as HA is not supported");
        }
        return libDiskEncryption.updateMasterKey(masterKeyBytes, passcode);
    }

    @RemotingInclude
    @Secured("method#hardware/disk#read")
    public boolean getPasscodeStatus() {
        // Library failures are wrapped with a fixed message; the three passcode methods below do
        // the same.
        try {
            return libDiskEncryption.getPasscodeStatus();
        } catch (Exception e) {
            throw new ZebiException("Unable to get disk encryption passcode status", e);
        }
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public void enablePasscode(String passcode) {
        try {
            libDiskEncryption.enablePasscode(passcode);
        } catch (Exception e) {
            throw new ZebiException("Failed to enable disk encryption passcode.", e);
        }
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public void disablePasscode(String passcode) {
        try {
            libDiskEncryption.disablePasscode(passcode);
        } catch (Exception e) {
            throw new ZebiException("Failed to disable disk encryption passcode.", e);
        }
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public void changePasscode(String currentPasscode, String newPasscode) {
        try {
            libDiskEncryption.changePasscode(currentPasscode, newPasscode);
        } catch (Exception e) {
            throw new ZebiException("Unable to change disk encryption passcode.", e);
        }
    }

    @RemotingInclude
    @Secured("method#hardware/disk#write")
    public void unlockPools(String passcode) throws ConnectException {
        List<String> lockedPools = new ArrayList<String>();
        for (Pool pool : clusterService.getPoolListByResource()) {
            if (isPoolLockedHA(pool.getPoolName())) {
                lockedPools.add(pool.getPoolName());
            }
        }
        if (!lockedPools.isEmpty()) {
            try {
                libDiskEncryption.unlockAllDisks(passcode);
            } finally {
                refreshEncryptionStatusCacheFileHA();
            }
            Set<String> rgSet = new HashSet<String>();
            for (String pool : lockedPools) {
                String rgName = clusterService.getResourceGroupNameByPool(pool);
                rgSet.add(rgName);
            }
            for (String rgName : rgSet) {
                clusterService.onlineResourceGroup(rgName);
            }
        }
    }

    private boolean isPoolLockedHA(String poolName) {
        // The peer is asked only when the pool is not locked locally. A peer error is logged and
        // the pool is then treated as unlocked.
        boolean locked = isPoolLocked(poolName);

        if (haSupported() && !locked) {
            try {
                IDiskService iDiskService = serviceManager.getPeerService(IDiskService.class);
                locked = iDiskService.isPoolLocked(poolName);
            } catch (Exception e) {
                logger.error("Unable to get encryption state for pool: {} from the peer node.", poolName);
            }
        }

        return locked;
    }

    @Override
    public boolean isPoolLocked(String poolName) {
        String poolCachefilePath = "/var/cluster/run/HAStoragePlus/zfs/" + poolName
                + ".cachefile";
        pool_encryption_state_t state = libDiskEncryption.getPoolEncryptionState(poolName,
                poolCachefilePath);
        if (state == pool_encryption_state_t.PES_LOCKED
                || state == pool_encryption_state_t.PES_PARTIALLY_LOCKED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean checkIfAnyPoolLocked() {
        // Checks pools only when a passcode is enabled and stops at the first locked pool.
        if (getPasscodeStatus()) {
            for (Pool pool : clusterService.getPoolListByResource()) {
                if (isPoolLockedHA(pool.getPoolName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Despite the parameter name, the value is compared with each disk's alias, ignoring case. The
     * cached path fills disksCache on first use; the other path runs a full scan including the
     * peer. An empty or null ID, or no match, gives null.
     */
    public Disk findDiskByAlias(String deviceId, boolean bCheckCachedDiskMap) {
        Disk disk = null;

        List<Disk> diskList = new ArrayList<Disk>();
        if (bCheckCachedDiskMap) {
            if (null == disksCache) {
                disksCache = getDiskList();
            }
            diskList.addAll(disksCache);
        } else {
            diskList = getDiskList();
        }

        if (!StringUtils.isEmpty(deviceId)) {
            for (Disk dsk : diskList) {
                if (dsk.getAlias().equalsIgnoreCase(deviceId)) {
                    disk = dsk;
                    break;
                }
            }
        }
        return disk;
    }

    @RemotingInclude
    @Secured("method#hardware/disk#read")
    public void clearDiskCache() {
        clearApplianceCache();
        haService.clearDiskCache(HAService.LOCAL_NODE);
        if (haSupported()) {
            try {
                haService.clearDiskCache(HAService.PEER_NODE);
            } catch (Exception e) {
                logger.error("Unable to clear peer disk cache.", e);
            }
        }
    }

    /**
     * Fills the public static map pairing one model string with another; the pairs are fixed in
     * code.
     */
    private void populateSubstitutionMatrix() {
        //Engineering Sample  ---- Spec Drive
        substitutionMatrix.put("HUSMR1625ASS201", "SDPY0IXD820TQQO4");
        substitutionMatrix.put("HUSMR1650ASS201", "SDNF4BSI702EZXH5");
        substitutionMatrix.put("HUSMR1610ASS201", "SDVS6YKJ076DLCA0");
        substitutionMatrix.put("HUSMR1619ASS231",  "SDVS6YKJ076DLCA0");
        substitutionMatrix.put("HUS726020ALS211",  "HUS726020ALS211");
        substitutionMatrix.put("HUS724030ALS641",  "HUS726040ALS211");
    }

    /**
     * Counts disks with certificate value 1 and value 0; other values are counted in neither. A
     * FIPS system rejects any 0, an SED system rejects any 1, and any other type, including null
     * before the first disk view build, only logs.
     */
    public void checkDriveCompatibility(List<Disk> arrayDisksList) {
        int fipsCertifiedDiskSize = (int) arrayDisksList.stream().filter(disk -> disk.getCert() == 1).count();
        int fipsUncertifiedDiskSize = (int) arrayDisksList.stream().filter(disk -> disk.getCert() == 0).count();

        if("FIPS".equalsIgnoreCase(driveCertificationType)) {
            if(fipsUncertifiedDiskSize > 0) {
                throw new ZebiException("Incompatible drives are detected in this system where one or more non-FIPS-certified drives have been inserted. Remove the non-FIPS drive(s) and replace them with compatible FIPS-certified drives.");
            }
        } else if ("SED".equalsIgnoreCase(driveCertificationType)) {
            if(fipsCertifiedDiskSize > 0) {
                throw new ZebiException("Incompatible drives are detected in this system where one or more FIPS-certified drives have been inserted. Mixing the standard and FIPS-certified drives is not allowed. Remove the FIPS-certified drive(s) and replace them with standard drives.");
            }
        } else {
            logger.info("Unknown system type, supported system types are FIPS and SED.");
        }
    }
    /**
     * Set once at startup by populateHostId; "N/A" when the script gives nothing.
     */
    private String hostId;
    /**
     * Rewritten by every uncached disk view build; read by checkDriveCompatibility.
     */
    private String driveCertificationType;
    /**
     * Static, so every instance shares it; filled by populateChassisModelMap and read through
     * getChassisModelByIndex.
     */
    private static HashMap<Integer, String> chassisModelMap = new HashMap<>();
    /**
     * Static fields set in afterPropertiesSet and copied into every Appliance view.
     */
    private static String APPLIANCE_CHASSIS_ID;
    private static String APPLIANCE_NODE_ID;

    /**
     * Upper-cased manufacturer string from the topology library.
     */
    private static String PRODUCT_MANUFACTURER;
    /*
     * Cache to Appliance.
     * A map - key is built from the include flags and options of the request, value is the last update time.
     */
    private static HashMap<String, Long> applianceCacheUpdateMap = new HashMap<>();

    /*
     * Cached Appliance per cache key.
     */
    private static HashMap<String, Appliance> applianceCacheMap = new HashMap<>();

    /**
     * Public static support address chosen in setProductManufacturer.
     */
    public static String CS_EMAIL;

    /**
     * Per instance, so the guard in initialize protects only against repeated calls on the same
     * bean.
     */
    private boolean isEventRegistered = false;
    /**
     * Last part of every generated master key file name.
     */
    private static final String ENCRYPTION_MASTER_KEY = "encryption-master-key.bin";
    /**
     * First part of the file name; getEncryptionKeyDescriptionFromFile uses it to recognise the
     * five-part format.
     */
    private static final String MASTERKEY_FILENAME_VERSION_E2 = "e2";
    /**
     * Shared by the name writer and the name parser, so changing it changes both. Dashes stand in
     * for colons in the time.
     */
    private static final String MASTERKEY_FILETIME_FMT        = "yyyy-MM-dd'T'HH-mm-ss";
    /**
     * Public and mutable; filled by populateSubstitutionMatrix.
     */
    public static final HashMap<String, String> substitutionMatrix = new HashMap<>();
    // Message for UI to address the user.
    public static final String DISK_ASSOCIATED_WITH_POOL = "Disks already associated with Pools: ";
    /**
     * Each reason text is both a key of the erase result map and the prefix of the error message.
     */
    public static final String SECURE_ERASE_FAILED = "Secure Erase Failed for the Disks : ";
    public static final String NON_SED_DISKS = "Authorization not supported for Disks: ";
    /**
     * Status file that refreshEncryptionStatusCacheFile checks for before refreshing.
     */
    public static final String ENCRYPTION_STATUS_CACHE_FILE_PATH = "/etc/diskencryption/status_file";
    /**
     * Matched with contains against the upper-cased manufacturer string.
     */
    public static final String DDN = "DDN";
}
