package com.selsario.skywalk.syncreplication.service;
import com.selsario.skywalk.analytic.service.ZebiAnalyticService;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.PolledMethod;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.monitoring.dto.query.AnalyticsQuerySet;
import com.selsario.skywalk.monitoring.dto.results.MultiTimestampResultSetForSyncRep;
import com.selsario.skywalk.monitoring.dto.results.SingleTimestampResultSetForSyncRep;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventData;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.syncrep.SyncRepProcessEventData;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.replication.service.ReplicationService;
import com.selsario.skywalk.syncreplication.dao.JdbcSyncReplicationTaskDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPoolPairConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationConfig;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationProcess;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStates;
import com.selsario.skywalk.syncreplication.dto.SyncReplicationStatus;
import com.selsario.skywalk.syncreplication.quorum.service.QuorumService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("syncReplicationService")
@RemotingDestination
public class SyncReplicationService extends BaseZFSService implements InitializingBean, ISyncReplicationService
{
   
    @Autowired
    private ReplicationService replicationService;
    
    @Autowired
    private ReplicationConfigService replicationConfigService;
    
    @Autowired
    private ClusterService clusterService;
    
    @Autowired
    private PoolResourceService poolResourceService;
    
    @Autowired
    private ZebiAnalyticService zebiAnalyticService;
    
    @Autowired
    private SyncReplicationHelperService syncReplicationHelperService;
    
    @Autowired
    private EventCreatorIF eventCreatorIF;
    
    @Autowired
    private JdbcSystemEventLogDaoIF sysDaoIF;
    
    @Autowired
    private QuorumService quorumService;
    
    private Map<String, SyncReplicationProcess> activeSyncReplicationGroup;
    
    private boolean serviceReady;
    
    public void updateSrgStateToQuorum(final SyncReplicationConfig syncReplicationConfig)
    {
    	if(syncReplicationConfig.isQuorumEnabled())
    	{
	        try
	        {
	        	logger.debug("Enabling quorum for config {}...",syncReplicationConfig);
                // Both this array and the partner are registered as members of the group.
                String arrayGuidArray[] = {clusterService.getManagementGuid(),syncReplicationConfig.getPartnerHostGuid()};
                quorumService.registerSyncrepGroup(syncReplicationConfig.getGuid(),arrayGuidArray);
                String quorumStatus;
                // Quorum is told only INSYNC or OUT_OF_SYNC, so any state other than INSYNC is
                // reported as out of sync.
                if(syncReplicationConfig.getStatus().getCurrentState() == SyncReplicationStatus.State.INSYNC)
                {
                    quorumStatus = SyncReplicationStatus.State.INSYNC.getMessage();
                }
                else
                {
                    quorumStatus = SyncReplicationStatus.State.OUT_OF_SYNC.getMessage();
                }
                String arrayGuid = clusterService.getManagementGuid();
                // The owner is this array only when the local config is active; otherwise the
                // partner owns the group.
                String ownerId = syncReplicationConfig.isActive() ? arrayGuid :syncReplicationConfig.getPartnerHostGuid();
                quorumService.updateSyncrepGroupStatus(ownerId,quorumStatus,syncReplicationConfig.getGuid(),"1");
            }
	        catch(Exception e)
	        {
	            logger.error("Error while registering srg {} to quorum", syncReplicationConfig, e);
	            // Any failure is rethrown as ZebiException, so callers see registration failures
	            // instead of a silent skip.
	            throw new ZebiException("Error while registering srg to quorum", e);
	        }
    	}
    	else
    	{
    		try
    		{
    			logger.debug("Disabling quorum for config {}...",syncReplicationConfig);
               	quorumService.deleteSyncrepGroupStatus(syncReplicationConfig.getGuid());
    		}
    		catch (Exception e)
    		{
    			logger.error("Error while un registering srg {} from quorum", syncReplicationConfig, e);
                // Deregistration failures are rethrown the same way as registration failures.
                throw new ZebiException("Error while deregistering srg from quorum", e);
    		}

    	}
    }
    
    public void cleanUpSyncrepPartner(String hostName, String arrayGuid)
    {
        try {
            String srcHostName       = clusterService.getArrayManagementAddress();
            String srcArrayGuid      = clusterService.getManagementGuid();
            // The partner service is looked up by host name only.
            ISyncReplicationPartnerService service = getSyncReplicationPartnerService("", hostName);
            
            logger.info("cleaning up remote target.");
            // Remote cleanup runs before local cleanup, in the same try. If a remote call fails,
            // the matching local cleanup is skipped, and the error is only logged.
            service.cleanupRemoteTargetsAtPartner(srcArrayGuid);
            syncReplicationHelperService.cleanupRemoteTargets(arrayGuid);
            
            logger.info("delete syncrep partner DBEntries.");
            service.deleteSyncrepPartnerDBEntriesInRemote(srcHostName,srcArrayGuid);
            syncReplicationHelperService.deleteSyncrepPartnerDBEntries(hostName,arrayGuid);
            
        } catch (Exception e) {
            logger.error("Unable to delete syncrep partner entries on remote", e);
        }
    }    
    
    
     @RemotingInclude @Secured("auth#")
    public MultiTimestampResultSetForSyncRep getStaticAnalyticsFromQuerySetForSyncRep(AnalyticsQuerySet querySet)
    {
        return zebiAnalyticService.getStaticAnalyticsFromQuerySetForSyncRep(querySet);
    }

    
    @PolledMethod @RemotingInclude @Secured("auth#")
    public SingleTimestampResultSetForSyncRep getLiveAnalyticsFromQuerySetForSyncRep(
        AnalyticsQuerySet querySet) throws Exception {
        return zebiAnalyticService.getLiveAnalyticsFromQuerySetForSyncRep(querySet);
    }

    public EventGeneralData getEventGeneralData(String uuid, String targetEntity, String errorMessage,String extraInfo,Map<String,
        String> eventDescriptionParameters) {
        EventGeneralData eventGeneralData = new EventGeneralData(uuid,targetEntity,
            "syncReplication-service",eventDescriptionParameters,errorMessage);
        eventGeneralData.setExtraInfo(extraInfo);
        // Events with the same uuid update the existing record instead of adding a duplicate,
        // which is what lets the job id track one stopped/started history.
        eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
        return eventGeneralData;
    }
    
    public static List<String> stateToMessageList(String extraInfo)
    {
        List<String> stateMessageList = new ArrayList<>();
        // The pipe is escaped because split takes a regex. A null extraInfo throws here.
        String[] split = extraInfo.split("\\|");
        for(String stateName : split)
        {
            SyncReplicationStates state = SyncReplicationStates.getState(stateName);
            if(state!=null)
            {
                String message = state.getMessage();
                stateMessageList.add(message);
            }
            else
            {
                // Names that do not match a known state are kept verbatim, so the list always has
                // one entry per pipe-separated token, in order.
                stateMessageList.add(stateName);    
            }
        }
        return stateMessageList;
    }
    
    public IEventSpecificDataIF getEventSpecificData(String extraInfo ,SyncReplicationConfig config)
    {
        List<String> stateMessageList = stateToMessageList(extraInfo);
        SyncRepProcessEventData syncrepProcessEventData = new SyncRepProcessEventData();
        // Without a config the default event data is used, and the state messages built above are
        // not attached.
        if(config != null )
        {
            syncrepProcessEventData = new SyncRepProcessEventData(config.getPoolName(),
                config.getProjectName(),config.getPartnerHostName(),config.getPartnerPoolName(),
                config.getPartnerProjectName(),stateMessageList);
        }
        return new SyncRepEventData(syncrepProcessEventData);
    }

    public SyncRepEventIF sendSyncRepEvent(String uuid, String targetEntity,
        SyncRepEventTypeIF eventTypeIF, SyncReplicationStates state,
        String errorMessage, SyncReplicationConfig config, Map<String, String> eventDescriptionParameters)
    {
        // Unlike the private overload, extra info here is only the current state name, so no
        // history from an earlier log is carried over.
        EventGeneralData eventGeneralData = getEventGeneralData(uuid, targetEntity, errorMessage, state.name(), eventDescriptionParameters);
        eventGeneralData.setSubState(state.name());
        IEventSpecificDataIF syncrepEventData = getEventSpecificData(state.name(),config);
        SyncRepEventIF syncrepEvent = eventCreatorIF.createAndSendEvent(SyncRepEventIF.class,
                eventTypeIF, eventGeneralData, syncrepEventData);
        return syncrepEvent;
    }

    private SyncRepEventIF createSyncRepEvent(SystemEventLogIF syncrepEventLog,SyncReplicationConfig config,SyncRepEventTypeIF eventTypeIF,SyncReplicationStates state,String errorMessage,  Map<String, String> eventDescriptionParameters){
        // The event log's extra info keeps the state history as pipe-separated state names, and
        // the current state is added only when it differs from the last entry. For example "A|B"
        // with state B stays "A|B", while state C gives "A|B|C". An empty history becomes just the
        // state name.
        String extraInfo = syncrepEventLog.getExtraInfo();
        if(StringUtil.isEmpty(extraInfo))
        {
            extraInfo = state.name();    
        }
        else
        {
            String[] split = extraInfo.split("\\|");
            boolean equals = split[split.length -1].equals(state.name());
            if(!equals)
            {
                extraInfo = extraInfo.concat("|").concat(state.name()) ;   
            }
            
        }
        EventGeneralData eventGeneralData =
            getEventGeneralData(syncrepEventLog.getJobId(), syncrepEventLog.getTargetEntity(), errorMessage, extraInfo, eventDescriptionParameters);
        eventGeneralData.setSubState(state.name());
        // The specific data is built from the whole accumulated history, so the event lists every
        // state reached so far, not only the current one.
        IEventSpecificDataIF syncrepEventData = getEventSpecificData(extraInfo,config);
        return eventCreatorIF.createNewEvent(SyncRepEventIF.class, eventTypeIF, eventGeneralData, syncrepEventData);
    }
    
    private SyncRepEventIF sendSyncRepEvent(SystemEventLogIF syncrepEventLog,
        SyncRepEventTypeIF eventTypeIF, SyncReplicationStates state,SyncReplicationConfig config,
        String errorMessage, Map<String, String> eventDescriptionParameters) {
        SyncRepEventIF syncrepEvent =  createSyncRepEvent(syncrepEventLog, config, eventTypeIF, state, errorMessage, eventDescriptionParameters);
        syncrepEvent.sendEvent();
        return syncrepEvent;
    }

    public SystemEventLogIF getSyncRepEventLog(String jobId){
        return sysDaoIF.getByJobIdAndEventType(jobId, SyncRepEventCategoryIF.SYNC_REP.getEventCategoryName());
    }

    @RemotingInclude @Secured("auth#")
    public void deleteSyncReplication(SyncReplicationConfig[] syncReplicationConfigList, boolean overview ,boolean keepPartnerDatasetFlag ) {
        logger.debug("deleting sync replication... keepPartnerDatasetFlag {}", keepPartnerDatasetFlag);
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        // Unless called from the overview, one standby-side config rejects the whole batch before
        // any config is stopped.
        if(!overview) {
            for (SyncReplicationConfig config : syncReplicationConfigList) {
                if(!config.isActive()) {
                    logger.debug("Unable to delete synchronous replication from standBy side.Skipping config {} ",config);
                    throw new SyncRepException("Unable to delete synchronous replication from standBy side.");
                }
            }
        }
        
        List<String> failedToDeleteProjectList = new ArrayList<>();
        // Each config is stopped on its own, and a failure only records its project. The error is
        // thrown after every config has been tried, naming all failed projects.
        for (SyncReplicationConfig config : syncReplicationConfigList) 
        {
            try
            {  
                // Standby-side configs, only reachable here from the overview, are stopped through
                // the partner that holds the active side.
                if(!config.isActive())
                {
                    ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
                    service.stopSyncRepConfigAtPartner(config.getPartnerPoolName(),config.getGuid(),keepPartnerDatasetFlag );
                    
                }else 
                {
                    syncReplicationHelperService.stopSyncReplicationConfig(config.getPoolName(), config.getGuid(),keepPartnerDatasetFlag);
                }
                
                String projectName = config.getProjectName();    
                // The parameter map is shared across iterations, so this key is overwritten with
                // each config's project name.
                eventDescriptionParameters.put("<project_name>", projectName);
                SystemEventLogIF eventLogIF = getSyncRepEventLog(config.getJobId());
                // An existing event log for the job is extended, keeping its state history and
                // error message. Otherwise a fresh event is created keyed by the job id.
                if(eventLogIF!= null) 
                {
                    sendSyncRepEvent(eventLogIF, SyncRepEventTypeIF.SYNC_REP_STOPPED,
                        SyncReplicationStates.SYNCREP_STOPPED,config,eventLogIF.getErrorMessage(),
                        eventDescriptionParameters);
                }
                else
                {
                    sendSyncRepEvent(config.getJobId(), config.getPartnerHostName(), SyncRepEventTypeIF.SYNC_REP_STOPPED,
                        SyncReplicationStates.SYNCREP_STOPPED,"",config, eventDescriptionParameters);
                }    
            } 
            catch (Exception e)
            {
                logger.error("Unable to delete SRG on partner for config {} ", config, e);
                failedToDeleteProjectList.add(config.getProjectName());
            }
        }
       
        if(!failedToDeleteProjectList.isEmpty())
        {
            throw new SyncRepException("Unable to delete syncrep config for project : " +failedToDeleteProjectList.toString());
        }

    }
    
    
    @AutoForward
    public void deleteSyncrepConfigDBEntries(SyncReplicationConfig config)
    {
        logger.info("Deleting all syncrep tasks from DB for syncrep config = {} .",config);
        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
        JdbcSyncReplicationTaskDao poolDao = (JdbcSyncReplicationTaskDao) poolResource.getDao(JdbcSyncReplicationTaskDao.class);
        // Syncrep tasks are removed first. Replication entries follow, and their failures are only
        // logged.
        poolDao.deleteSyncReplicationTasks(config.getId());
        
        deleteReplicationDBEntries(config);
    }
    
    public void cleanUpPartnerDatasets(SyncReplicationConfig config){
        logger.info("Executing clean up at partner node {} ",config.getPartnerHostName());
        try {
            // cleanupAtPartner is invoked by its method name and parameter types, so renaming it
            // or changing its signature breaks this call. Failures are only logged.
            invoke("cleanupAtPartner",new Class<?>[]{SyncReplicationConfig.class},new Object[]{config},null);
        } catch (Exception e) {
            logger.error("Unable to do clenaup at partner for syncrep config : {}.",config,e);
        }
    }

    private void cleanupAtPartner(SyncReplicationConfig config){
        boolean isProjectEmpty = false;
        ISyncReplicationPartnerService service = getSyncReplicationPartnerService(config.getPartnerHostGuid(), config.getPartnerHostName());
        
        isProjectEmpty = service.cleanUpLUNsAtPartner(config.getPartnerPoolName(),config);
        
        // Partner config and project are removed only when LUN cleanup reports the partner project
        // empty.
        if(isProjectEmpty)
        {
            try{
                service.deleteSyncReplicationConfigAtPartner(config.getPartnerPoolName(), config);
            }
            catch(Exception e)
            {
                // A failed config delete is logged and does not stop the project delete below.
                logger.error("Unable to delete syncrep config {} in partner.",config);
            }
            // The partner dataset path is "<partnerPool>/Local/<partnerProject>".
            String partnerZfsDatasetPath = config.getPartnerPoolName() +"/Local/"+config.getPartnerProjectName();
            service.deletePartnerProject(partnerZfsDatasetPath);
        }
    }

    
    @AutoForward
    private void deleteReplicationDBEntries(SyncReplicationConfig config) {
        try {
            logger.info("Deleting replication db entries for syncrep config: '{}' .",config);
            PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
            JdbcReplicationTaskDao replicationTaskDao = (JdbcReplicationTaskDao)poolResource.getDao(JdbcReplicationTaskDao.class);
            
            ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getPoolName(),
                config.getProjectName(), config.getIncludedDataSetList());
            if(replicationConfig != null)
            {
                // The config is deleted before its tasks, by id. Any error stops the remaining
                // steps and is only logged.
                replicationConfigService.deleteConfig(replicationConfig);
                replicationTaskDao.deleteByConfigId(replicationConfig.getId());
            }
        } catch (Exception e) {
            logger.error("Unable to delete the replication related DB entries for syncrep {} ",config,e);
        }
    }

    
    /**
     * Aborts the running syncreplication process of the given config.
     * 
     * @param config the syncreplication config to abort
     */
    public void abortSyncreplication(SyncReplicationConfig config)
    {
        // A null config is rejected before the service-ready check.
        if(null ==config)
        {
            throw new SyncRepException("invalid syncreplication config.");
        }
        // The process is looked up before validation. Without an active process the status checks
        // still run, but nothing is aborted.
        SyncReplicationProcess process = activeSyncReplicationGroup.get(config.getGuid());
        SyncReplicationStatus status = null;
        try 
        { 
            logger.trace("Invoking Abort Syncreplication for config:{}.", config);
            if (!serviceReady)
            {
                throw new ZebiException("Syncrep service is not ready yet.");
            }
            Long id = config.getId();
            if (null == id)
            {
                throw new SyncRepException("Invalid sync replication configuration (No ID)",SyncRepException.SyncRepErrorCode.CONFIG_ERROR);
            }
           
            status = syncReplicationHelperService.getSyncrepStatus(config.getPoolName(),config.getGuid());
            
            // A missing status is an error even when no process is active.
            if (status == null)
            {
                throw new SyncRepException("Syncrep status is not found for syncrep config = " +config, SyncRepException.SyncRepErrorCode.UNKNOWN) ;
            }
            
            logger.info("Current state = {} of the syncrep config = {}",status.getCurrentState(),config);
            
            if(null !=process)
            {
                logger.debug("Aborting Syncrep process for config = {}",config);
                try 
                {
                    // The replication config is matched by the names of the included volumes, not
                    // the stored dataset list.
                    List<Volume> volumes = syncReplicationHelperService.getIncludedDatasetList(config);
                    List<String> dataSetList = new ArrayList<>();
                    
                    for(Volume volume: volumes)
                    {
                        dataSetList.add(volume.getName());
                    }
               
                    ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getPoolName(), config.getProjectName(),
                        dataSetList);
                    if(replicationConfig != null)
                    {
                        try 
                        {
                            replicationService.abortReplication(replicationConfig, false);
                            replicationConfigService.deleteConfig(replicationConfig);
                        
                        }
                        catch(Exception ex)
                        {
                            // Abort or delete failures are only logged. The finally block still
                            // drops the config from the replication cache.
                            logger.error(ex.getMessage());
                        }
                        finally
                        {
                            replicationService.removeFromReplicationCache(replicationConfig);
                        }
                    }
                } 
                catch(Exception e)
                {
                    logger.error("Unable to abort replication process. ",e);
                }
                
                // The syncrep process is aborted even when aborting the underlying replication
                // failed.
                process.abort();                      
            }
       } 
        catch (SyncRepException exc)
        {
            // SyncRepException passes through unchanged, keeping its error code. Anything else is
            // wrapped in ZebiException.
            throw exc;
        }
        catch (Exception e)
        {
            
            throw new ZebiException( " Unable to abort syncreplication. Error : " + e.getMessage(), e);
        }    
    }
    
    
    /**
     * Returns null when no process is active for the guid. A null guid is rejected, and so is any
     * call before the service is ready.
     */
    public SyncReplicationStatus getSyncrepStatusById(String guid)
    {
        SyncReplicationStatus status = null;
        if (!serviceReady)
        {
            throw new ZebiException("Syncreplication service is not ready yet.");
        }
        if (null == guid)
        {
            throw new SyncRepException( "Invalid sync replication configuration (No ID)",SyncRepException.SyncRepErrorCode.CONFIG_ERROR);
        }
        SyncReplicationProcess process = activeSyncReplicationGroup.get(guid);
        if (null != process) 
        {
            status = process.getStatus();
        }
        
        return status;
    }
    
    @RemotingInclude @Secured("auth#")
    public void deletePairConfiguration (String targetHost){
        logger.info("deleting pair configuration...");
        
        List<SyncReplicationConfig> syncrepConfigList  = new ArrayList<>();
        syncrepConfigList = loadAllSyncRepConfig();
        // The pair can only be removed once no syncrep config is left.
        if(!syncrepConfigList.isEmpty())
        {
             logger.error("Unable to delete synchronous replication pair configuration as syncrep config is mapped.");
             throw new SyncRepException("Unable to delete synchronous replication pair configuration as syncrep config is mapped.");
        }
        
        ISyncReplicationPartnerService service;
        try{
            // A partner lookup failure is reported as an unreachable partner.
            service = getSyncReplicationPartnerService("", targetHost); 
        }
        catch(SyncRepException e)
        {
            throw new SyncRepException("Unable to delete synchronous replication pair configuration as partner is unreachable.");
        }
      
        try{
            String arrayGuid =  clusterService.getManagementGuid();
            List<SyncRepPoolPairConfig> syncrPoolPairConfigList= getSyncRepPoolPairList(targetHost);
            // Targets for every pool pair with this host are cleaned before quorum and pool pair
            // data are removed.
            for(SyncRepPoolPairConfig config : syncrPoolPairConfigList)
            {
                cleanupTargets(config.getLocalPoolName(), config.getPartnerPoolName(), targetHost);
            }
            
            // Only SyncRepException is tolerated in the quorum and pool pair steps. Those errors
            // are logged and deletion continues. Any other exception ends the whole method as a
            // ZebiException.
            try
            {  
                logger.info("deleting quorum details."); 
                String partnerArrGuid = service.getManagementGuid();
                service.UnRegisterPartnerToQuorum(partnerArrGuid);
                quorumService.deleteArrayStatus(arrayGuid);
                service.deleteSyncRepQuorumWitnessAtPartner();
                syncReplicationHelperService.deleteQuorumWitnessFromDB();
            }
            catch(SyncRepException ex)
            {
                logger.error("Unable to delete quorum.",ex.getMessage());
            }
      
            try
            {  
                logger.info("deleting pool pair details.");
                service.deleteSyncRepPoolPairAtPartner();
                syncReplicationHelperService.deletePoolPairFromDB();
            }
            catch(SyncRepException ex)
            {
                logger.error("Unable to delete pool pair.",ex.getMessage());
            }
            
            // Replication targets on both sides are removed last, after the quorum and pool pair
            // entries.
            logger.info("deleting partner details.");
            String arrayHostname = clusterService.getManagementAddress();
            service.deleteReplicationTargetAtPartner(arrayHostname);
            replicationConfigService.deleteReplicationTarget(targetHost, false);
            
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            SyncRepEventTypeIF syncRepEventTypeIF = SyncRepEventTypeIF.SYNC_REP_PAIR_DELETED;
            SyncRepEventData syncRepEventData = new SyncRepEventData();
            // A random uuid is used, so each pair deletion logs its own event record.
            EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), targetHost, "syncReplication-service", eventDescriptionParameters);
            eventCreatorIF.createAndSendEvent(ReplicationEventIF.class, syncRepEventTypeIF, eventGeneralData, syncRepEventData);
        }
        catch(Exception e)
        {
            logger.error("Unable to delete synchronous replication pair configuration.",e);
            throw new ZebiException("Unable to delete synchronous replication pair configuration.",e);
        }     
            
    }
    


}
