package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationOperationStatus;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.net.SocketFactory;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;

/**
 * Remote-callable replication service. Replication status is tracked per config under the key
 * "pool_id", and role operations per project under the key "pool_project". Until
 * afterPropertiesSet has run, every status method throws ZebiException.
 */
@RemotingDestination
public class ReplicationService implements IReplicationService, ISchedulerInterface, InitializingBean {
	
	public final static String ABORT_LABEL = "replica_abort";
	public final static String ABORT_LABEL_INC = "replica_abort_inc";
	
	@Value("${replication.shutdown.timeout.seconds:60}")
	private final static long AREP_SHUTDOWN_TIMEOUT = 60;
	
	private final int maxRetry = 10;
	@Logging
	private Logger logger;
	org.jvnet.solaris.libzfs.LibZFS libzfs = new org.jvnet.solaris.libzfs.LibZFS();

	@Autowired
	private PeerZebiJmxServerManager peerZebiServerManager;

	@Autowired
	private ReplicationConfigService replicationConfigService;

	@Autowired
	private PoolResourceService poolResourceService;

	@Autowired
	@Qualifier("secured-socket-factory")
	private SocketFactory securedSocketFactory;

	@Autowired
	@Qualifier("plan-socket-factory")
	private SocketFactory planSocketFactory;
	
	@Autowired
	private PoolService poolService;
	
	@Autowired
	private ProjectService projectService;
	@Autowired
	private SubProjectService subProjectService;
	
	@Autowired
	private ReplicationSnapshotHelper snapshotHelper;
	
	@Autowired
	private AuthenticationService authService;
	
	@Autowired
	private MigrationService migrationService;
	
	@Autowired
	private EventCreatorIF eventCreatorIF;
	
	@Autowired
	@Qualifier("replicationThreadFactory")
	private ThreadFactory threadFactory;
	
	@Autowired 
	private ReplicationPortConfigService replicationPortConfigService;
	
	@Autowired
	private ReplicationSourceService replicationSourceService;
	
	@Autowired
	private ZebiInfoService zebiInfoService;
	
	@Autowired
	private SnapshotService snapService;

	@Autowired
	private InetAddressService inetAddressService;
	
	@Autowired
	private ClusterService clusterService;

	@Autowired
	private JmxHelper jmxHelper;

	@Autowired
	private MachineAccountDao machineAccountDao;

	@Autowired
	private CopyService copyService;

	private ExecutorService replicationExecutor;

	/**
	 * The buffer is 128 × 1024 = 131072 bytes, and the cache is 4096 × 1024 = 4194304 bytes.
	 */
	private int bufferSize = 128 * 1024; // 128k
	private int cacheSize = 4096 * 1024; // 4M

	private boolean dumpDebugData = false;

	@Value("${replication.conn.timeout}")
	private int CONNECT_TIMEOUT = 10 * 1000;

	@Value("${replication.compression.enabled:true}")
	private boolean enableCompression;

	/**
	 * Both status maps use the composite key, e.g. pool "p1" and id 7 give "p1_7". Readers take
	 * this object's lock so that a move between the active and inactive maps is seen whole.
	 */
	private final Map<String, ReplicationProcess> activeReplicationGroup = new java.util.concurrent.ConcurrentHashMap<String, ReplicationProcess>();
	private final Map<String, ReplicationStatus> inactiveReplicationGroup = new java.util.concurrent.ConcurrentHashMap<String, ReplicationStatus>();
	/**
	 * An entry in the active operations map means a role operation is in progress for that
	 * project, e.g. pool "p1" and project "pr" give "p1_pr".
	 */
	private final Map<String, ReplicationOperationStatus> activeReplicationOperations = new java.util.concurrent.ConcurrentHashMap<String, ReplicationOperationStatus>();
	private final Map<String, ReplicationOperationStatus> inactiveReplicationOperations = new java.util.concurrent.ConcurrentHashMap<String, ReplicationOperationStatus>();

	// Initialize to false and make sure inorder to be true. (afterPropertiesSet)
	private boolean serviceReady=false;

	/**
	 * Local-pool replications are abandoned first, while the executor still runs. shutdownNow then
	 * interrupts workers, and the wait is capped at AREP_SHUTDOWN_TIMEOUT seconds (60). Every
	 * failure is logged rather than rethrown, so shutdown always reaches the final log line.
	 */
	@PreDestroy
	public void stopService(){
		
		try{
			//Need to abort started replication processes on local pools.
			abandonActiveReplicationsOnLocalPools();
		}catch(Exception ex){
			logger.error("Error aborting active replicatons", ex);
		}
		
		if(null!=replicationExecutor){
			try{
				boolean failedToTerminateInTime=false;
				Instant start = Instant.now();
				logger.trace("Stopping replication executer thus aborting active replications:{}",activeReplicationGroup.size());
				replicationExecutor.shutdownNow();
				if(!replicationExecutor.awaitTermination(AREP_SHUTDOWN_TIMEOUT, TimeUnit.SECONDS)){
					failedToTerminateInTime=true;
				}
				logger.trace("After [{}sec] replication processes {} for a timeout of [{}sec]", Duration.between(start, Instant.now()).getSeconds(),failedToTerminateInTime?"failed to stop":"successsfully stopped",AREP_SHUTDOWN_TIMEOUT);
			}catch(Exception es){
				logger.error("Replication process wait was detected exeption before timeout {}", AREP_SHUTDOWN_TIMEOUT,es);
			}
		}
		
		logger.info("Stopping replication service..");
	}

	/**
	 * A failure on one pool is logged and the loop moves on to the next pool. Status reads that
	 * need this object's lock wait until the loop finishes.
	 */
	private synchronized void abandonActiveReplicationsOnLocalPools(){
		
		try{
			logger.info("Attempting to stop local pool replications:{}",activeReplicationGroup.size());
			List<Pool> pools = poolService.getLightPoolList(false);
			for(Pool pool : pools){
				try{
					abandonReplicationByPool(pool.getPoolName());
				}catch(Exception ex){
					logger.error("Error abandoning active controller replicaton for pool:{}",pool.getPoolName(),ex);
				}
			}
		}catch(Exception ex){
			logger.error("Error abandoning active controller replicaton(s)", ex);
		}
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public boolean isDumpDebugData() {
		return dumpDebugData;
	}

	public void setDumpDebugData(boolean dumpDebugData) {
		this.dumpDebugData = dumpDebugData;
	}

	/**
	 * Each active replication is aborted in turn, and one failure does not stop the rest.
	 */
	private synchronized void abortActiveReplications() {
		for (String s : activeReplicationGroup.keySet()) {
			try {
				abortReplication(activeReplicationGroup.get(s).getConfig(), true);
			} catch (Exception e) {
				logger.error(
						"Error while aborting replication " + s + " " + e.getMessage());
			}
		}
	}


	public synchronized int getActiveReplicationCount() {
		return activeReplicationGroup.size();
	}


	/**
	 * Only ADDED is acted on. The restart runs on its own thread because restartReplicationInPool
	 * sleeps 60 seconds, and the listener must return at once.
	 */
	protected class PoolEventListener implements ServiceEventListener<PoolEvent> {

		@Override
		public void onEvent(PoolEvent event) {
			Pool pool = (Pool) event.getSource();
			if (null == pool) // should never happen
				return;

			logger.debug("Received PoolEvent {}.", event);
			switch (event.eventType) {
			case ADDED:
				String poolName = pool.getPoolName();
				logger.debug("Pool:{} is added, loading replication tasks.", poolName);
				Thread restartRepThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs in sequence on one thread: replications first, then local copies,
						// then pending migration cleanup.
						restartReplicationInPool(poolName);
						//Trying to resume copy task form the pool
						copyService.restartLocalCopyInPool(poolName);
						migrationService.doPendingCleanupInPool(poolName);
					}
				});

				restartRepThread.start();
			default:
				break;
			}
		}

	}

	/**
	 * The executor and the pool listener must exist before serviceReady is set, because once it is
	 * true callers may start work and receive pool events.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		replicationExecutor = Executors.newCachedThreadPool(threadFactory);

		logger.debug("Register PoolEvent listener to PoolService.");
		poolService.addListener(PoolEvent.class, new PoolEventListener());
		serviceReady=true;
	}

	private List<ReplicationTask> getAllReplicationTasks(String poolName) {
		List<ReplicationTask> taskList = new ArrayList<ReplicationTask>();

		JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(poolName);
		List<ReplicationTask> l = dao.loadAll();
		taskList.addAll(l);

		return taskList;
	}

	/**
	 * Returns null rather than an empty list when the config has no tasks.
	 */
	private List<ReplicationTask> buildUnfinishedTasks(ReplicationConfig config) {
		String poolName = config.getPoolName();
		JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(poolName);

		List<ReplicationTask> tasks = dao.findByConfigId(config.getId());
		logger.trace("Found '{}' left over replication tasks for config {}",tasks.size(),config);
		if ((null == tasks) || (tasks.size() == 0)) {
			return null;
		}

		return tasks;
	}

	/**
	 * Only consecutive tasks with equal config ids share one lookup, so tasks must come back
	 * grouped by config id. The starting id of -1 forces a lookup on the first task. Tasks whose
	 * config no longer exists are deleted. COPY, MIGRATE and SYNC_REPLICATION configs are left
	 * out, and count always equals configList.size().
	 */
	protected List<ReplicationConfig> findUnfinishedConfig(String poolName) {
		List<ReplicationConfig> configList = new ArrayList<>();
		List<ReplicationTask> tasks = getAllReplicationTasks(poolName);
		logger.trace("Found '{}' left over replication tasks.",tasks.size());
		long id = -1;
		int count = 0;
		ReplicationConfig config = null;
		for (ReplicationTask task : tasks) {
			if (id != task.getReplicationConfigId()) {
				id = task.getReplicationConfigId();

				config = replicationConfigService.getReplicationConfig(id, poolName);
				if (null == config) {
					logger.info("No replication config for task {}, remove it.",task);
					try {
						JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(poolName);
						dao.deleteByConfigId(id);
					} catch (Exception e) {
						logger.error("Fail to remove replication task with config id={} from pool '{}'.",
								id,poolName);
					}
                    continue;
				} else if ((ReplicationConfig.ScopeOption.COPY.equals(
						config.getScopeOption())) ||
						(ReplicationConfig.ScopeOption.MIGRATE.equals(
								config.getScopeOption())) ||
						(ReplicationConfig.ScopeOption.SYNC_REPLICATION.equals(
								config.getScopeOption())))
					/** Copy process, Migrate process and Sync Replication
					 * will take care of gen/resume its
					 * replication task internally.
					 */
						continue;
				configList.add(config);
				count++;
			}
		}

		logger.info("Replication Service found {} unfinished replications.", count);
		return configList;
	}

	/**
	 * The system role is granted here because this runs on a background thread with no user
	 * session. Each config is started on its own, so one failure only raises the failure count.
	 */
	protected void restartReplicationInPool(String poolName) {
		authService.grantSystemRole();

		try {
			logger.trace("Wait for resource to online before restart any replications in pool:{}.",poolName);
			Thread.sleep(60 * 1000L);
		} catch (InterruptedException e) {
		}

		int success = 0;
		int failure = 0;
		try {
			List<ReplicationConfig> configs = findUnfinishedConfig(poolName);
			for (ReplicationConfig config : configs) {
				try {
					startReplication(config, false);
					success++;
				} catch (Exception e) {
					failure++;
					logger.error("Failed to resume replication from " + config.getPoolName() + "/" + config.getProjectName() + " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName()+"/"+config.getRemoteProjectName()+".",e);
				}
			}
			logger.info("Replication Service restarted {} replication processes in pool:{}.",success,poolName);
			if(failure>0)
			logger.info("Replication Service failed to restart {} replication processes in pool:{}.",failure,poolName);
		} catch (Exception e) {
			logger.error("Failed to find unfinished replication in pool:" + poolName + ".",e);
		}
	}

	/**
	 * For a source-role config the project is looked up a second time with the extra false
	 * argument. If no project is found, nothing is destroyed. Each dataset's snapshot is destroyed
	 * on its own, and a failure is only logged.
	 */
	private void cleanUpSnapshot(ReplicationConfig config) {
		Project project = projectService.findProject(config.getPoolName(), config.getProjectName());
		if ((project == null) &&
				(config.isSourceRole())) {
			project = projectService.findProject(config.getPoolName(), config.getProjectName(), false);
		}
		if (project == null) {
			return;
		}

		List<SubProject> datasets = subProjectService.getShareAndVolumeList(project);
		List<ReplicationTask> tasks = generateReplicationTasks(config, datasets);
		for (ReplicationTask t : tasks) {
			try {
				snapshotHelper.destroySnapshotWithHolds(t.getSrcDataSet(),config.getLastSnapshotName());
			} catch (Exception e) {
				String msg = "Failed to destroy local replication snapshot '" + t.getSrcDataSet() + "@" + config.getLastSnapshotName() + "'.";
				logger.error(msg,e);
			}
		}
	}

	/**
	 * A null id gives a null key, which getReplicationStatusById rejects. Pool "p1" with id 7
	 * gives "p1_7".
	 */
	private String getCompositeKey(String poolName, Long id) {

		if (null == id) {
			return null;
		}
		return poolName + "_" + id;
	}

	private String getOperationKey(String poolName, String projName) {
		return poolName + "_" + projName;
	}

	/**
	 * Refuses while the replication is active. Local snapshot cleanup and remote removal are both
	 * attempted even if one of them fails. If both fail, the remote error replaces the local one.
	 * Map entries are dropped in either case, and the exception is thrown only after that.
	 */
	@Override
	public void removeReplicationConfig(ReplicationConfig config, boolean clean) {
		ReplicationException re = null;
			
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		Long id = config.getId();
		String compositeKey = getCompositeKey(config.getPoolName(), id);
		if (null == id) {
			throw new ReplicationException(
					ReplicationException.ReplicationErrorCode.UNKNOWN,
					"Invalid replication configuration (No ID).");
		}

		// Do not destroy running replication.
		if (activeReplicationGroup.get(compositeKey) != null)
			throw new ReplicationException(
					ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
					"Replication is currently running, it can not be deleted.");

		// delete error process first.
		ReplicationStatus status = inactiveReplicationGroup.get(compositeKey);
		// Only an ERROR status carries leftover local snapshots from its process that need
		// cleaning here.
		if (null != status) {
			if (ReplicationStatus.State.ERROR == status.getCurrentStatus()) {
				ReplicationProcess process = status.getProcess();
				if (null != process) {
					List<ReplicationTask> tasks = process.getTaskList();
					cleanUpLocalReplicationSnapshot(tasks, false);
				} else {
					logger.error("BUG: Replication status in ERROR state, but there is no process attached to it.");
				}
			}
		}

		try {
			if (!StringUtil.isEmpty(config.getLastSnapshotName())) {
				cleanUpSnapshot(config);
			}
		} catch (Exception e) {
			logger.error(
					"Failed to remove snapshots used by replication config '" + config + "' at local.",
					e);
			re = new ReplicationException(ReplicationException.ReplicationErrorCode.SOURCE_CLEAN_UP_ERROR,
					"Failed to destroy snapshots used by replication.", e);
		}

		// An empty active source guid is filled with this controller's management guid before the
		// roles are swapped, so the remote side receives it.
		try {
			if (StringUtil.isEmpty(config.getActiveSourceGuid())) {
				String myGuid = clusterService.getManagementGuid();
				config.setActiveSourceGuid(myGuid);
			}
			ReplicationConfig remoteConfig = replicationConfigService.changeRolesForReplication(config);// swap src and dest for remote delete
			IReplicationTargetService service = getReplicationTargetService(
					config.getPeerGuid(), config.getRemoteHost());
			service.removeReplicationConfig(remoteConfig, clean);
		} catch (Exception e) {
			logger.error("Failed to remove replication config '" + config
					+ "' from remote", e);
			re = new ReplicationException(
					ReplicationException.ReplicationErrorCode.TARGET_CLEAN_UP_ERROR,
					"Failed to fully destroy replica project at destination, please clean up any leftover manually.",
					e);
		}

		// Both maps are cleared under one lock so getReplicationStatusById never sees a
		// half-removed entry.
		synchronized(this){
			activeReplicationGroup.remove(compositeKey);
			inactiveReplicationGroup.remove(compositeKey);
		}

		if (null != re)
			throw re;
	}

	@Override
	public List<ReplicationStatus> getReplicationStatus(List<String> idList) {

		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");
		
		List<ReplicationStatus> statusList = new ArrayList<ReplicationStatus>(
				idList.size());
		for (String compositeKey : idList) {
			statusList.add(getReplicationStatusById(compositeKey));
		}

		return statusList;
	}
	
  /**
   * @param config
   * @return just the replication status, without the permission check
   **/
  @Override
  @AutoForward
  public ReplicationStatus _getReplicationStatus(ReplicationConfig config) {
	  if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		Long id = config.getId();
		String compositeKey = getCompositeKey(config.getPoolName(), id);
		ReplicationStatus rs =  getReplicationStatusById(compositeKey);
	    // A config with no tracked status that is paused is reported as PAUSED instead of UNKNOWN.
	    if(rs.getCurrentStatus() == ReplicationStatus.State.UNKNOWN && config.isPaused() ){
			rs.setCurrentStatus(ReplicationStatus.State.PAUSED);
		}
		return rs;
  }

	/**
	 * @param config
	 * @return the replication status with percent completed, etc.. 
	 **/
	@Override
	@AutoForward
	@Secured({ "object#data#read", "method#replication#read" })
	public ReplicationStatus getReplicationStatus(ReplicationConfig config) {
		
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");
		
		Long id = config.getId();
		String compositeKey = getCompositeKey(config.getPoolName(), id);
		ReplicationStatus rs =  getReplicationStatusById(compositeKey);
	    if(rs.getCurrentStatus() == ReplicationStatus.State.UNKNOWN && config.isPaused() ){
			rs.setCurrentStatus(ReplicationStatus.State.PAUSED);
		}
		return rs;
	}

	/**
	 * An active process takes precedence over an inactive entry. The result is never null: a new
	 * ReplicationStatus is returned when neither map has the key.
	 */
	@Override
	public ReplicationStatus getReplicationStatusById(String id) { //this is actually compositekey id

		ReplicationStatus status = null;
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		if (null == id) {
			throw new ReplicationException(
					ReplicationException.ReplicationErrorCode.UNKNOWN,
					"Invalid replication configuration (No ID).");
		}

		logger.trace("getReplicationStatusById Entering synchronized section");
		synchronized(this){
			ReplicationProcess process = activeReplicationGroup.get(id);
			if (null != process) {
				status = process.getStatus();
				logger.trace("getReplicationStatusById completion time:{}, percent completion:{}.",status.getEstimatedCompletionTime(),status.getPercentCompleted());
			} else
				status = inactiveReplicationGroup.get(id);
		}

		logger.trace("Get replication status={} for id={}.",status,id);
		return null != status ? status : new ReplicationStatus();
	}

	@Override
	public ReplicationStatus getReplicationStatusByConfigGuid(String configGuid) {
		logger.debug("getReplicationStatusByConfigGuid configGuid={}",configGuid);
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		// Any lookup failure becomes a ReplicationException with code UNKNOWN, and the original
		// cause is not attached.
		ReplicationConfig config;
		try {
			config = replicationConfigService.getReplicationConfigByConfigId(configGuid);
		} catch (Exception e) {
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
					"Invalid replication configuration guid '" + configGuid + "'.");
		}

		Long id = config.getId();
		String compositeKey = getCompositeKey(config.getPoolName(), id);
		ReplicationStatus rs =  getReplicationStatusById(compositeKey);
		if(rs.getCurrentStatus() == ReplicationStatus.State.UNKNOWN && config.isPaused() ){
			rs.setCurrentStatus(ReplicationStatus.State.PAUSED);
		}
		return rs;
	}

	@Override
	public String getReplicationProgress(ReplicationConfig config) {
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		Long id = config.getId();
		String compositeKey = getCompositeKey(config.getPoolName(), id);
		ReplicationStatus status = getReplicationStatusById(compositeKey);

		return status.getPercentCompleted();
	}

	@Override
	@RemotingInclude
	@Secured({"method#replication#read", "method#data#read"})
	public ReplicationOperationStatus getReplicationOperationStatusById(
			String id) {

		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		if (null == id) {
			throw new ReplicationException(
					ReplicationException.ReplicationErrorCode.UNKNOWN,
					"Invalid replication opearation (No ID).");
		}

		// Active operations win over inactive ones, and the result is never null.
		ReplicationOperationStatus status;
		logger.debug("getReplicationOperationStatusById Entering synchronized section");
		synchronized(this){
			status = activeReplicationOperations.get(id);
			if (null != status) {
				return status;
			}
			status = inactiveReplicationOperations.get(id);
		}
		logger.debug("Get replication opeation status={} id={}.",status,id);
		return null != status ? status : new ReplicationOperationStatus();
	}

	/**
	 * Returns true while an active role operation exists for the project's pool/project key.
	 */
	public Boolean isMarkedForReversal(Project project) {
		String projectKey = getOperationKey(project.getPoolName(),
				 project.getProjectName());
		boolean result = activeReplicationOperations.containsKey(projectKey);
		logger.trace("isMarkedForReplication projectKey={} id={}.",projectKey,result);
		return result;
	}

	/**
	 * The check and the put happen under the same lock, so two callers cannot both register an
	 * operation for one project.
	 */
	public synchronized void validateAddToActiveOperation(Project project) {
		if (isMarkedForReversal(project)) {
			throw new ReplicationException(
					ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
					"There is already a Replication Role operation active for this project.");
		}

		String projectKey = getOperationKey(project.getPoolName(),
				project.getProjectName());
		ReplicationOperationStatus status = new ReplicationOperationStatus();
		activeReplicationOperations.put(projectKey, status);
	}

}
