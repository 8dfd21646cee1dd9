package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.rrd.dsNameCache.DSNameCacheManager;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.nas.audit.service.AuditConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.PoolResourceCallback;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.usageReports.UsageReportUtil;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;
import com.selsario.solaris.lib.disk.encryption.LibDiskEncryption;
import com.selsario.solaris.lib.stmf.LibStmf;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.jvnet.solaris.libzfs.PoolState;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSVolume;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements  IPoolService {

    @Autowired
    DiskService diskService;
    @Autowired
    DeleteService deleteService;
    @Autowired
    PoolResourceService poolResourceService;
    @Autowired
    AuthenticationService authService;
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
    private NVLService nvlService;

    @Autowired
    private MigrationService migrationService;
    
    @Autowired
    private AuditConfigService auditConfigService;

    @Autowired
    private SyncReplicationService syncReplicationService;
    
    @Autowired
    private UserAccountService userAccountService;

    /**
     * A pool whose cachefile names this plugin is managed by the cluster rather than exported
     * directly.
     */
    public static String HA_PLUGIN_NAME = "HAStoragePlus";

    /**
     * Static and shared by every instance. It maps a pool name to the name of the default resource
     * group on its preferred node.
     */
    public static final HashMap<String, String> poolToResourceGroupMap = new HashMap<>();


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

}
