/*
 * Replicates a project and its shares, volumes and nested filesystems to a peer host by streaming
 * ZFS send output over sockets, and drives failback role swaps. A start call reserves a pool_id
 * key in the active map under the service monitor, then queues a ReplicationRunner on the
 * executor. The runner builds or resumes an ordered task list, estimates sizes, and for each task
 * gets a channel from the target, streams the send and polls the target until it confirms the
 * receive. Each ending (complete, fail, abort, pause) moves the status from the active map to the
 * inactive map under the same lock. Task rows are stored per pool, so unfinished work restarts
 * when a pool is added. afterPropertiesSet must run before any status or control call.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.common.io.OutOfRangeException;
import com.selsario.common.io.OutputStreamCreator;
import com.selsario.common.io.SkipOutputStream;
import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.ZebiInfoService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.LoggableByteArray;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.network.dto.ReplicationNetwork;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventData;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.replication.ReplicationProcessEventData;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.event.PoolEvent;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationHistoryDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationTaskDao;
import com.selsario.skywalk.replication.dto.ReplicaRetention;
import com.selsario.skywalk.replication.dto.ReplicationChannel;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationHistory;
import com.selsario.skywalk.replication.dto.ReplicationOperationStatus;
import com.selsario.skywalk.replication.dto.ReplicationStatus;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.dto.ReplicationTaskStatus;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;
import com.selsario.skywalk.replication.service.ReplicationException.ReplicationErrorCode;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;
import com.selsario.skywalk.service.snapshots.dao.JdbcSnapshotScheduleDao;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.skywalk.share.dto.Share;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import javax.annotation.PreDestroy;
import javax.net.SocketFactory;
import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSSend;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.jvnet.solaris.libzfs.util.CloseableList;
import org.slf4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.util.StringUtils;

/**
 * <class>ReplicationService</class> provides implementation of the methods defined in <code>IReplicationService</code>
 * <p>
 * Remote-callable replication service, exposed as a remoting destination and also registered as a
 * scheduler interface. It runs replications and builds the ordered replication task lists for a
 * project.
 * <p>
 * In-memory registries track the work. A replication is tracked per config by a composite key of
 * pool name and config id ("pool_id"), in two maps: active processes and the status of inactive
 * ones. Failback (role) operations are tracked per project under the key "pool_project". Each key
 * moves from the active map to the inactive map when its work ends. Until afterPropertiesSet has
 * run, every status method throws ZebiException.
 */
@RemotingDestination
public class ReplicationService implements IReplicationService, ISchedulerInterface, InitializingBean {
	
	/**
	 * Start-snapshot markers that abortReplicationProcess writes into the first task on a user
	 * abort. ReplicationRunner checks a restarted first task for a start snapshot beginning with
	 * replica_abort and, when it finds one, finishes the abort instead of sending.
	 * abortReplicationProcess writes the same two strings as literals.
	 */
	public final static String ABORT_LABEL = "replica_abort";
	public final static String ABORT_LABEL_INC = "replica_abort_inc";
	
	/**
	 * Seconds stopService waits for executor threads after shutdownNow. The field value matches
	 * the property default of 60, so the wait is capped at that length unless configured
	 * otherwise.
	 */
	@Value("${replication.shutdown.timeout.seconds:60}")
	private long AREP_SHUTDOWN_TIMEOUT = 60;
	
	/**
	 * Cap on attempts to estimate one task's size after a ZFS or other error in setEstimatedSize.
	 * The counter is pre-incremented and compared with less-than, so with 10 the estimate runs at
	 * most 10 times before the task fails the run.
	 */
	private final int maxRetry = 10;
	@Logging
	private Logger logger;
	/**
	 * Shared libzfs handle used to open datasets and snapshots. Each open in this class sits in
	 * try-with-resources, so handles are closed when the block ends.
	 */
	org.jvnet.solaris.libzfs.LibZFS libzfs = new org.jvnet.solaris.libzfs.LibZFS();

	@Autowired
	private PeerZebiJmxServerManager peerZebiServerManager;

	@Autowired
	private ReplicationConfigService replicationConfigService;

	@Autowired
	private PoolResourceService poolResourceService;

	/**
	 * Chosen by DelaySocketCreator for channels the target marks as secured; the plain factory
	 * below is used for all other channels.
	 */
	@Autowired
	@Qualifier("secured-socket-factory")
	private SocketFactory securedSocketFactory;

	@Autowired
	@Qualifier("plan-socket-factory")
	private SocketFactory plainSocketFactory;
	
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
	
	/**
	 * Used only by afterPropertiesSet to build the cached executor, so runner threads get the
	 * names and settings this factory gives them.
	 */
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

	/**
	 * Cached pool created in afterPropertiesSet. It runs both ReplicationRunner and
	 * FailbackOperationRunner, so it stays null if the bean was never initialized.
	 */
	private ExecutorService replicationExecutor;

	// Size of the buffer used to copy data from the zfs send stream to the socket.
	private int bufferSize = 128 * 1024; // 128k
	/**
	 * Buffer size given to SkipOutputStream in startSendStream. It bounds how much already-sent
	 * send data can be replayed when a channel resumes at a starting position; an offset outside
	 * it raises OutOfRangeException and forces a fresh send.
	 */
	private int cacheSize = 4096 * 1024; // 4M

	/**
	 * When true, a failed socket write dumps both the zfs send buffer and the skip stream's buffer
	 * to the debug log, line by line.
	 */
	private boolean dumpDebugData = false;

	/**
	 * Milliseconds. It is used both as the connect timeout in getNextSocket and as the read
	 * timeout while waiting for the one-byte target check.
	 */
	@Value("${replication.conn.timeout}")
	private int CONNECT_TIMEOUT = 10 * 1000;

	/**
	 * The ports a run's data connection leaves from (the saved source ports), or null: any.
	 */
	private volatile Set<Integer> sourcePorts;

	/**
	 * Passed as the last argument of ZFSSend.createSendStream. Task-level compression is separate
	 * and is forced to PLAN in newReplicationTask.
	 */
	@Value("${replication.compression.enabled:true}")
	private boolean enableCompression;

	// Replication group
	/**
	 * Both status maps use the composite key, e.g. pool "p1" and id 7 give "p1_7". Readers take
	 * this object's lock so that a move between the active and inactive maps is seen whole.
	 *
	 * Both registries are concurrent maps and are keyed by strings built from the pool name.
	 *
	 * Both maps are ConcurrentHashMaps, and abandonReplicationByPool removes entries from them
	 * through their values() views.
	 *
	 * Holds at most one process per composite key. Puts and removes that change ownership of a key
	 * are done while holding the service monitor.
	 *
	 * Both maps are keyed by getCompositeKey of pool name and config id.
	 *
	 * Live replication processes, keyed by string. abortReplicationToTarget and the dataset check
	 * walk their values.
	 */
	private final Map<String, ReplicationProcess> activeReplicationGroup = new java.util.concurrent.ConcurrentHashMap<String, ReplicationProcess>();
	// Inactive replication groups
	//Statuses of failed or aborted replication processes
	private final Map<String, ReplicationStatus> inactiveReplicationGroup = new java.util.concurrent.ConcurrentHashMap<String, ReplicationStatus>();
	/**
	 * An entry in the active operations map means a role operation is in progress for that
	 * project, e.g. pool "p1" and project "pr" give "p1_pr".
	 *
	 * Failback operations in progress, keyed by pool and project. Finished operations move to the
	 * inactive map.
	 */
	private final Map<String, ReplicationOperationStatus> activeReplicationOperations = new java.util.concurrent.ConcurrentHashMap<String, ReplicationOperationStatus>();
	/**
	 * Statuses of finished failback operations, kept so getReplicationOperationStatusById can
	 * still report them. failback drops an entry here before it starts a new run for the same
	 * project.
	 */
	private final Map<String, ReplicationOperationStatus> inactiveReplicationOperations = new java.util.concurrent.ConcurrentHashMap<String, ReplicationOperationStatus>();

	// Initialize to false and make sure inorder to be true. (afterPropertiesSet)
	private boolean serviceReady=false;

	/**
	 * Local-pool replications are abandoned first, while the executor still runs. shutdownNow then
	 * interrupts workers, and the wait is capped at AREP_SHUTDOWN_TIMEOUT seconds (60 by default). Every
	 * failure is logged rather than rethrown, so shutdown always reaches the final log line.
	 */
	@PreDestroy
	public void stopService(){
		
		// Kept in its own try, so a failure while abandoning cannot stop the executor from being
		// shut down below.
		try{
			//Need to abort started replication processes on local pools.
			abandonActiveReplicationsOnLocalPools();
		}catch(Exception ex){
			logger.error("Error aborting active replicatons", ex);
		}
		
		// Null only when afterPropertiesSet never ran, in which case there are no runner threads
		// to stop.
		if(null!=replicationExecutor){
			try{
				boolean failedToTerminateInTime=false;
				Instant start = Instant.now();
				logger.trace("Stopping replication executer thus aborting active replications:{}",activeReplicationGroup.size());
				// shutdownNow interrupts running runners. The runners clear the interrupt flag
				// themselves when they handle ABORTING, ABANDONING or PAUSING.
				replicationExecutor.shutdownNow();
				// A false return only sets the flag for the trace line below. The service never
				// waits longer than the timeout.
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
	 * Walks every pool from getLightPoolList(false) and abandons its processes. A failure on one
	 * pool is logged and the loop goes on to the next. The method is synchronized on the service,
	 * like abandonReplicationByPool, so starts and completions cannot change the maps in between.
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

	/**
	 * Read for each send in startSendStream. A size too large to allocate falls back to a
	 * 4096-byte buffer there instead of failing the task.
	 */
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
	 * Calls abortReplication with notify on for each active key. An error for one key is logged
	 * and the walk goes on. The service lock is held for the whole walk; the nested lock taken by
	 * abortReplication is reentrant.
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


	/**
	 * Synchronized so the count is not read in the middle of a move between the active and
	 * inactive maps.
	 */
	public synchronized int getActiveReplicationCount() {
		return activeReplicationGroup.size();
	}


	/**
	 * Registered with PoolService in afterPropertiesSet. Only ADDED events do work. A new thread
	 * restarts unfinished replications, then resumes local copies, then runs pending migration
	 * cleanup for the pool, so the event thread is not held during restartReplicationInPool's
	 * one-minute wait.
	 */
	protected class PoolEventListener implements ServiceEventListener<PoolEvent> {

		@Override
		public void onEvent(PoolEvent event) {
			// The event source is expected to be the Pool; a null source is ignored without
			// logging.
			Pool pool = (Pool) event.getSource();
			if (null == pool) // should never happen
				return;

			logger.debug("Received PoolEvent {}.", event);
			switch (event.eventType) {
			case ADDED:
				String poolName = pool.getPoolName();
				logger.debug("Pool:{} is added, loading replication tasks.", poolName);
				// The three calls run in this order on one thread. An exception escaping an
				// earlier call ends the thread before the later calls run.
				Thread restartRepThread = new Thread(new Runnable() {
					@Override
					public void run() {
						restartReplicationInPool(poolName);
						//Trying to resume copy task form the pool
						copyService.restartLocalCopyInPool(poolName);
						migrationService.doPendingCleanupInPool(poolName);
					}
				});

				restartRepThread.start();
			// ADDED reaches default after starting the thread; default only breaks, so other event
			// types are ignored.
			default:
				break;
			}
		}

	}

	/**
	 * Read by ConnectionUtil.connect for every data connection. The field is volatile, so send
	 * threads see a newly set value without locking.
	 */
	public void setSourcePorts(Set<Integer> sourcePorts) {
		this.sourcePorts = sourcePorts;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Created here rather than at construction, because the injected threadFactory is only
		// available once properties are set.
		replicationExecutor = Executors.newCachedThreadPool(threadFactory);

		logger.debug("Register PoolEvent listener to PoolService.");
		// serviceReady is set last, so status and control calls keep throwing until both the
		// executor and the pool listener exist.
		poolService.addListener(PoolEvent.class, new PoolEventListener());
		serviceReady=true;
	}

	/**
	 * Loads every stored task of the pool into a new list. findUnfinishedConfig treats runs of
	 * equal config ids as one config, so the order the DAO returns matters.
	 */
	private List<ReplicationTask> getAllReplicationTasks(String poolName) {
		List<ReplicationTask> taskList = new ArrayList<ReplicationTask>();

		JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(poolName);
		taskList.addAll(dao.loadAll());

		return taskList;
	}

	/**
	 * Returns the stored tasks of this config, or null when none are left. startReplication uses
	 * the null to tell a fresh run (READY) from a resume of leftover work (RESTART).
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
	 * Turns leftover task rows into the configs to restart. A lookup happens whenever the config
	 * id changes from the previous task, e.g. ids 3, 3, 5 give lookups for 3 and 5. Tasks whose
	 * config no longer exists are deleted from the pool. Configs of COPY, MIGRATE and
	 * SYNC_REPLICATION scope are not returned.
	 */
	protected List<ReplicationConfig> findUnfinishedConfig(String poolName) {
		List<ReplicationConfig> configList = new ArrayList<>();
		List<ReplicationTask> tasks = getAllReplicationTasks(poolName);
		logger.trace("Found '{}' left over replication tasks.",tasks.size());
		// Sentinel for "no config seen yet", so the first task triggers a lookup.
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
						// A failed delete is only logged; the continue below skips this config
						// whether or not the rows were removed.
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
				// count goes up only for configs added for restart, so it ends equal to
				// configList.size().
				configList.add(config);
				count++;
			}
		}

		logger.info("Replication Service found {} unfinished replications.", count);
		return configList;
	}

	/**
	 * Runs on the thread PoolEventListener starts. It grants the system role so the secured
	 * startReplication is allowed, waits 60 seconds for pool resources, then starts each
	 * unfinished config with resume false. A failing config is counted and logged, and the rest
	 * still start. A paused config makes startReplication return without starting and still counts
	 * as a success.
	 */
	protected void restartReplicationInPool(String poolName) {
		authService.grantSystemRole();

		try {
			logger.trace("Wait for resource to online before restart any replications in pool:{}.",poolName);
			// An interrupt only cuts the wait short; the restart goes on.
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
	 * Destroys the config's last replica snapshot, with its holds, on the project dataset and on
	 * each replicable share, volume and nested filesystem. The bare task list is built only to get
	 * those source dataset names. A source-role config falls back to a non-primary project lookup,
	 * and a missing project means nothing is cleaned. Each failure is logged and the next dataset
	 * is tried.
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
	 * Builds the key for the active and inactive maps, e.g. pool "tank" and id 12 give "tank_12".
	 * A null id returns null, which getReplicationStatusById rejects with a ReplicationException.
	 */
	private String getCompositeKey(String poolName, Long id) {

		if (null == id) {
			return null;
		}
		return poolName + "_" + id;
	}

	/**
	 * Key for the failback operation maps, e.g. "tank_proj". Unlike getCompositeKey it never
	 * returns null.
	 */
	private String getOperationKey(String poolName, String projName) {
		return poolName + "_" + projName;
	}

	/**
	 * Deletes a config's snapshots locally and its counterpart on the target, then drops both map
	 * entries. A running replication blocks removal. Local and remote cleanup are tried
	 * independently; when both fail, the TARGET_CLEAN_UP_ERROR exception is the one thrown. Either
	 * exception is thrown only after the map entries have been removed.
	 */
	@Override
	public void removeReplicationConfig(ReplicationConfig config, boolean clean) {
		ReplicationException re = null;
			
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		Long id = config.getId();
		// Computed before the id check and null for a null id, but the check below throws before
		// the key is used.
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
		// Only an ERROR status still holds its process (failingReplicationProcess keeps it). Its
		// task list names the end snapshots to destroy, with isStart false; Auto- snapshots are
		// skipped there.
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
			// An empty last snapshot name means no replica snapshot was ever recorded, so there is
			// nothing to clean locally.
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

		try {
			// A config without an active source guid is given this node's management guid before
			// the roles are swapped for the remote call. The change is made on the passed object
			// only and is not saved here.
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

		// Both removals happen under the lock, so a status reader never sees the key half-moved.
		synchronized(this){
			activeReplicationGroup.remove(compositeKey);
			inactiveReplicationGroup.remove(compositeKey);
		}

		if (null != re)
			throw re;
	}

	/**
	 * Looks up each composite key in order. An unknown key yields a new ReplicationStatus rather
	 * than null, so the result has one entry per input key; a null key throws.
	 */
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
	  // Same lookup as getReplicationStatus(config) without the @Secured check.
	  // FailbackOperationRunner polls replication progress through this method.
	  if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		Long id = config.getId();
		String compositeKey = getCompositeKey(config.getPoolName(), id);
		ReplicationStatus rs =  getReplicationStatusById(compositeKey);
	    // A status in UNKNOWN state on a config whose stored paused flag is set is reported as
	    // PAUSED, e.g. after a restart when neither map has an entry for the key.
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
		
		// Checked before the config is read, so an uninitialized service throws even for a config
		// with no id.
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");
		
		Long id = config.getId();
		String compositeKey = getCompositeKey(config.getPoolName(), id);
		ReplicationStatus rs =  getReplicationStatusById(compositeKey);
	    // Same UNKNOWN-to-PAUSED rule as _getReplicationStatus, applied to the object the lookup
	    // returned.
	    if(rs.getCurrentStatus() == ReplicationStatus.State.UNKNOWN && config.isPaused() ){
			rs.setCurrentStatus(ReplicationStatus.State.PAUSED);
		}
		return rs;
	}

	/**
	 * Reads the active map first and falls back to the inactive one, both under the service lock
	 * so a key moving between them is not missed. An active process reports its live status
	 * object, which keeps changing while the runner works. A key in neither map gets a new
	 * ReplicationStatus object, so the result is never null.
	 */
	@Override
	public ReplicationStatus getReplicationStatusById(String id) { //this is actually compositekey id

		ReplicationStatus status = null;
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		// A null key also arises from getCompositeKey when the config has no id.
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

	/**
	 * Resolves the config by its guid, then applies the same UNKNOWN-to-PAUSED rule as the other
	 * status lookups. Any lookup exception is replaced by a ReplicationException naming the guid;
	 * the original exception is not attached as its cause.
	 */
	@Override
	public ReplicationStatus getReplicationStatusByConfigGuid(String configGuid) {
		logger.debug("getReplicationStatusByConfigGuid configGuid={}",configGuid);
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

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

	/**
	 * Returns the percent string of the live or last status. For a key with no entry it is
	 * whatever a new ReplicationStatus reports.
	 */
	@Override
	public String getReplicationProgress(ReplicationConfig config) {
		if(!serviceReady)
			throw new ZebiException("Replication service is not ready yet.");

		Long id = config.getId();
		String compositeKey = getCompositeKey(config.getPoolName(), id);
		ReplicationStatus status = getReplicationStatusById(compositeKey);

		return status.getPercentCompleted();
	}

	/**
	 * Active operations take precedence over finished ones. Both lookups share one lock, and the
	 * result is never null: an unknown key gives a new ReplicationOperationStatus.
	 */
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
	 * True while any role operation for the project is in the active map, keyed by pool and
	 * project name. It reads without taking the service lock.
	 */
	public Boolean isMarkedForReversal(Project project) {
		String projectKey = getOperationKey(project.getPoolName(),
				 project.getProjectName());
		boolean result = activeReplicationOperations.containsKey(projectKey);
		logger.trace("isMarkedForReplication projectKey={} id={}.",projectKey,result);
		return result;
	}

	/**
	 * Check-and-reserve under the service lock. It throws REPLICATION_RUNNING when the project
	 * already has an active role operation; otherwise it registers a new status, so later callers
	 * are refused until removeFromActiveOperation runs.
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

    /**
     * Releases the reservation made by validateAddToActiveOperation. The status is dropped, not
     * moved to the inactive map, so it can no longer be looked up.
     */
    public synchronized void removeFromActiveOperation(Project project) {
        String projectKey = getOperationKey(project.getPoolName(), project.getProjectName());
        activeReplicationOperations.remove(projectKey);
    }

    /**
     * Replication task spawner
     */
    protected List<ReplicationTask> generateReplicationTasks(ReplicationConfig config, List<SubProject> datasets, String currentSnapshotName) {
        List<ReplicationTask> tasks = new ArrayList<>();
        int execOrder = 0;
        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
        // One remote listing covers every dataset under the remote base. The map is keyed by
        // remote dataset path; lookups below append "/" and the sub-dataset name, e.g. remote base
        // "rp/proj" and share "s1" give "rp/proj/s1".
        Map<String, List<String>> remoteSnapshotMap = targetService.listSnapshot(config.getRemoteBaseDataSetName());

        if (logger.isDebugEnabled()) {
            logger.debug("Snapshot information received from replication target as.");
            Iterator<String> it = remoteSnapshotMap.keySet().iterator();
            while (it.hasNext()) {
                String dn = it.next();
                logger.debug(" dataset: {}", dn);
                logger.debug(" snapshot: ");
                for (String sn : remoteSnapshotMap.get(dn)) {
                    logger.debug(" ---------- : {}", sn);
                }
            }
        }

        // For sparsely replicated datasets, fetch the project's snapshot schedules.
        List<SnapshotSchedule> projectSchedules = null;
        // Sparse configs keep only the newest Auto- snapshot per schedule, so the schedules must
        // be loaded before getAutoSnapshots runs.
        if (config.isSparse()) {
            logger.debug("fetching snapshot schedules for project:{}", config.getBaseDataSetName());
            JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(config.getPoolName());
            projectSchedules = jdbcSnapshotScheduleDao.getAllSchedulesForProject(config.getBaseDataSetName());
        }
        
        // collect the last replica snapshot successfully replicated, set start snapshot to be last replication snapshot.
        String lastReplicaSnapshot = config.getLastSnapshotName();
        // generate tasks based on the snapshots for the project.
        List<String> remoteSnapshots = remoteSnapshotMap.get(config.getRemoteBaseDataSetName());
        // Auto- snapshots newer than the last replica snapshot, trimmed to those after the newest
        // one the target already holds.
        List<String> autoSnapshots = getAutoSnapshots(config.getBaseDataSetName(), lastReplicaSnapshot, 
                config.isSparse(), projectSchedules, remoteSnapshots);
        // determine start snapshot for replication
        String startSnapshot = determineStartSnapshot(config.getBaseDataSetName(), lastReplicaSnapshot, autoSnapshots, remoteSnapshots); 
        logger.debug("project dataset: {} and start snapshot:{}", config.getBaseDataSetName(), startSnapshot);
        ReplicationTask task = null;
        
        // start replicating the project data
        for (String autosnap : autoSnapshots) {
            // Each Auto- snapshot becomes its own step, and startSnapshot advances to it. E.g.
            // start "replica-A" with autos "Auto-1" and "Auto-2" gives replica-A→Auto-1,
            // Auto-1→Auto-2, and then Auto-2→the current snapshot.
            task = newReplicationTask(config, null);
            if (StringUtil.isEmpty(startSnapshot)) {
                task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
            }
            task.setExecOrder(execOrder++);
            task.setEndSnapshot(autosnap);
            task.setStartSnapshot(startSnapshot);
            task.setAutoSnapshot(true);
            tasks.add(task); // runs first before share

            startSnapshot = autosnap;
        }

        // Add the task for the current snapshot of the project.
        task = newReplicationTask(config, null);
        if (StringUtil.isEmpty(startSnapshot)) {
            task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
        }
        // start from the last snapshot found.
        task.setStartSnapshot(startSnapshot);        
        task.setEndSnapshot(currentSnapshotName);
        // set this flag to create replication-replica snapshot.
        task.setProjectReplicaSnapshot(true);
        // set the order for current snapshot
        task.setExecOrder(execOrder++);
        tasks.add(task);


        // generate the replication tasks for shares
        for (SubProject sp : datasets) {
            String dsName = sp.getZfsDataSetName();
            // Datasets being destroyed, migrated out of the pool, or not selected in the config
            // get no tasks at all.
            if (snapshotHelper.isInconsistent(dsName)) {
                logger.error("Dataset {} is being destroyed.", dsName);
                continue;
            }
            // Don't generate replication tasks for share/LUN that has been migrated out of this pool
            if (sp.isMigrationCompleted()) {
                logger.error("Not replicating migrated dataset {}.", dsName);
                continue;
            }
            // generate task for share or LUN
            if (!config.isReplicable(sp.getName())) {
                continue; // Skip sub projects not configured for replication
            }
            // over-ride schedules for shares, if associated.
            List<SnapshotSchedule> shareSchedules = null;
            // Share schedules replace the project's only when the DAO returns a non-null list; a
            // null list falls back to the project schedules.
            if (config.isSparse()) {
                logger.debug("fetching snapshot schedule for share or lun for path:{}", config.getBaseDataSetName());
                JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = getJdbcSnapshotScheduleDaoInstance(config.getPoolName());
                shareSchedules = jdbcSnapshotScheduleDao.getAllSchedulesForShare(sp.getZfsDataSetName());
            }
            if (shareSchedules == null) {
                shareSchedules = projectSchedules;
            }
            // Remote snapshots of the share's counterpart, keyed as remote base plus "/" plus the
            // share name.
            remoteSnapshots = remoteSnapshotMap.get(config.getRemoteBaseDataSetName() + "/" + sp.getName());
            autoSnapshots = getAutoSnapshots(dsName, lastReplicaSnapshot, 
                    config.isSparse(), shareSchedules, remoteSnapshots);
            // determine start snapshot for replication
            startSnapshot = determineStartSnapshot(dsName, lastReplicaSnapshot, autoSnapshots, remoteSnapshots);
            logger.debug("share or volume dataset: {} and start snapshot:{}", sp.getName(), startSnapshot);

            // start replicating the share or LUN data
            for (String autosnap : autoSnapshots) {
                task = newReplicationTask(config, sp.getName());
                if (StringUtil.isEmpty(startSnapshot)) {
                    task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
                }
                task.setExecOrder(execOrder++);
                task.setEndSnapshot(autosnap);
                task.setStartSnapshot(startSnapshot);
                task.setAutoSnapshot(true);
                tasks.add(task);

                startSnapshot = autosnap;
            }

            // For each share or LUN
            task = newReplicationTask(config, sp.getName());
            if (StringUtil.isEmpty(startSnapshot)) {
                task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
            }
            // start from the last snapshot found.
            task.setStartSnapshot(startSnapshot);
            task.setEndSnapshot(currentSnapshotName);
            // set the order for this task
            task.setExecOrder(execOrder++);
            tasks.add(task);

            // Repeat this if this is a share
            if (sp instanceof Share) {
                // Only children whose type property is "filesystem" become tasks. Each is named by
                // DatasetPath.getDatasetName, and that name is also appended to the remote base to
                // find its remote snapshots.
                try (ZFSObject zfsObject = libzfs.open(sp.getZfsDataSetName())) {
                    // try to get all nested datasets excluding zeroth dataset
                    // which is the same as zfsDataSetName
                    try (CloseableList<ZFSObject> list = zfsObject.filesystems(true)) {
                        for (ZFSObject z : list) {
                            String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                            if (null != type && "filesystem".equals(type)) {
                                DatasetPath datasetPath = new DatasetPath(z.getName());
                                remoteSnapshots = remoteSnapshotMap.get(config.getRemoteBaseDataSetName() + "/" + datasetPath.getDatasetName());
                                autoSnapshots = getAutoSnapshots(datasetPath.getDatasetPath(), lastReplicaSnapshot, 
                                        config.isSparse(), shareSchedules, remoteSnapshots);
                                // determine start snapshot for replication
                                startSnapshot = determineStartSnapshot(datasetPath.getDatasetPath(), lastReplicaSnapshot, autoSnapshots, remoteSnapshots); 
                                logger.debug("subshare dataset: {} and start snapshot:{}", datasetPath.getDatasetName(), startSnapshot);

                                // start replicating the nested filesystem data
                                for (String autosnap : autoSnapshots) {
                                    task = newReplicationTask(config, datasetPath.getDatasetName());                               
                                    if (StringUtil.isEmpty(startSnapshot)) {
                                        task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
                                    }
                                    task.setExecOrder(execOrder++);
                                    task.setEndSnapshot(autosnap);
                                    task.setStartSnapshot(startSnapshot);
                                    task.setAutoSnapshot(true);
                
                                    tasks.add(task);

                                    startSnapshot = autosnap;
                                }

                                task = newReplicationTask(config, datasetPath.getDatasetName());
                                if (StringUtil.isEmpty(startSnapshot)) {
                                    task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
                                }
                                // start from the last snapshot found.
                                task.setStartSnapshot(startSnapshot);                                
                                task.setEndSnapshot(currentSnapshotName);
                                // set the order for current snapshot
                                task.setExecOrder(execOrder++);
                                tasks.add(task);
                            }
                        }
                    }
                }
            }
        }

        return tasks;
    }

    /**
     * Build replication task for base project dataset with nested filesystems.
     * They are building blocks for zfs send task.
     * The project properties are backed up as well.
     */
    protected List<ReplicationTask> generateReplicationTasks(ReplicationConfig config, List<SubProject> datasets) {
        List<ReplicationTask> tasks = new ArrayList<>();
        ReplicationTask task = null;
        int execOrder = 0;
        // Replicate the project data
        task = newReplicationTask(config, null);
        task.setExecOrder(execOrder++);
        tasks.add(task);

        // Replicate shares data
        for (SubProject sp : datasets) {
            String dsName = sp.getZfsDataSetName();
            if (snapshotHelper.isInconsistent(dsName)) {
                logger.error("Dataset {} is being destroyed.", dsName);
                continue;
            }
            if (!config.isReplicable(sp.getName())) {
                continue; // Skip sub-projects not configured for replication
            }
            // Replicate the corresponding share
            task = newReplicationTask(config, sp.getName());
            task.setExecOrder(execOrder++);
            tasks.add(task);

            // Replicate nested filesystem data
            if (sp instanceof Share) {
                try (ZFSObject zfsObject = libzfs.open(sp.getZfsDataSetName())) {
                    // try to get all nested datasets excluding zeroth dataset
                    // which is the same as zfsDataSetName
                    try (CloseableList<ZFSObject> list = zfsObject.filesystems(true)) {
                        for (ZFSObject z : list) {
                            String type = z.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
                            if (null != type && "filesystem".equals(type)) {
                                DatasetPath datasetPath = new DatasetPath(z.getName());
                                task = newReplicationTask(config, datasetPath.getDatasetName());
                                task.setExecOrder(execOrder++);
                                tasks.add(task);
                            }
                        }
                    }
                }
            }
        }
        return tasks;
    }

    /**
     * This method will return the instance of ReplicationTargetService
     *
     * @param arrayGuid
     * @param remoteHost
     */
    public IReplicationTargetService getReplicationTargetService(String arrayGuid, String remoteHost) {
        return replicationConfigService.getTargetService(arrayGuid, remoteHost, IReplicationTargetService.class);
    }
    
    /**
     * Sets one task's start snapshot. With no previous run and no clone origin, or no snapshots at
     * the target, it is a full send. Otherwise the last replica snapshot is used when it exists
     * locally and on the target, else the clone origin snapshot when the target has its replica.
     * If neither applies, a full send again. Force rollback stays on unless an incremental base is
     * found.
     */
    protected void determinReplicationTask(ReplicationConfig config, ReplicationTask task, List<String> remoteSnapshots) {
    	String msg = null;
        String lastReplicationSnapshot = config.getLastSnapshotName();
        boolean isFirst = StringUtil.isEmpty(lastReplicationSnapshot);

        logger.trace("Detemine task {} with target has remote snapshots {}.", task, remoteSnapshots);

        // Set first, so every early return except the two matches below leaves rollback on.
        task.setForceRollback(true); // For empty dataset or cloned dataset set force rollback to true
        String datasetOrigin = snapshotHelper.getOrigin(task.getSrcDataSet());
        // True when the dataset has a clone origin.
        boolean hasOrigin = !StringUtil.isEmpty(datasetOrigin);
        if (isFirst && !hasOrigin) {
            logger.debug("Replication task {} without previous run from source.", task);
            task.setStartSnapshot(null); // Start with full replication.
            return;
        }
        // Determine incremental replication start snapshot
        if (null == remoteSnapshots || remoteSnapshots.size() == 0) {
            // Target doesn't know about the source dataset. Assume full replication
            logger.debug("Full replication for task {} as target doesn't exist or no snapshot at target.", task);
            task.setStartSnapshot(null);
            return;
        }

        // Target do know about the source dataset have at least one snapshot. 
        // See if there is a snapshot current to it.
        // From reverse for latest.
        if (snapshotHelper.snapshotExists(task.getSrcDataSet(), lastReplicationSnapshot)) {
            logger.trace("Replication source snapshot '{}@{}' exists", task.getSrcDataSet(), lastReplicationSnapshot);
            // Scans from the newest target snapshot down; the first equal name wins and turns
            // rollback off.
            for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                if (lastReplicationSnapshot.equals(remoteSnapshots.get(i))) {
                    task.setForceRollback(false);
                    task.setStartSnapshot(remoteSnapshots.get(i));
                    logger.debug("Found the matching snapshot {} for incremental replication task {}.", lastReplicationSnapshot, task);
                    return;
                }
            }
        }

        // Otherwise start from the clone origin snapshot if the target holds its replica.
        if (!StringUtil.isEmpty(datasetOrigin) && snapshotHelper.datasetExists(datasetOrigin)) {
            logger.trace("Replication source snapshot origin '{}@{}' exists", task.getSrcDataSet(), datasetOrigin);

            String replicaDataset = DatasetPath.buildDatasetPath(datasetOrigin, "Replica");
            // Even though it is replica, will use same interface
            IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
            if (targetService.snapshotExists(replicaDataset)) {
            		// datasetOrigin: <pool>/<dataset>@<snapshot>
            		String[] names = datasetOrigin.split("@");
            		if (names.length > 1) {
            			String originSnapshotId = names[1];
            			task.setForceRollback(false);
                        task.setStartSnapshot(originSnapshotId);
                        task.setCloneOrigin(datasetOrigin);
                        
                        logger.debug("Found the matching snapshot {} for incremental replication task {}.", originSnapshotId, task);
                        return;
            		}
            }
        }

        // Fail to find start snapshot for task.
        msg = "Failed to find matching snapshots for incremental replication for " + task + ".";
        logger.warn("{}", msg);
        
        task.setStartSnapshot(null); // Fall back to full replication.
        return;
    }

    /**
     * Finds the snapshot to start incremental replication of a dataset from.
     * Returns null when full replication is needed.
     */
    protected String determineStartSnapshot(String baseDsName, String lastReplicaSnapshot, List<String> autoSnapshots,
            List<String> remoteSnapshots) {
        // Lookup order: the last replica snapshot, when it exists locally and on the target;
        // otherwise the newest target snapshot that also exists locally. E.g. target [Auto-1,
        // replica-5, Auto-2] with replica-5 gone locally but Auto-2 present returns Auto-2.
        logger.trace("Determine StartSnapshot for baseDsName:{} with lastReplicaSnapshot:{}.", baseDsName, lastReplicaSnapshot);
        String datasetOrigin = snapshotHelper.getOrigin(baseDsName);
        boolean hasNoOrigin = StringUtil.isEmpty(datasetOrigin);
        boolean isFirst = StringUtil.isEmpty(lastReplicaSnapshot);
        // Neither a previous run nor a clone origin means a full send.
        if (isFirst && hasNoOrigin) {
            logger.debug("baseDsName:{} without previous run from source and has no origin.", baseDsName);
            return null;
        }
        // A target with no snapshots for this dataset also means a full send.
        if (null != remoteSnapshots && remoteSnapshots.size() != 0) {
            if (snapshotHelper.snapshotExists(baseDsName, lastReplicaSnapshot)) {
                logger.trace("Replication source snapshot '{}@{}' exists", baseDsName, lastReplicaSnapshot);
                // From reverse for latest.
                for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                    if (lastReplicaSnapshot.equals(remoteSnapshots.get(i))) {
                        logger.debug("Found the matching snapshot {} for incremental replication baseDsName {}.", lastReplicaSnapshot, baseDsName);
                        return remoteSnapshots.get(i);
                    }
                }
                logger.debug("last replication snapshot {} for baseDsName {} not found on target. check auto snapshots.", lastReplicaSnapshot, baseDsName);
                // The fallback can return an Auto- snapshot or an older replica- snapshot; any
                // name present on both sides works as an incremental base.
                for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                    if (snapshotHelper.snapshotExists(baseDsName, remoteSnapshots.get(i))) {
                        logger.debug("Found the matching auto snapshot {} for incremental replication baseDsName {}.", remoteSnapshots.get(i), baseDsName);
                        return remoteSnapshots.get(i);
                    }
                }
            } else {
                logger.debug("last replication snapshot {} for baseDsName {} not found on source. check auto snapshots.", lastReplicaSnapshot, baseDsName);
                for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                    if (snapshotHelper.snapshotExists(baseDsName, remoteSnapshots.get(i))) {
                        logger.debug("Found the matching auto snapshot {} for incremental replication baseDsName {}.", remoteSnapshots.get(i), baseDsName);
                        return remoteSnapshots.get(i);
                    }
                }
            }
            logger.warn("Failed to find matching snapshots for incremental replication for {}.", baseDsName);
            return null;
        }
        logger.debug("Full replication for baseDsName {} as target doesn't exist or no snapshot at target.", baseDsName);
        return null;
    }

    /**
     * Sets the start snapshot of the task to the latest target snapshot that also exists
     * on the source, and saves the task.
     */
    public void setStartingSnapshot(ReplicationTask task, ReplicationConfig config) {
        // Called after a send reports START_SNAPSHOT_MISSING. The search stops at the last replica
        // snapshot's position on the target, or at index 0 when that name is absent or unset. E.g.
        // target [A, R, B, C] with last snapshot R checks C, B, then R. No match leaves a full
        // send with rollback, and the task row is saved either way.
        logger.debug("Find the matching incremental snapshot for the current task:{}", task);
        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
        Map<String, List<String>> remoteSnapshotMap = targetService.listSnapshot(task.getDstDataSet());
        List<String> remoteSnapshots = remoteSnapshotMap.get(task.getDstDataSet());
        String lastReplicationSnapshot = config.getLastSnapshotName();
        String startingSnapshot = null;
        if (remoteSnapshots != null) {
            int lastReplicationSnapshotPosition = 0;
            if (!StringUtil.isEmpty(lastReplicationSnapshot)) {
                lastReplicationSnapshotPosition = remoteSnapshots.indexOf(lastReplicationSnapshot);
                if (lastReplicationSnapshotPosition < 0) {
                    lastReplicationSnapshotPosition = 0;
                }
            }
            // Search from the latest snapshot down to the last replicated one.
            for (int i = remoteSnapshots.size() - 1; i >= lastReplicationSnapshotPosition; i--) {
                if (snapshotHelper.snapshotExists(task.getSrcDataSet(), remoteSnapshots.get(i))) {
                    logger.debug("Found the matching remote snapshot {} to incremental replication for the dataset {}.", remoteSnapshots.get(i), task.getSrcDataSet());
                    startingSnapshot = remoteSnapshots.get(i);
                    break;
                }
            }
        }
        if (StringUtil.isEmpty(startingSnapshot)) {
            // A null start means a full send, which needs rollback on the target.
            task.setForceRollback(true);
        }
        task.setStartSnapshot(startingSnapshot);
        // Saved, so a restarted run resumes with the new start snapshot.
        synchReplicationTaskToDb(task);
        logger.debug("Task:{} staring snapshot:{}", task, startingSnapshot);
    }

    /**
     * This method will generate a new replication task, it will be used from
     * generateReplicationTasks.
     *
     * @param config
     * @param ds
     */
    public ReplicationTask newReplicationTask(ReplicationConfig config, String ds) {
        ReplicationTask task = new ReplicationTask();

        // set the replication task properties...
        task.setDstHostName(config.getRemoteHost());
        // Maps a sub-dataset name onto both base paths, e.g. base "tank/p", remote base "rp/p" and
        // ds "s1" give "tank/p/s1" to "rp/p/s1". A null ds gives the base datasets themselves.
        if (null != ds) {
            task.setSrcDataSet(config.getBaseDataSetName() + "/" + ds);
            task.setDstDataSet(config.getRemoteBaseDataSetName() + "/" + ds);
        } else {
            task.setSrcDataSet(config.getBaseDataSetName());
            task.setDstDataSet(config.getRemoteBaseDataSetName());
        }
        task.setReplicationConfigId(config.getId());
        task.setSecured(config.getChannelOption() == ReplicationConfig.ChannelOption.SECURE);
        // Any non-PLAN choice is only logged at trace. Tasks built here are PLAN, so the GZIP
        // branch in startSendStream is not taken for them.
        if (!ReplicationConfig.CompressionOption.PLAN.equals(config.getCompressionOption())) {
            logger.trace("Ignoring compression setting: {}.", config.getCompressionOption().name());
        }
        // Always use plain compression.
        task.setCompression(ReplicationConfig.CompressionOption.PLAN);
        task.setDedup(config.isDedup());
        task.setCompleted(false);
        task.setIncludeSnapshot(false);
        //Set send properties by default...
        task.setProperties((true));
        task.setPreferredIp(config.getPreferredIp());

        return task;
    }

    /**
     * This method will return the current running replication task if any..
     *
     * @param config
     */
    @Override
    @AutoForward
    public ReplicationTask getCurrentRunningTask(ReplicationConfig config) {
    	// Returns the task the runner last set on its config, or null when no process is active
    	// for this key. Read under the service lock, so the process cannot be removed mid-read.
    	Long id = config.getId();	
    	String compositeKey = getCompositeKey(config.getPoolName(), id);

        logger.debug("Get current running replication task for config project={}", config.getBaseDataSetName());

        ReplicationTask currentTask = null;
        synchronized (this) {
            ReplicationProcess process = activeReplicationGroup.get(compositeKey);
            if (process != null && process.getConfig() != null) {
                currentTask = process.getConfig().getCurrentTask();
                if (currentTask != null) {
                    logger.trace("Current running task percent completed:{} and Estimated TimeCompletion:{}.", currentTask.getPercentCompleted(), currentTask.getEstimatedCompletionTime());
                }
            }

        }

        return currentTask;
    }


    /**
     * Creates project & subproject replication tasks as per config.
     *
     * @param replicationConfig
     * @return
     */
    protected List<ReplicationTask> prepareReplicationTasks(ReplicationConfig replicationConfig) {
        // Tasks are generated and stored before takeSnapshots runs, so a snapshot failure still
        // leaves this run's rows in the pool's task table.
        List<ReplicationTask> tasks = new ArrayList<ReplicationTask>();
        Project project = projectService.findProject(replicationConfig.getPoolName(), replicationConfig.getProjectName());

        // If Source site goes down and its secondary node restarts, verify project in
        // Transitions state as well.
        if (project == null && replicationConfig.isSourceRole()) {
            // Set isPrimary=false to exclude checking project is primary
            // only while creating Replication tasks
            project = projectService.findProject(replicationConfig.getPoolName(), replicationConfig.getProjectName(), false);
        }

        // Thrown as UNKNOWN; ReplicationRunner reports it as UNABLE_TO_START_REPLICATION.
        if (project == null) {
            String message = "Specified Project is not found" + replicationConfig.getProjectName();
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
        }

        // One snapshot name is shared by every dataset in the run, so all final tasks end at the
        // same point in time.
        String currentSnapshotName = snapshotHelper.generateSnapshotName();
        List<SubProject> subProjectList = subProjectService.getShareAndVolumeList(project);

        tasks = generateReplicationTasks(replicationConfig, subProjectList, currentSnapshotName);

        // Persist the replication tasks in database
        try {
            JdbcReplicationTaskDao jdbcDao = getJdbcReplicationTaskDaoInstance(replicationConfig.getPoolName());
            jdbcDao.insert(tasks);
        } catch (RuntimeException re) {
            String message = "Failed to record replication (dataset:'" + replicationConfig.getBaseDataSetName()
                    + "' Remote:'" + replicationConfig.getRemoteHost() + "') tasks to database";
            logger.error(message);
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, message);
        }

        logger.debug("Creating snapshot {} on {}.", currentSnapshotName, replicationConfig.getBaseDataSetName());
        takeSnapshots(replicationConfig, tasks, currentSnapshotName);

        logger.debug("{} replication tasks are generated for replication config id={}", tasks.size(), replicationConfig.getId());

        return tasks;
    }

    /**
     * Gets the (fail over) preferred IP of the remote peer
     *
     * @param config Replication configuration
     * @return Preferred IP that is reachable at this time
     */
    private String determineReplicationPreferredIp(ReplicationConfig config) {
        String preferredIP = config.getRemoteHost();

        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());

        List<String> floatIps = targetService.getServiceIPListByPool(config.getRemotePoolName());
        logger.debug("Target Service IP List:{} ",floatIps);
        for (String ip : floatIps) {
            if(ip.equalsIgnoreCase(config.getRemoteHost())){
                logger.debug("Floating IP:{}  is same as target IP, skip",ip);
                continue;
            }

            if (clusterService.isNodeReachable(ip)) {
                logger.debug("Floating IP:{}  is reachable",ip);
                preferredIP = ip;
                break;
            }else{
                logger.debug("Floating IP:{}  not reachable",ip);
            }
        }
        logger.debug("found preferred IP:{} ",preferredIP);
        return preferredIP;
    }

    /**
     * Collects the addresses a send may connect to. For a COPY whose target is blank or this
     * array's own management address, the HA peer node's JMX address comes first as a LOCAL
     * network. The target's replication networks for the remote pool follow, and getNextSocket
     * later reorders the whole list.
     */
    public List<ReplicationNetwork> getTargetReplicationNetworks(ReplicationConfig config){
        List<ReplicationNetwork> repNetworks = new ArrayList<ReplicationNetwork>();

        //This is for copy site-to-site target case where if target host is the partner peer
        //Just add the replication network for local JMX
        if(ReplicationConfig.ScopeOption.COPY.equals(config.getScopeOption()) &&
           (StringUtil.isEmpty(config.getRemoteHost()) || clusterService.getArrayManagementAddress().equals(config.getRemoteHost())) ){
            String peerHostAddress = jmxHelper.getHAJmxHostAddress(HAService.PEER_NODE);
            ReplicationNetwork repNetwork = new ReplicationNetwork();
            repNetwork.setIpAddress(peerHostAddress);
            repNetwork.setType(ReplicationNetwork.IpType.LOCAL);
            repNetworks.add(repNetwork);
        }

        //All REPLICATION_IP's configured on the target for a given pool
        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
        repNetworks.addAll(targetService.getReplicationNetworksByPool(config.getRemotePoolName()));

        if(logger.isDebugEnabled()){
            for(ReplicationNetwork net: repNetworks){
                logger.debug("Replication Network {}",net);
            }
        }

        return repNetworks;
    }

    /**
     * Gives every task of the process the same network list. An error is only logged, and the
     * tasks keep the networks they already had.
     */
    public void updateTargetReplicationNetworks(ReplicationProcess process) {
    	try {
        	List<ReplicationNetwork> targetNetworks = getTargetReplicationNetworks(process.getConfig());
	        for(ReplicationTask task : process.getTaskList()){
	            task.setTargetNetworks(targetNetworks);
	        }
    	} catch (Exception e) {
    		logger.error("updateTargetReplicationNetworks error:{}", e.getMessage());
    	}
    }

    /**
     * Takes zfs snapshot on selected datasets.
     *
     * @param replicationTasks
     */
    void takeSnapshots(ReplicationConfig config, List<ReplicationTask> replicationTasks, String snapshotName) {
        // Index 0 is the default project task. It is replaced by the task flagged
        // projectReplicaSnapshot; with no Auto- snapshots, index 0 already is that task.
        ReplicationTask projectTask = replicationTasks.get(0);

        List<ReplicationTask> subProjectTasks = replicationTasks.subList(1, replicationTasks.size());
        for (ReplicationTask task : subProjectTasks) {
            if(task.isAutoSnapshot()) {
                logger.debug("takeSnapshots skip auto snapshot task:{}",task.getSrcDataSet());
                continue;
            }
            if(task.isProjectReplicaSnapshot()) {
                projectTask = task;
                logger.debug("This is for replica snapshot for project, skip now, handled next task:{}",task.getSrcDataSet()); 
                continue;
            }
            try {
                String zfsPath = task.getSrcDataSet();
                String snapshotPath = zfsPath + "@" + snapshotName;
                // Check snapshot already exist
                boolean snapshotExists = libzfs.exists(snapshotPath);
                if (!snapshotExists) {
                    snapshotHelper.createSnapshot(task.getSrcDataSet(), snapshotName, false);
                    snapService.setQuiesceResult(snapshotPath, "no", "");
                }
            } catch (ZFSException ze) {
                logger.error("Failed to take replication snapshot {}@{}.", task.getSrcDataSet(), snapshotName);
                // Check if issue is because the dataset is inconsistent then
                // delete/destroy task form list
                if (snapshotHelper.isInconsistent(task.getSrcDataSet())) {
                    logger.warn("Dataset {} is being destroyed, remove it from replication task.", task.getSrcDataSet());
                    try {
                        // Remove the dataset from Replication task DB
                        JdbcReplicationTaskDao jdbcDao = getJdbcReplicationTaskDaoInstance(config.getPoolName());
                        jdbcDao.delete(task);
                    } catch (RuntimeException re) {
                        logger.error("Failed to remove replication task {} from database", task);
                        // A failed delete is rethrown and stops the remaining snapshots, including
                        // the project's.
                        throw re;
                    }
                }
            }
        }
        // Take Replica Snapshot now
        if(null!=projectTask){
            // Taken last and not checked for existence first, so a ZFS failure here propagates to
            // the caller.
            snapshotHelper.createSnapshot(projectTask.getSrcDataSet(), snapshotName, false);
            String snapshotPath = projectTask.getSrcDataSet() + "@" + snapshotName;
            snapService.setQuiesceResult(snapshotPath, "no", "");
        }
    }

    /**
     * @param ds
     * @param schedules
     * @return
     */
    private List<String> getAutoSnapshots(String ds, String lastSnapshot, boolean isSparse,
            List<SnapshotSchedule> schedules, List<String> remoteSnapshots) {
        List<String> autoSnapshots = new ArrayList<String>();
        String fromsnap = lastSnapshot;
        // When the last replica snapshot no longer exists locally, a null starting point is passed
        // to listSnapshotAfterLastSnapshot.
        if(!snapshotHelper.snapshotExists(ds, lastSnapshot)){
            fromsnap = null;
        }
        //get snapshots of ds after lastsnapshot = lastreplica snapshot on source.
        try (ZFSObject ds_zfsObject = libzfs.open(ds);) {
            List<String> snapshots = snapshotHelper.listSnapshotAfterLastSnapshot(ds_zfsObject, fromsnap);
            if(null!=snapshots && !snapshots.isEmpty()) {

                //Code to cater for Sparse replication...
                if (isSparse) {
                    if (null != schedules && !schedules.isEmpty()) {
                        /*
                         * Logic for sparse replication
                         * We need to find the last Hour snapshot, last day snapshot , last
                         * week snapshot and last month snapshot out of the auto snapshot
                         * names. Once we get them we replicate them
                         */
                        TreeMap<Integer, String> snapsTreeMap = new TreeMap<Integer, String>();
                        for (SnapshotSchedule ss : schedules) {
                            // E.g. a schedule suffix X gives the prefix "Auto-X-"; the newest
                            // snapshot with that prefix is picked.
                            String prefix = "Auto-" + ss.getFullSnapshotSuffix() + "-";
                            for (int i = snapshots.size() - 1; i >= 0; i--) {
                                if (snapshots.get(i).startsWith(prefix)) {
                                    snapsTreeMap.put(i, snapshots.get(i));
                                    break;
                                }
                            }
                        }
                        // put all from snapsTreeMap keySet to autoSnapshots
                        for (Integer key : snapsTreeMap.keySet()) {
                            autoSnapshots.add(snapsTreeMap.get(key));
                        }
                    }
                } else {
                    //list all snapshots starting with Auto-
                    for (String snapname : snapshots) {
                        if (snapname.startsWith("Auto-")) {
                            autoSnapshots.add(snapname);
                        }
                    }
                }
            }
        }

        //print debug if debug is enabled.
        if(logger.isDebugEnabled()) {
            logger.debug("getAutoSnapshots list:");
            for (String dn : autoSnapshots) {
                logger.debug(" auto-snapshots: {}",dn);
            }
        }
        // Find remote last auto snapshot
        String lastremoteSnap = null;
        if (null != remoteSnapshots && !remoteSnapshots.isEmpty()) {
            // this list ordered, last entry will be last latest
            for (int i = remoteSnapshots.size() - 1; i >= 0; i--) {
                String snapname = remoteSnapshots.get(i);
                // replica- snapshots are never used as the marker; only names in this run's Auto-
                // list can be.
                if (!snapname.startsWith("replica-")) {
                    // If this entry exist in autosnapshots list irrespective of 
                    // isSparse option pick as a marker
                    if(autoSnapshots.contains(snapname)){
                        lastremoteSnap = snapname;
                        logger.debug("This is the last auto snapshot:{} that exist on remote for baseDsName {}."
                                ,lastremoteSnap,ds);
                        break;
                    }
                }
            }
        }
        List<String> filteredAutoSnaps = new ArrayList<String>();
        // Populate the Filtered AutoSnaps List to Return
        boolean islastremoteSnap = StringUtil.isEmpty(lastremoteSnap);
        boolean foundlastremote = false;

        for (String as : autoSnapshots) {
            if (islastremoteSnap || foundlastremote) {
                logger.debug("add auto snapshot:{} to send list.",as);
                filteredAutoSnaps.add(as);
                continue;
            }

            if (as.equals(lastremoteSnap)) {
                logger.debug("found lastremoteSnap:{}, skip this..send all the snapshot after this.",as);
                foundlastremote = true;
            }
        }
        return filteredAutoSnaps;
    }

    /**
     * Each task DAO comes from the pool's own PoolResource, so tasks are stored with the pool they
     * belong to.
     */
    private JdbcReplicationTaskDao getJdbcReplicationTaskDaoInstance(String poolName){
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return poolResource.getDao(JdbcReplicationTaskDao.class);
    }

    private JdbcReplicationHistoryDao getJdbcReplicationHistoryDaoInstance(String poolName){
        PoolResource poolResource = poolResourceService.getPoolResource(poolName);
        return poolResource.getDao(JdbcReplicationHistoryDao.class);
    }

    /**
     * Makes sure this node may act as source before a run. On first takeover (no active source
     * guid) it checks the target version, claims the config for this node, fills in config and
     * peer guids, settles machine account trust, tells the target and saves the config. Every run
     * then asks the target to confirm the source role. An INVALID_SOURCE_ROLE_MEMBER answer
     * records a CONFLICT history row once and marks the config.
     */
    private void acquireActiveSource(ReplicationConfig config, JdbcReplicationConfigDao jdbcDao,
            String compositeKey, String targetEntity) {
        boolean isFirstTakeOver = StringUtil.isEmpty(config.getActiveSourceGuid());
        if (isFirstTakeOver) {
            logger.debug("Replication first time takeover for host:{}.", config.getRemoteHost());
            try {
                IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                long version = targetService.getReplicationVersion();
                // A target whose reported version is below OBJ_ID is refused before anything is
                // changed.
                if (version < IReplicationService.OBJ_ID) {
                    String error = "Target host replication "
                            + " version is not compatible. Supported version is:'"
                            + IReplicationService.OBJ_ID + "'";
                    logger.error(error);

                    throw new ReplicationException(
                            ReplicationException.ReplicationErrorCode.REPLICATION_VERSION_NOT_COMPATIBLE,
                            error);
                }

                config.setActiveSourceGuid(clusterService.getManagementGuid());

                //Populate config guid and peerGuid
                if (StringUtil.isEmpty(config.getConfigGuid())) {
                    config.setConfigGuid(UUID.randomUUID().toString());
                }
                //Create a new Machine Account if alternate IP
                //E.g. Cluster IP takeover can happen where cluster VIP1 on Host1 and takeover happenes to take Host2 cluster VIP2 IP
                String origHost = config.getRemoteHost();
                boolean deleteAccount = false;
                if (StringUtil.isEmpty(config.getPeerGuid())) {

                    // An empty guid is passed, so the config service resolves the target's guid
                    // from the host.
                    String peerGuid = replicationConfigService.getTargetMachineGuid("", config.getRemoteHost());
                    config.setPeerGuid(peerGuid);
                    //Possibility of alternate IP takeover in a cluster or new peer host which has a
                    //pre-existing partnership with the source host
                    MachineAccount ma = machineAccountDao.findByPeerHostId(peerGuid);

                    if (ma != null) {
                        logger.trace("Machine account exist for peer hostid:{} and current config host:{}",ma.getPeerHostId(), ma.getPeerHostName());
                        //Ensure Full Mesh between the clusters/Nodes
                        jmxHelper.updateMachineTrust(config.getPeerGuid(), ma.getPeerHostName());
                        
                    }else {
                        //Create the Machine Account and update the config.
                        jmxHelper.updateMachineTrust(config.getPeerGuid(), origHost);
                    }
                    ma = machineAccountDao.findByPeerHostId(peerGuid);                    
                    // A machine account under a different host name means the peer is known by
                    // another address. Configs for the original address are repointed to it, and
                    // this config follows.
                    if (ma != null && !ma.getPeerHostName().equals(config.getRemoteHost())) {
                        logger.trace("found machine account host:{} and current config host:{}",ma.getPeerHostName(), config.getRemoteHost());

                        //Sync the config alternate host & peerGuid
                        replicationConfigService.updateReplicationConfigsTargetHostForIp(origHost, ma);
                        config.setRemoteHost(ma.getPeerHostName());

                        //Now clean-up the original remote host invalid machine account
                        deleteAccount = true;
                    }
                }
                
                //Cleanup redundant machine account
                if(deleteAccount) {
                    logger.trace("Delete machine account for host:{}, as using new host:{} account",origHost, config.getRemoteHost());
                    MachineAccount accountToDelete = machineAccountDao.findByPeer(origHost);
                    if (accountToDelete != null) {
                        machineAccountDao.delete(accountToDelete);
                    }
                }

                //Refresh the targetService if config host updated
                targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                //Sync up the source/target configService

                ReplicationConfig targetConfig = replicationConfigService.changeRolesForReplication(config);
                logger.trace("Replication first time takeover , setSourceRoleTakeOver for host:{}.", config.getRemoteHost());
                targetService.setSourceRoleTakeOver(targetConfig);

                //Create machine account for first time takeover
                jmxHelper.createMachineTrustForTarget(config.getRemoteHost());

                //Persist config guid and peerGuid on success
                jdbcDao.update(config);
            } catch (ReplicationException re) {
                String message = "Failed to takeover first time replication from Pool:'"
                    + config.getPoolName() + "', Project:'" + config.getProjectName()
                    + "' to Host:'" + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName()
                    + "', Project:'" + config.getRemoteProjectName() + "'.";
                String details = "Reason:" + re.getMessage();
                String error = message + " " + details;
                logger.error(error, re);

                throw re;
            } catch (Exception e) {
                String message = "Failed to takeover first time replication from Pool:'"
                    + config.getPoolName() + "', Project:'" + config.getProjectName()
                    + "' to Host:'" + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName()
                    + "', Project:'" + config.getRemoteProjectName() + "'.";
                String details = "Reason:" + e.getMessage();
                String error = message + " " + details;
                logger.error(error, e);

                throw new ReplicationException(
                        ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                        "Error in setting the first time takeover replication, error:"
                                + e.getMessage());
            }
        }
        try {
            if (!isFirstTakeOver) {
                //Sync up the source/target configService
                //Get updated peerGuid from imported configs and ensure secure channel
                IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                // Later runs check the version on every start, then renew trust with the current
                // peer guid and host.
                long targetversion = targetService.getReplicationVersion();
                if (targetversion < IReplicationService.OBJ_ID) {
                    String error = "Target host replication "
                            + " version is not compatible. Supported version is:'"
                            + IReplicationService.OBJ_ID + "'";
                    logger.error(error);

                    throw new ReplicationException(
                            ReplicationException.ReplicationErrorCode.REPLICATION_VERSION_NOT_COMPATIBLE,
                            error);
                }

                jmxHelper.updateMachineTrust(config.getPeerGuid(), config.getRemoteHost());
            }

            ReplicationConfig targetConfig = replicationConfigService.changeRolesForReplication(config);
            //Sync up the source/target configService
            IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
            targetService.isValidSourceRole(targetConfig);
            logger.debug("Yes this is the valid Source Role Host for config GUID:{}.", config.getConfigGuid());
        } catch (ReplicationException re) {
            String message = "Failed to start replication from Pool:'" + config.getPoolName()
                    + "', Project:'" + config.getProjectName() + "' to Host:'"
                    + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName()
                    + "', Project:'" + config.getRemoteProjectName() + "'.";
            String details = "Reason:" + re.getMessage();
            String error = message + " " + details;
            logger.error(error, re);

            if (re.getErrorCode() == ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER) {
                logger.error(
                        "Failed to start replication due to source role conflict, target host '{}' has taken over the project:{}.",
                        config.getRemoteHost(), targetEntity);
                // Check already conflict history is there, no need to add again
                if (!config.isSourceRoleConflict()) {
                    JdbcReplicationHistoryDao rhd = null;
                    try {
                        rhd = getJdbcReplicationHistoryDaoInstance(config.getPoolName());
                        ReplicationHistory rhe = new ReplicationHistory();
                        rhe.setConfid(config.getId());
                        rhe.setPoolName(config.getPoolName());
                        rhe.setProjectname(config.getProjectName());
                        rhe.setStatus(ReplicationStatus.State.CONFLICT.name());
                        rhe.setNoOfsubProjects(1);
                        rhe.setStartTime(new Date().getTime());
                        rhe.setEndTime(new Date().getTime());
                        rhe.setReplicatedData(0L);
                        rhe.setBandWidth(0L);

                        // Save the history
                        rhe = rhd.insert(rhe);

                    } catch (Exception e) {
                        logger.error("Exception in saving replication history: ", e);
                    }
                }
                // mark the config source Role Conflict
                config.setSourceRoleConflict(true);
                jdbcDao.update(config);
            }
            throw re;
        } catch (Exception e) {
            String message = "Failed to start replication from Pool:'" + config.getPoolName()
                    + "', Project:'" + config.getProjectName() + "' to Host:'"
                    + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName()
                    + "', Project:'" + config.getRemoteProjectName() + "'.";
            String details = "Reason:" + e.getMessage();
            String error = message + " " + details;
            logger.error(error, e);

            throw new ReplicationException(
                    ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                    "Unable to validate replication source owner, error:" + e.getMessage());
        }
    }

    /**
     * Drops every process and inactive status of the given pool from the maps without the normal
     * end paths. Each active process is told to abandon first, and its runner later sends
     * REPLICATION_ABANDONED. The loops iterate over array copies while removing through the
     * values() views, so removal does not disturb the iteration. An empty or null pool name throws
     * NullPointerException.
     */
    public synchronized void abandonReplicationByPool(String poolName) {
        logger.debug("Abandon running replication process for the pool {}.", poolName);
        if (StringUtil.isEmpty(poolName)) {
            logger.error("Abandon replication called with empty pool name.");
            throw new NullPointerException("Pool Name can not be empty.");
        }

        Collection<ReplicationProcess> procCollection = activeReplicationGroup.values();
        for (ReplicationProcess process : procCollection.toArray(new ReplicationProcess[] {})) {
            if (poolName.equals(process.getConfig().getPoolName())) {
                process.abandon();
                // Removing through values() drops the entry whose value is this process.
                procCollection.remove(process);
            }
        }

        Collection<ReplicationStatus> statusCollection = inactiveReplicationGroup.values();
        for (ReplicationStatus status : statusCollection.toArray(new ReplicationStatus[] {})) {
            // Only statuses still holding a process, as failed runs do, can match; completed,
            // paused and aborted statuses have had it cleared and are kept.
            ReplicationProcess process = status.getProcess();
            if (null != process && poolName.equals(process.getConfig().getPoolName())) {
                statusCollection.remove(status);
            }
        }
    }

    /**
     * Abort the replication from the remote site.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void abortReplication(ReplicationConfig config) {
        this.abortReplication(config, true);
    }

    /**
     * Abort the replication from the remote site.
     */
    @Override
    @AutoForward
    public void abortReplication(ReplicationConfig config, boolean notify) {
        // A running process only gets its abort flag, and its runner thread does the cleanup. A
        // process left in ERROR has no runner, so the cleanup runs here on the caller's thread
        // after the status is set to ABORTING, which abortReplicationProcess requires.
        this.logger.debug("Abort replication for config:{}.", config);
        if (null == config) {
            throw new ZebiException("Communication error, please try again.");
        }
        if (!this.serviceReady) {
            throw new ZebiException("Replication service is not ready yet.");
        }

        Long id = config.getId();
        if (null == id) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    "Invalid replication configuration (No ID).");
        }
        String compositeKey = this.getCompositeKey(config.getPoolName(), id);
        ReplicationStatus status = this.getReplicationStatusById(compositeKey);

        boolean runningState = null != status && status.isRunningState();
        boolean errorState = null != status && status.getCurrentStatus() == ReplicationStatus.State.ERROR;
        if (null == status || (!runningState && !errorState)) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.NOT_ABORTABLE,
                    "To abort a replication, the replication must be in running or failure state.");
        } else if (status.getCurrentStatus() == ReplicationStatus.State.ABORTING) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.NOT_ABORTABLE,
                    "The replication is being aborted. Please wait for it to complete.");
        }

        ReplicationProcess process = status.getProcess();
        // Always will be a process associated, but just in case...
        if (null == process) {
            this.logger.error("Replication process is missing for aborting. id='{}', status='{}'",
                    id, status.getCurrentStatus());
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    "Unable to abort a replication likely due to a bug. Please report this problem to product support.");
        }

        if (runningState) {
            this.logger.debug("Aborting replication process for config id={}", id);
            process.abort();
        } else if (errorState) {
            status.setCurrentStatus(ReplicationStatus.State.ABORTING);
            this.abortReplicationProcess(process, notify);
        }
    }

    /**
     * Resume the default replication from the remote site with the configuration.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void resumeReplication(ReplicationConfig config) {
        // Resuming with true clears the stored paused flag before starting. Any failure is
        // reported through handleReplicationStartException and then rethrown to the caller.
        try {
            this.startReplication(config, true);
        } catch (Exception e) {
            handleReplicationStartException(config, e, false, null);

            throw e;
        }
    }

    /**
     * Start the default replication from the remote site with the configuration.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public String startReplication(ReplicationConfig config) {
        // Returns the composite key the caller can poll with getReplicationStatusById, e.g.
        // "tank_12".
        try {
            this.startReplication(config, false);
        } catch (Exception e) {
            handleReplicationStartException(config, e, false, null);

            throw e;
        }
        return this.getCompositeKey(config.getPoolName(), config.getId());
    }

    /**
     * Turns a start failure into a notification. REPLICATION_RUNNING sends an
     * UNABLE_TO_START_REPLICATION event under a new random id. Any other error is logged, its
     * reason is put into the config service's status when that status is UNKNOWN with no message,
     * and a failure alert is sent. The token appears only in messages for scheduled runs.
     */
    private void handleReplicationStartException(ReplicationConfig config,
                                                 Exception e,
                                                 boolean scheduled,
                                                 String token) {
        String exceptionReason;
        if (e instanceof ReplicationException) {
            if (((ReplicationException) e).getErrorCode() == ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING) {
                String msg = "Failed to start replication from " +
                        config.getPoolName() + "/" + config.getProjectName() + " to [" +
                        config.getRemoteHost() + "] " +
                        config.getRemotePoolName() + "/" + config.getRemoteProjectName() + ".";
                String details;
                if (scheduled) {
                    details = "Replication scheduled is skipped due to replication is already in progress.";
                } else {
                    details = "Replication start failed because replication is already running.";
                }
                String errorMessage = msg + " " + details;
                this.logger.error(errorMessage);
                String targetEntity = config.getRemotePoolName() + "/" + config.getRemoteProjectName();
                this.sendReplicationEvent(ReplicationEventTypeIF.UNABLE_TO_START_REPLICATION, ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
                        UUID.randomUUID().toString(), targetEntity, msg, details, null, config);
            } else {
                exceptionReason = "Failed to start Replication from " +
                        config.getPoolName() + "/" + config.getProjectName() + " to [" +
                        config.getRemoteHost() + "] " +
                        config.getRemotePoolName() + "/" + config.getRemoteProjectName() + ".";
                if (scheduled) {
                    exceptionReason += ("Failed to run scheduled replication with token='" + token + "'");
                }
                this.logger.error(exceptionReason, e);
                try {
                    ReplicationStatus status = this.replicationConfigService.getReplicationStatus(config);
                    if (status.getCurrentStatus() == ReplicationStatus.State.UNKNOWN
                            && StringUtil.isEmpty(status.getErrMsg())) { // Only set message if nothing is set
                        status.setErrMsg(exceptionReason);
                    }
                    this.sendFailureAlertEmail(null, true, status, config);
                } catch (Exception e1) {
                    this.logger.error("Couldn't send the mail on Replication Start Failure");
                }
            }
        } else {
            if (scheduled) {
                exceptionReason = "Failed to run scheduled replication with token='" + token + "' " + e.getMessage();
            } else {
                exceptionReason = "Failed to start replication. " + e.getMessage();
            }
            this.logger.error(exceptionReason, e);
            try {
                ReplicationStatus status = this.replicationConfigService.getReplicationStatus(config);
                if (status.getCurrentStatus() == ReplicationStatus.State.UNKNOWN
                        && StringUtil.isEmpty(status.getErrMsg())) { // Only set message if nothing is set
                    status.setErrMsg(exceptionReason);
                }
                this.sendFailureAlertEmail(null, true, status, config);
            } catch (Exception e1) {
                this.logger.error("Couldn't send the mail on Replication Start Failure");
            }
        }
    }

    /**
     * Start the replication from the remote site with the configuration.
     */
    @Override
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void startReplication(ReplicationConfig config, boolean resume) {
        // Reloads the config from the pool's database, so the caller's copy only supplies the id
        // and pool name. A pool in cooling-off, or a missing pool resource, is ignored with a
        // warning, and a paused config starts only when resume is true. The key is reserved under
        // the service lock; if acquireActiveSource then fails, the reservation becomes an ERROR
        // status in the inactive map. Leftover task rows make the run a RESTART instead of a fresh
        // READY run.
        this.logger.debug("Start replication for config:{} with resume:{}.", config, resume);
        if (!this.serviceReady) {
            throw new ZebiException("Replication service is not ready yet.");
        }
        Long id = config.getId();
        if (null == id) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    "Invalid replication configuration (No ID).");
        }

        String compositeKey = this.getCompositeKey(config.getPoolName(), id);

        PoolResource poolResource = this.poolResourceService.getPoolResource(config.getPoolName());
        if ((null != poolResource) && !poolResource.isCoolingOffPeriod()) {
            JdbcReplicationConfigDao dao = poolResource.getDao(JdbcReplicationConfigDao.class);

            // The stored config replaces the parameter, and every later step uses the stored
            // values.
            config = dao.findById(config.getId());
            if (config.isPaused() && !resume) {
                this.logger.warn("Replication {} is paused. Manual resume is required to start it.", config);
                return;
            } else if (resume && config.isPaused()) {
                config.setPaused(false);
                dao.update(config);
            }

            ReplicationProcess process = new ReplicationProcess();
            ReplicationProcess existProcess;

            String targetEntity = config.getPoolName() + "/" + config.getProjectName();
            if (!config.isSourceRole()) {
                this.logger.error("Replication Config does not have source role permission to start the replication.");
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER,
                        "Replication Config does not have source role permission to start the replication.");
            }
            // The check and the reservation happen under the service monitor, so only one of two
            // concurrent starts for the same key can win. The loser gets REPLICATION_RUNNING,
            // which the remoting callers report as an event rather than an alert email.
            // Set the config so that the process and its status can associate to a config.
            process.setConfig(config);
            synchronized (this) {
                existProcess = this.activeReplicationGroup.get(compositeKey);
                if (existProcess != null) {
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
                            "Replication is already started.");
                }
                // Reserve the key with a READY status before the source is acquired
                process.getStatus().setCurrentStatus(ReplicationStatus.State.READY);
                activeReplicationGroup.put(compositeKey, process);
                this.inactiveReplicationGroup.remove(compositeKey);
            }

            try {
                this.acquireActiveSource(config, dao, compositeKey, targetEntity);
            } catch (ReplicationException re) {
                synchronized (this) {
                    // Only the entry this call created is rolled back; the identity check leaves
                    // the map alone if the key was removed or replaced meanwhile.
                    ReplicationProcess temp = activeReplicationGroup.get(compositeKey);
                    if (temp == process) {
                        ReplicationStatus status = process.getStatus();
                        // The process link is cleared, so abortReplication and pauseReplication
                        // later refuse this ERROR status as having no process.
                        status.setProcess(null);
                        status.setCurrentStatus(ReplicationStatus.State.ERROR);
                        status.setErrMsg(re.getErrorMessage());
                        status.setErrCode(re.getErrorCode());
                        status.setErrMessageForUser(re.getErrorMessage());
                        activeReplicationGroup.remove(compositeKey);
                        this.inactiveReplicationGroup.put(compositeKey, status);
                    }
                }
                throw re;
            }

            // Non-null only when rows from an earlier run remain; the RESTART state tells
            // ReplicationRunner to skip task generation.
            List<ReplicationTask> tasks = this.buildUnfinishedTasks(config);
            if (null != tasks) {
                this.logger.debug("Find replication tasks:{} to be resumed.", tasks.get(0));
                process.setTaskList(tasks);
                process.getStatus().setCurrentStatus(ReplicationStatus.State.RESTART);
            }

            this.replicationExecutor.execute(new ReplicationRunner(process));
        } else {
            this.logger.warn("Ignore starting replication {} while pool in cooling off period", config);
        }
    }

    /**
     * Pause the replication from the remote site with the configuration.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public void pauseReplication(ReplicationConfig config) {
        // Sets the pause flag on a running process. The runner sees it between tasks or during a
        // retry check and then calls pauseReplicationProcess. An ERROR status passes the state
        // checks, but nothing is done for it.
        if (null == config) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                    "Invalid replication configuration.");
        }

        if (!this.serviceReady) {
            throw new ZebiException("Replication service is not ready yet.");
        }
        Long id = config.getId();
        if (null == id) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                    "Invalid replication configuration (No ID).");
        }

        String compositeKey = this.getCompositeKey(config.getPoolName(), id);
        ReplicationStatus status = this.getReplicationStatusById(compositeKey);

        boolean runningState = null != status && status.isRunningState();
        boolean errorState = null != status && status.getCurrentStatus() == ReplicationStatus.State.ERROR;
        if (null == status || (!runningState && !errorState)) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CAN_NOT_PAUSE,
                    "To pause a replication, the replication must be in running state.");
        } else if (status.getCurrentStatus() == ReplicationStatus.State.ABORTING) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CAN_NOT_PAUSE,
                    "The replication is being aborted. Can not pause the replication when in abort.");
        } else if (status.getCurrentStatus() == ReplicationStatus.State.PAUSING) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CAN_NOT_PAUSE,
                    "The replication is being paused. Please wait for it to complete.");
        }

        ReplicationProcess process = status.getProcess();
        // Always will be a process associated, but just in case...
        if (null == process) {
            this.logger.error("Replication process is missing to pause. id='{}', status='{}'",
                    id, status.getCurrentStatus());
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    "Unable to pause a replication likely due to a bug. Please report this problem to product support.");
        }

        if (runningState) {
            this.logger.debug("Pausing the replication process for config id={}", id);
            process.pause();
        }
    }

    /**
     * Failback Replication from the Remote to local site.
     */
    @Override
    @RemotingInclude
    @AutoForward
    @Secured({"object#data#update_replication", "method#replication#operate"})
    public synchronized void failback(ReplicationConfig config) {
        // Runs every check under the service lock and then queues a FailbackOperationRunner. It is
        // refused when the pool is cooling off (silently), the config is missing or lacks source
        // permission, any config of the same project is paused, this config is replicating, or a
        // failback for the project is running. A finished operation's status is dropped so the new
        // one starts clean.
        if (!this.serviceReady) {
            throw new ZebiException("Replication service is not ready yet.");
        }
        // check pool's cooling-off period
        PoolResource poolResource = poolResourceService.getPoolResource(config.getPoolName());
        if (null == poolResource || poolResource.isCoolingOffPeriod()) {
            this.logger.warn("Ignore failback replication {} while pool in cooling off period", config);
            return;
        }

        JdbcReplicationConfigDao dao = this.getJdbcReplicationConfigDaoInstance(config.getPoolName());
        //validate replication config
        ReplicationConfig dbconfig = null;
        dbconfig = dao.findById(config.getId());
        if (dbconfig == null) {
            this.logger.error("Specified Replication Configuration {} not found.");
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN,
                    config.getProjectName() + " Specified Replication Configuration is not found.");
        }

        //check permission
        if (!dbconfig.isSourcePermission()) {
            this.logger.error("Replication Configuration does not have reversible permission to switchover.");
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.INVALID_SOURCE_ROLE_MEMBER,
                    "Replication Configuration does not have reversible permission to switchover.");
        }

        //check paused replication
        List<ReplicationConfig> rcs = dao.findByName(config.getPoolName(), config.getProjectName());
        for (ReplicationConfig rc : rcs) {
            if (rc.isPaused()) {
                this.logger.error("Cannot switchover as Replication to host {} is currently in paused state.",
                        rc.getRemoteHost());
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR,
                        "Cannot switchover as Replication to host '" + rc.getRemoteHost() + "' is currently in paused state.");
            }
        }

        //check replication running
        String compositeKey = this.getCompositeKey(dbconfig.getPoolName(), dbconfig.getId());
        ReplicationStatus replicationstatus = this.getReplicationStatusById(compositeKey);
        if (null != replicationstatus && replicationstatus.isRunningState()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
                    "Replication is currently running for this configuration, please try Failback operation later.");
        }

        //Check if the failback operation is running
        String projectKey = this.getOperationKey(dbconfig.getPoolName(),
                dbconfig.getProjectName());
        ReplicationOperationStatus status = this.getReplicationOperationStatusById(projectKey);
        if (null != status) {
            if (status.isRunningState()) {
                throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
                        "Replication Failback operation is already started.");
            } else {
                this.inactiveReplicationOperations.remove(projectKey);
                status = null;
            }
        }

        status = new ReplicationOperationStatus();
        // Registered before the runner is queued, so the runner's get(projectKey) finds it.
        this.activeReplicationOperations.put(projectKey, status);
        FailbackOperationRunner runner = new FailbackOperationRunner(dbconfig);
        this.replicationExecutor.execute(runner);
    }

    /**
     * Destroys, with holds, the start (isStart) or end snapshot of each task on its source
     * dataset. Auto- snapshots and empty names are left alone, missing snapshots are skipped, and
     * each failure is logged so the other tasks are still handled. A null list does nothing.
     */
    protected void cleanUpLocalReplicationSnapshot(List<ReplicationTask> tasks, boolean isStart) {
        if (null == tasks) {
            return;
        }

        for (ReplicationTask t : tasks) {
            String snapshotName = isStart ? t.getStartSnapshot() : t.getEndSnapshot();
            this.logger.trace("Destroying snapshot {}@{}.", t.getSrcDataSet(), snapshotName);
            if (!StringUtil.isEmpty(snapshotName)) {
                // check for auto snapshot
                if (snapshotName.startsWith("Auto-")) {
                    this.logger.trace("Do not Destroy Auto snapshot {}@{}.", t.getSrcDataSet(), snapshotName);
                    continue;
                }
                try {
                    if (this.snapshotHelper.snapshotExists(t.getSrcDataSet(), snapshotName)) {
                        this.snapshotHelper.destroySnapshotWithHolds(t.getSrcDataSet(), snapshotName);
                    }
                } catch (Exception e) {
                    String msg = "Failed to destroy local replication snapshot '" + t.getSrcDataSet() + "@" + snapshotName + "'.";
                    this.logger.error(msg, e);
                }
            }
        }
    }

    /**
     * Finishes a run whose tasks all succeeded. It removes the start snapshots, lets the target
     * apply retention, stores the last task's end snapshot as the config's last snapshot, clears
     * the paused and conflict flags, and deletes the task rows. The status then moves to the
     * inactive map as COMPLETED, REPLICATION_COMPLETE is sent, and snapshot schedules are synced
     * when not yet synced.
     */
    protected void completeReplicationProcess(ReplicationProcess process) {
        this.logger.debug("Replication process {} completed, clean up.", process);
        ReplicationConfig config = process.getConfig();

        List<ReplicationTask> tasks = process.getTaskList();
        //get end snapshot
        ReplicationTask task = process.getTaskList().get(tasks.size() - 1);

        // a shortcut for the interface
        IReplicationTargetService targetService
                = this.getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
        ReplicationStatus status = process.getStatus();
        status.setCurrentStatus(ReplicationStatus.State.COMPLETING);

        // Need to clean up the start snapshot
        cleanUpLocalReplicationSnapshot(tasks, true);

        // Might have retention to complete
        ReplicaRetention retention = null;
        try {
            Project project = this.projectService.findProject(config.getPoolName(), config.getProjectName(), true);
            if (project == null) {
                project = this.projectService.findProject(config.getPoolName(), config.getProjectName(), false);
            }
            // target information should be there. too.
            Project remoteProject = new Project();
            remoteProject.setPoolName(config.getRemotePoolName());
            remoteProject.setProjectName(config.getRemoteProjectName());
            remoteProject.setLocalDataset(false);

            List<SnapshotSchedule> snapshotSchedules = this.replicationConfigService.getSnapshotSchedulesForRemote(project, remoteProject);
            ReplicationConfig remoteConfig = this.replicationConfigService.changeRolesForReplication(config);
            retention = targetService.finishReplication(remoteConfig, snapshotSchedules);
        } catch (Exception e) {
            // Failures here are only logged
            this.logger.warn("Failed to finish replication for {}", config);
            this.logger.debug("Exception: ", e);
            this.logger.warn("Ignore this warning if the system just come back from restart.");
        }

        // Only a POLICY_MET answer updates the local retention table.
        if (retention != null && retention.getCleanState() == ReplicaRetention.CleanupState.POLICY_MET) {
            try {
                this.replicationSourceService.updateReplicaRetention(retention);
            } catch (Exception e) {
                this.logger.warn("Failed to update retention policy table for {}.", config, e);
            }
        }
        // The stored config is reloaded and updated. The in-memory config gets the same last
        // snapshot name, so the event text below reports it.
        ReplicationConfig dbConfig = replicationConfigService.getReplicationConfig(config.getId(), config.getPoolName());
        dbConfig.setLastSnapshotName(task.getEndSnapshot());
        config.setLastSnapshotName(task.getEndSnapshot());
        dbConfig.setPaused(false);
        dbConfig.setSourceRoleConflict(false);

        // Task rows are deleted before the config update, and both use the stored config's pool.
        deleteReplicationTaskDatabase(dbConfig, tasks);
        replicationConfigService.updateReplicationConfig(dbConfig);

        status.setProcess(null);

        String compositeKey = null;
        // COMPLETED is set inside the lock together with the move. If the key was already removed,
        // e.g. by abandonReplicationByPool, the status is not put back.
        synchronized (ReplicationService.this) {
            status.setCurrentStatus(ReplicationStatus.State.COMPLETED);
            Long id = config.getId();
            compositeKey = this.getCompositeKey(config.getPoolName(), id);
            if (null != ReplicationService.this.activeReplicationGroup.remove(compositeKey)) {
                ReplicationService.this.inactiveReplicationGroup.put(compositeKey, process.getStatus());
            }
        }

        String targetEntity = config.getPoolName() + "/" + config.getProjectName();
        String msg = "Replication completed from " + config.getPoolName() + "/" + config.getProjectName() + " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/" + config.getRemoteProjectName() + ".";
        String details = "Last completed replica snapshot:" + config.getLastSnapshotName();
        this.sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_COMPLETE, null, compositeKey, targetEntity, msg, details, status, config);

        //sync the remote role schedules if required
        if (!config.isSnapshotSchedulesSynced()) {
            Project project = this.projectService.findProject(config.getPoolName(), config.getProjectName(), true);
            replicationConfigService.populateAllSnapshotSchedulesForProject(targetService, project, config);
        }

        this.logger.debug("Replication process {} has completed.", process);
    }

    /**
     * Deletes the given task rows from the pool's task table. The pool comes from the config when
     * it has an id, otherwise from the first task's source dataset name. A null or empty list does
     * nothing.
     */
    public void deleteReplicationTaskDatabase(ReplicationConfig config, List<ReplicationTask> tasks) {
        if (null != tasks && tasks.size() > 0) {
            String poolName = null;
            if (null != config && null != config.getId()) {
                poolName = config.getPoolName();
                this.logger.trace("pool name {} is from replication config.", poolName);
            } else {
                poolName = ProjectServiceHelper.getPoolNameFromDatasetName(tasks.get(0).getSrcDataSet());
                this.logger.trace("pool name {} is from replication task.", poolName);
            }

            JdbcReplicationTaskDao dao = this.getJdbcReplicationTaskDaoInstance(poolName);
            this.logger.debug("delete tasks from database for config:{}", config);
            if (dao != null) {
                dao.deleteTasks(tasks);
            }
        }
    }

    /**
     * Waits, after a send, for the target to confirm the receive. It polls the target's task
     * status about once a second: COMPLETED ends the wait, while WAITING, an unexpected state,
     * known stream errors, an offlining pool or running past 86400 polls throw. A lost connection
     * is retried with doubling delays. The quiesce properties are then copied, the task is marked
     * completed and saved, and send resources are released.
     */
    public void completingReplicationTask(ReplicationProcess process, TaskEntry taskEntry) {
        final ReplicationTask task = taskEntry.getTask();
        final ReplicationChannel rc = taskEntry.getChannel();
        logger.debug("In Completing Replication Task for {}", task);
        //wait for the target only if the channel has a starting position and the task is not completed yet
        if (rc.getStartingPosition() != -1 && !task.isCompleted()) {
            final long sleepTime = 1000; //in milliseconds
            final long waitTime = 86400; //in seconds
            final long logCount = 300; //in seconds. 5 minutes
            long waitCount = waitTime;

            long count = waitCount;

            int tries = 0;
            process.getStatus().setCurrentStatus(ReplicationStatus.State.COMPLETING);
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
            }
            // The target tracks the task with source and destination swapped.
            final ReplicationTask targetTask = reverseReplicationTask(task);
            // Each pass of this loop is one poll of the target, about one second apart. The loop
            // leaves normally only when the target reports COMPLETED. Any other
            // outcome ends in a ReplicationException.
            while (true) {
                ReplicationTaskStatus remoteStatus = null;
                boolean reconnect = false;

                IReplicationTargetService targetService = null;
                try {
                    targetService = getReplicationTargetService(process.getConfig().getPeerGuid(),
                        task.getDstHostName());
                    remoteStatus = targetService.getReplicationStatus(targetTask);
                } catch (Exception te) {
                    logger.error("Error in getting target replication task status, error:{}", te.getMessage());
                    reconnect = true;
                }
                if (reconnect) {
                    final long retryDelay = 1000;
                    int conTries = 0;
                    // Up to 10 reconnects, sleeping 1000 << conTries ms: 1 s, 2 s, 4 s up to 512
                    // s, about 17 minutes in all.
                    while (conTries < 10) {
                        logger.info("Checking status for replication task {}, retry count={}.", task, tries++);
                        try {
                            Thread.sleep(retryDelay << conTries);
                        } catch (InterruptedException ex) {
                        }
                        // Abort, abandon and pause requests are honoured between reconnects by
                        // throwing the matching error code.
                        checkProcessInterrupt(process);
                        try {
                            targetService
                                = getReplicationTargetService(process.getConfig().getPeerGuid(),
                                    task.getDstHostName());
                            remoteStatus = targetService.getReplicationStatus(targetTask);
                            break;
                        }
                        catch (Exception me) {
                            logger.error("Failed to get a new connection to {} for retrying replication. Retry count={}.",
                                    task.getDstHostName(), conTries);
                        }
                        conTries++;
                    }
                } // if reconnecting

                checkProcessInterrupt(process);
                // This is reached when all reconnect attempts failed or the target returned no
                // status. The receive was not confirmed, so the task fails here.
                if (null == remoteStatus) {
                    logger.error("Remote {} returns null about status of {}", task.getDstHostName(), task);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.NETWORK_ERROR,
                        "Replication target host '" + task.getDstHostName() + "' did not confirm the receive of " + task + ".");
                }
                //check if the remote status is completed.
                logger.debug("Replication {} status is {}.", task, remoteStatus.getCurrentStatus());
                if (ReplicationTaskStatus.State.COMPLETED == remoteStatus.getCurrentStatus()) {
                    break;
                }

                if (remoteStatus.getCurrentStatus() == ReplicationTaskStatus.State.ERROR) {
                    logger.error("Target error code:{}  message:{}", remoteStatus.getErrorCode(), remoteStatus.getErrMsg());
                    // Matched by message prefix: an unsupported compression or feature in the
                    // stream means the target pool cannot take it.
                    if (remoteStatus.getErrorCode() == ErrorCode.EZFS_BADSTREAM.code()) {
                        if (remoteStatus.getErrMsg().startsWith("stream has unsupported compression")
                                || remoteStatus.getErrMsg().startsWith("stream has unsupported feature")) {
                            throw new ReplicationException(ReplicationException.ReplicationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE,
                                remoteStatus.getErrMsg());
                        }
                    } // remote status error code
                    // Compares the target's message with POOL_OFFLINING's own error text.
                    if (ReplicationException.ReplicationErrorCode.POOL_OFFLINING.getErrorDetails().
                            getErrorMessage().equals(remoteStatus.getErrMsg())) {
                        throw new ReplicationException(ReplicationException.ReplicationErrorCode.POOL_OFFLINING,
                            "Target pool is going offline.");
                    }
                    if (remoteStatus.getErrorCode() == ErrorCode.EZFS_BADRESTORE.code()) {
                        // A restore error about the most recent snapshot becomes
                        // START_SNAPSHOT_MISSING, which ReplicationRunner handles by choosing a
                        // new start snapshot and sending again.
                        if (remoteStatus.getErrMsg().startsWith("most recent snapshot")) {
                            throw new ReplicationException(ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING,
                                remoteStatus.getErrMsg());
                        }
                    } // remote status error code
                } // remote status error

                //a target still in WAITING state cannot complete the receive
                if (ReplicationTaskStatus.State.WAITING == remoteStatus.getCurrentStatus()) {
                    // ReplicationRunner answers TARGET_IN_WAIT_STATE by running the task again in
                    // resume mode.
                    final String msg = "Replication " + task
                        + " sending is completed, but target is in waiting state, state=" + remoteStatus.getCurrentStatus()
                        + ".";
                    logger.error(msg);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.TARGET_IN_WAIT_STATE, msg);
                }

                if (ReplicationTaskStatus.State.COMPLETING != remoteStatus.getCurrentStatus()
                    && ReplicationTaskStatus.State.RECEIVING != remoteStatus.getCurrentStatus()) {
                    final String msg = "Replication " + task
                        + " sending is completed, but target is not in RECEIVING, COMPLETE or COMPLETING state, state="
                        + remoteStatus.getCurrentStatus() + ".";
                    logger.error(msg);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, msg);
                }

                // count starts at 86400 and drops by one per poll, so with one-second sleeps the
                // wait gives up after roughly a day.
                if (count-- < 0) {
                    final String msg = "Replication " + task
                        + " sending is completed, but target is not completing the receive process in time ("
                        + waitCount + " seconds). state='" + remoteStatus.getCurrentStatus() + "'.";
                    logger.error(msg);
                    throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, msg);
                }
                // Logs every 300 polls, about five minutes; e.g. count 86100 logs 300 seconds
                // waited.
                if (count % logCount == 0) { // print out replication wait time every 5 minutes.
                    logger.warn("Replication {} sending is completed, waited for {} seconds for target to complete.",
                        task, (waitCount - count) * sleepTime / 1000);
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }

            } // while
        }

        // Runs for every task, including ones the target had already completed.
        applySnapshotProperties(task);

        task.setCompleted(true);
        // lastSentData takes the estimate, so setEstimatedSize counts this task at that size if
        // the run is resumed.
        task.setLastSentData(task.getEstimatedSize());
        synchReplicationTaskToDb(task);
        disposeSendResouce(taskEntry);

        logger.trace("Task datasent={} and estimated={}.", task.getDataSentForTask(), task.getEstimatedSize());
        logger.debug("{} completed.", task);
        // Set the number of completed tasks
        process.getStatus().incCompleteTask();
    }

    /**
     * Copies the two quiesce user properties of the local end snapshot onto the same snapshot at
     * the target, and only when at least one is set. Any failure, including an unreachable target,
     * is logged and ignored.
     */
    public void applySnapshotProperties(ReplicationTask task) {
        final String localsnap = task.getSrcDataSet() + "@" + task.getEndSnapshot();
        final String remotesnap = task.getDstDataSet() + "@" + task.getEndSnapshot();
        final Map<String, ZFSProperty> props = new HashMap<>();
        try (final ZFSObject zfsObject = libzfs.open(localsnap)) {
            // copy the quiesce properties of the local snapshot to the remote one
            final ZFSProperty quiesce_status = zfsObject.getUserPropertyObj("com.selsario.zebi:quiesce_status");
            if (quiesce_status != null) {
                props.put("com.selsario.zebi:quiesce_status", quiesce_status);
            }
            final ZFSProperty quiesce_desc = zfsObject.getUserPropertyObj("com.selsario.zebi:quiesce_detail");
            if (quiesce_desc != null) {
                props.put("com.selsario.zebi:quiesce_detail", quiesce_desc);
            }
            if (!props.isEmpty()) {
                final IReplicationTargetService targetService = getReplicationTargetService("", task.getDstHostName());
                targetService.applyZfsProperties(remotesnap, props, false);
            }
        }
        catch (Exception ex) {
            logger.error("Apply snapshot specified properties error. ", ex);
        }
    }

    /**
     * Called by failingReplicationProcess before the status moves to the inactive map.
     */
    protected void setupErrorStatus(ReplicationStatus status) {
        status.setCurrentStatus(ReplicationStatus.State.ERROR);
    }

    /**
     * Sends a REPLICATION_FAILED event through sendReplicationEvent. COPY and SYNC_REPLICATION
     * scopes, and statuses whose code is ABORTING, ABANDONING or PAUSING, send nothing. A missing
     * error code is reported as UNKNOWN.
     */
    private void sendFailureAlertEmail(String email, boolean adminEmail,
                                       ReplicationStatus status, ReplicationConfig config) throws Exception {
        //don't send mail for copy or sync replication
        if (ReplicationConfig.ScopeOption.COPY.equals(config.getScopeOption())
            || ReplicationConfig.ScopeOption.SYNC_REPLICATION.equals(config.getScopeOption())) {
            return;
        }
        ReplicationErrorCode errCode = status.getErrCode();
        errCode = (errCode == null ? ReplicationErrorCode.UNKNOWN : errCode);
        // do not send the alert for aborted, abandoned or paused replication
        if (errCode.equals(ReplicationErrorCode.ABORTING)
            || errCode.equals(ReplicationErrorCode.ABANDONING)
            || errCode.equals(ReplicationErrorCode.PAUSING)) {
            return;
        }
        String title = "Replication failed.";
        String desc = "Replication failed from " +
            config.getPoolName() + "/" + config.getProjectName() +
            " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/"
            + config.getRemoteProjectName() + ".";
        if (StringUtil.isEmpty(status.getErrMsg()) == false) {
            desc += " Error:" + status.getErrMsg();
        }
        // E.g. "Replication failed from p/a to [h] q/b. Error:x and Code:ZFS_ERROR".
        String message = desc + " and Code:" + errCode;

        String compositeKey = getCompositeKey(config.getPoolName(), config.getId());
        String targetEntity = config.getPoolName() + "/" + config.getProjectName();
        sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_FAILED, errCode,
            compositeKey, targetEntity, title, message, status, config);
    }

    /**
     * Ends a failed run. It marks the status ERROR, clears a stored paused flag, and moves the
     * status to the inactive map with its process still attached, so removeReplicationConfig and
     * abortReplication can clean up later. A failure alert follows except for COPY, MIGRATE and
     * SYNC_REPLICATION scopes.
     */
    protected void failingReplicationProcess(ReplicationProcess process) {
        logger.debug("Replication process {} has failed.", process);
        // update replication config
        ReplicationStatus status = process.getStatus();
        final Long id = process.getConfig().getId();
        final String poolName = process.getConfig().getPoolName();
        final String compositeKey = getCompositeKey(poolName, id);
        setupErrorStatus(status);

        ReplicationConfig config = process.getConfig();
        // The paused flag is cleared in the stored config, because startReplication skips a paused
        // config unless it is resuming.
        if (config.isPaused()) {
            ReplicationConfig config1 = replicationConfigService.getReplicationConfig(config.getId(),
                config.getPoolName());
            config1.setPaused(false);
            replicationConfigService.updateReplicationConfig(config1);
        }
        // move the status from the active group to the inactive group
        synchronized (this) {
            if (null != activeReplicationGroup.remove(compositeKey)) {
                inactiveReplicationGroup.put(compositeKey, process.getStatus());
            }
        }

        final String desc = "Replication failed from " +
            process.getConfig().getPoolName() + "/" + process.getConfig().getProjectName() +
            " to [" + process.getConfig().getRemoteHost() + "] " +
            process.getConfig().getRemotePoolName() + "/"
            + process.getConfig().getRemoteProjectName() + ".";
        final String msg = desc + " Reason: " + status.getErrMsg();
        logger.error(msg);

        try {
            //Don't send mail for Copy, Migrate or Sync replication
            if (!ReplicationConfig.ScopeOption.COPY.equals(config.getScopeOption())
                && !ReplicationConfig.ScopeOption.MIGRATE.equals(config.getScopeOption())
                && !ReplicationConfig.ScopeOption.SYNC_REPLICATION.equals(config.getScopeOption())) {
                sendFailureAlertEmail(null, true, status, config);
            }
        } catch (Exception e) {
            logger.error("Mail couldn't be send for the Replication Failure");
        }

        logger.debug("Failing replication process {} has completed.", process);
    }

    /**
     * Saves the failed task and asks the target for its error message, which replaces the status
     * message. An UNKNOWN code becomes ZFS_ERROR when the target's code lies between EZFS_NOMEM
     * and EZFS_UNKNOWN. Lookup errors are only logged. Send resources are released and the process
     * is failed; a null entry goes straight to failingReplicationProcess.
     */
    public void failingReplicationTask(ReplicationProcess process, TaskEntry taskEntry) {
        if (taskEntry != null) {
            ReplicationTask task = taskEntry.getTask();
            // update task status in DB
            synchReplicationTaskToDb(task);
            try {
                ReplicationTask targetTask = reverseReplicationTask(task);
                IReplicationTargetService targetService = getReplicationTargetService(process.getConfig().getPeerGuid(),
                    task.getDstHostName());
                ReplicationTaskStatus remoteStatus = targetService.getReplicationStatus(targetTask);
                final String msg = remoteStatus.getErrMsg();
                if (!StringUtils.isEmpty(msg)) {
                    // update status
                    process.getStatus().setErrMsg(msg);
                    process.getStatus().setErrMessageForUser(msg); // get the display error message.
                    logger.debug("Task:{}, error message:{}, error code:{}",
                        task.getSrcDataSet(), msg, remoteStatus.getErrorCode());
                    // check if the error code indicate the zfs error.
                    if (process.getStatus().getErrCode() == ReplicationErrorCode.UNKNOWN
                        && remoteStatus.getErrorCode() >= ErrorCode.EZFS_NOMEM.code()
                        && remoteStatus.getErrorCode() <= ErrorCode.EZFS_UNKNOWN.code()) {
                        process.getStatus().setErrCode(ReplicationErrorCode.ZFS_ERROR);
                    }
                }
            }
            catch (Exception e) {
                logger.debug("Error in getting failure cause for the task:{} ", task);
            }
            disposeSendResouce(taskEntry);
        }
        failingReplicationProcess(process);
    }

    /**
     * Closes the send streams and disposes of the ZFS send.
     */
    public void disposeSendResouce(TaskEntry taskEntry) {
        // Closes the replication output stream, then the zfs send input, then waits up to one
        // second for the send and disposes of it. Close errors are ignored. All four handles on
        // the entry are cleared, so a later startSendStream finds no sender and begins a fresh
        // send.
        traceDisposeSendResource(taskEntry);

        OutputStream os = taskEntry.getReplicationOs();
        InputStream is = taskEntry.getZfsIs();
        ZFSSend sender = taskEntry.getZfsSend();
        if (null != os) {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
        if (null != is) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        if (null != sender) {
            try {
                sender.waitFor(1000);
                int ret = sender.getReturnCode();
                logger.debug("ZFS send returned {}.", ret);
                if (ret != 0) {
                    logger.debug("ZFS send error code={}, desc={}.", sender.getErrorCode(), sender.getErrorDescription());
                }
                sender.dispose();
            } catch (Exception e) {
                logger.error("Faild to get ZFS send return code.", e);
            }
        }
        //clear the handles held by the task entry
        taskEntry.setZfsIs(null);
        taskEntry.setSkipOs(null);
        taskEntry.setReplicationOs(null);
        taskEntry.setZfsSend(null);
    }

    /**
     * Trace-only logging of what disposeSendResouce is about to release. Any error while logging
     * is swallowed so disposal still runs.
     */
    private void traceDisposeSendResource(TaskEntry taskEntry) {
        // If trace is not enabled, do not execute the following code.
        try {
            if (null == logger || !logger.isTraceEnabled()) {
                return;
            }
            logger.trace("disposeSendResouce, start");
            ReplicationTask task = taskEntry.getTask();
            if (null != task) {
                logger.trace("  dispose task dataset '{}' snapshot from '{}' to '{}'.",
                    task.getDstDataSet(), task.getStartSnapshot(), task.getEndSnapshot());
                logger.trace("  dispose task percent:{} sendtBytes:{} status:{}", task.getPercentComplete(), task.getDataSentForTask(), taskEntry.getStatus());
            }
            if (null != taskEntry.getReplicationOs()) {
                logger.trace("  te.zfsSend.outputStream.close() socket:{}", taskEntry.getSocket());
            }
            if (null != taskEntry.getZfsIs()) {
                logger.trace("  te.zfsSend.inputStream.close() fifo");
            }
            if (null != taskEntry.getZfsSend()) {
                logger.trace("  te.zfsSend.wait(1sec) => dispose retCode:{} retDesc:{}", taskEntry.getZfsSend().getErrorCode(), taskEntry.getZfsSend().getErrorDescription());
            }
        } catch (Exception ex) {
            logger.trace("Error logging dispose send resource", ex);
        }
    }

    /**
     * User-abort form: isFailed is false, so the status must already be ABORTING.
     */
    public void abortReplicationProcess(ReplicationProcess process, boolean notify) {
        abortReplicationProcess(process, false, notify);
    }

    /**
     * Tears down a whole run. For a user abort the first task's start snapshot is rewritten to a
     * replica_abort marker and saved; then, except for MIGRATE and SYNC_REPLICATION, end snapshots
     * are destroyed locally and the target aborts its side. Task rows are deleted, and the status
     * ends ABORTED (user) or ERROR (failure) and moves to the inactive map without its process.
     * Failures send an alert, user aborts REPLICATION_ABORTED.
     */
    public void abortReplicationProcess(ReplicationProcess process, boolean isFailed, boolean notify) {
        logger.debug("Aborting replication process {}. isFailed:{}", process, isFailed);
        ReplicationStatus status = process.getStatus();
        if (!isFailed && ReplicationStatus.State.ABORTING != status.getCurrentStatus()) {
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN
                , "Replication process is not in ABORT state");
        }
        ReplicationConfig config = process.getConfig();
        final List<ReplicationTask> tasks = process.getTaskList();
        if (null != tasks && tasks.size() > 0) {
            try {
                // make sure start snapshot is correct
                ReplicationTask t = tasks.get(0);
                // only update the start snapshot for a user abort
                if (!isFailed) {
                    // E.g. a full send (no start) gets "replica_abort", an incremental from
                    // "Auto-1" gets "replica_abort_inc", and a start already beginning with
                    // replica_abort is left as it is.
                    if (StringUtil.isEmpty(t.getStartSnapshot())) {
                        t.setStartSnapshot("replica_abort");
                        synchReplicationTaskToDb(t);
                    }
                    else if (!t.getStartSnapshot().startsWith("replica_abort")) {
                        t.setStartSnapshot("replica_abort_inc");
                        synchReplicationTaskToDb(t);
                    }
                }

                if (config.getScopeOption() != ReplicationConfig.ScopeOption.MIGRATE
                    && config.getScopeOption() != ReplicationConfig.ScopeOption.SYNC_REPLICATION) {
                    // remove all replica snapshots including start snapshot and end snapshot
                    cleanUpLocalReplicationSnapshot(tasks, false);

                    // abort replication on target
                    try {
                        IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(),
                            config.getRemoteHost());
                        ReplicationConfig targetConfig = replicationConfigService.changeRolesForReplication(config);
                        targetService.abortReplicationProcess(targetConfig);
                    } catch (Exception ex) {
                        logger.error("Error in aborting replication process on the target " + process, ex);
                    }
                }
            }
            catch (Exception ex) {
                logger.error("Exception in aborting replication process " + process, ex);
            }
        } // if tasks list is not null
        try {
            deleteReplicationTaskDatabase(process.getConfig(), tasks);
        } catch (final Exception e) {
            logger.error("Failed to remove replication tasks from database for " + process, e);
        }

        //Then abort the whole replication process
        status.setCurrentStatus(ReplicationStatus.State.ERROR);
        if (!isFailed) {
            status.setCurrentStatus(ReplicationStatus.State.ABORTED);
        }
        // move the status from the active group to the inactive group
        String compositeKey = null;
        synchronized (this) {
            status.setProcess(null);
            compositeKey = getCompositeKey(config.getPoolName(), config.getId());

            if (null != activeReplicationGroup.remove(compositeKey)) {
                inactiveReplicationGroup.put(compositeKey, status);
            }
        }

        if (isFailed) {
            final String desc = "Replication failed from " +
                process.getConfig().getPoolName() + "/" + process.getConfig().getProjectName() +
                " to [" + process.getConfig().getRemoteHost() + "] " +
                process.getConfig().getRemotePoolName() + "/"
                + process.getConfig().getRemoteProjectName() + ".";
            final String msg = desc + " Reason: " + status.getErrMsg();
            logger.error(msg);
            if (notify) {
                try {
                    sendFailureAlertEmail(null, true, status, config);
                } catch (Exception e) {
                    logger.error("Mail couldn't be send for the Replication Failure");
                }
            }
        }
        else {
            if (notify) {
                String message = "Replication from " +
                    config.getPoolName() + "/" + config.getProjectName() +
                    " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/"
                    + config.getRemoteProjectName() + " aborted. User has aborted the replication.";
                String desc = "User has aborted the replication.";
                String targetEntity = config.getRemotePoolName() + "/" + config.getRemoteProjectName();
                sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_ABORTED, null,
                    compositeKey, targetEntity, message, desc, status, config);
            }
            logger.debug("Aborting replication process {} has completed.", process);
        }
    }

    /**
     * Releases the local send, then asks the target to abort its receive only when the target
     * reports it running. Target errors are logged and ignored.
     */
    public void abortReplicationTask(ReplicationProcess process, TaskEntry taskEntry) {
        ReplicationTask task = taskEntry.getTask();
        logger.debug("Aborting replication task {}.", task);
        disposeSendResouce(taskEntry);
        try {
            final IReplicationTargetService targetService = getReplicationTargetService(process.getConfig().getPeerGuid(),
                task.getDstHostName());
            final ReplicationTask targetTask = reverseReplicationTask(task);
            ReplicationTaskStatus remoteStatus = targetService.getReplicationStatus(targetTask);
            if (null != remoteStatus && remoteStatus.isRunningState()) {
                targetService.abortReplication(targetTask);
            }
            else {
                logger.warn("Peer replication status '{}' can not be aborted for task {}.", remoteStatus, task);
            }
        } catch (Exception ex) {
            logger.error("Exception in aborting replication task " + task, ex);
        }
        logger.debug("Aborting replication task {} has completed.", task);
    }



	/**
	 * Only releases the local send. Unlike abortReplicationTask, the target is not contacted.
	 */
	public void abandonReplicationTask(ReplicationProcess process, TaskEntry taskEntry) {
		ReplicationTask task = taskEntry.getTask();
		logger.debug("Abandoning replication task {}.", task);
		disposeSendResouce(taskEntry);
		logger.debug("Abandoning replication task {} has completed.", task);
	}

	/**
	 * Sends REPLICATION_ABANDONED when notify is set. It changes no map, status or task rows, so
	 * the stored tasks remain for restartReplicationInPool.
	 */
	public void abandonReplicationProcess(ReplicationProcess process, boolean notify) {
		ReplicationConfig config = process.getConfig();
		String uuid =  getCompositeKey(config.getPoolName(), config.getId());
		logger.debug("Abandoning replication process {}.", process);
		if (notify) {
			String message = "Replication from " + config.getPoolName() + "/" + config.getProjectName() + " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/" + config.getRemoteProjectName() + " abandoned.";
			String details = "This may be due to pool switch over.";
			String targetEntity = config.getRemotePoolName() + "/" + config.getRemoteProjectName();
			sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_ABANDONED, null, uuid, targetEntity, message, details, null, config);
		}


	}

	/**
	 * Stops a run so it can be resumed. It releases the current send, marks the stored config
	 * paused, saves every task with its progress, moves the status to the inactive map as PAUSED
	 * and sends REPLICATION_PAUSED. The saved task rows make the next resumed start a RESTART.
	 */
	public void pauseReplicationProcess(ReplicationProcess process, TaskEntry taskEntry, boolean notify) {

		logger.info("Pausing replication process {}.", process);
		ReplicationConfig config = process.getConfig();
		ReplicationStatus status = process.getStatus();
		status.setCurrentStatus(ReplicationStatus.State.PAUSING);
		if (null != taskEntry) {
			disposeSendResouce(taskEntry);
		}


		try {
			// Only the target lookup is attempted, and its failure just warns; no pause request is
			// sent to the target.
			getReplicationTargetService(config.getPeerGuid(),config.getRemoteHost());
		} catch (Exception e) {
			// The remote target may not be reachable; the failure is ignored.
			logger.warn("Ignore Failed in pause replication at remote target location Host:'" + config.getRemoteHost()
					+ "', Pool:'" + config.getRemotePoolName()
					+ "', Project:'" + config.getRemoteProjectName() + "'.");
		}

		ReplicationConfig dbConfig = replicationConfigService.getReplicationConfig(config.getId(), config.getPoolName());
		dbConfig.setPaused(true);
		replicationConfigService.updateReplicationConfig(dbConfig);

		//Store the tasks back to DB.
		List<ReplicationTask> tasks = process.getTaskList();
		if (null != tasks && tasks.size() > 0) {
			synchReplicationTasksToDb(tasks);
		}

		String compositeKey = getCompositeKey(config.getPoolName(), config.getId()) ;
		synchronized (this) {
			status.setCurrentStatus(ReplicationStatus.State.PAUSED);
			if (null != activeReplicationGroup.remove(compositeKey)) {
				inactiveReplicationGroup.put(compositeKey, process.getStatus());
			}
		}

		// Cleared after the move, so the paused status no longer holds the process.
		status.setProcess(null);

		if (notify) {
			String message = "Replication from " + config.getPoolName() + "/" + config.getProjectName() + " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/" + config.getRemoteProjectName() + " paused.";
			String desc = "Initiated by the user to pause this replication.";
			String targetEntity = config.getRemotePoolName() + "/" + config.getRemoteProjectName();
			sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_PAUSED, null, compositeKey, targetEntity, message, desc, status, config);
		}
	}


	/*
	 *
	 * This Creator class is to create a socket and get the socket's OutputStream lazily.
	 */
	
	public class DelaySocketCreator implements OutputStreamCreator {

		/**
		 * Channel, entry and config are fixed at creation. Each createOutputStream call opens a
		 * new socket from them, which is how a SkipOutputStream restart reconnects.
		 */
		final ReplicationChannel channel;
		final TaskEntry taskEntry;
		final ReplicationConfig config;
		
		public DelaySocketCreator(ReplicationChannel channel, TaskEntry taskEntry, ReplicationConfig config){
			this.channel=channel;
			this.taskEntry = taskEntry;
			this.config = config;
		}

		/**
		 * Opens the data connection only when a stream is needed. The secured or plain factory
		 * follows channel.isSecured, and the socket is stored on the entry so startSendStream's
		 * finally can close it. When no candidate address connects, NETWORK_ERROR is thrown, which
		 * runReplicationTask retries.
		 */
		@SuppressWarnings("resource")
		@Override
		public OutputStream createOutputStream() throws IOException {
			Socket socket = null;
			OutputStream os = null;

			ReplicationTask task = taskEntry.getTask();
			
			SocketFactory factory = channel.isSecured() ? securedSocketFactory : plainSocketFactory;

			logger.trace("Using SocketFactory {}.", factory);

			try {
				socket = getNextSocket(factory,task, channel, config);
				
				if (socket == null) {
					logger.error("Failed to connect to {} at port {}.", task.getDstDataSet(), channel.getReceivePort());

					throw new ReplicationException(
							ReplicationException.ReplicationErrorCode.NETWORK_ERROR,
							" Unable to connect to Replication Target.");
				}

				logger.debug("Socket for sending is created to IP:{} and port:{}",socket.getInetAddress(),socket.getPort());
				
				
				taskEntry.setSocket(socket);

				os = socket.getOutputStream();

				logger.info("Replication from " + task.getSrcDataSet()
						+ " to " + task.getDstHostName()+":"+channel.getReceivePort()+"[" + Integer.toHexString(channel.getReceivePort())+"] using local port " + taskEntry.getSocket().getLocalPort()+"[" + Integer.toHexString(taskEntry.getSocket().getLocalPort())+"]");
				return os;
				
			} catch (IOException e) {
				logger.error("Failed to connect to {} at port {}.", task.getDstDataSet(), channel.getReceivePort());
				throw e;
			}
		}
	}
	/**
	 * Tries candidate addresses until one connects and passes verifyTargetGuid. The order is the
	 * config's last used IP, then the IP the host name resolves to, then the other replication
	 * networks in list order. Management-type networks are left out unless they are the last used
	 * IP. On success the IP is set on the config; null is returned when every candidate fails or
	 * there are none.
	 */
	private Socket getNextSocket(SocketFactory socketFactory, ReplicationTask replicationTask, ReplicationChannel replicationChannel, ReplicationConfig config) {

		Socket sendSocket = null;
		String targetHost = replicationTask.getDstHostName();
		String targetHostIp = "";
		try{
			// A failed lookup leaves "" so no network matches the host; the other candidates are
			// still tried.
			targetHostIp = inetAddressService.getByName(targetHost).getHostAddress();
		}catch(Exception e){
			logger.error("Target host '"+targetHost+"' cannot be resolved to a valid IP address.");
		}

		logger.trace("In getNextSocket target Host IP:{}.",targetHostIp);
		String lastUsedIp = null;
		boolean targetHostMatch = false;
		List<ReplicationNetwork> targetNetworks = replicationTask.getTargetNetworks();
		List<String> replicationIps = new ArrayList<String>();
		if(targetNetworks!=null && targetNetworks.size() > 0){
			for (ReplicationNetwork net : targetNetworks) {
				// E.g. networks [A management, B, C = host IP, D] with last used D give [D, C, B].
				if(!StringUtil.isEmpty(config.getLastUsedIp()) && config.getLastUsedIp().equals(net.getIpAddress())){
					lastUsedIp = net.getIpAddress();
				} else if (net.getType() == ReplicationNetwork.IpType.ARRAY_MANAGEMENT) {
					// Do not replicate on management interface
					continue;
				} else if(net.getIpAddress().equals(targetHostIp)){
					// The target host IP is put in front of the other replication IPs after the loop.
					targetHostMatch = true;
				}else{
					replicationIps.add(net.getIpAddress());
				}
			}
		}
		if (targetHostMatch){
			logger.trace("Prioritizing configured host IP: {}",targetHostIp);
			replicationIps.add(0,targetHostIp);
		}
		if(lastUsedIp != null){
			logger.debug("Prioritizing last used IP: {}", lastUsedIp);
			replicationIps.add(0,lastUsedIp);
		}

		for(String replicationIp: replicationIps){
			try{
				logger.trace("getNextSocket Try to connect to {} with timeout:{} ms.",replicationIp,CONNECT_TIMEOUT);
				sendSocket = ConnectionUtil.connect(replicationIp, replicationChannel.getReceivePort(), replicationChannel.getToken(), socketFactory, CONNECT_TIMEOUT, sourcePorts);
				verifyTargetGuid(sendSocket, replicationIp);
				logger.debug("connected to target ip:{}, port:{}", replicationIp,replicationChannel.getReceivePort());
				// Set on the config object passed in, so later getNextSocket calls that receive it
				// try this IP first.
				config.setLastUsedIp(replicationIp);
				break;
			}catch(IOException e){
				// A socket that connected but failed the check is closed before the next address
				// is tried.
				if (sendSocket != null) {
					// No need to reset Timeout since we are moving on.
					try {
						sendSocket.close();
					} catch (IOException ioe) {
						logger.debug("Error when closing socket to IP: {}", replicationIp);
					}
					sendSocket = null;
				}
				logger.warn("Error connecting to target ip:{}, port:{}, trying next ip",replicationIp,replicationChannel.getReceivePort());
			}
		}
		return sendSocket;
	}

	/****
	 * This method is used to verify that the target the connection is made to is the expected target.
	 * Before the actual replication passes data, the target sends a 1 byte flag.
	 * If the flag is 1, then this connection is not attached to the target we expect to connect to.
	 * @param sendSocket the connected socket
	 * @param ipAddress the target IP, used for logging
	 * @throws IOException if the check fails
	 */
	private void verifyTargetGuid(Socket sendSocket, String ipAddress) throws IOException {
		byte[] sizeBytes = new byte[1];
		 // The read timeout bounds the wait for the flag byte and stays set on the socket
		 // afterwards.
		 sendSocket.setSoTimeout(CONNECT_TIMEOUT);
		int ret = sendSocket.getInputStream().read(sizeBytes);
		// EOF or a first byte of 1 rejects the address; any other byte, e.g. 0, accepts it. The
		// byte is consumed either way.
		if(ret < 0 || sizeBytes[0]==1){ // either stream is already at the EOF or 1st byte is of 1.
			logger.debug("Target host management GUID check failed for IP: {}.",ipAddress);
			throw new IOException("Target host management GUID check failed for IP" + ipAddress);
		}
		logger.debug("Target host management GUID check successful for IP: {}.",ipAddress);
	}



	/**
	 * Pushes one task's zfs send output to the target. A sender left by an earlier attempt is
	 * reused by replaying from the channel's starting position; if that offset is outside the
	 * buffered data, the old send is dropped and a new one created. A new send writes through a
	 * SkipOutputStream built with the starting position and cacheSize. After EOF, the return code
	 * maps to START_ or END_SNAPSHOT_MISSING; other failures become ReplicationException, and the
	 * socket is always closed.
	 */
	protected void startSendStream(ReplicationChannel channel, TaskEntry taskEntry, ReplicationStatus status, String uuid) {

		ReplicationTask task = taskEntry.getTask();
		ReplicationConfig config = status.getProcess().getConfig();


		InputStream is = null;
		OutputStream os = null;
		SkipOutputStream skipOs = null;

		// No socket exists yet; DelaySocketCreator connects when the skip stream first needs it.
		OutputStreamCreator creator = new DelaySocketCreator(channel,taskEntry,config);
		
		status.setCurrentStatus(ReplicationStatus.State.SENDING);

		try {
			// Resume an existing send stream if there is one.
			ZFSSend sender = taskEntry.getZfsSend();

			if (sender != null) {

				try {
					skipOs = taskEntry.getSkipOs();

					// Try to recover stream
					IOException restartIoe = null;
					// The first restart error is thrown as NETWORK_ERROR at once, so
					// runReplicationTask does the retrying with a fresh channel.
					for(int restartTries = 0; restartTries < 10 ; ++restartTries) {

						try {
							skipOs.restartFrom(creator, channel.getStartingPosition());
						} catch (OutOfRangeException oore) {
							// Skip count out of range of the buffered zfs send data.
							throw oore;
						}

						restartIoe = skipOs.fetchIOExcpetion();
						if (null == restartIoe) break;

						logger.debug("Failed to restart replication stream.", restartIoe);
						logger.info("Retrying the resume replication task {}, restart try count={}.", task, restartTries);
						status.addDataSent(0L);
						throw new ReplicationException(ReplicationException.ReplicationErrorCode.NETWORK_ERROR, restartIoe);
					}

					if (null != restartIoe) throw restartIoe;

					is = taskEntry.getZfsIs();
					os = taskEntry.getReplicationOs();
				} catch (OutOfRangeException oore) {
					// OutOfRangeException is the only restart failure that falls back to a fresh
					// send; other failures propagate.
					logger.error("Unable to resume replication from existing bufferred stream.", oore);
					disposeSendResouce(taskEntry);
					// Fall back to a new send stream.
					sender = null;
				}
			}

			if (sender == null)
			{
				try {
					sender = new ZFSSend();
					taskEntry.setZfsSend(sender);
					logger.debug("Creating ZFS send stream for the task:{}", task);
					// A task with a clone origin sends from that origin, matching the start chosen
					// by determinReplicationTask.
					boolean fromOrigin = !StringUtil.isEmpty(task.getCloneOrigin());

					// Kernel compression is controlled by replication.compression.enabled.
					logger.info("Kernel compression is {}",enableCompression);

					is = sender.createSendStream(task.getSrcDataSet(), task.getStartSnapshot(), task.getEndSnapshot(),
							false, task.isIncludeSnapshot(), fromOrigin, false,
							false, task.getReceiveCheckPoint(),enableCompression);
					taskEntry.setZfsIs(is);
					logger.debug("ZFS send stream is created.");
					
					long startingPos = channel.getStartingPosition();

					logger.debug("Starting sending data from position={}.", startingPos);
					
					skipOs = new SkipOutputStream(creator, startingPos ,getCacheSize());
					taskEntry.setSkipOs(skipOs);

					// Tasks built by newReplicationTask are PLAN and take the default branch,
					// writing straight to the skip stream.
					switch (task.getCompression()) {
						case GZIP:
							logger.debug("Chain the output stream through GZIP compressor.");
							os = new GZIPOutputStream(skipOs);
							break;
						default:
							logger.debug("No GZIP compression is configured.");
							os = skipOs;
							break;
					}

					taskEntry.setReplicationOs(os);
				}
				catch (ReplicationException re) {
					logger.warn("Failed to create zfs send process. error:{}",re.getMessage());
					throw re;
				}
				catch (ZFSException ze) {
					logger.error("ZFS create send error.", ze);
					// A source dataset that no longer exists marks the task completed and returns
					// without sending, so the runner moves on.
					if (ze.getCode() == ErrorCode.EZFS_NOENT) {
						logger.error("ZFS create send error. dataset {} not exist",task.getSrcDataSet());
						task.setCompleted(true);
						return;
					}
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, ze);
				} catch (IOException e) {
					logger.error("Failed to create and initialize the send process.", e);
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
				}
			}


			// stream data to socket
			byte[] buffer = null;

			//Give a try to the requested (or default) buffer size.
			try {
				// Allocated per call; an OutOfMemoryError drops to 4096 bytes instead of failing
				// the task.
				buffer = new byte[bufferSize];
			} catch (OutOfMemoryError me) {
				logger.warn("Not enough memory for creating buffer at size {} KB. Using 4KB only.", bufferSize / 1024);
				buffer = new byte[4096];
			}

			logger.trace("Created buffer at size {} KB.", buffer.length / 1024);

			int size = 0;
			long count = 0;
			int logDelay = 500;
			long logCount = 0;

			logger.debug("Replication start streaming data to {} for the dataset:{}.", task.getDstHostName(), task.getSrcDataSet());

			while (true) {

				try {
					size = is.read(buffer);
				} catch (IOException e) {
					logger.error("Fail reading from ZFS Send prococess.", e);
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_SEND_ERROR, e);
				}

				// EOF from zfs send: closing os ends the stream to the target before the send's
				// return code is checked.
				if (size < 0) {
					os.close();
					break;
				}

				count += size;

				if (logger.isTraceEnabled()) {
					// Trace output comes about every 500 reads, with logCount summing the bytes
					// read since the last line.
					if (logDelay-- < 0) {
						logger.trace("====> Read {} bytes from zfs send. percent complete={}.", logCount, status.getPercentComplete());
						logDelay = 500;
						logCount = 0;
					} else {
						logCount += size;
					}
				}
				
				try {
					os.write(buffer, 0, size);

					// Check for a write error recorded by the skip stream.
					IOException writeException = skipOs.fetchIOExcpetion();

					if (null != writeException) throw writeException;

					status.addDataSent(size);
					task.addDataSentForTask(size);
				} catch (IOException e) {
					logger.error("Fail writing to remote at posistion {}.", count, e);
					if (isDumpDebugData()) {
						logger.debug("Data in zfs send buffer:");
						LoggableByteArray lba = new LoggableByteArray(buffer, 0, size, status.getDataSent());

						while (lba.hasNext()) {
							logger.debug(lba.next());
						}

						logger.debug("Data in stream send buffer:");

						lba = skipOs.genLoggableBufferArray();
						while (lba.hasNext()) {
							logger.debug(lba.next());
						}
					}

					status.addDataSent(0L);

					// NETWORK_ERROR lets runReplicationTask ask the target for a resumed channel
					// and continue from its position.
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.NETWORK_ERROR, e);

				}

			}

			logger.trace("ZFS sender done. wait for 5sec");
			int ret = 0;
			try {
				// Waits up to 5 seconds; if getting the code fails, ret stays 0 and no
				// missing-snapshot check is made.
				sender.waitFor(5000);
				ret = sender.getReturnCode();
			} catch (Exception e) {
				logger.warn("Unable to get zfs send return code for:{}.", task, e);
			}
			
			logger.trace("startSendStream: ZFS send returned {}", ret);
			if (ret != 0) {
				String errDesc = sender.getErrorDescription();
				logger.error("ZFS send createSendStream error code={} and description:{}", sender.getErrorCode(), errDesc);
				// A description beginning "incremental source" means the start snapshot is gone,
				// and one beginning "target" means the end snapshot is missing. Other non-zero
				// codes are only logged.
				if (errDesc.startsWith("incremental source")) {
					logger.debug("Replication task {} start snapshot {} missing .", task, task.getStartSnapshot());

					throw new ReplicationException(ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING,
							"start snapshot missing. error:" + errDesc);
				}
				if (errDesc.startsWith("target")) {
					logger.error("Missing end snapshot the for the task:{}", task);
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.END_SNAPSHOT_MISSING, errDesc);
				}
			}

			logger.debug("Sent {} bytes through a single socket connection for the dataset:{}.", count, task.getSrcDataSet());

		} catch (ReplicationException re) {
			// ReplicationExceptions pass through unchanged so their codes drive the retry logic in
			// the callers.
			throw re;
		} catch (Throwable t) {
			//This is any IOException , NPE, RunTime
			logger.error("Unexpected exception in replication task " + task + ".", t);
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, t);
		}
		finally {
			// Closed on every exit, so a retried attempt always opens a new connection.
			if (null != taskEntry.getSocket()) {
				try {
					taskEntry.getSocket().close();
				}
				catch (Exception e) {
					//ignore
				}
			}

			taskEntry.setSocket(null);
		}
	}

	/**
	 * Turns the process flags into exceptions, checked in this order: abort, abandon, pause; if
	 * several are set, abort wins. ReplicationRunner catches each code and runs the matching
	 * teardown.
	 */
	private void checkProcessInterrupt(ReplicationProcess process) {

		if (process.isAborted()) {
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABORTING, "Aborting replication process " + process + ".");
		}

		if (process.isAbandoned()) {
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.ABANDONING, "Abandoning replication process " + process + ".");
		}

		if (process.isPaused()) {
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.PAUSING, "Pausing replication process " + process + ".");
		}

	}

	// Overloads delegating to the full runReplicationTask.

	protected void runReplicationTask(ReplicationProcess process, TaskEntry taskEntry, String previousTaskDS) {
		// A plain replication task: not resumed, not a copy, not a migration.
		runReplicationTask(process, taskEntry, previousTaskDS, false);
	}

	protected  void runReplicationTask(ReplicationProcess process, TaskEntry taskEntry, String previousTaskDS, boolean resume) {
		// Resume as given, with copy and migration off.
		runReplicationTask(process, taskEntry, previousTaskDS, resume, false, false);
	}

    /**
     * Runs one task on the sending side. It applies dataset properties at the target once per
     * dataset, gets a channel from the target (resume, copy or replication), and returns early if
     * the target already has the end snapshot. On NETWORK_ERROR it checks the target's status,
     * reconnecting with doubling delays if needed. While the target still reports running, a
     * resumed channel is fetched and the send restarts from its position.
     */
    public void runReplicationTask(ReplicationProcess process, TaskEntry taskEntry, String previousTaskDS, boolean resume, boolean isCopy, boolean isMigration) {

		ReplicationTask task = taskEntry.getTask();
		ReplicationStatus status = process.getStatus();

		String projectname = process.getConfig().getBaseDataSetName();

		IReplicationTargetService targetService = getReplicationTargetService(
			process.getConfig().getPeerGuid(), task.getDstHostName());



		logger.debug("Running replication task {} and resume:{}.", task, resume);
		// Now let's obtain the channel from the target for this task
		ReplicationTask targetTask = reverseReplicationTask(task);

		// Set the project bulk tasks size and estimated size of the project
		// stream.
		targetTask.setProjectTaskSize(status.getTaskSize());
		// The project-wide counters go with the request, alongside the task itself.
		targetTask.setProjectCompletedTasks(status.getCompletedTask());
		targetTask.setProjectDataSent(status.getDataSent());
		targetTask.setProjectEstimatedSize(status.getTotalEstimatedSize());
		ReplicationChannel channel = null;

		boolean incompatibleVersion = false;


		logger.trace("previous task dataset:{} current task dataset:{}.", previousTaskDS, task.getSrcDataSet());
		// previousTaskDS holds the dataset of the task before. Consecutive tasks on one dataset,
		// its Auto- steps and its final step, apply properties only on the first.
		if(!StringUtil.isEmpty(previousTaskDS) && previousTaskDS.equals(task.getSrcDataSet())) // this dataset already applied
		{
		    logger.trace("dataset:{} is same, already applied to this dataset, skip this.", task.getSrcDataSet());
		}
		else // this is a new dataset, apply dataset props
		{
		    boolean ignoreQuota = process.getConfig().getIgnoreQuota();
		    applyDatasetProperties(task, projectname, ignoreQuota, isCopy, targetService, copyService.getCopyTaskGUID(process.getConfig()));
		}

		// Checked after the property step, so a cancel made during it takes effect before a
		// channel is opened.
		checkProcessInterrupt(process);
		
		ReplicationConfig targetConfig = replicationConfigService.changeRolesForReplication(process.getConfig());
		
		try{
			String myHostAddress = null;
			try {
				myHostAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				// Failure to resolve the local host ends the task with a ZebiException, which is
				// rethrown below.
				throw new ZebiException("Local host cannot be resolved to a valid IP address.");
			}

			if (resume) {
					channel = targetService.resumeReplication(targetTask);
			} else {
                if (isCopy) {
                    channel = targetService.prepareCopy(targetConfig, targetTask, zebiInfoService.getZebiInfo());
                }
                else {
                    channel = targetService.prepareReplication(targetConfig, targetTask, zebiInfoService.getZebiInfo(), isMigration);
                }
            }

		} catch (Exception e) {
			logger.error("Run Replication Task failed :" + e.getMessage());
			checkProcessInterrupt(process);
			// A target message starting "Rolling back snapshot" is recast as
			// START_SNAPSHOT_MISSING so the runner picks a new start. Exceptions that are neither
			// ReplicationException nor ZebiException are logged as a version mismatch and leave
			// the channel null, which fails below with CONFIG_ERROR.
			if (e instanceof ReplicationException) {
				if (e.getMessage().startsWith("Rolling back snapshot")) {
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.START_SNAPSHOT_MISSING, e.getMessage());
				}
				throw (ReplicationException) e;
			} else if (e instanceof ZebiException) {
				throw (ZebiException) e;
			} else {
				logger.info("Target zebi version is not compatible. Not using configured target ports for replication.");
				incompatibleVersion = true;
			}
		}

		if (null == channel) {
			logger.error("Unable to obtain replication channel from target {}.", task.getDstHostName());
			throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR, "Unable to create replication channel.");
		}
		logger.debug("Recieved replication channel {}", channel);
		taskEntry.setChannel(channel);
		if (-1L == channel.getStartingPosition()) {
			// A starting position of -1 means the end snapshot already
			// exists at the target, so the task is already complete.
			logger.debug("End snapshot {}@{} already exist at the target. Mark this replication task as completed.", task.getDstDataSet(), task.getEndSnapshot());
			return;
		}
		int tries = 0;
		// Each pass either returns after a finished send or fetches a fresh channel. No retry
		// count limits this loop; it stops when the target becomes unreachable, stops running, or
		// a non-network error occurs.
		while (true) {
			try {
				String uuid = getCompositeKey(process.getConfig().getPoolName(), process.getConfig().getId());
				startSendStream(channel, taskEntry, status, uuid);
				return;
			} catch (ReplicationException re) {
				checkProcessInterrupt(process);
				if (ReplicationException.ReplicationErrorCode.NETWORK_ERROR != re.getErrorCode()) {
					// Not a network error, so there is no point in retrying
					throw re;
				}
				logger.info("Retrying the replication task {}, retry count={}.", task, tries++);
				ReplicationTaskStatus peerStatus = null;
				boolean reconnect = false;
				try {
					peerStatus = targetService.getReplicationStatus(targetTask);
				} catch (Exception te) {
					// The target could not be reached, so get a new
					// target service for this host.
					reconnect = true;
				}
				// Same backoff as completingReplicationTask: up to 10 tries, sleeping from 1 s
				// doubling to 512 s.
				if (reconnect) {
					long retryDelay = 1000;
					int conTries = 0;
					while (conTries < 10) {
						try {
							Thread.sleep(retryDelay << conTries);
						} catch (InterruptedException ie) {
						}
						checkProcessInterrupt(process);
						try {
							targetService = getReplicationTargetService(process.getConfig().getPeerGuid(), task.getDstHostName());
							peerStatus = targetService.getReplicationStatus(targetTask);
							break;
						} catch (Exception e) {
						    logger.error("Failed to get a new connection to {} for retring replication. Retry count={}.", task.getDstHostName(), conTries);
						    conTries++;
						}
					}
				}

				checkProcessInterrupt(process);

				if (null == peerStatus) {
					logger.error("No replication status reported from target.");
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.NETWORK_ERROR, "Replication target host '" + task.getDstHostName() + "' is not reachable. Unable to resume the replication process.");
				}
				// An offlining target pool stops the retries with POOL_OFFLINING.
				if (ReplicationTaskStatus.State.ERROR == peerStatus.getCurrentStatus()
					&& ReplicationException.ReplicationErrorCode.POOL_OFFLINING.getErrorDetails().getErrorMessage().equals(peerStatus.getErrMsg())) {
						throw new ReplicationException(ReplicationException.ReplicationErrorCode.POOL_OFFLINING,
							"Target pool is going offline.");
				}
				if (!peerStatus.isRunningState()) {
					logger.error("Replication task {} is not in running state at target", task);
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, "Replication task in target is in error state at host '" + task.getDstHostName() + "'. Unable to resume the replication process.");
				}
				logger.info("Replication task {} is still at running state at target, resume it.", task);
				// The resumed channel's starting position is where the next startSendStream pass
				// continues.
				channel = targetService.resumeReplication(targetTask);

				if (null == channel) {
					logger.error("Unable to obtain replication channel from target {}.", task.getDstHostName());
					throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR, "Unable to create replication channel.");
				}
				logger.debug("Recieved resuming replication channel port={} starting-pos={}.", channel.getReceivePort(), channel.getStartingPosition());
				taskEntry.setChannel(channel);
			}
		}
    }

    /**
     * Prepares the target dataset before a send. On a full send (no start snapshot) it creates the
     * project or share with canmount off, or a volume with its volblocksize, volsize and
     * refreservation, then applies the initial properties; later sends apply only incremental
     * properties. Copy runs tag the dataset with the copy task guid, and volume copies drop the
     * iscsi volume user property. A volume with a receive checkpoint gets no property step, and
     * any error becomes CONFIG_ERROR.
     */
    private void applyDatasetProperties(ReplicationTask task, String projectName, boolean ignoreQuota, boolean isCopy, IReplicationTargetService targetService, String copyTaskGUID)
    {
        // first task doesnt have start snapshot
        boolean isFirst = StringUtil.isEmpty(task.getStartSnapshot());
        logger.trace("applyDatasetProperties for current task dataset:{}.", task.getSrcDataSet());

        Map<String, ZFSProperty> zfsProperties = new HashMap<String, ZFSProperty>();
        try{

            try (ZFSObject object = libzfs.open(task.getSrcDataSet())) {
                ZFSType type = object.getType(); // need to be VOLUME or FS only.
                String remoteDSname = task.getDstDataSet();
                // The project is recognised by its source dataset equalling the config's base
                // dataset name.
                if( (type == ZFSType.FILESYSTEM) && (task.getSrcDataSet().equals(projectName))) // project
                {
                    if(isFirst)
                    {
                        // create project first time with initial properties
                        Map<String, String> createProperties = new HashMap<String, String>();
                        createProperties.put("canmount", "off");
                        targetService.createDataset(remoteDSname, type, createProperties);

                        zfsProperties = snapshotHelper.getInitialProjectProperties(task.getSrcDataSet());
                        
                        // if this is copy process, mark project to be as "copy_in_progress"
                        if(isCopy)
                        {
                            zfsProperties.put("com.selsario.zebi:copy_in_progress", new ZFSProperty("com.selsario.zebi:copy_in_progress", copyTaskGUID, zprop_source_t.ZPROP_SRC_LOCAL, true));
                        }
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                    else
                    {
                        zfsProperties = snapshotHelper.getIncrementalProjectProperties(task.getSrcDataSet());
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                }
                else if( (type == ZFSType.FILESYSTEM) && (!task.getSrcDataSet().equals(projectName))) // share
                {
                    if(isFirst)
                    {
                        // create share first time with initial properties
                        Map<String, String> createProperties = new HashMap<String, String>();
                        createProperties.put("canmount", "off");
                        targetService.createDataset(remoteDSname, type, createProperties);

                        zfsProperties = snapshotHelper.getInitialShareProperties(task.getSrcDataSet());
                        
                        if(isCopy)
                        {
                            zfsProperties.put("com.selsario.zebi:copy_in_progress", new ZFSProperty("com.selsario.zebi:copy_in_progress", copyTaskGUID, zprop_source_t.ZPROP_SRC_LOCAL, true));
                        }
                        
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                    else
                    {
                        zfsProperties = snapshotHelper.getIncrementalShareProperties(task.getSrcDataSet());
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                }
                else if(type == ZFSType.VOLUME && StringUtil.isEmpty(task.getReceiveCheckPoint()) ) // && checkpoint empty
                {
                    if(isFirst)
                    {
                        zfsProperties = snapshotHelper.getInitialVolumeProperties(task.getSrcDataSet());

                        // create with specific properties
                        Map<String,String> createProperties = new HashMap<String, String>();
                        // volblocksize goes in at creation and is then removed from the property
                        // map, since ZFS accepts it only when a volume is created.
                        createProperties.put("volblocksize", zfsProperties.get("volblocksize").getValue());
                        createProperties.put("volsize", zfsProperties.get("volsize").getValue());
                        createProperties.put("refreservation", zfsProperties.get("refreservation").getValue());
                        targetService.createDataset(remoteDSname, type, createProperties);

                        zfsProperties.remove("volblocksize");
                        
                        if(isCopy)
                        {
                            zfsProperties.put("com.selsario.zebi:copy_in_progress", new ZFSProperty("com.selsario.zebi:copy_in_progress", copyTaskGUID, zprop_source_t.ZPROP_SRC_LOCAL, true));
                            zfsProperties.remove("com.selsario.zebi:iscsi:volume"); // for copy process, remove the iscsi volume property
                        }
                        
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                    else
                    {
                        zfsProperties = snapshotHelper.getIncrementalVolumeProperties(task.getSrcDataSet());
                        targetService.applyZfsProperties(remoteDSname, zfsProperties, ignoreQuota);
                    }
                }
                else
                {
                        logger.error("skipped apply properties for task:{} .", task);
                }
            }
        }
        catch(ZFSException ze)
        {
            logger.error("Error applying properties dataset:{}. Error:{}", task.getSrcDataSet(), ze.getMessage());
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR, "Error applying dataset " + task.getSrcDataSet() + " properties. Error:" + ze.getMessage());
        }
        catch(Exception e)
        {
            logger.error("Error in creating dataset:{}. Error:{}", task.getSrcDataSet(), e.getMessage());
            // Non-ZFS failures are reported with a "not exist" message under CONFIG_ERROR.
            throw new ReplicationException(ReplicationException.ReplicationErrorCode.CONFIG_ERROR, "Specified dataset " + task.getSrcDataSet() + " not exist. Error:" + e.getMessage());
        }
    }

    /**
     * Updates one task row. The pool is derived from the task's source dataset name by
     * ProjectServiceHelper.
     */
    public void synchReplicationTaskToDb(ReplicationTask task) {
		String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(task.getSrcDataSet());
		JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(poolName);
		dao.update(task);
    }

    /**
     * Batch update using the pool of the first task, so every task in the list must belong to that
     * pool.
     */
    public void synchReplicationTasksToDb(List<ReplicationTask> tasks) {
		if (tasks != null && tasks.size() > 0) {
		    String poolName = ProjectServiceHelper.getPoolNameFromDatasetName(tasks.get(0).getSrcDataSet());
		    JdbcReplicationTaskDao dao = getJdbcReplicationTaskDaoInstance(poolName);

		    dao.updateTasks(tasks);
		}
    }

	private JdbcReplicationConfigDao getJdbcReplicationConfigDaoInstance(String poolName) {
		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		return poolResource.getDao(JdbcReplicationConfigDao.class);
    }

	/**
	 * Manages single replication process.
	 */
	protected class ReplicationRunner implements Runnable {
		/**
		 * The process this runner drives; startReplication has already reserved its key in the
		 * active map.
		 */
		public ReplicationProcess process;
		public ReplicationRunner(ReplicationProcess process) {
			this.process = process;
			UUID.randomUUID().toString();
		}

        /**
         * Drives one ReplicationProcess from READY or RESTART to an end. A RESTART whose first
         * task starts from a replica_abort marker finishes the abort; a READY run builds its tasks
         * and snapshots. It then sets networks, receive checkpoints and size estimates, runs each
         * unfinished task with its retry rules, records per-dataset history and completes the
         * process. Each exception code maps to one teardown, and the finally block writes or
         * updates a history row.
         */
        @Override
        public void run() {
        	TaskEntry currentTaskEntry = null;
            ReplicationConfig config = process.getConfig();
            ReplicationStatus status = process.getStatus();
            // Bytes sent by the task running when the run failed; used for the final history row.
            long errorDatasent = 0 ;
            
            String replicationJob =  config.getPoolName() + "/" + config.getProjectName() +
                    " to [" + config.getRemoteHost() + "] " + config.getRemotePoolName() + "/" + config.getRemoteProjectName();

            String targetEntity = config.getPoolName() + "/" + config.getProjectName();
            
            String message = null;
            String errorMessage = null;
            String uuid = getCompositeKey(config.getPoolName(), config.getId());
            
            // -1 means no PARTIAL history row exists yet for this config; an existing one from an
            // interrupted run is continued.
            long replicationHistoryId = -1;
            long startTime = new Date().getTime();
            JdbcReplicationHistoryDao rhd = null;
            try {
            
                rhd = getJdbcReplicationHistoryDaoInstance(config.getPoolName());
                
            	ReplicationHistory rhl =  rhd.getReplicationHistoryIdForConfIdWIthPartialStatus(config.getId());
            	
            	if ( rhl != null) {
            		replicationHistoryId = rhl.getId();
            	}
            }catch (Exception e) {
                logger.error("Exception in getting replication history from database: ",e);
            }
            // Runs on an executor thread, so the system role is granted here for the secured calls
            // below.
            authService.grantSystemRole();
            // RESTART was set by startReplication when leftover task rows existed. The first
            // task's start snapshot tells an unfinished abort from unfinished work.
            if (ReplicationStatus.State.RESTART == status.getCurrentStatus()) {
                ReplicationTask t = process.getTaskList().get(0);
                if (t.getStartSnapshot() != null && t.getStartSnapshot().startsWith("replica_abort")) {
                	message = "Resuming aborted replication from " + replicationJob;
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_RESUMED, null, uuid, targetEntity, 
                    		message, null, status, config);
                    logger.debug("Restarting a aborting replication {}", process);
                    status.setCurrentStatus(ReplicationStatus.State.ABORTING);
                    abortReplicationProcess(process, true);
                    return;
                } else {
                	message = "Resuming replication of remaining tasks from " + replicationJob;
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_RESUMED, null, uuid, targetEntity, 
                    		message, null, status, config);
                    logger.debug("Restarting a replication {} with {} tasks left", process, status.getTaskSize() - status.getCompletedTask());
                }
            } else if (ReplicationStatus.State.READY == status.getCurrentStatus()) {
                // START marks that tasks are being built; prepareReplicationTasks also takes the
                // new snapshots.
                status.setCurrentStatus(ReplicationStatus.State.START);

            	message = "Replication started from " + replicationJob;
                sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_STARTED, null, uuid, targetEntity, 
                		message, null, status, config);

                try {
                	message = "Replication is in progress for " + replicationJob;
                	String details = "Preparing list of snapshots to replicate.";
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                    		message, details, status, config);
                    List<ReplicationTask> taskList = prepareReplicationTasks(config);
                    process.setTaskList(taskList);
                    details = "Total snapshots " + status.getTaskSize() + " are being replicated.";
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                    		message, details, status, config);
                } catch (ReplicationException e) {
                	ReplicationErrorCode errorCode = e.getErrorCode();
                	errorMessage = "Failed to start replication from " + replicationJob + "'.";
                	String details = errorCode.getErrorDetails().getErrorMessage();
                	errorMessage = errorMessage + " " + details;
                    logger.error(errorMessage, e);
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    status.setErrCode(errorCode);
                    status.setErrMsg(errorMessage);
                    status.setErrMessageForUser(errorMessage);
                    sendReplicationEvent(ReplicationEventTypeIF.UNABLE_TO_START_REPLICATION, errorCode, 
                    		uuid, targetEntity, errorMessage, errorMessage, status, config);
                } catch (ZFSException zfsException) {
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    status.setErrCode(ReplicationErrorCode.ZFS_ERROR);
                    message = "Failed to start replication from Pool:'" + config.getPoolName() + "', Project:'" + config.getProjectName() + "' "
                            + "to Host:'" + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName() + "', Project:'" + config.getRemoteProjectName() + "'.";
                    String details = "Reason:" + zfsException.getMessage();
                    errorMessage = message + " " + details;
                    logger.error(errorMessage, zfsException);
                    status.setErrMsg(errorMessage);
                    status.setErrMessageForUser(errorMessage);
                    sendReplicationEvent(ReplicationEventTypeIF.UNABLE_TO_START_REPLICATION, ReplicationErrorCode.ZFS_ERROR, 
                    		uuid, targetEntity, message, details, status, config);
                } catch (Exception e) {
                    String msg = "Failed to start replication from Pool:'" + config.getPoolName() + "', Project:'" + config.getProjectName() + "' "
                            + "to Host:'" + config.getRemoteHost() + "' Pool:'" + config.getRemotePoolName() + "', Project:'" + config.getRemoteProjectName() + "'.";
                    String details = "Reason:" + e.getMessage();
                    IErrorCodeIF errorCodeIF =  null;
                    errorMessage = msg + " " + details;
                    logger.error(errorMessage);
                    status.setErrMsg(errorMessage);
                    status.setCurrentStatus(ReplicationStatus.State.ERROR);
                    // A message containing "dataset does not exist" is reported as
                    // TARGET_NOT_EXIST with its own user message.
                    if(e.getMessage() != null && e.getMessage().contains("dataset does not exist")) {
                    	status.setErrMsg("Target Dataset does not exist.");
                    	errorCodeIF = ReplicationErrorCode.TARGET_NOT_EXIST;
                    	status.setErrCode(ReplicationException.ReplicationErrorCode.TARGET_NOT_EXIST);
                    	status.setErrMessageForUser("Replication Target Dataset does not exist.");
                    } else {
                    	status.setErrCode(ReplicationException.ReplicationErrorCode.UNKNOWN);
                    	status.setErrMessageForUser("Unknown error has occurred in preparation of replication.");
                    	errorCodeIF = ReplicationErrorCode.UNKNOWN;
                    	// Fetching the target service again turns an unreachable target into a
                    	// ReplicationException, whose code and message replace UNKNOWN.
                    	try {
                        	// check target before reporting error
                        	getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                    	} catch (ReplicationException re) {
                    		status.setErrMsg(re.getMessage());
                    		status.setErrCode(re.getErrorCode());
                    		status.setErrMessageForUser(re.getMessage());
                    		errorCodeIF = re.getErrorCode();
                    	}
                    }
                	sendReplicationEvent(ReplicationEventTypeIF.UNABLE_TO_START_REPLICATION, errorCodeIF, 
                    		uuid, targetEntity, msg, details, status, config);
                }
            }

            // Start failures never reach the task loop; the status moves to the inactive map and
            // the runner returns. The finally block below belongs to the else branch, so no
            // history row is written on this path.
            if (ReplicationStatus.State.ERROR == status.getCurrentStatus()) {
                synchronized (ReplicationService.this) {
                	try {
	                    sendFailureAlertEmail(null, true, status, config);
                	} catch(Exception e) {
                		logger.error("Couldn't send the mail on Replication Start Failure");
                	}
                	String compositeKey = getCompositeKey(config.getPoolName(), config.getId());
                	if (null != activeReplicationGroup.remove(compositeKey)) {
							inactiveReplicationGroup.put(compositeKey, process.getStatus());
                	}
                }

                return;
            } else {
                try {
                	message = "Replication is in progress from " + replicationJob;
                	String details = " Replicating total of " + status.getTaskSize() + " snapshots.";
                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                    		message, details, status, config);
                    logger.debug(message);

                    // Order matters: networks first, then receive checkpoints, then size
                    // estimates, and then the tasks are saved with their estimates.
                    updateTargetReplicationNetworks(process);

                    // Set checkpoint on receiver end.
                    setTaskReceiveCheckPoint(process);

                    // sum up the size of snapshots to be replicated
                    setEstimatedSize(process);

                    // Synchronize replication tasks
                    synchReplicationTasksToDb(process.getTaskList());

                    // Tracks the dataset of the last handled task, so runReplicationTask applies
                    // properties once per dataset.
                    String previousTaskDS = null;

                    // Each entry holds a task together with its live send handles, socket and
                    // channel.
                    for (TaskEntry taskEntry : process.getTaskEntryList()) {
                        
                        // startTime is reset per task and feeds that task's bandwidth in the
                        // history row.
                        startTime = new Date().getTime();
                        
                        ReplicationTask task = taskEntry.getTask();
                        
                        // Skip to next task if dataset is gone(destroyed).
                        if (snapshotHelper.isInconsistent(task.getSrcDataSet())) {
                            logger.error("Dataset {} is being destroyed. Mark as completed", task.getSrcDataSet());
                            task.setCompleted(true);
                            synchReplicationTaskToDb(task);
                            continue;
                        }
                        
                        process.getConfig().setCurrentTask(task);      
                        
                        // Tasks finished in an earlier run are only counted and reported.
                        if (task.isCompleted()) {
                            status.incCompleteTask();
                        	message = "Replication is in progress from " + replicationJob;
                        	details = "Replication of " + status.getCompletedTask() + "/" + status.getTaskSize() 
                        			+ " snapshots completed from " + replicationJob;
                            sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                            		message, details, status, config);
                            continue;
                        }

                        // Check if the replication process abortion has requested.
                        if (process.isAborted()) {
                        	currentTaskEntry = null;
                            logger.debug("Aborting Replication process:{}", process);
                            throw new ReplicationException(ReplicationErrorCode.ABORTING, "");
                        }
                        
                        // Check if the replication process pause has requested.
                        if (process.isPaused()) {
                        	currentTaskEntry = null;
                            logger.debug("Pausing Replication process:{}", process);
                            throw new ReplicationException(ReplicationErrorCode.PAUSING, "");
                        }
                        currentTaskEntry = taskEntry;
                        // Submit individual replication task
                        taskEntry.setThread(Thread.currentThread());
                        
                        boolean resume = false;
                        // Retries one task. START_SNAPSHOT_MISSING picks a new start and sends
                        // again. END_SNAPSHOT_MISSING marks the task done, unless its end snapshot
                        // starts with replica-, which fails the run with REPLICA_SNAPSHOT_MISSING.
                        // TARGET_IN_WAIT_STATE reruns in resume mode, and any other code leaves by
                        // throwing.
                        for (;;) {
                            try {
                                runReplicationTask(process, taskEntry, previousTaskDS, resume);
                                completingReplicationTask(process, taskEntry);
                                break;
                            } catch (ReplicationException re) {
                                if (re.getErrorCode() == ReplicationErrorCode.START_SNAPSHOT_MISSING) {
                                    // Missing start snapshot, reset start snapshot and replicate the snapshot diff
                                    // between the current start snapshot and the previous end snapshot.
                                    disposeSendResouce(taskEntry);
                                    // setStartingSnapshot also saves the new start to the
                                    // database.
                                    setStartingSnapshot(task, config);
                                } else if (re.getErrorCode() == ReplicationErrorCode.END_SNAPSHOT_MISSING) {
                                		if (task.getEndSnapshot().startsWith("replica-")) {
                                			// Its replica- snapshot, abort the replication. 
                                			logger.error("missing current replica- snapshot the for task:{}", task);
                                			throw new ReplicationException (ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING, re.getMessage());
                                		} else {
	                                    // Missing current snapshot, mark task as completed since it can be by-passed by
	                                    // replicating the next snapshot diffs.
	                                    task.setCompleted(true);
	                                    synchReplicationTaskToDb(task);
	                                    logger.info("Mark {} completed as endsnapshot or dataset doesn't exist anymore.",
	                                            task);
	                                    status.incCompleteTask();
	                                    disposeSendResouce(taskEntry);
	                                    message = "Replication is in Progress from " + replicationJob;
	                                	details = "Replication of " + status.getCompletedTask() + "/" + status.getTaskSize() 
	                        			+ " snapshots completed from " + replicationJob;
	                                    sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
	                                    		message, details, status, config);
	                                    break;
                                		}
                                } else if (re.getErrorCode() == ReplicationErrorCode.TARGET_IN_WAIT_STATE) {
                                		// Replication receiver is in wait state, need to resume replication again.
                                		logger.error("Target is in Waiting state, will try to resume task:{}", task);
                                		resume = true;
                                } else {
                                    throw re;
                                }
                            }
                        }
                        // Set after a task finished or was passed over through the END_SNAPSHOT
                        // path.
                        previousTaskDS = task.getSrcDataSet();
                        message = "Replication is in Progress from " + replicationJob;
                    	details = "Replication of " + status.getCompletedTask() + "/" + status.getTaskSize() 
                			+ " snapshots completed from " + replicationJob;
                        sendReplicationEvent(ReplicationEventTypeIF.REPLICATION_IN_PROGRESS, null, uuid, targetEntity, 
                        		message, details, status, config);

                        // Per-task handles are cleared so the next task starts with no socket or
                        // channel.
                        taskEntry.setThread(null);
                        taskEntry.setSocket(null);
                        taskEntry.setChannel(null);
                        // Record replication history for datasets other than projects.
						String type = ProjectServiceHelper.getObjectType(task
								.getSrcDataSet());
						// History rows are written only for non-project datasets; project tasks
						// add nothing.
						if (!StringUtil.isEmpty(type)
								&& !type.equalsIgnoreCase("project")) {

							try {
								long endtime = new Date().getTime();
								long bw = 0;
								// Bytes per second, e.g. 50,000,000 bytes over 10,000 ms give
								// 5,000,000. Equal start and end times leave 0 rather than
								// dividing by zero.
								if (endtime != startTime) {
									bw = (task.getDataSentForTask() * 1000)
											/ (endtime - startTime);
								}
								long dataSent = task.getDataSentForTask();

								// The first non-project task of a run inserts a PARTIAL row; later
								// ones add their bytes and count to it.
								if (replicationHistoryId == -1) {

									ReplicationHistory rhe = new ReplicationHistory();
									rhe.setConfid(config.getId());
									rhe.setPoolName(config.getPoolName());
									rhe.setProjectname(config.getProjectName());
									rhe.setStatus("PARTIAL");
									rhe.setNoOfsubProjects(1);
									rhe.setStartTime(startTime);
									rhe.setEndTime(endtime);
									rhe.setReplicatedData(dataSent);
									rhe.setBandWidth(bw);

									rhe = rhd.insert(rhe);
									replicationHistoryId = rhe.getId();

								} else {

									ReplicationHistory rhe = rhd
											.getReplicationHistoryFromId(replicationHistoryId);

									int completedTasks = rhe
											.getNoOfsubProjects();
									completedTasks++;
									// Averaged pairwise with the stored value, e.g. stored
									// 4,000,000 and new 6,000,000 give 5,000,000. A zero new value
									// keeps the stored one.
									if (bw != 0) {
										bw = bw + rhe.getBandWidth();
										bw = bw / 2;
										rhe.setBandWidth(bw);
									}
									dataSent = dataSent + rhe.getReplicatedData();

									rhe.setId(replicationHistoryId);
									rhe.setNoOfsubProjects(completedTasks);
									rhe.setEndTime(endtime);
									rhe.setReplicatedData(dataSent);

									rhd.update(rhe);
								}
							} catch (Exception e) {
								logger.error("Exception in adding replication history data",e );
							}
						}
                    }
                    try {
                        logger.debug("Replication config {} reveived {} bytes from zfs send. Estimated size={}",
                                new Object[] { config, status.getDataSent(), status.getTotalEstimatedSize() });
                        logger.debug("percent complete={}", status.getPercentComplete());
                        // Failures while completing are only logged; they do not go to the failure
                        // paths below.
                        completeReplicationProcess(process);
                    } catch(Throwable t) {
                        logger.error("Unexpected in completeReplicationProcess", t);
                    }
                    
                } catch (ReplicationException re) {
                	
                	// The failing task's bytes are added to its last sent data, so a resumed run's
                	// estimate counts them.
                	if(currentTaskEntry != null) {
                		ReplicationTask currentTask = currentTaskEntry.getTask();
                		errorDatasent = currentTask.getDataSentForTask();
                		currentTask.addLastSentData(errorDatasent);
                	}
                    if (re.getErrorCode() == ReplicationErrorCode.ABORTING) {
                        // Aborting replication
                        Thread.interrupted();      	  // clear interrupt status
                        status.setCurrentStatus(ReplicationStatus.State.ABORTING);
                        if (null != currentTaskEntry) {
                        	abortReplicationTask(process, currentTaskEntry);
                        }
                        abortReplicationProcess(process, true);
                        return;
                    } else if (re.getErrorCode() == ReplicationErrorCode.ABANDONING) {
                        // Leave the replication.
                        Thread.interrupted();      	  // clear interrupt status
                        status.setCurrentStatus(ReplicationStatus.State.ABANDONING);
                        if (null != currentTaskEntry) {
                            abandonReplicationTask(process, currentTaskEntry);
                        }
                        abandonReplicationProcess(process, true);
                        return;
                    } else if (re.getErrorCode() == ReplicationErrorCode.PAUSING) {
						Thread.interrupted(); // clear interrupt status
						status.setCurrentStatus(ReplicationStatus.State.PAUSING);
						// pauseReplicationProcess accepts a null entry, e.g. when the pause was
						// seen between tasks.
						pauseReplicationProcess(process, currentTaskEntry, true);
						return;
					} else if (re.getErrorCode() == ReplicationErrorCode.TARGET_POOL_VERSION_NOT_COMPATIBLE) {
						// Replication couldn't be proceeded as target version is not compatible.
						String msg = "Target pool version is not compatible to replicate.";
						if (status.isRunningState()) {
							status.setCurrentStatus(ReplicationStatus.State.ERROR);
							status.setErrMsg(msg);
							status.setErrCode(re.getErrorCode());
							status.setErrMessageForUser(msg);
						}
						// Fail the replication task.
						failingReplicationTask(process, currentTaskEntry);
						// Set again after failingReplicationTask, which may have replaced the
						// message with the target's.
						status.setErrMsg(msg);
						status.setErrMessageForUser(msg);
                    } else if (re.getErrorCode() == ReplicationErrorCode.POOL_OFFLINING) {
                    	// Target pool is going offline. 
                        if (status.isRunningState()) {
                            status.setCurrentStatus(ReplicationStatus.State.ERROR);
                            String msg = "Target pool is going offline.";
                            status.setErrMsg(msg);
                            status.setErrCode(re.getErrorCode());
                            status.setErrMessageForUser(msg);
                        }
                        // Fail the replication task.
                        failingReplicationTask(process, currentTaskEntry);
					} else if (re.getErrorCode() == ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING) {
						// Replica- snapshot is missing, force fail the replication.
						// clear interrupt status
						Thread.interrupted();
						status.setCurrentStatus(ReplicationStatus.State.ERROR);
						status.setErrMsg(re.getErrorMessage());
						status.setErrCode(re.getErrorCode());
						status.setErrMessageForUser(re.getErrorMessage());
						if (null != currentTaskEntry) {
							abortReplicationTask(process, currentTaskEntry);
						}
						// Ends like an abort but with isFailed true: task rows are deleted and the
						// status ends ERROR with a failure alert.
						abortReplicationProcess(process, true, true);
						return;
					} else {
                        logger.error("In ReplicationRunner.", re);

                        if (status.isRunningState()) {
                            status.setCurrentStatus(ReplicationStatus.State.ERROR);
                            status.setErrMsg(re.getErrorMessage());
                            status.setErrCode(re.getErrorCode());
                            status.setErrMessageForUser("Unknown Replication Error has occurred in Replication Runner ");
                        }

                        // Fail the replication task.
                        failingReplicationTask(process, currentTaskEntry);
                    }
                } catch (Exception e) {
                    String msg = "Unprocessed exception in Replication Runner.";
                    logger.error(msg, e);

                    ReplicationErrorCode errcode = ReplicationErrorCode.UNKNOWN;
                    if (e instanceof ZFSException) {
                        errcode = ReplicationErrorCode.ZFS_ERROR;
                    }

                    if (status.isRunningState()) {
                        status.setCurrentStatus(ReplicationStatus.State.ERROR);
                        status.setErrMsg(e.getMessage());
                        status.setErrCode(errcode);
                        status.setErrMessageForUser(e.getMessage());
                        try {
                        	// check target before reporting error
                        	getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
                        } catch (ReplicationException re) {
                        	status.setErrMsg(re.getMessage());
                        	status.setErrCode(re.getErrorCode());
                        	status.setErrMessageForUser(re.getMessage());
                        }
                    }
                    failingReplicationTask(process, currentTaskEntry);
                } finally {
                    // Record the final state of this run in the replication history.
                    try {
                        // The history end time is the status's completion time when it has one,
                        // otherwise now.
                        long endtime = status.getCompleteTimestamp() == null ? new Date().getTime()
                                : status.getCompleteTimestamp().getTime();
                        // No PARTIAL row yet: a new row records the final state with only the
                        // failing task's bytes; a project-only run writes 0 bytes.
                        if (replicationHistoryId == -1) {
                            long bandWidth = 0;
                            if (endtime != startTime) {
                                bandWidth = (errorDatasent * 1000) / (endtime - startTime);
                            }
                            ReplicationHistory rhe = new ReplicationHistory();
                            rhe.setConfid(config.getId());
                            rhe.setPoolName(config.getPoolName());
                            rhe.setProjectname(config.getProjectName());
                            rhe.setStatus(status.getCurrentStatus().name());
                            rhe.setNoOfsubProjects(0);
                            rhe.setStartTime(status.getStartTimestamp().getTime());
                            rhe.setEndTime(endtime);
                            rhe.setReplicatedData(errorDatasent);
                            rhe.setBandWidth(bandWidth);
                            rhe = rhd.insert(rhe);
                        } else {
                            ReplicationHistory rhe = rhd.getReplicationHistoryFromId(replicationHistoryId);
                            rhe.setEndTime(endtime);
                            // A completed run's row only gets its end time and status; other
                            // endings add the failing task's bytes and average its bandwidth in.
                            if (status.getCurrentStatus() != ReplicationStatus.State.COMPLETED) {
                                long dataSent = rhe.getReplicatedData();
                                if (errorDatasent != 0) {
                                    dataSent = dataSent + errorDatasent;
                                    long bandWidth = 0;
                                    if (endtime != startTime) {
                                        bandWidth = (errorDatasent * 1000) / (endtime - startTime);
                                        bandWidth = bandWidth + rhe.getBandWidth();
                                        rhe.setBandWidth(bandWidth / 2);
                                    }
                                    rhe.setReplicatedData(dataSent);
                                }
                            }
                            rhe.setId(replicationHistoryId);
                            rhe.setStatus(status.getCurrentStatus().name());
                            rhe = rhd.updateStatus(rhe);
                        }
                    } catch (Exception e) {
                        logger.error("Exception in adding replication history data", e);
                    }
                }
            }
        }
    }

  /**
   * Wraps status and config into replication event data and hands it to the event creator under
   * the "replication-service" source. COPY and SYNC_REPLICATION configs send nothing; MIGRATE ones
   * do. config must be non-null, while status may be null, as several callers pass.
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

    /**
     * The config failback read from the database; the runner does not reload it.
     */
    public ReplicationConfig config;

    public FailbackOperationRunner(ReplicationConfig config) {
      this.config = config;
      String uuid = UUID.randomUUID().toString();
    }

    /**
     * Swaps the source role to the remote side in steps: bring the local project down, replicate
     * once and wait, bring the remote project up, make the remote the source, then make this side
     * the target. Each rollback flag is raised before its step and lowered after it, so flags
     * still set after an error name the steps to undo. The operation status moves to the inactive
     * map at the end.
     */
    @Override
    public void run() {
      // Single authentication service call for the entire failback workflow steps
      authService.grantSystemRole();

      boolean rollbackBringDown = false;
      boolean rollbackBringUp = false;
      boolean rollbackMakeSource = false;
      boolean rollbackMakeTarget = false;
      boolean failbackSucess = false;
      String projectKey = getOperationKey(config.getPoolName(), config.getProjectName());
      // Registered by failback before the runner was queued; progress percentages are written to
      // it as the steps pass.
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
        // An unreachable target ends the operation before any step, so there is nothing to roll
        // back.
        inactiveReplicationOperations.put(projectKey, status);
        activeReplicationOperations.remove(projectKey);
        return;
      }

      ReplicationConfig remoteConfig = null;
      try {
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
        // The remoting entry point reports a start failure itself and rethrows it into the catch
        // below.
        status.setPercentComplete(10);

        // Five seconds give the runner time to leave READY; one more five-second wait follows if
        // it has not.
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

        status.setPercentComplete(80);
        logger.debug("failback: Replication done and status:{}", rs.getCurrentStatus());

        // Only a COMPLETED replication continues to the role swap; any other ending brings the
        // local project back up.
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
          status.setCurrentStatus(ReplicationOperationStatus.State.ERROR);
          status.setErrMsg("Replication ended in state " + rs.getCurrentStatus() + ".");
          message = "Replication failback failed for project " + localProjectPath + ".";
          details = "Replication ended in state " + rs.getCurrentStatus() + ".";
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
        logger.info(
            "failback operation ended for project:{},  status:{}",
            config.getProjectName(),
            rs.getCurrentStatus());
      } catch (Exception e) {
        // Any exception, including one after the remote steps, brings the local project back up.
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
        // remoteConfig is set before any remote step, so it is non-null whenever these flags are
        // set.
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
        // A config marked with a source role conflict gets no SWITCHED history row.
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
      // Put before remove, so a reader finds the key in one of the two maps throughout.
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
      throw new RunnerNotReadyException();
    }
    // The token is the config id as decimal text, e.g. "12". An empty token does nothing, and a
    // non-numeric one throws NumberFormatException out of this method. The system role is held
    // only for this call, and start failures are reported with scheduled true.
    logger.debug("Invoked by Scheduler with token={}", token);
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
      handleReplicationStartException(config, e, true, token);
    } finally {
      authService.removeSystemRole();
    }
  }

  // aborts all active replications to the given target host
  public void abortReplicationToTarget(String targetHost) {
    // Aborts, with notify on, every active replication whose remote host equals targetHost
    // ignoring case. It walks a copy of the values, so aborts changing the map do not disturb it.
    // A failure on one is logged and the rest continue.
    logger.debug("Abort replications for the target host {}.", targetHost);
    List<ReplicationProcess> rpl = new ArrayList<ReplicationProcess>();
    rpl.addAll(activeReplicationGroup.values());
    for (ReplicationProcess rp : rpl) {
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
    // acquireActiveSource refuses targets whose reported value is lower than this.
    return OBJ_ID;
  }

  /**
   * True when any active process has a task on the dataset or below it whose target copy reports a
   * running state. Appending "/" to both sides keeps names whole: "tank/p" matches "tank/p/s1" but
   * not "tank/p2". Target errors are not caught here.
   */
  public boolean checkIfReplicationIsActiveOnDataset(String dataset) {

    for (ReplicationProcess process : this.activeReplicationGroup.values()) {
      for (TaskEntry taskEntry : process.getTaskEntryList()) {
        ReplicationTask task = taskEntry.getTask();

        if ((task.getSrcDataSet() + "/").startsWith(dataset + "/")) {
          IReplicationTargetService targetService =
              getReplicationTargetService(process.getConfig().getPeerGuid(), task.getDstHostName());
          ReplicationTask targetTask = reverseReplicationTask(task);
          ReplicationTaskStatus remoteStatus = targetService.getReplicationStatus(targetTask);
          if ((remoteStatus != null) && (remoteStatus.isRunningState())) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public boolean isReplicationInProgressForSnapshot(String poolName, String snapshotName) {
    // Splits "dataset@snap" and asks the pool's task DAO for in-progress tasks using it. A name
    // without exactly one "@", or an unknown pool, gives false.
    PoolResource poolResource = poolResourceService.getPoolResource(poolName);

    if (poolResource != null) {
      String[] names = snapshotName.split("@");

      if (names.length == 2) {
        String datasetName = names[0];
        String snapshotId = names[1];

        JdbcReplicationTaskDao dao =
            poolResource.getDao(JdbcReplicationTaskDao.class);
        List<ReplicationTask> tasks = dao.findInProgressTasksBySnapshot(datasetName, snapshotId);

        if ((tasks != null) && (tasks.size() > 0)) {
          logger.debug("Snapshot:{} used by Replication Task:{}", snapshotName, tasks.get(0));
          return true;
        }
      }
    }

    return false;
  }

	/**
	 * Estimates the bytes this run will send and seeds the status. Tasks are grouped by source
	 * dataset; completed tasks count their last sent size, others ask zfs send for an estimate and
	 * add header and property overhead. A missing incremental base is replaced by the last end
	 * snapshot that estimated well. A missing end snapshot marks the task done unless it is a
	 * replica- snapshot.
	 */
	public void setEstimatedSize(ReplicationProcess process) {
		long totalSize = 0;
		long previousSentSize = 0;
		int average_send_recv_header_size = 1024;
		int property_overhead = 4096; //4k
		Map<String, Long> blocksizeMap = new HashMap<String, Long>();

		List<ReplicationTask> tasks = process.getTaskList();
		// Datasets are visited in HashMap order, but tasks within a dataset keep list order, which
		// the incremental chain needs.
		Map<String, ArrayList<ReplicationTask>> dataSetTaskMap = new HashMap<String, ArrayList<ReplicationTask>>();

		for (ReplicationTask t : tasks) {
			if (dataSetTaskMap.get(t.getSrcDataSet()) != null) {
				dataSetTaskMap.get(t.getSrcDataSet()).add(t);
			} else {
				logger.trace("add start task to datasetTasks:{}", t);
				ArrayList<ReplicationTask> datasetTasks = new ArrayList<ReplicationTask>();
				datasetTasks.add(t);
				dataSetTaskMap.put(t.getSrcDataSet(), datasetTasks);
			}
		}
		// For each dataset
		for (String dataset : dataSetTaskMap.keySet()) {
			ArrayList<ReplicationTask> dstasks = dataSetTaskMap.get(dataset);
			logger.debug("dataset:{}  has task size:{} ", dataset, dstasks.size());
			String lastValidStartSnapshot = null;
			
			//If the last snapshot of the config still exists, then mark it as a valid start snapshot
			if(dstasks.size() > 0) {
				ReplicationConfig dstConfig = process.getConfig();
				String lastSnaphostname = dstConfig.getLastSnapshotName();
				if(!StringUtil.isEmpty(lastSnaphostname) && snapshotHelper.snapshotExists(dstasks.get(0).getSrcDataSet(), lastSnaphostname)) {
					lastValidStartSnapshot = lastSnaphostname;
				}
			}
			// For each Data set within its snapshots
			for (ReplicationTask task : dstasks) {
				boolean fromOrigin = !StringUtil.isEmpty(task.getCloneOrigin()) ? true : false;  
				// For zfs send the snapshotname must be in the form
				// dataset@snapshotname
				String snapname = task.getSrcDataSet() + "@" + task.getEndSnapshot();
				long changed_datasize = 0;
				int retries = 0;

				// Retries one task's estimate: continue repeats the estimate, break moves to the
				// next task.
				for (;;) {

					try {
						logger.debug("Call getEstimatedSize for end snapshot:{}, startsnapshot:{}", snapname, task.getStartSnapshot());
						// skip estimation of completed tasks
						if (task.isCompleted()) {
							// Data already sent counts both as previously sent and in the total.
							previousSentSize += task.getLastSentData();
							totalSize += task.getLastSentData();
							break;
						}

						// Check for cancellation by user
						checkProcessInterrupt(process);
						ZFSSend sender = new ZFSSend();
						
						try {
							// On error the sender is disposed before rethrowing; on success the
							// finally below disposes it.
							changed_datasize = sender.getEstimatedSize(task.getSrcDataSet(), task.getStartSnapshot(),
									task.getEndSnapshot(), false, task.isIncludeSnapshot(), fromOrigin, false, false, task.getReceiveCheckPoint(), true);
						} catch (Exception ee) {
							sender.dispose();
							throw ee;
						}
						
						logger.trace("ZFS sender done. wait for 5sec");
						int ret = 0;
						try {
							sender.waitFor(5000); //Wait for just 5sec
							ret = sender.getReturnCode();
						}
						catch (Exception e) {
							logger.warn("Unable to get zfs send return code for:{}.", task, e.getMessage());
						}
						try {
							logger.trace("ZFS send getEstimatedSize returned {}", ret);
							if (ret != 0) {						
								// here we check some error types, and if so, we cannot continue with this dataset, throw the excpetion
								// for other erros, we mark this task as completed and continue with other tasks
								String errDesc = sender.getErrorDescription();
								logger.error("ZFS send getEstimatedSize error code:{} and description:{}", sender.getErrorCode(), errDesc );
								// E.g. with start Auto-2 gone, the start becomes the last good end
								// snapshot, or null for a full estimate when none, and the
								// estimate repeats without counting against maxRetry.
								if (errDesc.startsWith("incremental source")) {
									//incremental base snapshot missing, set its start snapshot to lastValidStartSnapshot and re-estimate
									logger.debug("Replication task {} start snapshot missing, so set start snap to lastValidStartSnapshot {}.", task, lastValidStartSnapshot);
									task.setStartSnapshot(lastValidStartSnapshot);
									continue;
								}
								else {
									// Identify if its a current replica- snapshot.If so its not okay to continue and we fail the replication. If older , we continue with sync
									if (errDesc.startsWith("target")) {
										if (task.getEndSnapshot().startsWith("replica-")) {
										  logger.error("missing current replica- snapshot the for task:{}", task);
										  throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING, errDesc );
										}
										//set task completed as destination snapshot already exists. Also break from continue so we don't error.
										task.setCompleted(true);
										break;
									} else {
										if (task.getEndSnapshot().startsWith("replica-")) {
										  logger.error("missing current replica- snapshot the for task:{}", task);
										  throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICA_SNAPSHOT_MISSING, errDesc );
										}
										task.setCompleted(true);
										break;
									}									
								}
							}
							else {
								//Set the lastValidStartSnapshot once we have successfully estimated
								logger.debug("Replication task {} lastValidStartSnapshot {}.", task, lastValidStartSnapshot);
								// A good estimate makes this end snapshot the fallback base for
								// the next task on the same dataset.
								lastValidStartSnapshot = task.getEndSnapshot();
							}
						} finally {
							sender.dispose();
							sender = null;
						}
						break;
					} catch (ReplicationException re) {

						logger.error("Failed in ZFSSend getEstimatedSize replication exception.", re);
						throw re;
					} catch (ZFSException ze) {
						logger.error("ZFS Error in getEstimatedSize.", ze);
						// A missing dataset (EZFS_NOENT) marks the task completed and leaves the
						// loop. Any other ZFS error repeats the estimate for this task, up to maxRetry times.
						if (ze.getCode() == ErrorCode.EZFS_NOENT) {
							// for datasets missing closing
							task.setCompleted(true);
						} else if (++retries < maxRetry) {
							continue; // retry the estimate for this task
						} else {
							throw new ReplicationException(ReplicationException.ReplicationErrorCode.ZFS_ERROR, ze);
						}
					} catch (Exception e) {
						logger.error("Error in getEstimatedSize.", e);
						if (++retries < maxRetry) {
							continue; // retry the estimate for this task
						}
						throw new ReplicationException(ReplicationException.ReplicationErrorCode.UNKNOWN, e);
					}
					break; // break from for(";;)
				}
				
				if (task.isCompleted()) {
					logger.trace("Skipped Estimate for completed task, end snapshot:{}, startsnapshot:{}", snapname, task.getStartSnapshot());
					continue; //go on with the next task
				}
				logger.debug("ZFS send returned estimated size:{} for dataset:{}", changed_datasize, snapname);
				// Block size is read once per dataset and cached. The task size adds 1024 bytes
				// per block plus 4096, e.g. 1,048,576 changed bytes at a 131,072 block size give
				// 1,048,576 + 8 × 1024 + 4096 = 1,060,864.
				long blocksize = 0;
				if(!blocksizeMap.containsKey(task.getSrcDataSet())) {
				 //get the datasets block size
				 blocksize = getBlockSize(task.getSrcDataSet());
				 //put it in map
				 blocksizeMap.put(task.getSrcDataSet(), blocksize);
				}
				else
					blocksize = blocksizeMap.get(task.getSrcDataSet());

				// Calculate the header increase
				long taskSize = changed_datasize
						+ (changed_datasize / blocksize) * average_send_recv_header_size + property_overhead;

				logger.trace("Last sent data size:{} for dataset:{}", task.getLastSentData(), snapname);
				previousSentSize += task.getLastSentData();
				logger.trace("Total task estimated size:{} for dataset:{}", taskSize, snapname);
				task.setEstimatedSize(taskSize);
				totalSize += taskSize;
			}
		}

		logger.debug("All Tasks Estimated totalSize:{} and previously sentSize:{} for project:{}", totalSize,
				previousSentSize, process.getConfig().getProjectName());
		ReplicationStatus status = process.getStatus();
		status.setTotalEstimatedSize(totalSize);
		// Added to whatever the status already counts as sent.
		status.addDataSent(previousSentSize);
	}

	/**
	 * Reads recordsize for a filesystem or volblocksize for a volume as a number. An unknown type,
	 * an empty value or any error returns 0.
	 */
	protected long getBlockSize(String dataset) {

		long blockSize = 0;
		try (ZFSObject zfsObject = libzfs.open(dataset)) {
			logger.debug("Get block Size for dataset={}.", dataset);
			String type = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
			if (type != null && "filesystem".equals(type)) {
				String recordSize = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_RECORDSIZE);

				if (recordSize != null && !recordSize.isEmpty()) {
					blockSize = Long.parseLong(recordSize);
				}
			} else if (type != null && "volume".equals(type)) {
				String volblocksize = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_VOLBLOCKSIZE);

				if (volblocksize != null && !volblocksize.isEmpty()) {
					blockSize = Long.parseLong(volblocksize);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to get block Size for dataset={} error:{}.", dataset, e);
		}
		
		logger.trace("blockSize={} for dataset={}", blockSize, dataset);
		return blockSize;
	}

	/**
	 * For each of the datasets in the replication task list find its
	 * sending/receive checkpoint if any
	 */
	public void setTaskReceiveCheckPoint(ReplicationProcess process) {
		// Stores on the first unfinished task for which the target reports a receive checkpoint,
		// then stops. Tasks with none are passed over, and lookup errors are logged and the search
		// goes on. MIGRATE and SYNC_REPLICATION configs ask the target in migration mode.
		ReplicationConfig config = process.getConfig();
		
		boolean isMigration = false;
		if (config.getScopeOption() == ReplicationConfig.ScopeOption.MIGRATE
				|| config.getScopeOption() == ReplicationConfig.ScopeOption.SYNC_REPLICATION) {
			isMigration = true;
		}

		// Go through each of tasks, and find the receive check point. Stop at
		// the first task for which a receive check point is found
		List<TaskEntry> taskEntryList = process.getTaskEntryList();
		for (TaskEntry taskEntry : taskEntryList) {
			ReplicationTask task = taskEntry.getTask();
			// skip completed tasks
			if (task.isCompleted())
				continue;
			String snapshotpath = task.getDstDataSet() + "@" + task.getEndSnapshot();
			try {
				IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
				// fetch the receive check point
				String receiveCheckPoint = targetService.getReceiveCheckPoint(task.getDstDataSet(), task.getEndSnapshot(), isMigration);
				logger.debug("snapshot:{} receive checkpoint:{}", snapshotpath, receiveCheckPoint);
				if (StringUtil.isEmpty(receiveCheckPoint))
					continue;
				// set the receive check point for the current task
				task.setReceiveCheckPoint(receiveCheckPoint);

			} catch (Exception e) {
				String errmsg = "Error getting the receive checkpoint for snapshot:" + snapshotpath + " target:"
						+ config.getRemoteHost() + "'. Error: " + e.getMessage();
				logger.warn(errmsg);
				continue;
			}
			// break if no errors
			break;
		}
	}

	/**
	 * Builds the target's view of a task: a BeanUtils copy with source and destination datasets
	 * swapped and the host set to this array's management address. E.g. tank/p/s1 to rp/p/s1
	 * becomes rp/p/s1 to tank/p/s1.
	 */
	protected ReplicationTask reverseReplicationTask(ReplicationTask task) {
		// Prepared swapped replication data;
		ReplicationTask targetTask = new ReplicationTask();

		// Copy the properties from source tasks
		BeanUtils.copyProperties(task, targetTask);
		// swap the dataset names
		targetTask.setDstHostName(clusterService.getArrayManagementAddress());
		targetTask.setSrcDataSet(task.getDstDataSet());
		targetTask.setDstDataSet(task.getSrcDataSet());
		return targetTask;
	}

	/**
	 * Looks at the config's last history row: if it ended PAUSED or ERROR its replicated bytes are
	 * returned, otherwise 0, and 0 when there is no history.
	 */
	protected long getReplicatedDataSize(String poolName, long configId) {

		List<ReplicationHistory> historyList = getJdbcReplicationHistoryDaoInstance(poolName).getReplicationHistory(configId);
		// Pick the last entry of the history list.
		if (historyList != null && !historyList.isEmpty()) {
			ReplicationHistory history = historyList.get(historyList.size() - 1);
			// If previous job has not completed well or is paused, just add to estimated size that data already sent
			if (history.getStatus().equalsIgnoreCase(ReplicationStatus.State.PAUSED.toString())
					|| history.getStatus().equalsIgnoreCase(ReplicationStatus.State.ERROR.toString())) {
				logger.trace("Add to Estimated size that data already sent:{} for project:{}", history.getReplicatedData(), history.getProjectname());
				return history.getReplicatedData();
			} else {
				return 0;
			}
		}

		return 0;
	}

	private JdbcSnapshotScheduleDao getJdbcSnapshotScheduleDaoInstance(String poolName) {

		PoolResource poolResource = poolResourceService.getPoolResource(poolName);
		
		JdbcSnapshotScheduleDao jdbcSnapshotScheduleDao = poolResource
				.getDao(JdbcSnapshotScheduleDao.class);
		return jdbcSnapshotScheduleDao;
	}
	
	/**
	 * False until afterPropertiesSet finishes.
	 */
	public boolean isServiceReady() {
		return serviceReady;
	}

	/**
	 * Register the replication key to indicate replication is active for the
	 * given replication configuration Throws exception if there is already an
	 * instance of replication running for the same configuration
	 * 
	 * @param config
	 * @param process
	 */
	public void insertIntoReplicationCache(ReplicationConfig config, ReplicationProcess process) {
		// Same check-and-reserve as startReplication. The key is also cleared from the inactive
		// map, so status reads show the new run.
		String compositeKey = getCompositeKey(config.getPoolName(), config.getId());
		synchronized (this) {
			ReplicationProcess existProcess = activeReplicationGroup.get(compositeKey);
			if (existProcess != null) {
				throw new ReplicationException(ReplicationException.ReplicationErrorCode.REPLICATION_RUNNING,
						"Replication is already started.");
			}
			activeReplicationGroup.put(compositeKey, process);
			inactiveReplicationGroup.remove(compositeKey);
		}
	}

	/**
	 * Removes the key from the replication cache.
	 * 
	 * @param config
	 */
	public void removeFromReplicationCache(ReplicationConfig config) {

		// Removes only the active entry, without the service lock and without an inactive status,
		// so a later status read gets a new status object.
		String compositeKey = getCompositeKey(config.getPoolName(), config.getId());
		activeReplicationGroup.remove(compositeKey);
	}

	public void abortOldReplicationRecvProcess(ReplicationConfig config, ReplicationTask task) {
		// The task is passed to the target as given, not reversed.
		IReplicationTargetService targetService = getReplicationTargetService(config.getPeerGuid(), config.getRemoteHost());
		targetService.abortOldReplicationRecvProcess(task);
	}

}
