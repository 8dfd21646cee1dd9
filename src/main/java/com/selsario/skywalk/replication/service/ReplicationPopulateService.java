/*
 * Keeps replication configurations in each pool's database in step with the hosts that hold source
 * permission for a project, and manages the scheduler entries tied to those configurations. Config
 * and snapshot-schedule events reach listeners registered in startService and push changes at
 * once. A worker queued by run on a single-threaded executor retries every row flagged as sync
 * failed. A failed push marks the row sync failed, or source role conflict when the remote reports
 * an invalid source role member, so a later full sync can pick it up.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.event.ReplicationConfigEvent;
import com.selsario.skywalk.project.event.SnapshotSchedulerEvent;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dto.ReplicationActiveSource;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.service.scheduler.dto.Schedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** 
 * check for new configurations from the permission host, two sources of configurations, event and recurring sync process.
 *
 * Local Replication Config:
 *   for each target permission host, poll the configurations, populate to its source permission hosts if new configuration found.
 */
@Service("replicationPopulateService")
public class ReplicationPopulateService implements ISchedulerInterface, IReplicationPopulateService {
    /**
     * Worker type stamped on every schedule this class creates or updates, next to a token that
     * holds the config's database id.
     */
    public static final String WORKER_TYPE="Replication";
    
    @Logging
    private Logger logger;
    @Autowired
    private TaskScheduler2 scheduler;
    @Autowired
    private PoolResourceService poolResourceService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private ReplicationConfigService replicationConfigService;
    @Autowired
    private ActiveReplicationHelperService activeReplicationHelperService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private SubProjectService subProjectService;
    @Autowired
    private AuthenticationService authService;
    /**
     * Created in startService and shut down in stopService; run hands workers to it, so run
     * depends on startService having been called, and at most one worker runs at a time.
     */
    private ExecutorService singleThreadExec;

    private ExecutorService executor;
   
    

    @Autowired
    private IReplicationTargetService replicationTargetService;
    /**
     * Tokens whose worker is queued or running. The set is static, so every instance shares it,
     * and it is touched only through the three synchronized helpers below.
     */
    private static final HashSet<String> ACTIVE_TOKEN_SET = new HashSet<String>();
    
    /**
     * Check whether the token is still active (already registered)
     */
    private static synchronized boolean isTokenActive(String token) {
        return ACTIVE_TOKEN_SET.contains(token);
    }
    
    private static synchronized void addTokenToActiveSet(String token) {
        ACTIVE_TOKEN_SET.add(token);
    }
    
    private static synchronized void removeTokenFromActiveSet(String token) {
        ACTIVE_TOKEN_SET.remove(token);
    }
    
    /**
     * Until this runs, no events reach this class and run has no executor to queue work on.
     */
    @PostInitialize
    public void startService() {
    	logger.debug("Inside the startService method of ReplicationPopulateService");
    	singleThreadExec = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("RPS"));
    	this.snapshotService.addListener(SnapshotSchedulerEvent.class, new SnapshotScheduleEventListener());
    	this.replicationConfigService.addListener(ReplicationConfigEvent.class, new ReplicationConfigEventListener());
    }
    
    @PreDestroy
    public void stopService() {
    	// Shutdown lets workers already queued finish but accepts no new ones.
    	singleThreadExec.shutdown();
    	singleThreadExec = null;
    } 
    
    /**
     * this is one single thread service, a run request is rejected while the same token is still in ACTIVE_TOKEN_SET.
     */
    
    @Override
    public void run(String token, String poolName) {
        logger.trace("Inside run method of ReplicationPopulateService");
        // A request whose token still has a worker queued or running is refused with
        // RunnerNotReadyException, so no duplicate pass is queued.
        if(isTokenActive(token)) {
            throw new RunnerNotReadyException();
        }
        
        // The token is registered before the worker is queued and removed only in the worker's
        // finally block. It therefore stays active for the whole pass, including time spent
        // waiting behind another worker in the executor.
        addTokenToActiveSet(token);
        singleThreadExec.execute(new ReplicationPopulateWorker(token));
    }
    
    
    
  
    /**
     * One full retry pass: for every pool not cooling off, and every local project in it, reload
     * the rows flagged sync failed and run a full sync for each.
     */
    private class ReplicationPopulateWorker implements Runnable {
        private final String token;
        
        public ReplicationPopulateWorker(String token) {
            this.token = token;
        }
        @Override
        public void run() {
            try {
                // Get all the pools
            	authService.grantSystemRole();
                // The system role is granted first, so the pool, project and DAO calls below run
                // under it on this executor thread.
                List<Pool> poolList = poolService.getLightPoolList();

                for (Pool p : poolList) {
                    String poolName = p.getPoolName();
                    
                    // A pool in its cooling-off period is left for a later pass, and its flagged
                    // rows stay flagged until then.
                    PoolResource poolResource = poolResourceService.getPoolResource(poolName);

                	// Skip pools in the cooling-off period
                	if(poolResource.isCoolingOffPeriod()) {
                		continue;
                	}
                	
                    List<Project> projectList = projectService.getLocalProjectList(p);
                    
                    for (Project project : projectList) {
                        // Fetch all the rconfig from rconfig table which was not able to configure.

                    	JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
                        // syncConfigurationsToTarget clears and saves the flag before each
                        // attempt, so a row that fails again is flagged again and returned on the
                        // next pass. A row without an active source guid keeps its flag and comes
                        // back on every pass.
                        List<ReplicationConfig> spconfigs = dao.findBySyncFailed(poolName, project.getProjectName());

                        for(ReplicationConfig spconfig : spconfigs)
                        {
                        	syncConfigurationsToTarget(spconfig);
                        }

                    }
                }
            }
            catch (Exception e) {
                // Any exception ends the whole pass, not just the current project, and the
                // remaining pools wait for the next run. The finally block frees the token even
                // then, so the next request with that token is accepted.
                logger.error("Exception in ReplicationPopulateWorker", e);
            }
            finally {
                removeTokenFromActiveSet(token);
            }
        }
    }
    
    protected class ReplicationConfigEventListener implements ServiceEventListener {
        public void onEvent(ReplicationConfigEvent event) {
            ReplicationConfig config = (ReplicationConfig)event.getSource();
            if(null == config)
            {
                return;
            }
            logger.debug("Received ReplicationConfigEvent {}.", event);
            String projectName = config.getProjectName();
                        
            // ADDED and CHANGED both push the config to the source permission hosts, DELETED
            // removes it from them, and other event types are ignored. A null source returns
            // before any of this.
            switch(event.eventType) {

            case ADDED:
        	case CHANGED:
            	logger.debug("ReplicationConfig:{} is added, project ", projectName);
            	updateSourcePermissionHosts(config, false);
            	break;
            	
            case DELETED:
                logger.debug("ReplicationConfig:{} is deleted, project", projectName);
                updateSourcePermissionHosts(config, true);
                break;

                default:
                    break;
            }
        }
    } 
    
    protected class SnapshotScheduleEventListener implements ServiceEventListener {
        public void onEvent(SnapshotSchedulerEvent event) {
            Object source = event.getSource();
            if(null == source)
            {
                return;
            }
            logger.debug("Received SnapshotSchedulerEvent {}.", event);
                        
            // Added, changed and deleted events all make the same call with the project or
            // subproject as source; the event type only changes the log line.
            switch(event.eventType) {
            	case ADDED:
            	{
            		logger.debug("SnapshotSchedulerEvent is added.");
            		updateSourceHostsSnapshotSchedules(source);
            		break;
            	}
            	case CHANGED:
            		logger.debug("SnapshotSchedulerEvent is changed.");
                    updateSourceHostsSnapshotSchedules(source);
                    break;
            	case DELETED:
                    logger.debug("SnapshotSchedulerEvent is deleted.");
                    updateSourceHostsSnapshotSchedules(source);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Reads the pool and project names from a Project or SubProject source, and isProject tells
     * the config service which of the two it was. Any other source type returns without a call.
     */
    private void updateSourceHostsSnapshotSchedules(Object source) { 
    	String projectName = null;
    	String poolName = null;
    	boolean isProject = false;
		if (source instanceof Project) {
			Project project = (Project)source;
			projectName = project.getProjectName();
			poolName = project.getPoolName();
			isProject = true;

		} else if (source instanceof SubProject) {
			SubProject subproject = (SubProject)source;
			projectName = subproject.getProjectName();
			poolName = subproject.getPoolName();
		} else {
			return;
		}
		
		replicationConfigService.populateSnapSchedulesToReplicationHost(poolName, projectName, isProject);
    }
    
    private void updateSourcePermissionHosts(ReplicationConfig config, boolean isDelete) {
    	if(isDelete) {
    		deleteConfigFromSourcePermissionHost(config);
    	} else {
    		populateConfigurationsToPermissionHost(config);
    	}
    }
    
    /**
     * delete the configuration from all its source permission hosts
     */
    
    public void deleteConfigFromSourcePermissionHost(ReplicationConfig config)
    {
        String poolName = config.getPoolName();

        String projectName = config.getProjectName();
        
    	logger.debug("deleteConfigFromSourcePermissionHost configguid={}, projectName={}", config.getConfigGuid(), projectName);

    	JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
    	
    	
    	// Rows in this pool that hold source permission for the project are the hosts the deletion
    	// must reach; an empty list makes the method do nothing.
    	List<ReplicationConfig> SourcePermissionHostConfigs = dao.findBySourcePermission(projectName);
    	
    	for(ReplicationConfig SourcePermissionHostConfig : SourcePermissionHostConfigs)
    	{
    		// Each host has its own try block, so a failing host does not stop the loop for the
    		// others.
    		try{
    			//update to source host
    			replicationConfigService.deleteConfigFromSourcePermissionHost(SourcePermissionHostConfig,config);
    			
    		} catch(ReplicationException re)	{
    			
    			logger.error("Failed to delete the configurations from source permission target host '{}'", SourcePermissionHostConfig.getRemoteHost(), re);
    			// An invalid source role member is saved as a role conflict. Any other
    			// ReplicationException is only logged and leaves both flags unchanged, unlike the
    			// generic catch below, which marks the row sync failed.
    			if(re.getErrorCode() == ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER)
    			{
    				//mark that the source role is not enabled
    				SourcePermissionHostConfig.setSourceRoleConflict(true);
                	dao.update(SourcePermissionHostConfig);
    			} 
    		} catch(Exception e) {
    			
    			logger.error("Failed to delete the configurations from source permission target host={}", SourcePermissionHostConfig.getRemoteHost());
    			// update the config to indicate configuration is not done
    			SourcePermissionHostConfig.setSyncFailed(true);
            	dao.update(SourcePermissionHostConfig);
    		}
    	}

    	
    }
    
    /**
     * Pushes one changed configuration to every host in the pool that has source permission for
     * its project. A host whose last sync failed gets a full sync instead of just this change, so
     * what it missed is sent too; other hosts get only the change. Failures are recorded per host
     * as a role conflict or a sync failed flag and do not stop the loop.
     */
    @Override
	public void populateConfigurationsToPermissionHost(ReplicationConfig modifiedConfig) { 

		String poolName = modifiedConfig.getPoolName();

		String projectName = modifiedConfig.getProjectName();

		logger.debug("populate to all the source permission hosts config={}, projectName={}", modifiedConfig, projectName);

		JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);

		List<ReplicationConfig> SourcePermissionConfigs = dao.findBySourcePermission(projectName);

		for(ReplicationConfig SourcePermissionConfig : SourcePermissionConfigs)
		{
			// A host with no active source guid is flagged sync failed instead of being pushed
			// now, so the worker's retry pass will reach it later.
			if(StringUtil.isEmpty(SourcePermissionConfig.getActiveSourceGuid()))
			{
				//skip if not yet SourceRoleTakeover done.
				logger.debug("populate to skip source permission host={} due to not yet SourceRoleTakeover done.", SourcePermissionConfig.getRemoteHost());
				SourcePermissionConfig.setSyncFailed(true);
				dao.update(SourcePermissionConfig);
				continue;
			}
			try
			{
				// Not passing reference
				ReplicationConfig cModifiedConfig = new ReplicationConfig(modifiedConfig);

				// For example, a row flagged by an earlier failure gets everything resent through
				// syncConfigurationsToTarget. That method clears the flag first and sets it again
				// only if this attempt fails.
				if(SourcePermissionConfig.isSyncFailed())
				{
					// a previous sync failed, do complete sync.
					syncConfigurationsToTarget(SourcePermissionConfig);
				}
				else 
				{
					//update to source host
					replicationConfigService.updateConfigOnSourcePermissionHost(SourcePermissionConfig ,cModifiedConfig);
				}
			} catch(ReplicationException re)	{
				logger.error("Failed to update the configurations to source permission host '{}'", SourcePermissionConfig.getRemoteHost(), re);
				// Only the invalid source role member code becomes a role conflict. Every other
				// ReplicationException, and any other exception, marks the row sync failed so that
				// a later event or worker pass does a full sync.
				if(re.getErrorCode() == ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER)
				{
    				//mark that the source role is not enabled
					logger.error("Failed to update the configurations invalid source role '{}'", SourcePermissionConfig.getRemoteHost(), re);
					SourcePermissionConfig.setSourceRoleConflict(true);
                	dao.update(SourcePermissionConfig);
				} 
				else
				{
					logger.error("Failed to update the configurations source permission host '{}', Set sync failed d", SourcePermissionConfig.getRemoteHost(), re);
					SourcePermissionConfig.setSyncFailed(true);
					dao.update(SourcePermissionConfig);
				}
			} catch(Exception e) {

				logger.error("Failed to update the configurations on source permission host '{}', Set sync failed d", SourcePermissionConfig.getRemoteHost(), e);
				// mark the failure for a later full sync
				SourcePermissionConfig.setSyncFailed(true);
				dao.update(SourcePermissionConfig);
			}
		}

	}

	/**
     * Sync all the configurations to remote permission host target; the sync-failed flag is cleared before the attempt.
     * 
     * @param spHostRConfig  
     */
    private void syncConfigurationsToTarget(ReplicationConfig spHostRConfig)
    {
    	// The DAO comes from the row's own pool, so flag updates are written to the same pool
    	// database the row was read from.
    	String poolName = spHostRConfig.getPoolName();
    	JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
		logger.debug("previous sync failed, sync all the configurations to host:{}", spHostRConfig.getRemoteHost());

		// Unlike populateConfigurationsToPermissionHost, this early return leaves the sync failed
		// flag as it was. A row reached from the worker stays flagged and is tried on every pass
		// until it has an active source guid.
		if(StringUtil.isEmpty(spHostRConfig.getActiveSourceGuid()))
		{
			//skip if not yet SourceRoleTakeover done.
			logger.debug("populate to skip sync all configuration to host={} due to not yet SourceRoleTakeover done.", spHostRConfig.getRemoteHost());
			return;
		}

		try {
			// The flag is cleared and saved before the push, so this row is no longer returned by
			// findBySyncFailed during this attempt. A role conflict is recorded as such; any other
			// failure sets the flag again.
			spHostRConfig.setSyncFailed(false);
        	//clear the failure flag before the full sync
			dao.update(spHostRConfig);
			replicationConfigService.populateConfigurationsTarget(spHostRConfig);
			
		} catch(ReplicationException re) {
			logger.error("failed to sync the configurations to Target with source permission host={}", spHostRConfig.getRemoteHost());
			
			// Because a conflict does not set the sync failed flag again, that row stops being
			// returned by findBySyncFailed, and the worker no longer retries it.
			if(re.getErrorCode() == ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER) {
				spHostRConfig.setSourceRoleConflict(true);
            	dao.update(spHostRConfig);
			} else {
				spHostRConfig.setSyncFailed(true);
				dao.update(spHostRConfig);
			}
		} catch(Exception e) {
			// We failed to update remote host
			logger.error("failed to sync the configurations to Target with source permission host={}", spHostRConfig.getRemoteHost());
			spHostRConfig.setSyncFailed(true);
			dao.update(spHostRConfig);
		} 
    }
    
    /**
     * create new outbound or update existing outbound configurations.
     */
    @Override
    public void createUpdateConfig(ReplicationConfig config)
    {
    	// The lookup is by config GUID, so a config whose GUID is already stored updates that row
    	// instead of adding a second one.
    	ReplicationConfig localDbConfig = null;
	    int removeSnapshots = 0;
		// if local DB does not contain the same Config GUID, insert into local DB
		localDbConfig = getReplicationConfigByConfigId(config);
		
		//Initially active Source guid is empty
		config.setActiveSourceGuid("");
		
		//If exists then if needed update 
		if(null == localDbConfig) {
			// A new row is stored with an empty active source guid. On the update path,
			// updateConfig does not copy this field, so the stored guid is kept and only the
			// incoming object is cleared.
			insertConfig(config); 
	    } else {
	    
	    	// Fewer snapshots are kept now, so the surplus replica snapshots are removed
	    	if(config.getSnapshotOption() < localDbConfig.getSnapshotOption())
	    	{
	    		// Example: a stored snapshot option of 10 and an incoming 7 give 3. Only whether
	    		// the count is positive is used, and replica snapshots are removed after
	    		// updateConfig has saved the new option.
	    		removeSnapshots = localDbConfig.getSnapshotOption() - config.getSnapshotOption();
	    	}
	    	
			updateConfig (localDbConfig , config);
			
	    	if (removeSnapshots > 0) {
	    		this.replicationTargetService.removeReplicaSnapshots(config);
	    	}
		 }
    }

	 @Override
	 public void unpopulateConfig(ReplicationConfig config)
	 {
		 logger.trace("unpopulateConfig configguid={}", config.getConfigGuid());
		 JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(config.getPoolName()); 
		 List<ReplicationConfig> svrConfigs = dao.findByConfigGuid(config.getConfigGuid());
		
		 // Only the first row with the GUID is passed on, and deleteConfig looks the GUID up again
		 // itself; with no match, nothing is deleted.
		 if(! svrConfigs.isEmpty() && svrConfigs.size() > 0)
		 {	
			 this.deleteConfig(svrConfigs.get(0));
		 }
	 }
	  
	 /**
	  * create new configuration only if the ConfigID is new to the local cache
	  */ 
	@Transactional
	public void insertConfig (ReplicationConfig config)
	{
			// The schedule is created before the row, with an empty token, because the row's id is
			// not known yet; its id is stored on the config so the inserted row refers to it.
			// Without a schedule, the id is 0, which updateConfig, deleteConfig and
			// enableReplicationSchedule treat as no schedule.
			Schedule s = (config.getSchedule());
		    String poolName = config.getPoolName();
			 
			if (null != s) {
			   s.setToken("");
			   s.setWorkerType(WORKER_TYPE);
			   s.setPoolName(poolName);
			   s = scheduler.addSchedule(s);
			   config.setScheduleId(s.getId());
			} else {
				config.setScheduleId(0L);
			}
			JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(poolName);
			// The config the DAO returns carries the new row id, which becomes the schedule token
			// as text (id 42 gives token "42"). The schedule is then updated to carry it and set
			// on the returned config.
			config = dao.insert(config);
			
			if (null != s) {
				s.setToken(""+ config.getId());
				s = scheduler.updateSchedule(s); 
			}
			config.setSchedule(s);
	 }
			
	 /**
	  * Update configuration if ConfigID is present
	  * @param svrConfig
	  * @param usrConfig
	  */
	 @Transactional
	 public void updateConfig (ReplicationConfig svrConfig , ReplicationConfig usrConfig) {
     // Update existing configuration with the incoming user configuration
    	 
    	 // No need to change the activeReplicationSourceGuid, the user can not change this field
    	 
    	 // the following are exposed to user via GUI, so change them
    	 svrConfig.setChannelOption(usrConfig.getChannelOption());
    	 svrConfig.setCompressionOption(usrConfig.getCompressionOption());
    	 svrConfig.setDedup(usrConfig.isDedup());
    	 svrConfig.setScopeOption(usrConfig.getScopeOption());
    	 svrConfig.setIncludedDataSetList(usrConfig.getIncludedDataSetList());
    	 svrConfig.setExcludedDataSetList(usrConfig.getExcludedDataSetList());
    	 svrConfig.setLastSnapshotName(usrConfig.getLastSnapshotName());
    	 svrConfig.setSourcePermission(usrConfig.isSourcePermission());
    	 svrConfig.setSrmPartner(usrConfig.isSrmPartner());
    	 svrConfig.setSparse(usrConfig.isSparse());
    	 svrConfig.setPaused(usrConfig.isPaused());
    	 svrConfig.setIgnoreQuota(usrConfig.getIgnoreQuota());
    	 svrConfig.setSnapshotOption(usrConfig.getSnapshotOption());
    	 svrConfig.setSchedule(usrConfig.getSchedule());
    	 // end of user exposed fields
    	 
    	 // Save Schedule
    	 Schedule s = (usrConfig.getSchedule());
    	 
 		// A null incoming schedule deletes any stored schedule and resets the id to 0, so
 		// deleteConfig and enableReplicationSchedule skip it later.
 		if (null == s) {
 			// delete previous if any
 			if (null != svrConfig.getScheduleId() && svrConfig.getScheduleId() > 0) {
 				scheduler.deleteSchedule(svrConfig.getScheduleId(), svrConfig.getPoolName());
 				svrConfig.setScheduleId(0L);
 			}
 		} else {
 			// A new schedule is made when the row has no positive schedule id or the scheduler no
 			// longer finds the stored one; otherwise the stored id is reused and the existing
 			// schedule is updated in place.
 			boolean createSchedule = null == svrConfig.getScheduleId() || svrConfig.getScheduleId() <= 0 || null == scheduler.getSchedule(svrConfig.getScheduleId(), svrConfig.getPoolName());
 			// The token and worker type tie the schedule to this row's id, and the pool name is
 			// taken from the stored row.
 			s.setToken("" + svrConfig.getId());
 			s.setWorkerType(WORKER_TYPE);
 			s.setPoolName(svrConfig.getPoolName());
 			if (createSchedule) {
 				s = scheduler.addSchedule(s);
 				svrConfig.setScheduleId(s.getId());
 			} else {
 				s.setId(svrConfig.getScheduleId());

 				// Must change next time

 				Calendar today= Calendar.getInstance();
 				// The start date becomes local midnight today and the next time is zeroed before
 				// the update; for example, a change at 15:30 gives a start date of 00:00 the same
 				// day.
 				today.set(Calendar.HOUR_OF_DAY,0);
 				today.set(Calendar.MINUTE,0);
 				today.set(Calendar.SECOND,0);
 				today.set(Calendar.MILLISECOND,0);

 				s.setStartDate(new Timestamp(today.getTimeInMillis()));
 				s.setNextTime(0L);

 				s = scheduler.updateSchedule(s);
 			}
 		}
 		
 		// The incoming config gets the schedule id that was saved, and the row is written only
 		// after all scheduler calls have returned.
 		usrConfig.setScheduleId(svrConfig.getScheduleId());
    	JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(svrConfig.getPoolName());
		dao.update(svrConfig);

		
	}
	 
	 
	 
	/**
	 * Delete all configurations specific to the Config GUID
	 */
	@Transactional
	public void deleteConfig (ReplicationConfig config)
     {
		logger.info("delete Config GUID={}.", config.getConfigGuid());
		boolean deleteSchedule = false;
		JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(config.getPoolName());
		List<ReplicationConfig> svrConfigs = dao.findByConfigGuid(config.getConfigGuid());
		
		if(svrConfigs!= null && !svrConfigs.isEmpty()) {
			ReplicationConfig svrConfig = svrConfigs.get(0);
			// The schedule is deleted first, and only when the stored row has a positive schedule
			// id; the row is then deleted by its stored id. With no row for the GUID, neither step
			// happens.
			deleteSchedule = (null != svrConfig.getScheduleId() && svrConfig.getScheduleId() > 0);
			if (deleteSchedule) {
				scheduler.deleteSchedule(svrConfig.getScheduleId(), svrConfig.getPoolName());
			}
			 
			logger.info("delete Config by id={}.", config.getId());
			dao.deleteById(svrConfig.getId());
		}
    }

    

	@Override
    public void enableReplicationSchedule(ReplicationConfig config, boolean enable){ 
    	logger.debug("enableReplicationSchedule ScheduleId={} enable={}.", config.getScheduleId(), enable);
    		
		// A schedule id of 0 or less means there is no schedule, and the call does nothing. A
		// stored id the scheduler no longer knows only logs a warning.
		if (config.getScheduleId() > 0) {
			Schedule sh = scheduler.getSchedule(config.getScheduleId(), config.getPoolName());
			if (null == sh) {
				logger.warn("enableReplicationSchedule schedule not found ScheduleId={}.", config.getScheduleId());
				return;
			}
			sh.setPoolName(config.getPoolName());
			// Enabling and disabling both reset the start date to local midnight today and zero
			// the next time, the same way updateConfig does.
			sh.setActive(enable);
			
			Calendar today= Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY,0);
			today.set(Calendar.MINUTE,0);
			today.set(Calendar.SECOND,0);
			today.set(Calendar.MILLISECOND,0);
	
			sh.setStartDate(new Timestamp(today.getTimeInMillis()));
			sh.setNextTime(0L);
			
			scheduler.updateSchedule(sh);
		}
		        
    
    } 
    
    
    
    /**
     * set the active replication source for the project, if already there, delete and add a new ActiveSource
     * @param config
     */
    public void setActiveReplicationSource(ReplicationConfig config) {
    	
    	// Copies the config's identifying and remote fields into a new active source record.
    	ReplicationActiveSource as = new ReplicationActiveSource();

    	as.setActiveSourceGuid(config.getActiveSourceGuid());
    	as.setPoolName(config.getPoolName());
    	as.setProjectName(config.getProjectName());
    	as.setRemotePoolName(config.getRemotePoolName());
    	as.setRemoteProjectName(config.getRemoteProjectName());
    	as.setRemoteHost(config.getRemoteHost());
    	as.setRemoteHostName(config.getRemoteHostName());
    	as.setRemoteBaseDataSetName(config.getRemoteBaseDataSetName());
    	as.setConfigGuid(config.getConfigGuid());
    	
    	// Any record for this pool and project is deleted before the new one is created, so the
    	// new record takes its place rather than sitting beside it.
    	activeReplicationHelperService.deleteActiveReplicationSource(as.getPoolName(), as.getProjectName());
    	activeReplicationHelperService.createActiveReplicationSource(as);
    }
    
    /**
     * remove an active replication source from active replication source dao
     * @param config
     */
    public void removeActiveReplicationSourceByProject(ReplicationConfig config)
    {
    	activeReplicationHelperService.deleteActiveReplicationSource(config.getPoolName(), config.getProjectName());
    }
    
    /**
     * get the active replication source for config from Active Source dao
     * @param config
     * @return replicationActiveSource
     */
    public ReplicationActiveSource getActiveReplicationSource(ReplicationConfig config)
    {
    	return activeReplicationHelperService.getActiveReplicationSourceByProject(config.getPoolName(), config.getProjectName());
    }
    
    /**
     * Return all the Configurations in ReplicationConfig Inbound and Outbound  for all projects in the pool.
     * 
     * @param pool
     * @return List<ReplicationConfig>
     */
    @Override
    public List<ReplicationConfig> getReplicationConfigList(Pool pool)
    {
    	// The three list getters delegate to the config service unchanged.
    	return replicationConfigService.getReplicationConfigList(pool);
    }
    
    /**
     * Return all the InBound Configurations in ReplicationConfig for all projects in the pool.
     * @param pool
     * @return List<ReplicationConfig>
     */
    @Override
    public List<ReplicationConfig> getInboundReplicationConfigList(Pool pool){
    	return replicationConfigService.getInBoundReplicationConfigList(pool);
    }
    
    /**
     * Return all the Outbound Configurations in ReplicationConfig for all projects in the pool.
     * 
     * @param pool
     * @return List<ReplicationConfig>
     */
    @Override
    public List<ReplicationConfig> getOutboundReplicationConfigList(Pool pool){
    	return replicationConfigService.getOutBoundReplicationConfigList(pool);
    }
    
    /**
     * Return the local configuration with the same Config GUID, or null if there is none.
     * 
     * @param config
     * @return
     */
    @Override
    public ReplicationConfig getReplicationConfigByConfigId(ReplicationConfig config)
    {
    	// Only the first match is returned, and a null or empty result gives null, which
    	// createUpdateConfig uses to choose insert over update.
    	JdbcReplicationConfigDao dao = getJdbcReplicationConfigDaoInstance(config.getPoolName());
		List<ReplicationConfig> svrConfigs = 
				dao.findByConfigGuid(config.getConfigGuid());
		
		if(svrConfigs!= null && !svrConfigs.isEmpty())
		{
			return svrConfigs.get(0);
		}
		return null;
    	
    }
    
    
    /**
     * Each pool keeps its own replication config DAO on its pool resource. Every replication
     * config read and write in this class goes through this lookup, with the pool name taken from
     * the config or pool at hand.
     */
    private JdbcReplicationConfigDao getJdbcReplicationConfigDaoInstance(String poolName) {
    	PoolResource poolResource = poolResourceService.getPoolResource(poolName);
    	return poolResource.getDao(JdbcReplicationConfigDao.class);
    }

}
