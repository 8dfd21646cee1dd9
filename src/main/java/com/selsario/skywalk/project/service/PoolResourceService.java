/*
 * Keeps one PoolResource per pool name in a shared map, creating it lazily and reacting to
 * pool-added events from PoolService by ending that pool's cooling-off period. Shutdown paths
 * raise a volatile flag, shut down or close every known resource, then stop the embedded Derby
 * engine; cancelPoweroffAllResources clears the flag and re-registers the Derby driver. The
 * remaining methods hand pool-scoped cleanup to the replication, S3, audit, monitoring, STMF and
 * ZFS layers. The flag and the map are shared between event threads and shutdown callers.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.dao.SimpleDataSource;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.iscsi.service.IscsiCommandExecutorBridge;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.nas.audit.service.AuditConfigService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.replication.service.CopyService;
import com.selsario.skywalk.replication.service.MigrationService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.replication.service.ReplicationTargetService;
import com.selsario.skywalk.s3.service.S3BackupService;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;
import com.selsario.skywalk.upgrade.embed.EmbeddedUpgradeManager;
import com.selsario.solaris.lib.stmf.LibStmf;

import java.sql.Driver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("poolResourceService")
public class PoolResourceService extends BaseService {

    @Autowired
    @Qualifier("pgDataSource")
    public DataSource pgDataSource;

    @Autowired
    @Qualifier("derbyDriver")
    public Driver embeddedDriver;

    @Autowired
    public EmbeddedUpgradeManager upgradeManager;

    @Autowired
    public ReplicationService replicationService;

    @Autowired
    public MigrationService migrationService;

    @Autowired
    public SyncReplicationService syncReplicationService;
    
    @Autowired
    private IscsiCommandExecutorBridge stmfDao;  
    
    @Autowired
    public ReplicationTargetService replicationTargetService;
    
    @Autowired
    public CopyService copyService;
    
    @Autowired
    private PoolService poolService;
    
    @Autowired
    DataCollectorManager dataCollectorManager;
    
    @Autowired
    S3BackupService s3BackupService;
    
    @Autowired
    AuditConfigService auditConfigService;

    /**
     * Raised by shutdownAllDB and poweroffAllResources and cleared by cancelPoweroffAllResources;
     * getPoolResource reads it outside any lock, so volatile makes a raised flag visible to
     * threads creating new entries.
     */
    private volatile boolean isShuttingDownAll = false;

    /**
     * Keyed by pool name, with a null name stored under the empty string; nothing shown removes
     * entries, so a resource lives as long as this service.
     */
    protected Hashtable<String, PoolResource> poolMap = new Hashtable<String, PoolResource>();

    @PostInitialize
    public void init() {
        // Runs after injection so poolService is set; from then on every PoolEvent goes to the
        // listener below.
        poolService.addListener(PoolEvent.class, new PoolEventListener(), 0);
    }
    
    protected class PoolEventListener implements ServiceEventListener
    {
        public void onEvent(PoolEvent event)
        {
            Pool pool = (Pool) event.getSource();
            // Events without a Pool source are ignored rather than creating a map entry.
            if (null == pool)
                return;

            logger.debug("Received PoolEvent {}.", event);

            switch (event.eventType) {
                case ADDED: {
                    // Creates the resource if the pool is new to the map, so an added pool always
                    // ends up with a resource whose cooling-off period is stopped; other event
                    // types do nothing.
                    PoolResource  poolResource = getPoolResource(pool.getPoolName());
                    poolResource.stopCoolingOffPeriod();
                }
                break;

                default:
                    break;
            }
        }
    }

    public PoolResource getPoolResource(final String poolName) {
        boolean isPoolResourceNew = false;
        // Hashtable rejects null keys, so null is folded into "" and getPoolResource(null) and
        // getPoolResource("") return the same object.
        String poolName_ = (poolName==null) ? "" : poolName;
        PoolResource poolResource = poolMap.get(poolName_);
        if (poolResource == null) {
            // The first lookup avoids locking in the common case; this second lookup under the
            // map's lock keeps two threads from each creating and storing a resource for the same
            // name.
            synchronized (poolMap) {
                poolResource = poolMap.get(poolName_);
                if (poolResource == null) {
                    poolResource = new PoolResource(poolName_, this);
                    // Only the thread that created the entry sees true, so a new resource is shut
                    // down at most once here.
                    isPoolResourceNew = true;
                    poolMap.put(poolName_, poolResource);
                }
            }
            // A resource created after a shutdown method has snapshotted the map would otherwise
            // miss that shutdown, so it is shut down right away; failures are logged at trace only
            // and the resource is still returned.
            if(isPoolResourceNew && isShuttingDownAll) {
                try {
                    poolResource.shutdownPoolResources(null, true);
                } catch(Exception pe) {
                    logger.trace(pe.getMessage());
                }
                
            }
        }
        return poolResource;
    }
    
    public PoolResource getPoolResourceByDataset(String datasetName) {
    	int idx = datasetName.indexOf('/');
    	// The pool is the text before the first slash: "tank/fs1/vol" gives "tank", and "tank"
    	// with no slash is used whole; a null datasetName fails at indexOf.
    	String poolName = (idx < 0) ? datasetName : datasetName.substring(0, idx);
        return getPoolResource(poolName);
    }
    	
    @PreDestroy
    public void shutdownAllDB() {
        // try to shutdown the embedded derby instance for all pools
        try {
            // Set before the map is copied, so any resource added after the copy is shut down by
            // getPoolResource instead.
            isShuttingDownAll = true;
            // Iterates over a copy of the entries so concurrent puts from getPoolResource cannot
            // disturb the loop.
            for (Map.Entry<String, PoolResource> entry : new ArrayList<Map.Entry<String, PoolResource>>(poolMap.entrySet())) {
                PoolResource poolResource = entry.getValue();
                if(poolResource != null) {
                    try {
                        // Assumes every resource's data source is a SimpleDataSource; a cast or
                        // close failure is logged and the loop moves on to the next pool.
                        SimpleDataSource ds = (SimpleDataSource)poolResource.getDataSource();
                        ds.close();   // may throw
                    } catch(Exception pe) {
                        logger.trace(pe.getMessage());
                    }
                }               
            }
            SimpleDataSource dataSource = new SimpleDataSource();
            dataSource.setDriver(embeddedDriver);
            // Connecting to Derby with shutdown=true and no database name stops the whole embedded
            // engine; Derby reports even a successful shutdown by throwing, which lands in the
            // catch below at debug level.
            dataSource.setUrl("jdbc:derby:;shutdown=true");
            dataSource.setUsername("");
            dataSource.setPassword("");
            dataSource.getConnection();
        } catch (Exception e) {
            logger.debug(e.getMessage());
        } 
    }
    
    public void poweroffAllResources() {
        // shut down the resources of every pool, then the embedded derby instance
        try {
            isShuttingDownAll = true;
            for (Map.Entry<String, PoolResource> entry : new ArrayList<Map.Entry<String, PoolResource>>(poolMap.entrySet())) {
                PoolResource poolResource = entry.getValue();
                if(poolResource != null) {
                    try {
                        // Unlike shutdownAllDB, this calls each resource's own shutdown with
                        // false, not just closing its data source; the engine is then stopped the
                        // same way.
                        poolResource.shutdownPoolResources(null, false);
                    } catch(Exception pe) {
                        logger.trace(pe.getMessage());
                    }
                }               
            }
            SimpleDataSource dataSource = new SimpleDataSource();
            dataSource.setDriver(embeddedDriver);
            dataSource.setUrl("jdbc:derby:;shutdown=true");
            dataSource.setUsername("");
            dataSource.setPassword("");
            dataSource.getConnection();
        }catch (Exception e) {
            logger.debug(e.getMessage());
        } 
    }

    public void cancelPoweroffAllResources() {
        // reload the Derby driver in case the db was shut down,
        // then end the cooling off period of every pool
        try {
            // Cleared first so resources created from here on are no longer shut down by
            // getPoolResource.
            isShuttingDownAll = false;
            // After an engine-wide shutdown Derby deregisters its embedded driver, so
            // instantiating it again registers it for later connections; if this throws, the
            // cooling-off loop below is skipped too.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
            logger.info("Derby database driver reloaded");
            for (Map.Entry<String, PoolResource> entry : new ArrayList<Map.Entry<String, PoolResource>>(poolMap.entrySet())) {
                PoolResource poolResource = entry.getValue();
                if(poolResource != null) {
                    poolResource.stopCoolingOffPeriod();
                }               
            }           
        } catch (Exception e) {
        	logger.debug(e.getMessage());
        }
    }

    public List<PoolResource> getPoolResourceList(boolean cached) {
        List<PoolResource> list = new ArrayList<PoolResource>();
        // The cached flag picks PoolService's cached list or its light list; every listed pool
        // gets a map entry as a side effect, even if it is then filtered out.
        List<Pool> poolList = cached ? this.poolService.getCachedPoolList() : this.poolService.getLightPoolList();
        for (Pool pool : poolList) {
            PoolResource poolResource = getPoolResource(pool.getPoolName());
             // Only pools whose directory exists are returned.
             if(poolResource.poolDirectoryExists())
                 list.add(poolResource);
        }
        return list;
    }
    
    public List<PoolResource> getPoolResourceList() {
        return getPoolResourceList(true);
    }
	
	/**
	 * Each service is checked for null and skipped if absent; the five abandon calls run in this
	 * order and an exception from one stops the rest.
	 */
	public void abandonReplications(String poolName) {
		logger.info("abandoning replications...");
		if (replicationService!=null) {
			replicationService.abandonReplicationByPool(poolName);
		}
		if ((replicationTargetService!=null)) {
			replicationTargetService.abandonReplicationByPool(poolName);
		}
		if (copyService!=null) {
			copyService.abandonCopyByPool(poolName);
		}		
		if(syncReplicationService!=null) {
		    syncReplicationService.abandonSyncrepByPool(poolName);
		}
		if(migrationService!=null) {
		    migrationService.abandonMigrationByPool(poolName);
		}
	}
	
	public void abandonS3Backups(String poolName) {		
		if (s3BackupService!=null) {
			s3BackupService.abandonS3BackupsForPool(poolName);
		}
	}
	
	public void abandonS3Restores(String poolName) {		
		if (s3BackupService!=null) {
			s3BackupService.abandonS3RestoresForPool(poolName);
		}
	}
	
	public void abandonDatasetAudit(String poolName, String rsoperation) {
		logger.trace("abandoning audit...for {} {}", poolName, rsoperation);    	
		if (auditConfigService!=null) {
			auditConfigService.notifyAuditOnPoolExport(poolName, rsoperation);
		}
	}
	
	/**
	 * Sends the same export notification as abandonDatasetAudit and differs only in its log text.
	 */
	public void removeAuditPoolFromController(String poolName, String rsoperation) {
	    logger.trace("Removing pool which no longer can be audited from controller...{} {}", poolName, rsoperation);
	    if (auditConfigService!=null) {
		auditConfigService.notifyAuditOnPoolExport(poolName, rsoperation);
	    }
	}
	
	public void addAuditPoolToController(String poolName, String rsoperation) {
	   logger.trace("Adding pool which can be audited to controller.... {} {}", poolName, rsoperation);
	   if (auditConfigService!=null) {
	       auditConfigService.notifyAuditOnPoolImport(poolName, rsoperation);
	   }
	}
	
	public void tryDeleteLuByPool(final String poolName, boolean keepView) {
        // A result of -1 becomes a ZebiException for the caller, 1 triggers a CCR update, and any
        // other value is accepted silently.
        int result = LibStmf.deleteLuByPool2(poolName, keepView);
        if(result == -1){
            throw new ZebiException("System is busy deleting all LUNs configured on pool " + poolName + ". Please try again later.");
        }
        if (result == 1) {
            try {
                // A failed CCR update is logged at debug and not rethrown, so the LU deletion
                // still counts as done.
                this.stmfDao.updateCCR();
            }catch (Exception ve){
                logger.debug("Unable to update ccr after deleting LU from pool " + poolName, ve);
            }
        }
    }
	
	public void shutdownPoolLevelRRDMonitoring(String poolName) {
		dataCollectorManager.stopMonitoringSpecificPool(poolName);
	}
	
	public void unconfigureDefaultTargets(String poolName) {
	    poolService.unconfigureDefaultTargets(poolName);
	}

	public void quiescePool(String poolName) {
		// A fresh LibZFS handle per call, released in the finally block along with the pool
		// handle.
		LibZFS libzfs = new LibZFS();
		ZFSPool zfsPool = null;
		try {
			zfsPool = libzfs.getPool(poolName);
			if(zfsPool!=null) {
				// The property is written only when the pool is found; a missing pool is skipped
				// without logging.
				zfsPool.setProperty("bgquiesce", "120");
				logger.info("bgquiesce  for pool '{}' updated to 120", poolName);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers cannot tell whether the property was
			// set.
			logger.error("Error while updating  bgquiesce  for pool '{}'", poolName, e);
		} finally {
			if (null != zfsPool)
				zfsPool.dispose();
			libzfs.dispose();
		}
	}
}
