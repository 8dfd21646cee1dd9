/*
 * Serves the NAS audit settings to remote clients and changes them. It turns audit on or off and
 * reads its status by running sacl_audit_config.sh through commandExecutor, and hands per-pool
 * work such as quotas, retention, ACLs and protocol flags to auditConfigHelper. When a pool is
 * imported, it aligns that pool's audit dataset with one other pool's dataset. It also runs an
 * asynchronous audit log update job on a single-thread executor. The job's progress lives in a
 * system event log record keyed by a random job id: the worker re-reads that record's sub-state
 * every second to drive its state machine and sends a new event at each step.
 */
package com.selsario.skywalk.nas.audit.service;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.monitoring.dao.JdbcSystemEventLogDaoIF;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;
import com.selsario.skywalk.nas.audit.dto.AuditConfig;
import com.selsario.skywalk.nas.audit.dto.AuditDataset;
import com.selsario.skywalk.nas.audit.dto.AuditPoolConfig;
import com.selsario.skywalk.nas.audit.dto.AuditPoolConfigDetail;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.ha.HAEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.nasaudit.NasAuditEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.nasaudit.NasAuditEventData;
import com.selsario.skywalk.notificationSystem.events.nasaudit.NasAuditEventIF;
import com.selsario.skywalk.notificationSystem.events.nasaudit.NasAuditEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.SizeUnit;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.smb.service.SMBService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service( "auditConfigService" )
@RemotingDestination
public class AuditConfigService extends BaseZFSService implements IAuditConfigService {

  @Autowired
  protected PoolService poolService;
  @Autowired
  protected ProjectService projectService;
  @Autowired 
  protected AuditConfigHelper auditConfigHelper;
  @Autowired 
  protected CommandExecutor commandExecutor;
  @Autowired
  protected CCRService ccrService;
  @Autowired
  protected SubProjectService subProjService;
  @Autowired
  protected ClusterService clusterService;
  @Autowired
  private SystemInfoService systemInfoService;
  @Autowired
  private HAService haService;
  @Autowired
  private EventCreatorIF eventCreatorIF;
  @Autowired
  private JdbcSystemEventLogDaoIF sysDaoIF;
  @Autowired
  public AuthenticationService authenticationService;
  @Autowired
  public DashboardService dashboardService;
  @Autowired
  private SMBService smbService;

  // single thread
  private ExecutorService executor;
  
  @Value("${nasaudit.update.logs.maxtime.minutes:360}")
  private int nasauditManualUpdateLogsTimeoutinMinutes = 360;
  private int NASAUDIT_UPDATELOG_IRRESPONSIVE_TOLERANCE = 
      nasauditManualUpdateLogsTimeoutinMinutes * NALConst.MILLISEC_PER_MIN;


	/**
	 * Must run before updateUserAuditLogs is called, because that method submits workers to
	 * executor and relies on the recomputed tolerance for its timeout checks.
	 */
	@PostInitialize
	public void init(){
		// A single worker thread runs queued UpdateAuditLogsWorker instances one at a time, in
		// submission order.
		executor = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("NASAUDIT"));
		NASAUDIT_UPDATELOG_IRRESPONSIVE_TOLERANCE = nasauditManualUpdateLogsTimeoutinMinutes * NALConst.MILLISEC_PER_MIN;
	}

	/**
	 * Builds a snapshot of the current audit settings. If audit is disabled, only the enabled flag
	 * and an error message are filled in. If it is enabled, each pool's config detail and audit
	 * dataset is loaded, and the first dataset supplies the ACL and protocol fields. Any
	 * exception, including a failing enable check, is logged together with the messages collected
	 * so far and rethrown as a ZebiException.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data_service/nasaudit#update")
	public AuditConfig getAuditConfig() {
	  AuditConfig auditConfig = new AuditConfig();
	  Instant startTime=null;
    try{

      startTime = Instant.now();
      logger.trace("Get NAS Audit configuration start:{}", startTime.toString());
      // isAuditEnabled throws when the script fails or prints nothing, and the catch below wraps
      // that failure.
      boolean isAuditEnabled = isAuditEnabled();
      auditConfig.setEnabled(isAuditEnabled);
      if (isAuditEnabled) {
        List<AuditDataset> auditDatasetList = new ArrayList<AuditDataset>();
        List<Pool> pools = poolService.getLightPoolListHA(false);
        List<AuditPoolConfig> auditPoolConfigList = new ArrayList<AuditPoolConfig>();
        logger.trace("get pools list for audit configuration, elapsed:{}", getElapsedSec(startTime));
        
        // An unreachable pool is only recorded as the error message and does not stop the method,
        // so callers still receive whatever the loop below manages to load.
        String errorMessage = auditConfigHelper.checkAndGetErrorReachingPools(pools);
        auditConfig.setErrorMessage(errorMessage);
  
        for (Pool pool : pools) {
          // Warnings from every pool accumulate on auditConfig, while datasets and pool configs
          // are appended in pool-list order, so index 0 of each list refers to the same pool.
          AuditPoolConfigDetail aPoolCfg = auditConfigHelper.getAuditPoolConfig(pool.getPoolName());
          logger.trace("get pool's[{}] audit configuration, elapsed:{}", pool.getPoolName(),getElapsedSec(startTime));
          auditConfig.addWarningMessage(aPoolCfg.getWarningMessage());
          auditDatasetList.add(auditConfigHelper.loadAuditLogShareObject(pool.getPoolName(), aPoolCfg));
          logger.trace("Load audit log share object, elapsed:{}", getElapsedSec(startTime));
          auditPoolConfigList.add(new AuditPoolConfig(aPoolCfg));
        }
  
        auditConfig.setAuditDatasetList(auditDatasetList);
        auditConfig.setAuditPoolConfigList(auditPoolConfigList);
  
        // Only the first dataset fills the shared ACL and protocol fields; checkACLMismatchWarning
        // then compares the other datasets against it and adds a warning for any difference.
        if (auditDatasetList.size() > 0) {
          //Populate ACL, network ACL and protocol infos of the audit datasets of first pool
          Share dataset1 = auditDatasetList.get(0);
          auditConfig.setUserACLList(dataset1.getAclList());
  
          // Any share property value other than exactly "off" counts as enabled, so "on" or an
          // option string both add SMB. A null value throws here and is wrapped by the catch.
          if (!dataset1.getSharesmb().equals("off")) {
            auditConfig.addAccessProtocol(ProtocolType.SMB.name());
            auditConfig.setSmbNetworkAclList(dataset1.getSmbNetworkACLList());
          }
  
          if (!dataset1.getSharenfs().equals("off")) {
            auditConfig.addAccessProtocol(ProtocolType.NFS.name());
            auditConfig.setNfsNetworkAclList(dataset1.getNfsNetworkACLList());
          }
  
          auditConfigHelper.checkACLMismatchWarning(auditDatasetList, auditConfig);
        }
        else {
          // Pools exist but none produced a dataset, so the helper is asked to explain why, for
          // example uninitialized pools.
          auditConfigHelper.checkPoolsInitializedWarning(pools, auditDatasetList, auditConfig);
        }
  
        // Retention validity is checked only when at least one pool config was loaded.
        if (auditPoolConfigList.size() > 0) {
          auditConfigHelper.checkLogRetentionValidWarning(auditPoolConfigList, auditConfig);
        }
  
        //Finally, add any SMB support warning
        auditConfig.addWarningMessage(auditConfigHelper.checkSmbSupportWarning());
      } //not enabled
      else {
        // When audit is off, an SMB support problem takes precedence over the generic hint, e.g.
        // "NAS Audit is not enabled. " followed by that warning text.
        String warningSmbModeInvalid = auditConfigHelper.checkSmbSupportWarning();
        if (!StringUtil.isWhite(warningSmbModeInvalid)) {
          auditConfig.setErrorMessage("NAS Audit is not enabled. " + warningSmbModeInvalid);
        }
        else {
          auditConfig.setErrorMessage("NAS Audit is not enabled. Please enable and set configuration first.");
        }
      }
    }
    catch (Exception ex) {
      logger.error("Error getting audit configuration 'getAuditConfig'", ex);
      logger.warn("Warnings detected on audit config:{}", auditConfig.getWarningMessage());
      logger.error("Errors detected on audit config:{}", auditConfig.getErrorMessage());
      throw new ZebiException("Error getting audit configuration", ex);
    }
    
    logger.trace("Get NAS Audit configuration finished, total time elapsed:{}", getElapsedSec(startTime));
    return auditConfig;
	}
	
  /**
   * Whole seconds, truncated: 1.9 s elapsed gives 1.
   */
  private long getElapsedSec(Instant startTime) {
    return Duration.between(startTime, Instant.now()).getSeconds();
  }

	/**
	 * Runs the "isAuditEnabled" command of sacl_audit_config.sh. A non-zero exit or blank output
	 * throws ZebiException; otherwise the result is true only when the trimmed output equals "Yes"
	 * ignoring case, and any other text such as "No" yields false.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data_service/nasaudit#update")
	public boolean isAuditEnabled() {
		boolean isAuditEnabled = false;
		String response = commandExecutor.executeCBCommandString("isAuditEnabled", "sacl_audit_config.sh");
		// The exit status comes from a separate call on commandExecutor, made right after the
		// command whose output is being checked.
		int exitStatus = commandExecutor.getExitStatus();
		logger.trace("Called to check is NAS Audit enabled, returnCode:{} response:[{}] host:{}", new Object[] {exitStatus, response, systemInfoService.getLocalHostName()});
	        if ( 0 != exitStatus || StringUtil.isWhite(response)) {
	              logger.trace("Error:{} running cmd:{} for script:{}", new Object[] {exitStatus,"isAuditEnabled ", "sacl_audit_config.sh"});
	              String msg = String.format("Error detected checking if NAS Audit enabled. %s status:%d ", StringUtil.safeTrim(response), exitStatus);
	              logger.error(msg);
	              throw new ZebiException(msg, ZebiErrorCode.EZEBI_GENERAL);
	        }
	        else if ("Yes".equalsIgnoreCase(response.trim())) {
	          isAuditEnabled = true;
	        }
	        return isAuditEnabled;
	}

  /**
   * Enable audits on pools, then initialize the audit config of each pool.
   */
 	@Secured("method#data_service/nasaudit#update")
  public void enableAndInitAuditConfig() {
    // Steps must run in this order: the SMB support check, then a reachability check of all pools
    // before anything is changed, then the cluster-wide enable script, then per-pool
    // initialization with serverInit set to true. An exception from initAuditConfig stops the
    // loop, leaving later pools uninitialized.
    logger.info("Requesting to enable and intialize NAS Audit");
    auditConfigHelper.checkSmbSupport();
    
    List<Pool> pools = poolService.getLightPoolListHA(false);
    // Any non-empty reachability error aborts before the enable script runs, so audit is not
    // switched on while some pool cannot be reached.
    String errorMessage = auditConfigHelper.checkAndGetErrorReachingPools(pools);
    if (!StringUtil.isEmpty(errorMessage)) {
      throw new ZebiException("Cannot enable audit. " + errorMessage);
    }
    
    // Enable audit throws exception if script fails.
    String response = commandExecutor.executeCBCommandString("enableAuditHA", "sacl_audit_config.sh");
    int exitStatus = commandExecutor.getExitStatus();
    logger.trace("Called to enable NAS Audit (to follow w init), exitStatus:{} response:[{}] host:{}", new Object[] {exitStatus, response, systemInfoService.getLocalHostIp()});
    
    if (exitStatus != 0) {
      logger.trace("Error:{} running cmd:{} for script:{}", new Object[] {exitStatus,"enableAuditHA", "sacl_audit_config.sh"});
      String msg = String.format("Enable NAS audit failed. code:%d response:%s ", exitStatus, StringUtil.safeTrim(response));
      logger.error(msg);
      throw new ZebiException(msg, ZebiErrorCode.EZEBI_GENERAL);
    }
    
    for (Pool pool : pools) {
      auditConfigHelper.initAuditConfig(pool.getPoolName(),true);
    } //for each pool
  } //end enableAndInitAuditConfig

  /**
   * Process pool import: initializes the pool's audit config and aligns its
   * audit dataset settings with those of another pool.
   */
  private void processAuditConfigOnImport(String poolName, String rsOperation) {
    // Every failure in this method is logged and swallowed, so a pool import never fails because
    // of audit configuration.
    try {

      auditConfigHelper.checkSmbSupport();
      // serverInit is true only when the operation name is POOL_CREATED or HA_RESOURCE_ADDED; any
      // other operation, such as a failback import, initializes with false. A null rsOperation
      // throws inside contentEquals and lands in the catch.
      boolean serverInit = PoolEventTypeIF.POOL_CREATED.name().contentEquals(rsOperation) ||
                           HAEventTypeIF.HA_RESOURCE_ADDED.name().contentEquals(rsOperation);
      auditConfigHelper.initAuditConfig(poolName, serverInit);

      // The list still contains the imported pool itself, which the loop skips by name.
      List<Pool> pools = poolService.getLightPoolListHA(false);
      // This pool's audit dataset
      Share adtShare = auditConfigHelper.getAuditDataset(poolName);

      // Only the first pool other than the imported one is used as the reference, because of the
      // break at the end of the loop body. If the imported pool is the only pool, nothing is
      // copied.
      for (Pool pool : pools) {
        if (pool.getPoolName().equals(poolName)) {
          continue;
        }
        
        Share otherAdtShare = auditConfigHelper.getAuditDataset(pool.getPoolName());
        // on any mismatch, just copy the settings of the other pool.
        if (auditConfigHelper.anyMistmatchInUserACL(adtShare.getAclList(), otherAdtShare.getAclList())) {
          adtShare.setAclList(otherAdtShare.getAclList());
          subProjService.saveUserAclsOfShare(adtShare);
        }
        // The SMB flag and SMB network ACLs are copied together whenever either one differs, and
        // saved in a single call; the NFS block below follows the same rule.
        if (!adtShare.getSharesmb().equals(otherAdtShare.getSharesmb()) ||
            auditConfigHelper.anyMismatchInNetworkACL(adtShare.getSmbNetworkACLList(), otherAdtShare.getSmbNetworkACLList())) {
          adtShare.setSharesmb(otherAdtShare.getSharesmb());
          adtShare.setSmbNetworkACLList(otherAdtShare.getSmbNetworkACLList());
          auditConfigHelper.saveCIFSProperties(adtShare);
        }
        if (!adtShare.getSharenfs().equals(otherAdtShare.getSharenfs()) ||
            auditConfigHelper.anyMismatchInNetworkACL(adtShare.getNfsNetworkACLList(), otherAdtShare.getNfsNetworkACLList())) {
          adtShare.setSharenfs(otherAdtShare.getSharenfs());
          adtShare.setNfsNetworkACLList(otherAdtShare.getNfsNetworkACLList());
          auditConfigHelper.saveNFSProperties(adtShare);
        }
        // one other is enough
        break;
      }
    }
    catch (Exception e) {
      logger.error("Error updating audit configuration for given pool [{}] on import.", poolName,e);
    }
  }

  /**
   * Entry point for a pool import event. It logs the event, checks SMB support, and only when
   * audit is enabled notifies the helper of the failback and then aligns the pool's audit dataset.
   * A failure of the failback notification is logged and does not prevent the alignment; any other
   * exception is logged and swallowed.
   */
  public void notifyAuditOnPoolImport(String poolName, String rsoperation) {
    
    try {
      logger.trace("Starting notifyAuditOnPoolImportFailback for pool:{} for {}", poolName, rsoperation);
      traceAuditEvent("notifyAuditOnPoolImport",poolName, rsoperation);
      
      auditConfigHelper.checkSmbSupport();
    
      if (isAuditEnabled()) {
        try {
          auditConfigHelper.notifiyOnFailbackOfAuditPool(poolName, rsoperation);
        } catch (Exception ex) {
          logger.error("Error on notification of pool[{}] import notifiyOnFailbackOfAuditPool" , poolName, ex);
        }
        processAuditConfigOnImport(poolName,rsoperation);
      }
    }
    catch (Exception ex) {
      logger.error("Failed to process pool[{}] nas audit import " , poolName, ex);
    }
  } //notifyAuditOnPoolImport

  
  /**
   * Export counterpart of notifyAuditOnPoolImport. It has no SMB check and no dataset alignment;
   * it only notifies the helper of the failover when audit is enabled, and never throws.
   */
  public void notifyAuditOnPoolExport(String poolName,String rsoperation) {
    try {
      logger.trace("Starting notifyAuditOnPoolExport for pool:{} operation:{}", poolName, rsoperation);
      traceAuditEvent("notifyAuditPoolExport",poolName, rsoperation);

      if (isAuditEnabled()) {
        try {
          auditConfigHelper.notifiyOnFailoverOfAuditPool(poolName, rsoperation);
        }
        catch (Exception ex) {
          logger.error("Error notifying audit of pool[{}] failover(export)", poolName, ex);
        }
      }
    }
    catch (Exception ex) {
      logger.error("Failed to process pool[{}] export " , poolName, ex);
    }
  } //notifyAuditOnPoolExport
  
  /**
   * Writes three trace lines framing an event name, pool and operation. Nothing is logged unless
   * trace is enabled, and any exception is swallowed so tracing cannot disturb the caller.
   */
  private void traceAuditEvent(String eventName,  String poolName, String rsoperation) {
    try {
      // make sure all this log statements are not even done when trace disabled.
      if (!logger.isTraceEnabled()) {
        return;
      }
      logger.trace("{} ============================", eventName);
      logger.trace("{} for pool:{} operation:{}", eventName, poolName, rsoperation);
      logger.trace("{} ============================", eventName); 
    }
    catch (Exception e){
    }
  }
  
  /**
   * Returns list of audit datasets of the HA pools.
   * @param mustExist - Will throw exception if datasets are required, but none exist.
   */
  public List<AuditDataset> getAuditDatasetsHA(boolean mustExist) {
  
    // Passing HAService.PEER_NODE selects the peer-list branch of getAuditDatasets, because that
    // branch is taken for any value unequal to HAService.LOCAL_NODE. That branch includes the
    // reachability check.
    List<AuditDataset> auditDatasets = getAuditDatasets(HAService.PEER_NODE);

    // The list is also empty when audit is disabled, so with mustExist both cases throw with
    // EZEBI_RESOURCE_NOT_FOUND.
    if ( mustExist && StringUtil.isListEmpty(auditDatasets)) {
      throw new ZebiException("Failed to find audit enabled pools to update the NAS audit configuration. Please enable audit, create or bring online pools and retry.", ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
    }
    return auditDatasets;
  }

  /**
   * Return audit datasets from the peer or local host.
   * @param localPools if true then local pool audit datasets returned, else peer HA pools datasets.
   * @return list of audit datasets
   */
  public List<AuditDataset> getAuditDatasets(boolean localPools) {

    // Returns an empty list when audit is disabled or no pools are found. Unreachable pools make
    // it throw, but only on the peer path.
    List<AuditDataset> datasets = new ArrayList<AuditDataset>();
    if (isAuditEnabled()) {
      List<Pool> pools = new ArrayList<Pool>();
      // The boolean flag is compared with HAService.LOCAL_NODE: equal selects the local pool list,
      // and anything else selects the HA pool list.
      if (localPools == HAService.LOCAL_NODE) {
        pools = poolService.getLightPoolList(false);
      } else {
        pools = poolService.getLightPoolListHA(false);
      }
      
      if (StringUtil.isListEmpty(pools)) {
        logger.trace("No pool found looking for audit datasets, thus no audit log datasets found." );
        return datasets;
      }

      //Only for querying peer pools/shares do we perform a peer reachable check
      if (localPools != HAService.LOCAL_NODE) {
        String error = auditConfigHelper.checkAndGetErrorReachingPools(pools);
        if (!StringUtil.isEmpty(error)) {
          throw new ZebiException(error);
        }
      }
      
      // One dataset is fetched per pool, in pool-list order.
      for (Pool pool : pools) {
        AuditDataset share = auditConfigHelper.getAuditDataset(pool.getPoolName());
        datasets.add(share);
      }
    }
    return datasets;
  }

  
  /**
   * Returns a freshly built snapshot, so the caller sees the settings as initialized by
   * enableAndInitAuditConfig.
   */
  @Override
	@RemotingInclude
	@Secured("method#data_service/nasaudit#update")
	public AuditConfig enableAudit() {
	  logger.info("Requesting to enable NAS Audit");
	  enableAndInitAuditConfig();
	  return getAuditConfig();
	}

	/**
	 * Runs the "disableAuditHA" script command. Only a non-zero exit is treated as failure; the
	 * output is otherwise just logged. Unlike the update methods, there is no SMB support check.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data_service/nasaudit#update")
	public void disableAudit() {
	  logger.info("Requesting to disable NAS Audit");
    String response = commandExecutor.executeCBCommandString("disableAuditHA", "sacl_audit_config.sh");
    int exitStatus = commandExecutor.getExitStatus();
    logger.trace("Called disable audit, returnCode:{} response:{}", exitStatus, response);
    if ( exitStatus != 0 ) {
    	logger.trace("Error:{} running cmd:{} for script:{}", new Object[] {exitStatus,"disableAudit ", "sacl_audit_config.sh"});
        String msg = String.format("Error disabling NAS Audit. %s status:%d", StringUtil.safeTrim(response), exitStatus);
        logger.error(msg);
        throw new ZebiException(msg ,ZebiErrorCode.EZEBI_GENERAL);
    }
  }
	
	/**
	 * Each non-empty pool name is updated through the helper one at a time, so an exception
	 * partway through leaves the earlier pools updated. A null value throws NullPointerException
	 * at toString.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data_service/nasaudit#update")
	public void updateAuditQuotas(Map<String, Long> updatedQuotaMap) {
		auditConfigHelper.checkSmbSupport();

    Iterator<Map.Entry<String, Long>> iter = updatedQuotaMap.entrySet().iterator();

    while (iter.hasNext()) {
      Map.Entry<String, Long> entry = iter.next();

      // skip entries without a pool name
      if (StringUtil.isEmpty(entry.getKey())) {
        continue;
      }
      // For now, assume quotas are in GB
      Long quotaInGb = Long.valueOf(entry.getValue().toString());
      String poolName = entry.getKey();

      auditConfigHelper.updateAuditQuota(poolName, quotaInGb);
    }
	}

	/**
	 * The quota is passed to the helper still in GB, whereas setAuditPoolConfig converts its quota
	 * to bytes first.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data_service/nasaudit#update")
	public void updateAuditQuota(String poolName, Long quotaInGB) {
		auditConfigHelper.checkSmbSupport();

		auditConfigHelper.updateAuditQuota(poolName, quotaInGB);
	}

	/**
	 * Same per-entry handling as updateAuditQuotas. This bulk form does not check whether audit is
	 * enabled, while the single-pool form below does.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data_service/nasaudit#update")
	public void updateAuditLogRetentions(Map<String, Long> updatedLogRetentionMap) {
	  auditConfigHelper.checkSmbSupport();

		Iterator<Map.Entry<String, Long>> iter = updatedLogRetentionMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, Long> entry = iter.next();

			// skip entries without a pool name
			if (StringUtil.isEmpty(entry.getKey())) {
			  continue;
		  }
			// For now, retention assumed in days
			Long logRetentionInDays = Long.valueOf(entry.getValue().toString());
			String poolName = entry.getKey();

			auditConfigHelper.updateAuditLogRetention(poolName, logRetentionInDays);
		}
	}

	@Override
	@RemotingInclude
	@Secured("method#data_service/nasaudit#update")
	public void updateAuditLogRetention(String poolName, Long logRetentionDays) {
		auditConfigHelper.checkSmbSupport();

    if (!isAuditEnabled()) {
      throw new ZebiException("Audit service is not enabled. Please enable audit.");
    }

    auditConfigHelper.updateAuditLogRetention(poolName, logRetentionDays);
	}

  /**
   * getAuditDatasetsHA(true) runs first, so a disabled audit, no datasets or an unreachable pool
   * all throw before any change. For each dataset and each listed protocol, the network ACLs are
   * cleared, the flag is set to "on" or "off", and the result is saved. Example: ["SMB"] with
   * enable false sets every dataset's sharesmb to "off" with an empty SMB ACL list and leaves NFS
   * untouched.
   */
  @Override
  @RemotingInclude
  @Secured("method#data_service/nasaudit#update")
  public void updateProtocol(List<String> accessProtocols, boolean enable) {
    auditConfigHelper.checkSmbSupport();

    List<AuditDataset> auditDatasets = getAuditDatasetsHA(true);
    auditConfigHelper.checkForValidAccessProtocols(accessProtocols);

    for ( Share auditDataset : auditDatasets ) {

      if (accessProtocols.contains(ProtocolType.SMB.name())) {

        // Since protocol changed, clear any previous network ACLs
        auditDataset.setSmbNetworkACLList(new ArrayList<>());

        if (enable) {
          // On enable, the helper validates the protocol's current state on this dataset before
          // the flag is set; a throw here leaves earlier datasets already saved.
          auditConfigHelper.checkProtocolAlreadyEnabled(auditDataset, ProtocolType.SMB.name());
          auditDataset.setSharesmb("on");
        }
        else {
          auditDataset.setSharesmb("off");
        }
        auditConfigHelper.saveCIFSProperties(auditDataset);
      }

      if (accessProtocols.contains(ProtocolType.NFS.name())) {

        // Since protocol changed, clear any previous network ACLs
        auditDataset.setNfsNetworkACLList(new ArrayList<>());

        if (enable) {
          auditConfigHelper.checkProtocolAlreadyEnabled(auditDataset, ProtocolType.NFS.name());
          auditDataset.setSharenfs("on");
        }
        else {
          auditDataset.setSharenfs("off");
        }
        auditConfigHelper.saveNFSProperties(auditDataset);
      }
    } // loop on share
  } // updateProtocol


  /**
   * Applies the one user ACL list from auditConfig to every dataset it carries. setEdit(true) and
   * correctDatasetName run before saving, in that order, for each share.
   */
  @Override
  @RemotingInclude
  @Secured("method#data_service/nasaudit#update")
  public void saveUserACLs(AuditConfig auditConfig) {
    auditConfigHelper.checkSmbSupport();
    for (Share share : auditConfig.getAuditDatasetList()) {
      share.setEdit(true);
      auditConfigHelper.correctDatasetName(share);
      share.setAclList((ArrayList) auditConfig.getUserACLList());
      subProjService.saveUserAclsOfShare(share);
    }
  }

  @Override
  @RemotingInclude
  @Secured("method#data_service/nasaudit#update")
  public void saveNetworkACLs(AuditConfig auditConfig) {
    auditConfigHelper.checkSmbSupport();

    auditConfigHelper.checkForValidAccessProtocols(auditConfig.getAccessProtocols());

    for (Share share : auditConfig.getAuditDatasetList()) {
      if (auditConfig.getAccessProtocols().contains(ProtocolType.SMB.name())) {
      	if(share.getSharesmb().contentEquals("off")){
      		throw new ZebiException("Attempt to modify SMB network ACLs on share where SMB protocol is not enabled." + share.getPoolName());
      	}
        share.setSmbNetworkACLList((ArrayList) auditConfig.getSmbNetworkAclList());
        auditConfigHelper.saveCIFSProperties(share);
      }
      if (auditConfig.getAccessProtocols().contains(ProtocolType.NFS.name())) {
      	if(share.getSharenfs().contentEquals("off")){
      		throw new ZebiException("Attempt to modify NFS network ACLs on share where NFS protocol is not enabled." + " " + share.getPoolName());
      	}
        share.setNfsNetworkACLList((ArrayList) auditConfig.getNfsNetworkAclList());
        auditConfigHelper.saveNFSProperties(share);
      }
    }
  }
  
  /**
   * quotaInGB is converted to bytes before the helper is called, e.g. 5 GB via
   * SizeUtil.convertUnitToBytes with SizeUnit.GB. A null quota throws at longValue().
   */
  @Override
  @RemotingInclude
  @Secured("method#data_service/nasaudit#update")
  public void setAuditPoolConfig(String poolName, Long quotaInGB, Long logRotationDays) {
    auditConfigHelper.checkSmbSupport();
    
    auditConfigHelper.setAuditPoolConfig(poolName,  SizeUtil.convertUnitToBytes(quotaInGB.longValue(), SizeUnit.GB), logRotationDays);
  }

  @Override
  @RemotingInclude
  @Secured("method#data_service/nasaudit#update")
  public void modifyAuditShareProperties(Share auditShare) {
    auditConfigHelper.checkSmbSupport();
    auditConfigHelper.modifyAuditShareProperties( auditShare); 
  }

	/**
	 * Starts one background log rotation on the local controller and, when haSupported() is true,
	 * one on the peer. A start failure becomes a status entry carrying the exception message
	 * instead of an exception, so the caller sees per-controller results. It throws only when
	 * audit is disabled, when no pool config is found, or when no task started at all.
	 */
	@Override
	public List<AuditLogUpdateStatus> startUserAuditLogUpdate() {
	  List<AuditLogUpdateStatus> updateTasks = new ArrayList<AuditLogUpdateStatus>();
	  int startedJob = 0;

    auditConfigHelper.checkSmbSupport();

    if (!isAuditEnabled()) {
      throw new ZebiException("Audit service is not enabled. Please enable audit.");
    }

    // Double-check configuration exists
    AuditConfig auditConfig = getAuditConfig();
    // The empty then-branch is the success path; the else branch builds the error. For example,
    // the warning "Pool p1 offline." gives "Unable to find NAS audit log share(s) for update. Pool
    // p1 offline. Please reconfigure."
    if(null != auditConfig && !StringUtil.isListEmpty(auditConfig.getAuditPoolConfigList())){
      // continue with next step if there are pool configurations
    } else {
      String warning = "";
      if(null != auditConfig && !StringUtil.isWhite(auditConfig.getWarningMessage())) {
        warning = auditConfig.getWarningMessage() + " ";
      }
      throw new ZebiException(String.format("Unable to find NAS audit log share(s) for update. %sPlease reconfigure.", warning));
    }

    // Start task on each controller, using the configured log retention
    logger.trace("startUserAuditLogUpdate, Bringing local controller [{}] audit logs up to date", auditConfigHelper.getLocalHostName() );

    // The first pool config's retention overrides this default and applies to both controllers'
    // rotations.
    Long logRetentionDays = NALConst.MIN_AUDIT_RETENTION_DAYS;
    if(null != auditConfig && !StringUtil.isListEmpty(auditConfig.getAuditPoolConfigList())){
      logRetentionDays = auditConfig.getAuditPoolConfigList().get(0).getLogRetentionDays().longValue();
    }

    try {
      updateTasks.add(auditConfigHelper.startRotateLogsBackground(HAService.LOCAL_NODE,logRetentionDays));
      startedJob++;
    } catch (Exception ex ){
      logger.error("Error starting task for local node to start to bring audit logs up-to-date", ex);
      
      updateTasks.add(new AuditLogUpdateStatus(ex.getMessage(), auditConfigHelper.getLocalHostName(), HAService.LOCAL_NODE));
    }

    // == Start task to perform internally on peer

    if (haSupported()) {

      try {
        logger.trace("Bringing peer controller audit logs up to date");
        updateTasks.add(auditConfigHelper.startRotateLogsBackground(HAService.PEER_NODE,logRetentionDays));
        logger.trace("Finished starting peer[{}] audit logs update from this controller:[{}]" , clusterService.getPeerHostName(), auditConfigHelper.getLocalHostName());
        startedJob++;
      }
      catch (Exception ex) {
        logger.error("Error calling peer node to start to bring audit logs up-to-date", ex);
        updateTasks.add(new AuditLogUpdateStatus(ex.getMessage(), auditConfigHelper.getPeerHostName(), HAService.PEER_NODE));
      }

    } // HA node
    // startedJob counts only successful starts. If the local start fails and HA is unsupported,
    // the count is 0 and this throws; if the local start fails but the peer starts, the count is 1
    // and the list returns with one error entry.
    if (startedJob <= 0) {
      throw new ZebiException("No background log update tasks could start.");
    }
    return updateTasks;
	}

  /**
   * Asks each controller for the progress of its rotation task. The code relies on the
   * NasAuditState enum order placing NOTSTARTED before STARTED and every finished state after
   * STARTED, so tasks already past STARTED are not queried again. A task whose query throws is
   * marked FAILED with the error message; the list is never shortened, and the same list is
   * returned.
   */
  public List<AuditLogUpdateStatus> checkLogRotateCompletion(List<AuditLogUpdateStatus> updateTasks) {
    if (StringUtil.isListEmpty(updateTasks)){
      throw new ZebiException("Unexpected empty list of update logs tasks" );
    }

    for (int i=0 ; i< updateTasks.size(); i++) {
      AuditLogUpdateStatus taskStatus = updateTasks.get(i);
      if (taskStatus.getState().ordinal() > NasAuditState.UPDATE_AUDITLOGS_STARTED.ordinal()) {
        logger.trace("Skipping completion status query on unstarted: {}", taskStatus);
        continue;
      }
      try {
        // ask controller
        taskStatus = auditConfigHelper.checkLogRotateCompletion(taskStatus.getLocal(), taskStatus);
        updateTasks.set(i, taskStatus);
      } // try query on specific node
      catch (Exception ex) {
        String msg = String.format("Error detected in log update completion status. %s", ex.getMessage());
        logger.error(msg, ex);
        taskStatus.setErrorMessage(msg);
        taskStatus.setState(NasAuditState.UPDATE_AUDITLOGS_FAILED);
      }
    } // for

    // Trace output only; any exception here is ignored so it cannot change the returned statuses.
    try {
      for (int i=0 ; i< updateTasks.size(); i++) {
        logger.trace("Query log update completion, task:[{}] {}", i, updateTasks.get(i).toString()); 
        
      }
    }
    catch (Exception ex) {}
    
    return updateTasks;
  } // checkLogRotateCompletion
  
  /**
   * Utility to use failure message in status messages
   * @param summaryStatus summary failure message
   */
  private Map<String,String> getUpdateLogFailures(String summaryStatus) {

    // The resulting map holds only the "summary" key, because no task statuses are passed.
    return getUpdateLogStatusMessages(summaryStatus, new ArrayList<AuditLogUpdateStatus>());
  }

  /**
   * Build status map of the summary message and each controller's message
   */
  private Map<String,String> getUpdateLogStatusMessages(String summaryStatus, List<AuditLogUpdateStatus> updateTasks) {

    // Keys are "summary" plus each task's controller host, mapped to that task's error message.
    // makeEventGeneralData later looks up the local and peer host names in this map, so a host
    // without a task yields null there. A repeated host keeps its last task's message.
    Map<String,String> statusMap = new HashMap<String,String>();
    statusMap.put("summary" , summaryStatus);

    for (AuditLogUpdateStatus taskStatus : updateTasks) {
      statusMap.put(taskStatus.getControllerHost(),taskStatus.getErrorMessage());
    }

    return statusMap;
  }


  /**
   * Synchronized so that two concurrent requests cannot both pass the running-job check before
   * either has created its record. The sequence: reject if a live job exists, create a job id,
   * build the worker (which fixes the pool list now), send a NOTSTARTED event for that id, wait
   * briefly for the record to appear, submit the worker, and return the job's event.
   */
  @Override
  @RemotingInclude
  @Secured("method#data_service/nasaudit#update")
  public synchronized SystemEventLogIF updateUserAuditLogs() {
    logger.trace("Starting asynchronous update of user audit logs");

    auditConfigHelper.checkSmbSupport();

    // Only one log update may be performed at once.
    SystemEventLogIF nasAuditSysEvent = checkForRunningAuditLogUpdate();
    if (null != nasAuditSysEvent) {// started, exit - already in progress
      throw new ZebiException("NAS audit log update has already been started, please wait for it to finish and try again.");
    }
    
    String jobId = UUID.randomUUID().toString();
    // Start background worker
    // starts state machine that manages top state: updatestarted, update done,,issue synch requests/track tasks
    UpdateAuditLogsWorker logUpdater = new UpdateAuditLogsWorker(jobId);
    // An empty pool list, including the case where getAuditPools swallowed an exception, is
    // reported here instead of being left to the worker.
    if (!logUpdater.hasPoolsToUpdate()) {
      throw new ZebiException("No pools available to update.");
    }
    
    // Kick off event first so that the user can be notified of the start before
    // the completion of the rotations.
    List<AuditLogUpdateStatus> emptyUpdateTasks = new ArrayList<AuditLogUpdateStatus>();
    // This event creates the job's record with sub-state NOTSTARTED. The worker's run exits unless
    // it reads exactly that state for its job id, so the event must be sent before the worker is
    // submitted.
    sendGeneratedNasAuditEvent(jobId, logUpdater.targetEntity, logUpdater.poolNames,
        NasAuditEventTypeIF.UPDATE_AUDITLOGS_NOTSTARTED, NasAuditState.UPDATE_AUDITLOGS_NOTSTARTED,
        getUpdateLogStatusMessages("Log update not started.", emptyUpdateTasks));
    waitForAuditLogUpdateToStart();
    executor.execute(logUpdater);

    logger.trace("Finishing asynchronous(start) of update of user audit logs with jobId:{}", jobId);
    
    return getUpdateAuditLogEvent(jobId);
  } //updateUserAuditLogs
  
  /**
   * Polls for a running log-update record, sleeping 1 s after each poll. The loop stops once a
   * record is found or after the sixth poll: count++ < 5 passes for counts 0 through 4. That makes
   * at most about 6 s, and at least 1 s, since the sleep follows even a successful poll.
   * Interrupts and all other exceptions are ignored, and the method returns silently whether or
   * not the record appeared.
   */
  private void waitForAuditLogUpdateToStart() {
    // wait for job start
    try {
      int count = 0;
      SystemEventLogIF nasAuditSysEvent = null;
      do {
        nasAuditSysEvent = checkForRunningAuditLogUpdate();
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        logger.trace("Waiting for start of audit log event to show up in db, count:{}", count);

      } while (null == nasAuditSysEvent && count++ < 5);
    }
    catch (Exception ex){
    }
  } //waitForAuditLogUpdateToStart
  
  /**
   * Runs one log update job as a state machine. The persisted event sub-state for jobId is the
   * main source of truth; stateMachine is only the fallback when no record is found. It moves from
   * NOTSTARTED (start the per-controller tasks) to STARTED (poll completion) and ends at DONE or
   * FAILED, sending an event at each transition.
   */
  private class UpdateAuditLogsWorker implements Runnable {
    
    private NasAuditState stateMachine = NasAuditState.UPDATE_AUDITLOGS_NOTSTARTED;
    
    private String jobId = "";
    private SystemEventLogIF nasAuditEvent;
    private Map<String,ArrayList<String>> poolMap = new HashMap<String,ArrayList<String>>();
    private List<String> poolNames = new ArrayList<String>();
    private String targetEntity = "";

    /**
     * These initializers run when the worker is constructed; getAuditPools assigns both fields
     * again from the helper.
     */
    private String localCtlHost = auditConfigHelper.getLocalHostName();
    private String peerCtlHost  = auditConfigHelper.getPeerHostName();
    /**
     * One status per started or failed controller task, returned by startUserAuditLogUpdate and
     * refreshed by checkLogRotateCompletion.
     */
    List<AuditLogUpdateStatus> updateTasks = new ArrayList<AuditLogUpdateStatus>();

    /**
     * Runs on the caller's thread, so the pool names and targetEntity are fixed at submission time
     * and are not re-read when the job executes.
     */
    protected UpdateAuditLogsWorker(String jobId) {
      stateMachine = NasAuditState.UPDATE_AUDITLOGS_NOTSTARTED;
      this.jobId = jobId;

      getAuditPools();
      // built once hosts/pools known
      targetEntity = NasAuditEventIF.createTarget(poolNames, localCtlHost, this.jobId);
      
    }
    
    /**
     * Groups pool names by owning controller: a pool whose controller equals the local controller
     * name goes under the local host key, and any other under the peer host key. Example: with
     * local controller ctlA, a pool on ctlB is listed under peerCtlHost. An exception is logged at
     * trace and leaves only the pools gathered before it, possibly none.
     */
    private synchronized List<Pool> getAuditPools(){
      List<Pool> pools = new ArrayList<Pool>();
      poolNames = new ArrayList<String>();
      localCtlHost = auditConfigHelper.getLocalHostName();
      peerCtlHost  = auditConfigHelper.getPeerHostName();
      poolMap = new HashMap<String,ArrayList<String>>();
      poolMap.put(localCtlHost, new ArrayList<String>());
      poolMap.put(peerCtlHost, new ArrayList<String>());
      
      try {
        String localController = systemInfoService.getLocalControllerName();
        pools = poolService.getLightPoolListHA(false);
        String key;
        for (Pool pool : pools) {
          key = localCtlHost;
          if (!localController.contentEquals(pool.getController())) {
            key = peerCtlHost;
          }
          poolMap.get(key).add(pool.getPoolName());
          poolNames.add(pool.getPoolName());
        }
        
      } catch (Exception ex) { 
        logger.trace("Failed to get existing pools for notification nas audit event",ex);
      }
      return pools;
    } //getAuditPools
    
    public boolean hasPoolsToUpdate() {
      return !poolNames.isEmpty();
    }
    
    /**
     * Re-reads the job's record on every call. When it is found, its sub-state replaces
     * stateMachine; when it is missing, the last in-memory state is returned unchanged.
     */
    public NasAuditState getCurrentState() {
      nasAuditEvent = getUpdateAuditLogEventBase(jobId);
      
      if (null == nasAuditEvent) {
        logger.info("Log NasAudit worker didn't find job event, using state machine:{}", stateMachine);
      }
      else {
        stateMachine = NasAuditState.getState(nasAuditEvent.getSubState());
        logger.trace("Log NasAudit worker found event, with state:{} time:{} jobId:{}"
                    , stateMachine, nasAuditEvent.getEventTime(), nasAuditEvent.getJobId());
      }
      return stateMachine;
    } //getCurrentState
    
    /**
     * Grants the system role on the executor thread before any work is done. The job proceeds only
     * from a stored NOTSTARTED state and not in maintenance mode. It then loops once per second
     * until the state read back is DONE or FAILED. Any exception, including a timeout or
     * maintenance mode detected mid-run, ends the loop by marking the job FAILED and sending a
     * failure event.
     */
    public void run() {
      long elapsedSec = 0;
      authenticationService.grantSystemRole();

      Duration updateDuration = null;
      Instant startTime = Instant.now();
      NasAuditState currentState = getCurrentState();

      logger.trace("Initial log update state is:{} start:{}", currentState, startTime.toString());
      // Any other starting state means this job id was already picked up, so this run exits
      // without touching the record.
      if (!currentState.equals(NasAuditState.UPDATE_AUDITLOGS_NOTSTARTED)) {
        // already running
        logger.error("Detected audit logs update already running, exiting on:{}", currentState);
        return;
      }

      boolean isMaintenance = dashboardService.isMaintenanceModeEnabled();
      if (isMaintenance) {
        logger.error("Detected maintenance mode enabled durring log update, exiting on:{}", currentState);
        updateErrorStateAndNotify(jobId, "Maintenance mode enabled.", NasAuditState.UPDATE_AUDITLOGS_FAILED);
        return;
      }
      // currentState is refreshed from the record inside the loop, so the events sent by the
      // handlers are what move the loop toward DONE.
      while (currentState != NasAuditState.UPDATE_AUDITLOGS_DONE &&
              currentState != NasAuditState.UPDATE_AUDITLOGS_FAILED ) {

        try {
          
          currentState = getCurrentState();
          logger.trace("top of loop, current log update state is:{} ", currentState);
          
          switch (currentState) {
          
            // When handleStartState sends STARTED, the next read returns STARTED. If some task is
            // still NOTSTARTED, neither of its branches runs and the next pass starts the tasks
            // again.
            case UPDATE_AUDITLOGS_NOTSTARTED:
              // Don't set 'stateMachine' until subtasks started - the background tasks and 
              // the initial start succeeded. Any issue is an overall failure.
              this.updateTasks = startUserAuditLogUpdate();
              handleStartState();
              break;
              
            case UPDATE_AUDITLOGS_STARTED:
              // At this point each task must already be STARTED or finished; a NOTSTARTED task is
              // treated as an error and goes through the catch below.
              if (updateTasks.stream().anyMatch(task -> task.state.equals(NasAuditState.UPDATE_AUDITLOGS_NOTSTARTED))) {
                throw new ZebiException("Invalid state, found unstarted log update tasks, should be failed or started here");   
              }
              updateTasks = checkLogRotateCompletion(updateTasks);
              handleUpdatingState();
              break;
            
            // Reached when the record shows DONE or FAILED, or another state; nothing is done, and
            // the loop condition decides after the re-read below.
            default :
              logger.trace("Unhandled current for audit logs state: {}", currentState);
              break;
            
           } // switch currentState
          
          logger.trace("Before sleep, after switch, audit log update state is:{} state " , currentState,stateMachine);
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
          updateDuration = Duration.between(startTime, Instant.now());
          elapsedSec = updateDuration.getSeconds();
          currentState = getCurrentState();
          
          logger.trace("After wait, audit log update state is:{} elapsed time(sec):{}" , currentState,elapsedSec);
          
          // Cancel on maintenance mode or on overall timeout.
          isMaintenance = dashboardService.isMaintenanceModeEnabled();
          if (isMaintenance) {
            throw new ZebiException("Detected maintenance mode enabled durring log update, canceling wait");
          }
          // The tolerance is in milliseconds and is converted to whole seconds for comparison with
          // elapsed time since run began. The EZEBI_REQUEST_TIMEOUT code is what makes the catch
          // report TIMEDOUT instead of FAILED.
          if (elapsedSec  > Duration.ofMillis(NASAUDIT_UPDATELOG_IRRESPONSIVE_TOLERANCE).getSeconds()) {
              throw new ZebiException(String.format("Timed out waiting for update of audit logs, elapsed time: %s sec", updateDuration.toString()), ZebiErrorCode.EZEBI_REQUEST_TIMEOUT);
          }
        }
        catch (Exception ex) {
          logger.error("Error detected during user audit log update", ex);
          // Setting both variables to FAILED guarantees the while condition ends the loop even if
          // the failure event cannot update the record.
          currentState = stateMachine = NasAuditState.UPDATE_AUDITLOGS_FAILED;

          String exMsg = ex.getMessage();
          if (null == exMsg) {
            exMsg = "Null exception detected";
          }
          String ermsg = String.format("Error detected updating NAS audit logs. %s", exMsg);
          NasAuditEventTypeIF notifyEvt = NasAuditEventTypeIF.UPDATE_AUDITLOGS_FAILED;
          if (ex instanceof ZebiException) {
            if (((ZebiException)ex).getZebiErrorCode().equals(ZebiErrorCode.EZEBI_REQUEST_TIMEOUT)) {
              notifyEvt = NasAuditEventTypeIF.UPDATE_AUDITLOGS_TIMEDOUT;
            }
          }
          
          // The per-controller messages from updateTasks are attached, so the failure event shows
          // which controller reported what.
          updateErrorStateAndNotify(jobId, getUpdateLogStatusMessages(ermsg, updateTasks), currentState, notifyEvt); 
        }
      } // while in work to do
      logger.trace("Final log update state is:{} elapsedSec:{}" , currentState, Duration.between(startTime, Instant.now()).getSeconds());
    } //run
    
    /**
     * Does nothing until every task is past STARTED, so the loop keeps polling. If any task
     * reached DONE, a DONE event is sent even when others failed; for example, local DONE with
     * peer FAILED still counts as success. Otherwise a failed task makes it throw, and run turns
     * that into a failure event.
     */
    private void handleUpdatingState() {
      if (updateTasks.stream().allMatch(task -> task.state.ordinal() > NasAuditState.UPDATE_AUDITLOGS_STARTED.ordinal())) {

        // If any finished, then send the results/success
        if (updateTasks.stream().anyMatch(task -> task.state.equals(NasAuditState.UPDATE_AUDITLOGS_DONE))) {
          sendGeneratedNasAuditEvent(jobId, targetEntity, poolNames,
              NasAuditEventTypeIF.UPDATE_AUDITLOGS_DONE,
              NasAuditState.UPDATE_AUDITLOGS_DONE,
              getUpdateLogStatusMessages("Updated audit logs", updateTasks));
          stateMachine = NasAuditState.UPDATE_AUDITLOGS_DONE;
        }
        // If any failed, report failure
        else if (updateTasks.stream().anyMatch(task -> task.state.ordinal() >= NasAuditState.UPDATE_AUDITLOGS_FAILED.ordinal())) {
          throw new ZebiException("Query of background tasks to update logs found failures.");       
        }
      }
    } //handleUpdatingState

    /**
     * Waits until no task is NOTSTARTED. One STARTED task is enough to send the STARTED event and
     * advance; if every task failed to start, it throws, which run reports as one general failure.
     */
    private void handleStartState() {
      if (updateTasks.stream().allMatch(task -> task.state.ordinal() > NasAuditState.UPDATE_AUDITLOGS_NOTSTARTED.ordinal())) {
        // after start, all are marked as updating or failed.
        // If any started, then send "started" message
        if (updateTasks.stream().anyMatch(task -> task.state.equals(NasAuditState.UPDATE_AUDITLOGS_STARTED))) {
          sendGeneratedNasAuditEvent(
              jobId, targetEntity, poolNames,
              NasAuditEventTypeIF.UPDATE_AUDITLOGS_STARTED,
              NasAuditState.UPDATE_AUDITLOGS_STARTED,
              getUpdateLogStatusMessages("Started log update.", updateTasks));
          stateMachine = NasAuditState.UPDATE_AUDITLOGS_STARTED;
        }
        // On any failure, report one general failure
        else if (updateTasks.stream().anyMatch(task -> task.state.ordinal() >= NasAuditState.UPDATE_AUDITLOGS_FAILED.ordinal())) {
          throw new ZebiException("Background tasks to update logs have failed to start.");       
        }
      }
    } //handleStartState
    
  } // Worker

  /**
   * Perform DB check if any HA pool has running audit update job.
   * This isn't for restart, but only for preventing dups.
   * @return null or the running job's event.
   */
  public SystemEventLogIF checkForRunningAuditLogUpdate() {
    
    // Looks up a log-update record of this category with the completion flag false. A record older
    // than the tolerance is marked failed, an event is sent, and null is returned, so a stale
    // record cannot block new updates forever.
    String eventCategoryName = NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE.getEventCategoryName();
    SystemEventLogIF nasAuditSysEvent = sysDaoIF.getEventForEventCategoryAndCompletionType(eventCategoryName,false);
    
    if(nasAuditSysEvent != null){
      if(isTimeout(nasAuditSysEvent)){
    	String message = auditConfigHelper.getLocalHostName() + " audit log update failed due to time out (running check).";
        updateErrorStateAndNotify(nasAuditSysEvent.getJobId(), message, NasAuditState.UPDATE_AUDITLOGS_FAILED);
        nasAuditSysEvent = null;
      }
    }

    return nasAuditSysEvent;
    
  } //checkForRunningAuditLogUpdate
  
  // no inner timeout here.
  public SystemEventLogIF getUpdateAuditLogEventBase(String jobId) {
    
    // Raw lookup by job id; returns null when no record exists and applies no timeout check.
    SystemEventLogIF nasAuditSysEvent =
        sysDaoIF.getByJobIdAndEventType(jobId, NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE.getEventCategoryName());
    
    return nasAuditSysEvent;
  }
  
  /**
   * Like the base lookup, but a record that has exceeded the tolerance is first marked failed,
   * then fetched again, so the caller receives the record as it stands after the failure event.
   */
  public SystemEventLogIF getUpdateAuditLogEvent(String jobId) {

    SystemEventLogIF nasAuditSysEvent = 
        sysDaoIF.getByJobIdAndEventType(jobId, NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE.getEventCategoryName());
    
    if (nasAuditSysEvent != null) {
      if (isTimeout(nasAuditSysEvent)) {
    	String message = auditConfigHelper.getLocalHostName() + " audit log update failed due to time out.";
        updateErrorStateAndNotify(nasAuditSysEvent.getJobId(), message, NasAuditState.UPDATE_AUDITLOGS_FAILED);
        nasAuditSysEvent = getUpdateAuditLogEventBase(jobId);
      } // timeout
    }

    return nasAuditSysEvent;
  } //getUpdateAuditLogEvent

  /**
   * True when the record's event time lies further in the past than
   * NASAUDIT_UPDATELOG_IRRESPONSIVE_TOLERANCE milliseconds of wall-clock time; a record exactly at
   * the limit is not yet timed out.
   */
  private boolean isTimeout(SystemEventLogIF updateEvent) {
    return System.currentTimeMillis() - updateEvent.getEventTime().getTime() > NASAUDIT_UPDATELOG_IRRESPONSIVE_TOLERANCE;
  } //isTimeout

  public IEventSpecificDataIF makeEventSpecificData(List<String>poolNames,
      String extraInfo, Map<String, String> statusMessages) {
    
    // Host and array names are read fresh on each call, not taken from the worker's cached fields.
    String localNode = auditConfigHelper.getLocalHostName();
    String peerNode = auditConfigHelper.getPeerHostName();
    String arrayName = auditConfigHelper.getArrayName();
    return new NasAuditEventData(poolNames, localNode, peerNode, arrayName, extraInfo, statusMessages);
  } //makeEventSpecificData

  /**
   * Fills the event description placeholders. Node 1 is the local host with its status message;
   * node 2 is added only when the peer host name is not blank; pool names appear in List.toString
   * form, e.g. "[p1, p2]"; and the summary entry serves both as failure message and as the event's
   * summary. A host with no entry in statusMessages gets a null message.
   */
  public EventGeneralData makeEventGeneralData(String uuid, String targetEntity, List<String> poolNames, 
      Map<String,String> statusMessages, String extraInfo) {
    Map<String, String> eventDescriptionParameters = new HashMap<>();
    String localHostCtl = auditConfigHelper.getLocalHostName();
    String peerHostCtl = auditConfigHelper.getPeerHostName();
    
    eventDescriptionParameters.put("<node_name1>", localHostCtl);
    eventDescriptionParameters.put("<status_message_node1>", statusMessages.get(localHostCtl));
    if (!StringUtil.isWhite(peerHostCtl)) {
      eventDescriptionParameters.put("<node_name2>", peerHostCtl);
      eventDescriptionParameters.put("<status_message_node2>", statusMessages.get(peerHostCtl));
    }
    eventDescriptionParameters.put("<pool_names>", poolNames.toString());
    eventDescriptionParameters.put("<array_name>", auditConfigHelper.getArrayName());
    eventDescriptionParameters.put("<failure_message>", statusMessages.get("summary"));

    EventGeneralData eventGeneralData = new EventGeneralData(uuid, targetEntity, "nasaudit-service", eventDescriptionParameters, statusMessages.get("summary"));
    eventGeneralData.setExtraInfo(extraInfo);
    // Events for an existing job id are marked UPDATE_ON_DUPLICATE, which every state event of one
    // job relies on because all of them reuse the same job id.
    eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);
    
    return eventGeneralData;
    
  }
  
  /**
   * Create audit log update event but don't send it out.
   * @param poolNames        - pool names being updated
   * @param nasAuditSysEvent - the audit event from db
   * @param eventTypeIF      - nas audit event type
   * @param state            - state of audit update
   * @param statusMessages   - summary message and any messages from other controllers
   * @return the created event
   */
  private NasAuditEventIF createNasAuditEvent(List<String>poolNames, SystemEventLogIF nasAuditSysEvent, 
      NasAuditEventTypeIF eventTypeIF, NasAuditState state, Map<String,String> statusMessages) {

    // extraInfo combines the state's message with its enum name in brackets, "<message>
    // [UPDATE_AUDITLOGS_FAILED]" for a failed state. The job id and target entity come from the
    // stored record, so the new event refers to the same job.
    String extraInfo = String.format("%s [%s]",state.getMessage(),state);
    EventGeneralData eventGeneralData = makeEventGeneralData(nasAuditSysEvent.getJobId(),  nasAuditSysEvent.getTargetEntity(), poolNames, statusMessages, extraInfo);
    
    eventGeneralData.setSubState(state.name());
    
    IEventSpecificDataIF nasAuditEventData = makeEventSpecificData(poolNames, extraInfo, statusMessages);
    return (NasAuditEventIF) eventCreatorIF.createNewEvent(NasAuditEventIF.class, eventTypeIF, eventGeneralData,  nasAuditEventData);
  }
  
  /**
   * Like createNasAuditEvent, but built from job id and target entity
   * instead of a stored nasAuditSysEvent, and sent out.
   */
  private NasAuditEventIF sendGeneratedNasAuditEvent(String uuid, String targetEntity, List<String>poolNames, 
      NasAuditEventTypeIF eventTypeIF, NasAuditState state, Map<String,String> statusMessages) {
    // Here the general data's extraInfo is only the state name, while the event-specific data
    // below gets the "message [STATE]" form.
    EventGeneralData eventGeneralData = makeEventGeneralData(uuid, targetEntity, poolNames, statusMessages, state.name());
    eventGeneralData.setSubState(state.name());

    String extraInfo = String.format("%s [%s]",state.getMessage(),state);
    
    IEventSpecificDataIF nasAuditEventData = makeEventSpecificData(poolNames, extraInfo, statusMessages);
    // Unlike createNasAuditEvent, this overload creates and sends in one call through
    // eventCreatorIF.
    return (NasAuditEventIF) eventCreatorIF.createAndSendEvent(NasAuditEventIF.class, eventTypeIF, eventGeneralData,  nasAuditEventData);
  }
  
  /**
   * Creates the event from the stored nasAuditSysEvent and sends it out.
   */
  private NasAuditEventIF sendGeneratedNasAuditEvent(List<String>poolNames, SystemEventLogIF nasAuditSysEvent 
      , NasAuditEventTypeIF eventTypeIF, NasAuditState state, Map<String,String> statusMessages) {

    // The event is created first and then sent explicitly with sendEvent().
    NasAuditEventIF nasAuditEvent = createNasAuditEvent(poolNames, nasAuditSysEvent,eventTypeIF,  state,  statusMessages);
    nasAuditEvent.sendEvent();
    return nasAuditEvent;
  }
  
  /**
   * Pool names are taken from the current pool list at failure time, not from the job's original
   * list. If that lookup fails, the event is still sent with an empty pool list.
   */
  private NasAuditEventIF sendGeneratedNasAuditEvent(SystemEventLogIF nasAuditSysEvent 
      , NasAuditEventTypeIF nasAuditEventTypeFailed , NasAuditState state, Map<String,String> statusMessages) {
    
    // REST/GUI - need to pass in the pool names.
    List<String> poolNames = new ArrayList<String>();
    try {
      List<Pool> pools = poolService.getLightPoolListHA(false);
      for (Pool pool : pools) {
        poolNames.add(pool.getPoolName());
      }
      
    } catch (Exception ex) { 
      logger.trace("Failed to get existing pools for notification nas audit event",ex);
    }
    return sendGeneratedNasAuditEvent(poolNames, nasAuditSysEvent, nasAuditEventTypeFailed, state, statusMessages);
  } //sendGeneratedNasAuditEvent

  /**
   * Call to update db and send event when no node/job status messages from other controller.
   * @param jobId - job/correlation id
   * @param message - message to include in failure status/event
   * @param state   - state when the failure occured
   */
  private void updateErrorStateAndNotify(String jobId, String message, NasAuditState state) {

    // The message gets a fixed prefix, e.g. "Maintenance mode enabled." becomes "Update user audit
    // logs(s) failed. Maintenance mode enabled.", and becomes the map's only "summary" entry.
    message = "Update user audit logs(s) failed. " + message;
    Map<String,String> statusMessages = getUpdateLogFailures(message);
    updateErrorStateAndNotify(jobId, statusMessages, state);
  }
  
  /**
   * Convenience call with failure detected assumption
   */
  private void updateErrorStateAndNotify(String jobId, Map<String,String> statusMessages , NasAuditState state) {
    // Always reports with the UPDATE_AUDITLOGS_FAILED event type; the worker's catch calls the
    // four-argument form directly when it needs TIMEDOUT instead.
    updateErrorStateAndNotify(jobId,statusMessages,state,NasAuditEventTypeIF.UPDATE_AUDITLOGS_FAILED);
  }
  
  /**
   * Notify in alert with a specific jobId and audit event status messages.
   * @param jobId - job/correlation id
   * @param statusMessages - contains at least one entry, summary failure message, and optionally one from each controller
   * @param state - the state at the error
   */
  private void updateErrorStateAndNotify(String jobId, Map<String,String> statusMessages
                                        , NasAuditState state, NasAuditEventTypeIF notifyEventIF) {

    // The record is marked completed and in error, and the event sent from it carries the given
    // state as its sub-state. If no record exists for jobId, nothing is sent and only the summary
    // is logged at trace.
    SystemEventLogIF nasAuditSysEvent = getUpdateAuditLogEventBase(jobId);
    if (null != nasAuditSysEvent) {
        nasAuditSysEvent.setCompleted(true);
        nasAuditSysEvent.setError(true);
        sendGeneratedNasAuditEvent(nasAuditSysEvent, notifyEventIF, state, statusMessages);
    }
    logger.trace(statusMessages.get("summary"));
  } //updateErrorStateAndNotify
  
} // AuditConfigService
