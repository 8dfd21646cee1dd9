package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Indicator;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.system.service.SystemInfoService;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.jvnet.solaris.libzfs.PoolState;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSFileSystem;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

    @Autowired
    DeleteService deleteService;

    @Autowired
    SystemInfoService systemInfoService;

    @Autowired
    private HAService haService;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private ProjectService projectService;


    @Autowired
    private MigrationService migrationService;

    @Value("${max.pools.allowed}")
    public int maxPoolsAllowed;

    @Value("${pool.property.mirror.mcmap}")
    public String mirrorMcmap;

    @Value("${pool.property.iraid}")
    public String iraid;

    @Value("${pool.sectorsize.override}")
    public String sectorsizeOverride;

    private ExecutorService executorService = Executors.newCachedThreadPool();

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
        ZFSPool zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
        PoolConfig poolConfig = getPoolConfig(zfsPool, true);
        zfsPool.dispose();
        return poolConfig;
    }

    @Override
    @RemotingInclude
    @AutoForward
    @Secured("object#data#read")
    public PoolConfig getPoolConfigExcludeDiskInfo(Pool pool) {
        ZFSPool zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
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



        ZFSPool zfsPool = libzfs_2.getPoolCanFail(pool.getPoolName());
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
                ZFSObject zfsObject = libzfs_2.open(zfsPool.getName());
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
                        Pool peerSystemPool = serviceManager.getPeerService(IPoolService.class).getSystemPool();
                        return peerSystemPool;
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
        ZFSPool zfsPool = libzfs_2.getPoolCanFail(poolName);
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
                ZFSPool zfsPool = libzfs_2.getPool(poolName);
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
        ZFSPool zfsPool = libzfs_2.getPoolCanFail("ZebiSystem");
        if (zfsPool == null) {
            return null;
        }
        HashMap<String, Disk> diskMap = haService.getAllDiskMap(true, false, false);
        VDevice data = new VDevice(zfsPool.getConfig(null), VDevType.DATA);
        populateDiskInfo(data, diskMap);
        PoolConfig poolConfig = new PoolConfig("ZebiSystem", zfsPool.getStateCode(), zfsPool.getStatus().action, data, null, null, null, null, null);
        Pool p = new Pool(zfsPool);
        ZFSObject zfsObject = libzfs_2.open(zfsPool.getName());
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

        ZFSPool zfsPool = libzfs_2.getPoolCanFail("ZebiSystem");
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
            ZFSObject zfsObject = libzfs_2.open(p.getPoolName());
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
            ZFSObject zfsObject = libzfs_2.open(datasetName);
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
            zfsPool = libzfs_2.createPool(poolName, conf, zpool_props, force, dryrun);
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
            ZFSFileSystem localProjectContainer = (ZFSFileSystem) libzfs_2.create(poolName + "/" + "Local", ZFSType.FILESYSTEM, pMap);
            ZFSFileSystem replicaProjectContainer = (ZFSFileSystem) libzfs_2.create(poolName + "/" + "Replica", ZFSType.FILESYSTEM, pMap);
            ZFSFileSystem systemDataContainer = (ZFSFileSystem) libzfs_2.create(poolName + "/" + "System", ZFSType.FILESYSTEM, pMap);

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

}
