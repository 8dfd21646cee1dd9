package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationProcessEventData;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.replication.dao.JdbcReplicationHistoryDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationHistory;
import com.selsario.skywalk.replication.dto.ReplicationOperationStatus;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.dto.ReplicationTaskStatus;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;

@RemotingDestination
public class ReplicationService
    implements IReplicationService, ISchedulerInterface, InitializingBean {

  @Logging private Logger logger;

  @Autowired private ReplicationConfigService replicationConfigService;

  @Autowired private PoolResourceService poolResourceService;

  @Autowired private AuthenticationService authService;

  @Autowired private EventCreatorIF eventCreatorIF;

  /**
   * Live replication processes, keyed by string. abortReplicationToTarget and the dataset check
   * walk their values.
   */
  private final Map<String, ReplicationProcess> activeReplicationGroup =
      new ConcurrentHashMap<String, ReplicationProcess>();
  /**
   * Failback operations in progress, keyed by pool and project. Finished operations move to the
   * inactive map.
   */
  private final Map<String, ReplicationOperationStatus> activeReplicationOperations =
      new ConcurrentHashMap<String, ReplicationOperationStatus>();
  private final Map<String, ReplicationOperationStatus> inactiveReplicationOperations =
      new ConcurrentHashMap<String, ReplicationOperationStatus>();

  private boolean serviceReady = false;

  /**
   * Builds and sends a replication event. config must not be null, since its scope option is read
   * first. errorCodeIF and status may be null, and the failback runner always passes null for
   * both.
   */
  public void sendReplicationEvent(
      ReplicationEventTypeIF replicationEventTypeIF,
      IErrorCodeIF errorCodeIF,
      String uuid,
      String targetEntity,
      String description,
      String details,
      ReplicationStatus status,
      ReplicationConfig config) {
    if ((ReplicationConfig.ScopeOption.COPY.equals(config.getScopeOption()))
        || (ReplicationConfig.ScopeOption.SYNC_REPLICATION.equals(config.getScopeOption()))) {
      // No replication events are sent for copy and sync replication scopes
      return;
    }

    ReplicationProcessEventData replicationProcessEventData =
        new ReplicationProcessEventData(status, config);

    ReplicationEventData replicationEventData =
        new ReplicationEventData(replicationProcessEventData);

    EventGeneralData eventGeneralData =
        new EventGeneralData(
            uuid, targetEntity, "replication-service", description, details);
    eventGeneralData.setErrorCodeIF(errorCodeIF);

    this.eventCreatorIF.createAndSendEvent(
        ReplicationEventIF.class, replicationEventTypeIF, eventGeneralData, replicationEventData);
  }

  /** Class to serve Automated failback operation */
  protected class FailbackOperationRunner implements Runnable {

    public ReplicationConfig config;

    public FailbackOperationRunner(ReplicationConfig config) {
      this.config = config;
      String uuid = UUID.randomUUID().toString();
    }

    @Override
    public void run() {
      // Single authentication service call for the entire failback workflow steps
      authService.grantSystemRole();

      boolean rollbackBringDown = false;
      boolean rollbackBringUp = false;
      boolean rollbackMakeSource = false;
      boolean rollbackMakeTarget = false;
      boolean failbackSucess = false;
      // This key identifies the operation in both the active and inactive operation maps and is
      // sent as the event uuid.
      String projectKey = getOperationKey(config.getPoolName(), config.getProjectName());
      ReplicationOperationStatus status = activeReplicationOperations.get(projectKey);

      String targetEntity = config.getPoolName() + "/" + config.getProjectName();
      IReplicationTargetService targetService = null;
      try {
        targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
      } catch (Exception e) {
        String errmsg =
            "Failback operation error in connecting to target node  '"
                + config.getRemoteHost()
                + "'. Reason: "
                + e.getMessage();
        logger.error(errmsg);
        status.setCurrentStatus(ReplicationOperationStatus.State.ERROR);
        status.setErrMsg(errmsg);
        inactiveReplicationOperations.put(projectKey, status);
        activeReplicationOperations.remove(projectKey);
        return;
      }

      ReplicationConfig remoteConfig = null;
      try {
        // The returned remote config is the one passed to every target-node call below.
        remoteConfig = replicationConfigService.changeRolesForReplication(config);
        String localProjectPath = config.getPoolName() + "/" + config.getProjectName();
        String message =
            "Replication failback started."
                + " Bringing down the source project "
                + localProjectPath;
        String details = "Percent completed " + status.getPercentComplete();

        sendReplicationEvent(
            ReplicationEventTypeIF.REPLICATION_FAILBACK_STARTED,
            null,
            projectKey,
            targetEntity,
            message,
            details,
            null,
            config);

        // bring down the source project/dataset for consistency
        status.setPercentComplete(2);
        // Each rollback flag is set before its step and cleared only after the step returns. An
        // exception thrown inside the step therefore leaves the flag set for the rollback section
        // below.
        rollbackBringDown = true;
        replicationConfigService.bringDownProject(config);
        rollbackBringDown = false;
        status.setPercentComplete(5);
        message =
            "Replication failback in progress."
                + " Starting the replication for project "
                + localProjectPath;
        details = "Percent completed " + status.getPercentComplete();

        sendReplicationEvent(
            ReplicationEventTypeIF.REPLICATION_FAILBACK_IN_PROGRESS,
            null,
            projectKey,
            targetEntity,
            message,
            details,
            null,
            config);
        // start replication
        startReplication(config);
        status.setPercentComplete(10);

        // Gives the replication just started time to leave READY before its status is first read.
        Thread.sleep(5000);
        ReplicationStatus rs = _getReplicationStatus(config);
        if (rs.getCurrentStatus() == ReplicationStatus.State.READY) {
          logger.debug(
              "failback: Replication has not yet started, status:{}", rs.getCurrentStatus());
          Thread.sleep(5000);
        }

        // monitor for completion
        while (rs.isRunningState()) {
          logger.trace("failback: Replication is still running:{}", rs.getCurrentStatus());
          Thread.sleep(1000);
          rs = _getReplicationStatus(config);
        }

        // Progress goes 2, 5, 10, 80, 85, 90, 95 and never reaches 100. Completion is signalled by
        // the COMPLETED state instead.
        status.setPercentComplete(80);
        logger.debug("failback: Replication done and status:{}", rs.getCurrentStatus());

        // Only a COMPLETED replication moves the roles across. Any other end state brings the
        // local project back online and leaves the remote untouched.
        if (rs.getCurrentStatus() == ReplicationStatus.State.COMPLETED) {
          // now calling target node in this order:
          // 1. Bring up new source project
          // 2. make source
          // 3. make target
          String remoteProjectPath =
              config.getRemotePoolName() + "/" + config.getRemoteProjectName();
          message =
              "Replication failback is in progress."
                  + " Bringing up the project "
                  + remoteProjectPath
                  + " on target host "
                  + config.getRemoteHost();
          details = "Percent completed " + status.getPercentComplete();

          sendReplicationEvent(
              ReplicationEventTypeIF.REPLICATION_FAILBACK_IN_PROGRESS,
              null,
              projectKey,
              targetEntity,
              message,
              details,
              null,
              config);

          rollbackBringUp = true;
          logger.debug(
              "failback: Calling target node to bring up the remote project:{} config guid={}",
              remoteConfig.getProjectName(),
              remoteConfig.getConfigGuid());
          targetService.bringUpProject(remoteConfig);
          status.setPercentComplete(85);
          rollbackBringUp = false;
          message =
              "Replication failback is in progress."
                  + " Make host "
                  + config.getRemoteHost()
                  + " as source role host for project "
                  + remoteProjectPath;
          details = "Percent completed " + status.getPercentComplete();
          sendReplicationEvent(
              ReplicationEventTypeIF.REPLICATION_FAILBACK_IN_PROGRESS,
              null,
              projectKey,
              targetEntity,
              message,
              details,
              null,
              config);
          // A failing makeSource rolls back the same way as a failing bringUp, by bringing the
          // remote project down.
          rollbackMakeSource = true;
          logger.debug(
              "failback: Calling target node to makeSource for the remote project:{} config guid={}",
              remoteConfig.getProjectName(),
              remoteConfig.getConfigGuid());
          targetService.makeSource(remoteConfig);
          status.setPercentComplete(90);
          rollbackMakeSource = false;

          // make this host the target
          message =
              "Replication failback is in progress."
                  + " This host as target host for project "
                  + localProjectPath;
          details = "Percent completed " + status.getPercentComplete();
          sendReplicationEvent(
              ReplicationEventTypeIF.REPLICATION_FAILBACK_IN_PROGRESS,
              null,
              projectKey,
              targetEntity,
              message,
              details,
              null,
              config);

          rollbackMakeTarget = true;
          logger.trace("failback: Make currrent node as Target for config guid={}",config.getConfigGuid());
          // If makeTarget throws, the catch brings the local project up. The remote project stays
          // up as source, because its rollback flags were already cleared.
          replicationConfigService.makeTarget(config);
          rollbackMakeTarget = false;
          status.setPercentComplete(95);
          status.setCurrentStatus(ReplicationOperationStatus.State.COMPLETED);
          failbackSucess = true;
        } else {
          logger.warn("failback: Replication failed...bring back project online. ");
          // replication failed, bring the source project back up so we can continue to write
          // the project
          rollbackBringDown = true;
        }
        logger.info(
            "failback operation completed successfully for project:{},  status:{}",
            config.getProjectName(),
            rs.getCurrentStatus());
      } catch (Exception e) {
        // Any exception, including one from changeRolesForReplication before anything was brought
        // down, makes the rollback bring the local project up again.
        rollbackBringDown = true;
        logger.error(
            "failback operation failed for the project:{}, error:{}",
            config.getProjectName(),
            e.getMessage());
        status.setCurrentStatus(ReplicationOperationStatus.State.ERROR);
        status.setErrMsg(e.getMessage());
        String message =
            "Replication switchOver operation from "
                + config.getPoolName()
                + "/"
                + config.getProjectName()
                + " to ["
                + config.getRemoteHost()
                + "] "
                + config.getRemotePoolName()
                + "/"
                + config.getRemoteProjectName()
                + " failed. ";
        String details = e.getMessage();
        sendReplicationEvent(
            ReplicationEventTypeIF.REPLICATION_FAILBACK_FAILED,
            null,
            projectKey,
            targetEntity,
            message,
            details,
            null,
            config);
      }
      // failed, perform rollback
      if (rollbackMakeSource || rollbackBringUp) {
        // remoteConfig and targetService are non-null here, because the remote flags are only set
        // after changeRolesForReplication and the target lookup have succeeded.
        try {
          logger.info(
              "Rollback: Bringing down the target project {} due to error.",
              remoteConfig.getProjectName());
          targetService.bringDownProject(remoteConfig);
        } catch (Exception e) {
          logger.error(
              "Error in bringing down the target project {}, error:{} ",
              config.getProjectName(),
              e.getMessage());
        }
      }
      if (rollbackBringDown) {
        try {
          logger.info(
              "Rollback: Bringing up the project {} back as rollback due to error.",
              config.getProjectName());
          replicationConfigService.bringUpProject(config);
        } catch (Exception e) {
          logger.error(
              "Error in bringing up the project {} back to local, error:{} ",
              config.getProjectName(),
              e.getMessage());
        }
      }
      // for Failback pair Replication History is to be inserted only for the source entity
      // once this step is successfully completed
      if (failbackSucess) {
        String message =
            "Replication failback completed from "
                + config.getPoolName()
                + "/"
                + config.getProjectName()
                + " to ["
                + config.getRemoteHost()
                + "] "
                + config.getRemotePoolName()
                + "/"
                + config.getRemoteProjectName();
        String details = "Completed Status" + status.getCurrentStatus();
        sendReplicationEvent(
            ReplicationEventTypeIF.REPLICATION_FAILBACK_COMPLETE,
            null,
            projectKey,
            targetEntity,
            message,
            details,
            null,
            config);
        // History is written only when there is no source role conflict. An insert failure is
        // logged and does not undo the completed status.
        if (!config.isSourceRoleConflict()) {
        	JdbcReplicationHistoryDao rhd = null;
        	try {
        		rhd = getJdbcReplicationHistoryDaoInstance(config.getPoolName());
        		ReplicationHistory rhe = new ReplicationHistory();
        		rhe.setConfid(config.getId());
        		rhe.setPoolName(config.getPoolName());
        		rhe.setProjectname(config.getProjectName());
        		rhe.setStatus(ReplicationStatus.State.SWITCHED.name());
        		rhe.setNoOfsubProjects(1);
        		// Start and end are the same instant, and no data or bandwidth is recorded,
        		// because the switch itself moves no data.
        		rhe.setStartTime(new Date().getTime());
        		rhe.setEndTime(new Date().getTime());
        		rhe.setReplicatedData(0L);
        		rhe.setBandWidth(0L);
        		rhe = rhd.insert(rhe);
        	} catch (Exception e) {
        		logger.error("Exception in saving replication history: ",e);
        	}
        }
      }
      // The status is put into the inactive map before it is removed from the active map, so it
      // can be found in one of the two maps throughout. Every path through run ends with this
      // pair, apart from the early return on connection failure, which does the same.
      inactiveReplicationOperations.put(projectKey, status);
      activeReplicationOperations.remove(projectKey);
    }
  }

  // scheduler interface run method.
  // If scheduled, configuration needs to be reloaded to have latest information
  @Override
  public void run(String token, String poolName) {
    // reject requests when the service is not ready
    if (!serviceReady) {
      // Scheduled runs are refused while serviceReady is false.
      throw new RunnerNotReadyException();
    }
    logger.debug("Invoked by Scheduler with token={}", token);
    // An empty token means there is nothing to run. Any other token must parse as a long, or
    // NumberFormatException escapes before the system role is granted.
    if (token.length() == 0) {
      return;
    }
    long id = Long.parseLong(token);
    authService.grantSystemRole();
    ReplicationConfig config = replicationConfigService.getReplicationConfig(id, poolName);
    if (null == config) {
      logger.error("Unable to find Replication with id='{}'.", id);
      return;
    }
    try {
      startReplication(config, false);
    } catch (Exception e) {
      // Start failures are passed on instead of being thrown back to the scheduler.
      handleReplicationStartException(config, e, true, token);
    } finally {
      authService.removeSystemRole();
    }
  }

  // aborts all active replications to the given target host
  public void abortReplicationToTarget(String targetHost) {
    logger.debug("Abort replications for the target host {}.", targetHost);
    // Takes a snapshot of the processes so the loop walks a fixed list while abortReplication runs
    // against the live map.
    List<ReplicationProcess> rpl = new ArrayList<ReplicationProcess>();
    rpl.addAll(activeReplicationGroup.values());
    for (ReplicationProcess rp : rpl) {
      // The host match ignores case. A failure to abort one replication is logged and the loop
      // moves on to the rest.
      if (rp.getConfig().getRemoteHost().equalsIgnoreCase(targetHost)) {
        try {
          abortReplication(rp.getConfig(), true);
        } catch (Exception e) {
          logger.warn(
              "Exception occured during aborting replication to "
                  + targetHost
                  + " - "
                  +e.getMessage());
        }
      }
    }
  }

  @Override
  public Long getReplicationVersion() {
    return OBJ_ID;
  }

  public boolean checkIfReplicationIsActiveOnDataset(String dataset) {

    for (ReplicationProcess process : this.activeReplicationGroup.values()) {
      for (TaskEntry taskEntry : process.getTaskEntryList()) {
        ReplicationTask task = taskEntry.getTask();

        // Appending "/" to both sides matches the dataset itself and its children but not sibling
        // names. For example, dataset "pool/a" matches "pool/a" and "pool/a/b" but not "pool/ab".
        if ((task.getSrcDataSet() + "/").startsWith(dataset + "/")) {
          IReplicationTargetService targetService =
              getReplicationTargetService(process.getConfig().getPeerGuid(), task.getDstHostName());
          // The target is asked using the reversed task, so the status comes from the target
          // node's side of the transfer.
          ReplicationTask targetTask = reverseReplicationTask(task);
          ReplicationTaskStatus remoteStatus = targetService.getReplicationStatus(targetTask);
          // A null remote status counts as not running. The method returns on the first running
          // match and otherwise makes one remote call per matching task.
          if ((remoteStatus != null) && (remoteStatus.isRunningState())) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public boolean isReplicationInProgressForSnapshot(String poolName, String snapshotName) {
    PoolResource poolResource = poolResourceService.getPoolResource(poolName);

    // An unknown pool means no replication can be using the snapshot.
    if (poolResource != null) {
      // The snapshot name is expected as "dataset@id", for example "pool/a@snap1", which gives
      // "pool/a" and "snap1". Names without exactly one "@" are treated as not in use.
      String[] names = snapshotName.split("@");

      if (names.length == 2) {
        String datasetName = names[0];
        String snapshotId = names[1];

        JdbcReplicationTaskDao dao =
            (JdbcReplicationTaskDao) poolResource.getDao(JdbcReplicationTaskDao.class);
        List<ReplicationTask> tasks = dao.findInProgressTasksBySnapshot(datasetName, snapshotId);

        if ((tasks != null) && (tasks.size() > 0)) {
          logger.debug("Snapshot:{} used by Replication Task:{}", snapshotName, tasks.get(0));
          return true;
        }
      }
    }

    return false;
  }
}
