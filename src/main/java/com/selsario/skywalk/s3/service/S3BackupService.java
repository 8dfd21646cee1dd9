/*
 * Backs projects up to S3 and restores them, running each job on a pooled worker thread.
 * startBackup registers an S3BackupProcess in activeBackups under that map's lock. runBackup then
 * builds or reloads per-dataset tasks (createTasks), sends each one (sendTask) and merges the
 * outcome into the stored config (recordRun). Restores follow a similar path: startS3Restore
 * builds an oldest-first snapshot chain and saves the process and its tasks, then runRestore feeds
 * each task to receiveTask. For a running job, pause, abort and abandon only set an interrupt on
 * the process; the worker's catch block reads it to choose the final state and whether saved tasks
 * are kept.
 */
package com.selsario.skywalk.s3.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.network.proxyconfig.dto.ProxyConfig;
import com.selsario.skywalk.network.proxyconfig.service.ProxyConfigService;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.s3.dao.JdbcS3BackupConfigDao;
import com.selsario.skywalk.s3.dao.JdbcS3BackupHistoryDao;
import com.selsario.skywalk.s3.dao.JdbcS3BackupTaskDao;
import com.selsario.skywalk.s3.dao.JdbcS3RestoreProcessDao;
import com.selsario.skywalk.s3.dao.JdbcS3RestoreTaskDao;
import com.selsario.skywalk.s3.dao.S3BackupConfigS3Dao;
import com.selsario.skywalk.s3.dao.S3DatasetMetadataS3Dao;
import com.selsario.skywalk.s3.dao.S3SnapshotS3Dao;
import com.selsario.skywalk.s3.dao.S3TargetDao;
import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.dto.S3BackupHistory;
import com.selsario.skywalk.s3.dto.S3BackupHistorySummary;
import com.selsario.skywalk.s3.dto.S3BackupProcess;
import com.selsario.skywalk.s3.dto.S3BackupProcess.S3BackupProcessState;
import com.selsario.skywalk.s3.dto.S3BackupTask;
import com.selsario.skywalk.s3.dto.S3DatasetMetadata;
import com.selsario.skywalk.s3.dto.S3Process.S3ProcessInterrupt;
import com.selsario.skywalk.s3.dto.S3RestoreProcess;
import com.selsario.skywalk.s3.dto.S3RestoreProcess.S3RestoreProcessState;
import com.selsario.skywalk.s3.dto.S3RestoreRequest;
import com.selsario.skywalk.s3.dto.S3RestoreTask;
import com.selsario.skywalk.s3.dto.S3Snapshot;
import com.selsario.skywalk.s3.dto.S3Target;
import com.selsario.skywalk.s3.util.S3BackupException;
import com.selsario.skywalk.s3.util.S3BackupException.S3BackupErrorCode;
import com.selsario.skywalk.s3.util.S3BucketFacade;
import com.selsario.skywalk.s3.util.S3RetryableException;
import com.selsario.skywalk.s3.util.S3RetryableException.S3RetryableErrorCode;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.scheduler.TaskScheduler2;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSReceive;
import org.jvnet.solaris.libzfs.ZFSSend;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Backs projects up to S3 buckets and restores them. A backup takes a recursive snapshot of the
 * project, sends every dataset in scope (in full, or from the previous backup snapshot) as a zfs
 * send stream cut into chunk objects of multipart uploads, and records each uploaded snapshot in
 * the bucket. Configs, tasks, history and restore processes live in the pool's own database;
 * targets are shared. Progress of a run is kept in its task rows, so a paused or abandoned run
 * resumes where its last uploaded part ended.
 */
@Service("s3BackupService")
@RemotingDestination
public class S3BackupService extends BaseZFSService implements IS3BackupService {

	/** Worker types of the full and incremental schedules (keys of TaskScheduler2's worker map). */
	public static final String FULL_BACKUP_WORKER = "S3FullBackup";
	public static final String INCREMENTAL_BACKUP_WORKER = "S3IncrementalBackup";

	/**
	 * Backup snapshots are named with this prefix followed by System.currentTimeMillis() at the
	 * moment createTasks runs, so each run gets a new name.
	 */
	private static final String SNAPSHOT_PREFIX = "s3backup-";
	/**
	 * Multipart part size: 8 × 1024 × 1024 = 8,388,608 bytes. It is stored on every task and
	 * snapshot record, so a resume or restore uses the size the data was written with.
	 */
	private static final int PART_SIZE = 8 * 1024 * 1024;
	/**
	 * One chunk object holds 1024 parts: 1024 × 8,388,608 = 8,589,934,592 bytes. The 1024L keeps
	 * the product in long arithmetic, because it exceeds Integer.MAX_VALUE.
	 */
	private static final long CHUNK_SIZE = 1024L * PART_SIZE;
	/**
	 * 86,400,000 ms. It turns a day count into a cutoff time, in long arithmetic so large day
	 * counts do not wrap.
	 */
	private static final long MILLIS_PER_DAY = 24L * 3600 * 1000;

	@Autowired
	private PoolResourceService poolResourceService;
	@Autowired
	private S3ConsistencyService s3ConsistencyService;
	@Autowired
	private S3TargetDao s3TargetDao;
	@Autowired
	private TaskScheduler2 scheduler;
	@Autowired
	private ProxyConfigService proxyConfigService;
	@Autowired
	private AuthenticationService authService;

	/**
	 * Runs keyed by config guid, guarded by synchronizing on the map itself. startBackup adds
	 * entries and the end of runBackup removes them; getActiveBackup ignores an entry whose
	 * process is not in an active state.
	 */
	private final Map<String, S3BackupProcess> activeBackups = new HashMap<>();
	/**
	 * Restores keyed by process guid, guarded by synchronizing on the map. Unlike a backup, a
	 * paused restore stays here after its thread ends, so pause, abort and resume can still find
	 * it without reading the database.
	 */
	private final Map<String, S3RestoreProcess> activeRestores = new HashMap<>();
	/**
	 * A cached pool, so each backup and restore gets its own thread and runs do not queue behind
	 * each other.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new SelsarioThreadFactory("S3Backup"));

	// ---------------------------------------------------------------- targets

	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public S3Target addS3Target(S3Target target) {
		// A guid supplied by the caller is kept; only a null one is replaced by a random UUID.
		if (target.getGuid() == null) {
			target.setGuid(UUID.randomUUID().toString());
		}
		return s3TargetDao.insert(target);
	}

	@Override
	@RemotingInclude
	@Secured("method#data#read")
	public List<S3Target> listS3Targets() {
		return s3TargetDao.loadAll();
	}

	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public void removeS3Target(S3Target target) {
		// The row is loaded by guid before it is deleted, so only the guid of the passed target
		// matters.
		s3TargetDao.delete(s3TargetDao.getTargetByGuid(target.getGuid()));
	}

	/** The snapshots of the config's project in its target's bucket, by dataset guid: what a restore starts from. */
	@Override
	@RemotingInclude
	@Secured("method#data#read")
	public Map<String, List<S3Snapshot>> listS3Snapshots(S3BackupConfig config) throws Exception {
		return new S3SnapshotS3Dao(getBucketFacade(config)).getProjectSnapshotMap(config.getProjectGuid());
	}

	// ---------------------------------------------------------------- configs

	@Override
	@RemotingInclude
	@Secured("method#data#read")
	public List<S3BackupConfig> listS3BackupConfigsForProject(Project project) {
		// Configs are found in the project's pool database by the project's ZFS dataset name.
		// populate then attaches schedules and any live run status.
		List<S3BackupConfig> configs = configDao(project.getPoolName()).getConfigByProjectPath(project.getZfsDataSetName());
		configs.forEach(this::populate);
		return configs;
	}

	@Override
	@RemotingInclude
	@Secured("method#data#read")
	public List<S3BackupConfig> getAllS3BackupConfigs() {
		List<S3BackupConfig> configs = new ArrayList<>();
		for (PoolResource pr : poolResourceService.getPoolResourceList(true)) {
			// Pools in their cooling-off period are skipped, and their configs are left out of the
			// result.
			if (pr.isCoolingOffPeriod()) {
				continue;
			}
			for (S3BackupConfig config : pr.getDao(JdbcS3BackupConfigDao.class).loadAll()) {
				configs.add(populate(config));
			}
		}
		return configs;
	}

	/**
	 * Null when the pool holds no config with this guid.
	 */
	public S3BackupConfig getConfigByGuid(String guid, String poolName) {
		S3BackupConfig config = configDao(poolName).getConfigByGuid(guid);
		return config == null ? null : populate(config);
	}

	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public S3BackupConfig createS3BackupConfig(S3BackupConfig config) {
		String projectPath = config.getProjectPath();
		// The project must exist. Its handle is disposed in the finally block even when reading
		// the guid throws.
		ZFSObject project = libzfs.open(projectPath);
		if (project == null) {
			throw new ZebiException("Project " + projectPath + " does not exist.");
		}
		try {
			// The project guid comes from datasetGuid: the GUID user property, or the ZFS guid
			// when that property is unset. Data keys and snapshot records in the bucket are filed
			// under it.
			config.setProjectGuid(datasetGuid(project));
		} finally {
			project.dispose();
		}
		S3Target target = s3TargetDao.getTargetByGuid(config.getTargetGuid());
		if (target == null) {
			throw new ZebiException("S3 target " + config.getTargetGuid() + " does not exist.");
		}
		// The pool is the part of the path before its first '/': "tank/proj" gives "tank". This
		// picks the database the config is stored in.
		config.setPoolName(projectPath.substring(0, projectPath.indexOf('/')));
		config.setGuid(UUID.randomUUID().toString());
		config.setTarget(target);
		// Schedules are saved before the insert, so their ids are on the config when its row is
		// written.
		saveSchedules(config);
		configDao(config.getPoolName()).insert(config);
		// The bucket copy is written last and is best-effort; a failure there is only logged, and
		// the local config stands.
		storeConfigInBucket(config);
		return populate(config);
	}

	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public void saveS3BackupConfig(S3BackupConfig config) {
		// Same order as createS3BackupConfig: schedules first, so their ids are current when the
		// row is updated.
		saveSchedules(config);
		configDao(config.getPoolName()).update(config);
		storeConfigInBucket(config);
	}

	/**
	 * With promptUserForSanity, a config whose backup is running is left alone and the returned
	 * text says so; otherwise a running backup is aborted first. Returns "success" once deleted.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public String deleteS3BackupConfig(S3BackupConfig config, boolean promptUserForSanity) throws Exception {
		// Only a process in an active state counts; a finished run left in the map is ignored.
		S3BackupProcess process = getActiveBackup(config.getGuid());
		if (process != null) {
			// The warning text is returned instead of deleting anything, so the caller must call
			// again with promptUserForSanity false.
			if (promptUserForSanity) {
				return "A backup of " + config.getProjectPath() + " is in progress. Deleting the configuration will abort it.";
			}
			// The thread is read before aborting because runBackup clears it in its finally block.
			// Joining it waits until the run has discarded its tasks and left activeBackups.
			Thread running = process.getActiveThread();
			abortS3Backup(config);
			if (running != null) {
				running.join();
			}
		}
		// The stored row, not the caller's copy, supplies the schedule ids and last snapshot name
		// to clean up. A config that is already gone still reports success.
		S3BackupConfig stored = getConfigByGuid(config.getGuid(), config.getPoolName());
		if (stored == null) {
			return "success";
		}
		// Cleanup order: both schedules, the saved tasks, the config row, the local backup
		// snapshot, then the bucket copy. Only the bucket copy may fail without stopping the
		// delete.
		deleteSchedule(stored.getFullScheduleId(), stored.getPoolName());
		deleteSchedule(stored.getIncrementalScheduleId(), stored.getPoolName());
		taskDao(stored.getPoolName()).deleteByConfigGuid(stored.getGuid());
		configDao(stored.getPoolName()).deleteByGuid(stored.getGuid());
		destroySnapshot(stored.getProjectPath(), stored.getLastSnapshotName());
		try {
			new S3BackupConfigS3Dao(getBucketFacade(stored)).delete(stored);
		} catch (Exception e) {
			logger.warn("Could not remove backup config {} from its bucket: {}", stored, e.getMessage());
		}
		return "success";
	}

	private S3BackupConfig populate(S3BackupConfig config) {
		// An id of 0 means no schedule; saveSchedule returns 0 when it removes one.
		if (config.getFullScheduleId() > 0) {
			config.setFullSchedule(scheduler.getSchedule(config.getFullScheduleId(), config.getPoolName()));
		}
		if (config.getIncrementalScheduleId() > 0) {
			config.setIncrementalSchedule(scheduler.getSchedule(config.getIncrementalScheduleId(), config.getPoolName()));
		}
		S3BackupProcess process = getActiveBackup(config.getGuid());
		// Live status is attached only while a run of this config is active.
		if (process != null) {
			config.setCurrentStatus(process.generateStatus());
		}
		return config;
	}

	/**
	 * Adds, updates or removes the full and incremental schedules so they match the config.
	 */
	private void saveSchedules(S3BackupConfig config) {
		// Each stored id is replaced by what saveSchedule returns, so a removed schedule leaves 0
		// on the config.
		config.setFullScheduleId(saveSchedule(config.getFullSchedule(), config.getFullScheduleId(), FULL_BACKUP_WORKER, config));
		config.setIncrementalScheduleId(saveSchedule(config.getIncrementalSchedule(), config.getIncrementalScheduleId(),
				INCREMENTAL_BACKUP_WORKER, config));
	}

	private long saveSchedule(Schedule s, long scheduleId, String workerType, S3BackupConfig config) {
		if (s == null) {
			deleteSchedule(scheduleId, config.getPoolName());
			return 0;
		}
		// The token carries the config guid and the worker type picks full or incremental, which
		// ties each scheduled run back to this config. A disabled config keeps its schedules, but
		// they are inactive.
		s.setToken(config.getGuid());
		s.setWorkerType(workerType);
		s.setPoolName(config.getPoolName());
		s.setActive(!config.isDisabled());
		// An id is reused only if the scheduler still holds that schedule. A stale or zero id
		// leads to a new schedule with a new id.
		if (scheduleId > 0 && scheduler.getSchedule(scheduleId, config.getPoolName()) != null) {
			s.setId(scheduleId);
			return scheduler.updateSchedule(s).getId();
		}
		return scheduler.addSchedule(s).getId();
	}

	private void deleteSchedule(long scheduleId, String poolName) {
		// Ids of 0 or below mean there is nothing to delete.
		if (scheduleId > 0) {
			scheduler.deleteSchedule(scheduleId, poolName);
		}
	}

	/**
	 * The copy in the bucket lets another array find the backups; it carries no credentials.
	 */
	private void storeConfigInBucket(S3BackupConfig config) {
		S3Target target = config.getTarget();
		try {
			// The target, with its keys, is cleared so the stored copy carries none.
			// getBucketFacade then loads the target by targetGuid, and the finally block puts it
			// back on the caller's object even after a failure.
			config.setTarget(null);
			new S3BackupConfigS3Dao(getBucketFacade(config)).insert(config);
		} catch (Exception e) {
			logger.warn("Could not store backup config {} in its bucket: {}", config, e.getMessage());
		} finally {
			config.setTarget(target);
		}
	}

	// ---------------------------------------------------------------- backup runs

	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public void startS3Backup(S3BackupConfig config, boolean fullBackup) throws Exception {
		// Calls from here always count as manual, so they run even when the config is disabled.
		startBackup(config.getGuid(), config.getPoolName(), fullBackup, true);
	}

	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public void resumeS3Backup(S3BackupConfig config) throws Exception {
		S3BackupConfig stored = getConfigByGuid(config.getGuid(), config.getPoolName());
		// Only a config that an interrupted run marked as paused can be resumed.
		if (stored == null || !stored.isPaused()) {
			throw new ZebiException("No paused backup for " + config.getProjectPath() + ".");
		}
		// The stored full and manual flags of the paused run are reused; startBackup then finds
		// the saved tasks and continues them.
		startBackup(stored.getGuid(), stored.getPoolName(), stored.isLastBackupFull(), stored.isLastBackupManual());
	}

	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public void pauseS3Backup(S3BackupConfig config) {
		S3BackupProcess process = getActiveBackup(config.getGuid());
		// Pausing only signals a running process; runBackup's catch block sets PAUSED and keeps
		// the tasks. With no active run, this does nothing.
		if (process != null) {
			process.interrupt(S3ProcessInterrupt.PAUSE);
		}
	}

	/**
	 * Stops a running backup, or drops the saved progress of a paused one.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public void abortS3Backup(S3BackupConfig config) {
		S3BackupProcess process = getActiveBackup(config.getGuid());
		if (process != null) {
			// A running backup is only signalled; its worker discards the tasks and snapshot
			// itself.
			process.interrupt(S3ProcessInterrupt.ABORT);
			return;
		}
		S3BackupConfig stored = getConfigByGuid(config.getGuid(), config.getPoolName());
		// Without a running process, a paused run's tasks and snapshot are dropped here and its
		// paused flag is cleared.
		if (stored != null && stored.isPaused()) {
			discardTasks(stored);
			stored.setPaused(false);
			configDao(stored.getPoolName()).update(stored);
		}
	}

	/**
	 * Starts a run on its own thread. A paused run of the config is resumed from its saved tasks;
	 * an incremental run without an earlier backup snapshot sends everything.
	 *
	 * @throws S3RetryableException when a run of this config is already going on
	 */
	public void startBackup(String configGuid, String poolName, boolean fullBackup, boolean manualBackup) throws Exception {
		// The config is reloaded from the pool database by guid, so callers only need to pass the
		// guid and pool name.
		S3BackupConfig config = getConfigByGuid(configGuid, poolName);
		if (config == null) {
			throw new ZebiException("Backup configuration " + configGuid + " does not exist on pool " + poolName + ".");
		}
		// A disabled config runs only when started manually; any other start returns quietly.
		if (config.isDisabled() && !manualBackup) {
			return;
		}
		S3BackupProcess process;
		// The check and the put happen under one lock, so two starts of the same config cannot
		// both register a process.
		synchronized (activeBackups) {
			if (getActiveBackup(configGuid) != null) {
				throw new S3RetryableException(S3RetryableErrorCode.BACKUP_IN_PROGRESS,
						"A backup of " + config.getProjectPath() + " is already in progress.");
			}
			// Getting the bucket facade here means a missing target fails the start call itself,
			// before any thread is used.
			process = new S3BackupProcess(config, getBucketFacade(config));
			process.setState(S3BackupProcessState.READY);
			// A full send is forced when no earlier backup snapshot is recorded. runBackup
			// overrides this when saved tasks exist.
			process.setFullBackup(fullBackup || config.getLastSnapshotName() == null);
			process.setManualBackup(manualBackup);
			activeBackups.put(configGuid, process);
		}
		// The caller returns at once; the results reach the stored config through recordRun.
		executor.execute(() -> runBackup(process));
	}

	private S3BackupProcess getActiveBackup(String configGuid) {
		synchronized (activeBackups) {
			S3BackupProcess process = activeBackups.get(configGuid);
			return process != null && process.isActiveState() ? process : null;
		}
	}

	private void runBackup(S3BackupProcess process) {
		// The worker thread gets the system role before any secured or database call.
		authService.grantSystemRole();
		// Published so deleteS3BackupConfig can join this thread; the finally block clears it.
		process.setActiveThread(Thread.currentThread());
		S3BackupConfig config = process.getConfig();
		String poolName = config.getPoolName();
		S3BackupHistory history = new S3BackupHistory();
		history.setConfigId(config.getGuid());
		history.setStartTime(System.currentTimeMillis());
		history.setFullBackup(process.isFullBackup());
		history.setManual(process.isManualBackup());
		// The history row is inserted with START status first. If that insert fails, its id stays
		// null and the finally block skips updating it.
		history.setStatus(S3BackupProcessState.START.toString());
		String newSnapshot = null;
		try {
			process.setState(S3BackupProcessState.START);
			historyDao(poolName).insert(history);
			List<S3BackupTask> tasks = taskDao(poolName).getTasksByConfigGuid(config.getGuid());
			// No saved tasks means a fresh run. It takes the snapshot and persists its tasks
			// before sending anything.
			if (tasks.isEmpty()) {
				tasks = createTasks(process);
				taskDao(poolName).updateAllTasksForConfigGuid(tasks);
			} else {
				// Saved tasks mean a paused or abandoned run, and they are reused as they are.
				// Whether the run is full then follows from the first task having no start
				// snapshot, not from the caller's flag.
				process.setState(S3BackupProcessState.RESTARTING);
				process.setFullBackup(tasks.get(0).getStartSnapshot() == null);
			}
			// Every task of a run shares one end snapshot, the recursive snapshot taken in
			// createTasks.
			newSnapshot = tasks.get(0).getEndSnapshot();
			process.setTasks(tasks);
			long previouslySent = 0;
			long estimated = 0;
			// Example: a finished task estimated at 100 MB adds 100 MB to previouslySent and
			// nothing to estimated. An unfinished 100 MB task with 30 MB already sent adds 30 MB
			// and 70 MB. Math.max keeps an estimate that undershot from going negative.
			for (S3BackupTask task : tasks) {
				long done = task.isCompleted() ? task.getEstimatedBytes() : task.getResumptionSentBytes();
				previouslySent += done;
				estimated += Math.max(0, task.getEstimatedBytes() - done);
			}
			process.setPreviouslySent(previouslySent);
			process.setEstimatedSize(estimated);
			process.setState(S3BackupProcessState.SENDING);
			process.beginSending();
			// Tasks run in their stored order; on a resume, completed tasks are skipped.
			for (S3BackupTask task : tasks) {
				if (!task.isCompleted()) {
					process.setCurrentTask(task);
					sendTask(process, task);
				}
			}
			process.setState(S3BackupProcessState.COMPLETING);
			// The previous backup snapshot is destroyed only after every task has sent, because
			// until then it is the base the incrementals are built from. It is kept if it is the
			// snapshot just sent.
			if (config.getLastSnapshotName() != null && !config.getLastSnapshotName().equals(newSnapshot)) {
				destroySnapshot(config.getProjectPath(), config.getLastSnapshotName());
			}
			// Deleting the tasks makes the next run start fresh instead of resuming.
			taskDao(poolName).deleteByConfigGuid(config.getGuid());
			// These changes are made on the in-memory config; recordRun writes them in the finally
			// block.
			config.setLastSnapshotName(newSnapshot);
			config.setLastBackupTimestamp(System.currentTimeMillis());
			config.setLastFailed(false);
			config.setErrorMessage(null);
			config.setPaused(false);
			process.setState(S3BackupProcessState.COMPLETED);
		} catch (Throwable t) {
			// The interrupt set by pause, abort or abandon decides how a thrown error is treated;
			// with no interrupt, it is a failure.
			S3ProcessInterrupt interrupt = process.getInterrupt();
			if (interrupt == S3ProcessInterrupt.PAUSE) {
				process.setState(S3BackupProcessState.PAUSED);
				// PAUSED keeps the tasks and the new snapshot, so resumeS3Backup can continue
				// after the last uploaded part.
				config.setPaused(true);
			} else if (interrupt == S3ProcessInterrupt.ABANDON) {
				// the pool is going away; the saved tasks resume the run once it is back
				process.setState(S3BackupProcessState.ABANDONED);
				config.setPaused(true);
			} else {
				logger.error("S3 backup of {} failed: ", config.getProjectPath(), t);
				// Abort and failure both discard the run's tasks and snapshot. Only a failure is
				// recorded as lastFailed, together with its message.
				process.setState(interrupt == S3ProcessInterrupt.ABORT ? S3BackupProcessState.ABORTED : S3BackupProcessState.FAILED);
				config.setPaused(false);
				if (interrupt != S3ProcessInterrupt.ABORT) {
					config.setLastFailed(true);
					config.setErrorMessage(t.getMessage());
				}
				try {
					discardTasks(config);
				} catch (Exception e) {
					logger.error("Could not clean up the failed backup of {}: ", config.getProjectPath(), e);
				}
			}
		} finally {
			// Clears any pending interrupt flag on this pooled thread, so it does not disturb the
			// writes below or the thread's next job.
			Thread.interrupted();
			process.setEndTimestamp(new Date());
			process.calculatePercentageComplete();
			// Stored so that resumeS3Backup restarts a paused run with the same full and manual
			// flags.
			config.setLastBackupFull(process.isFullBackup());
			config.setLastBackupManual(process.isManualBackup());
			// An abandoned run writes nothing, since its pool is going away. Every other outcome
			// finishes the history row and saves the config's outcome.
			if (process.getState() != S3BackupProcessState.ABANDONED && history.getId() != null) {
				history.setStatus(process.getState().toString());
				history.setEndTime(System.currentTimeMillis());
				history.setSentData(process.getDataSent());
				history.setBandwidth(process.generateStatus().getAvgBytesPerSecond());
				history.setNumberOfSubProjects(process.getTasks() == null ? 0 : process.getTasks().size());
				history.setPercentComplete(process.getPercentComplete());
				try {
					historyDao(poolName).update(history);
					// recordRun merges the outcome into the stored row rather than saving this
					// copy of the config.
					recordRun(config);
				} catch (Exception e) {
					logger.error("Could not record the backup run of {}: ", config.getProjectPath(), e);
				}
			}
			process.setActiveThread(null);
			// Removed last, so getActiveBackup reports the run until all of its writes are done.
			synchronized (activeBackups) {
				activeBackups.remove(config.getGuid());
			}
		}
	}

	/**
	 * Saves the outcome of a run on the stored config, keeping edits made while it ran.
	 */
	private void recordRun(S3BackupConfig config) {
		JdbcS3BackupConfigDao dao = configDao(config.getPoolName());
		// Only the run's outcome fields are copied onto a freshly loaded row, so schedule or scope
		// edits saved during the run are not overwritten. A config deleted in the meantime gets no
		// update.
		S3BackupConfig stored = dao.getConfigByGuid(config.getGuid());
		if (stored == null) {
			return;
		}
		stored.setLastSnapshotName(config.getLastSnapshotName());
		stored.setLastBackupTimestamp(config.getLastBackupTimestamp());
		stored.setLastFailed(config.isLastFailed());
		stored.setErrorMessage(config.getErrorMessage());
		stored.setPaused(config.isPaused());
		stored.setLastBackupFull(config.isLastBackupFull());
		stored.setLastBackupManual(config.isLastBackupManual());
		dao.update(stored);
	}

	/**
	 * Takes the recursive backup snapshot and builds one task per dataset in the config's scope,
	 * the project first.
	 */
	private List<S3BackupTask> createTasks(S3BackupProcess process) throws Exception {
		S3BackupConfig config = process.getConfig();
		String snapshotName = SNAPSHOT_PREFIX + System.currentTimeMillis();
		// A full run has no start snapshot; an incremental run starts from the config's last
		// backup snapshot.
		String lastSnapshot = process.isFullBackup() ? null : config.getLastSnapshotName();
		List<S3BackupTask> tasks = new ArrayList<>();
		ZFSObject project = libzfs.open(config.getProjectPath());
		if (project == null) {
			throw new S3BackupException(S3BackupErrorCode.BACKUP_FAILED, "Project " + config.getProjectPath() + " does not exist.");
		}
		List<ZFSObject> datasets = new ArrayList<>();
		try {
			// The snapshot is recursive, so every descendant gets the same name at the same
			// moment. The returned handle is not needed and is disposed at once.
			project.createSnapshot(snapshotName, true).dispose();
			datasets.add(project);
			// The project comes first and is always included; its descendants are then filtered by
			// inScope.
			datasets.addAll(project.descendantsWithoutSnap(ZFSObject.class));
			int order = 0;
			for (ZFSObject ds : datasets) {
				String path = ds.getName();
				if (ds != project && !inScope(config, path)) {
					continue;
				}
				S3BackupTask task = new S3BackupTask();
				task.setConfigGuid(config.getGuid());
				task.setProjectGuid(config.getProjectGuid());
				task.setDatasetPath(path);
				// The project uses the guid stored on the config, so its data key matches the guid
				// recorded when the config was created.
				task.setDatasetGuid(ds == project ? config.getProjectGuid() : datasetGuid(ds));
				task.setEndSnapshot(snapshotName);
				// The end snapshot's ZFS guid names the data key of this send, and a later
				// incremental points back to it.
				task.setEndSnapshotGuid(getSnapshotGuid(path, snapshotName));
				// Each dataset decides on its own. A dataset created after the last backup has no
				// start snapshot and is sent in full, even in an incremental run.
				if (lastSnapshot != null && libzfs.exists(path + "@" + lastSnapshot)) {
					task.setStartSnapshot(lastSnapshot);
					task.setStartSnapshotGuid(getSnapshotGuid(path, lastSnapshot));
				}
				task.setCompress(config.isCompress());
				task.setExecOrder(order++);
				task.setChunkSize(CHUNK_SIZE);
				task.setPartSize(PART_SIZE);
				// Part 1 marks a send that has not uploaded anything yet.
				task.setResumeablePart(1);
				task.setAutoSnapshot(true);
				task.setProjectUploadSnapshot(ds == project);
				long estimate = new ZFSSend().getEstimatedSize(path, task.getStartSnapshot(), snapshotName,
						false, false, false, false, false, null, config.isCompress());
				// A negative estimate is stored as 0.
				task.setEstimatedBytes(Math.max(0, estimate));
				tasks.add(task);
			}
		} finally {
			// Descendant handles are disposed here; the project handle is disposed once, after
			// them.
			for (ZFSObject ds : datasets) {
				if (ds != project) {
					ds.dispose();
				}
			}
			project.dispose();
		}
		return tasks;
	}

	private boolean inScope(S3BackupConfig config, String path) {
		// With no scope option, or one not handled below, every descendant is backed up.
		if (config.getScopeOption() == null) {
			return true;
		}
		switch (config.getScopeOption()) {
		case INCLUDE:
			return matches(config.getIncludeDatasetList(), path);
		case EXCLUDE:
			return !matches(config.getExcludeDatasetList(), path);
		default:
			return true;
		}
	}

	private boolean matches(List<String> datasets, String path) {
		if (datasets != null) {
			for (String ds : datasets) {
				// An entry matches the exact path or any path ending in '/' plus the entry: "data"
				// matches "tank/proj/data" and "tank/proj/a/data" but not "tank/proj/mydata". A
				// null list matches nothing, so INCLUDE then keeps only the project and EXCLUDE
				// drops nothing.
				if (path.equals(ds) || path.endsWith("/" + ds)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends one dataset: a zfs send stream uploaded as chunk objects, resumed from the task's last
	 * uploaded part; then the snapshot record that a restore reads.
	 */
	private void sendTask(S3BackupProcess process, S3BackupTask task) throws Exception {
		S3BackupConfig config = process.getConfig();
		JdbcS3BackupTaskDao dao = taskDao(config.getPoolName());
		// The data key is data/<project guid>/<dataset guid>/<end snapshot guid>; receiveTask
		// builds the same key to read the data back.
		String key = dataKey(task.getProjectGuid(), task.getDatasetGuid(), task.getEndSnapshotGuid());
		ZFSSend sender = new ZFSSend();
		try {
			// A null start snapshot gives a full stream; otherwise the stream is incremental from
			// the start snapshot to the end snapshot.
			FileChannel chan = sender.createSendChannel(task.getDatasetPath(), task.getStartSnapshot(), task.getEndSnapshot(),
					false, false, false, false, false, null, task.isCompress());
			// Byte counting restarts from the resume point saved with the task.
			task.setSentBytes(task.getResumptionSentBytes());
			// each call reports one more uploaded part and the resume token after it
			process.getS3BucketFacade().uploadWithPool(chan, key, task.getPartSize(), task.getChunkSize(),
					task.getResumeablePart(), task.getChunkNumber(), task.getResumeUploadId(),
					(partSize, chunkId, partId, uploadId) -> {
						// Each callback saves the chunk number, next part, upload id and byte
						// count to the task row, so an interrupted send can continue from the last
						// part that reached the bucket.
						task.setChunkNumber((int) chunkId);
						task.setResumeablePart(partId);
						task.setResumeUploadId(uploadId);
						task.setSentBytes(task.getSentBytes() + partSize);
						process.addDataSent(partSize);
						dao.update(task);
					});
			// waitFor runs after the upload has drained the channel. A non-zero exit code fails
			// the task even if every part was uploaded.
			sender.waitFor();
			if (sender.getReturnCode() != 0) {
				throw new S3BackupException(S3BackupErrorCode.BACKUP_FAILED, "zfs send of " + task.getDatasetPath()
						+ " failed: " + sender.getErrorDescription());
			}
			// a chunk left unfinished by the stream's end still counts
			int numChunks = task.getResumeablePart() == 1 ? task.getChunkNumber() : task.getChunkNumber() + 1;
			// Example: with chunk number 2 and next part 1, numChunks is 2; with next part 7, it
			// is 3. Math.max makes a stream that produced no parts count as one chunk.
			writeSnapshotRecord(process, task, Math.max(1, numChunks));
			// The task is marked completed only after its snapshot record is written, so a run
			// stopped in between sends the task again on resume.
			task.setCompleted(true);
			dao.update(task);
		} finally {
			sender.dispose();
		}
	}

	/**
	 * The snapshot record carries what a restore needs: the chunk and part sizes, the chunk count,
	 * compression, and the guid of the snapshot it is incremental from, which getSnapshotChain
	 * follows. The dataset metadata record is written alongside it on each call.
	 */
	private void writeSnapshotRecord(S3BackupProcess process, S3BackupTask task, int numChunks) throws Exception {
		S3BackupConfig config = process.getConfig();
		S3BucketFacade sbf = process.getS3BucketFacade();
		S3Snapshot snap = new S3Snapshot();
		snap.setSnapshotName(task.getEndSnapshot());
		snap.setSnapshotGuid(task.getEndSnapshotGuid());
		snap.setConfigGuid(config.getGuid());
		snap.setDatasetPath(task.getDatasetPath());
		snap.setDatasetGuid(task.getDatasetGuid());
		snap.setProjectGuid(task.getProjectGuid());
		snap.setCreationTimestamp(System.currentTimeMillis());
		snap.setUploadedSizeBytes(task.getSentBytes());
		snap.setCreateTxg(getSnapshotTxg(task.getDatasetPath(), task.getEndSnapshot()));
		snap.setIncremental(task.getStartSnapshot() != null);
		snap.setIncrementalStartingGuid(task.getStartSnapshotGuid());
		snap.setNumChunks(numChunks);
		snap.setChunkSize(task.getChunkSize());
		snap.setPartSize(task.getPartSize());
		snap.setCompress(task.isCompress());
		snap.setTargetGuid(config.getTargetGuid());
		snap.setArrayName(config.getArrayName());
		new S3SnapshotS3Dao(sbf).insert(snap);

		S3DatasetMetadata meta = new S3DatasetMetadata();
		meta.setDatasetPath(task.getDatasetPath());
		meta.setDatasetGuid(task.getDatasetGuid());
		meta.setProjectGuid(task.getProjectGuid());
		meta.setConfigGuid(config.getGuid());
		meta.setPoolName(config.getPoolName());
		meta.setArrayName(config.getArrayName());
		meta.setArrayGuid(config.getArrayGuid());
		meta.setProject(task.isProjectUploadSnapshot());
		new S3DatasetMetadataS3Dao(sbf).insert(meta);
	}

	/**
	 * Drops the saved tasks of a run and the snapshot it took.
	 */
	private void discardTasks(S3BackupConfig config) {
		List<S3BackupTask> tasks = taskDao(config.getPoolName()).getTasksByConfigGuid(config.getGuid());
		// The run's snapshot is destroyed unless it is the config's last backup snapshot, which
		// the next incremental still needs.
		if (!tasks.isEmpty() && !tasks.get(0).getEndSnapshot().equals(config.getLastSnapshotName())) {
			destroySnapshot(config.getProjectPath(), tasks.get(0).getEndSnapshot());
		}
		taskDao(config.getPoolName()).deleteByConfigGuid(config.getGuid());
	}

	/**
	 * True while a backup run uses this snapshot ("dataset@name", or the bare name).
	 */
	public boolean checkForHoldOnSnapshot(String snapshotName) {
		// Only the name after '@' is compared: "tank/p@x" gives "x". A bare "x" has no '@', so
		// indexOf returns -1 and the whole string is kept. A same-named snapshot on any dataset
		// therefore counts.
		String name = snapshotName.substring(snapshotName.indexOf('@') + 1);
		synchronized (activeBackups) {
			for (S3BackupProcess process : activeBackups.values()) {
				// Runs that have not built their tasks yet, or are no longer active, hold no
				// snapshot.
				if (process.getTasks() == null || !process.isActiveState()) {
					continue;
				}
				for (S3BackupTask task : process.getTasks()) {
					if (name.equals(task.getEndSnapshot()) || name.equals(task.getStartSnapshot())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void abandonS3BackupsForPool(String poolName) {
		synchronized (activeBackups) {
			// Every run of the pool is signalled; each worker then keeps its tasks and writes no
			// history.
			for (S3BackupProcess process : activeBackups.values()) {
				if (poolName.equals(process.getConfig().getPoolName())) {
					process.interrupt(S3ProcessInterrupt.ABANDON);
				}
			}
		}
	}

	// ---------------------------------------------------------------- history

	@Override
	@RemotingInclude
	@Secured("method#data#read")
	public List<S3BackupHistory> getS3BackupHistory(S3BackupConfig config) {
		return historyDao(config.getPoolName()).getS3BackupHistoryForConfigId(config.getGuid());
	}

	@Override
	@RemotingInclude
	@Secured("method#data#read")
	public List<S3BackupHistory> getS3BackupHistoryForNumberOfDays(S3BackupConfig config, long last) {
		// Example: last = 7 gives a cutoff 604,800,000 ms before now.
		long after = System.currentTimeMillis() - last * MILLIS_PER_DAY;
		return historyDao(config.getPoolName()).getS3BackupHistoryForConfigIdAfterTime(config.getGuid(), after);
	}

	@Override
	@RemotingInclude
	@Secured("method#data#read")
	public S3BackupHistorySummary getS3BackupHistorySummary(S3BackupConfig config) {
		JdbcS3BackupHistoryDao dao = historyDao(config.getPoolName());
		String guid = config.getGuid();
		S3BackupHistorySummary summary = new S3BackupHistorySummary();
		summary.setTotalBackups(dao.getTotalCountForConfigId(guid));
		summary.setTotalFull(dao.getFullBackupCountForConfigId(guid));
		summary.setTotalIncremental(dao.getIncrementalBackupCountForConfigId(guid));
		summary.setTotalSuccessful(dao.getSuccessCountForConfigId(guid));
		summary.setTotalFailed(dao.getFailedCountForConfigId(guid));
		return summary;
	}

	// ---------------------------------------------------------------- restore

	/**
	 * Restores a dataset snapshot into the request's pool and project: the full snapshot it
	 * starts from, then each incremental up to the requested one. Returns the process guid.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public String startS3Restore(S3RestoreRequest request) throws Exception {
		S3Snapshot snapshot = request.getSnapshot();
		// The target is found on this array by the guid in the snapshot record, so it must be
		// registered here.
		S3Target target = s3TargetDao.getTargetByGuid(snapshot.getTargetGuid());
		if (target == null) {
			throw new ZebiException("S3 target " + snapshot.getTargetGuid() + " does not exist.");
		}
		// The facade is built for the pool the data goes into.
		S3BucketFacade sbf = s3ConsistencyService.getBucketFacade(target, request.getPoolName());
		// The chain is built first, so a missing base snapshot fails the call before anything is
		// saved.
		List<S3Snapshot> chain = getSnapshotChain(sbf, snapshot);

		S3RestoreProcess process = new S3RestoreProcess();
		process.setProcessGuid(UUID.randomUUID().toString());
		process.setConfigGuid(snapshot.getConfigGuid());
		process.setProjectGuid(snapshot.getProjectGuid());
		process.setDatasetGuid(snapshot.getDatasetGuid());
		process.setSnapshotGuid(snapshot.getSnapshotGuid());
		process.setSnapshotName(snapshot.getSnapshotName());
		process.setTargetGuid(target.getGuid());
		process.setTarget(target);
		process.setTargetPoolName(request.getPoolName());
		process.setTargetProjectName(request.getProjectName());
		process.setProjectMountPoint(request.getProjectMountpoint());
		process.setRetainIncrementals(request.isRetainIncrementals());
		// For a dataset other than the project, only the last path component is kept:
		// "tank/proj/data" gives "data". For the project it stays null, and runRestore then skips
		// the check that the target project exists.
		if (!snapshot.getDatasetGuid().equals(snapshot.getProjectGuid())) {
			String path = snapshot.getDatasetPath();
			process.setDatasetName(path.substring(path.lastIndexOf('/') + 1));
		}
		process.setS3BucketFacade(sbf);
		List<S3RestoreTask> tasks = new ArrayList<>();
		long estimated = 0;
		for (S3Snapshot snap : chain) {
			S3RestoreTask task = new S3RestoreTask();
			task.setProcessGuid(process.getProcessGuid());
			task.setTargetDatasetPath(process.getFullTargetPath());
			task.setConfigGuid(snap.getConfigGuid());
			task.setDatasetGuid(snap.getDatasetGuid());
			task.setProjectGuid(snap.getProjectGuid());
			// This is null on the full snapshot at the head of the chain; receiveTask reads it to
			// choose an incremental receive.
			task.setStartSnapshotGuid(snap.getIncrementalStartingGuid());
			task.setEndSnapshot(snap.getSnapshotName());
			task.setEndSnapshotGuid(snap.getSnapshotGuid());
			task.setCompress(snap.isCompress());
			// Exec order is the task's index in the chain, oldest first.
			task.setExecOrder(tasks.size());
			// The uploaded size serves as the estimate; runRestore counts it in full for completed
			// tasks.
			task.setEstimatedBytes(snap.getUploadedSizeBytes());
			task.setNumChunks(snap.getNumChunks());
			task.setChunkSize(snap.getChunkSize());
			task.setPartSize(snap.getPartSize());
			task.setSnapshotVersion(String.valueOf(snap.getVersion()));
			estimated += snap.getUploadedSizeBytes();
			tasks.add(task);
		}
		process.setTasks(tasks);
		process.setEstimatedBytes(estimated);
		process.setState(S3RestoreProcessState.READY);
		// The process and its tasks are saved before launch, so resumeS3Restore can reload a
		// paused restore from the pool database.
		restoreProcessDao(request.getPoolName()).insert(process);
		restoreTaskDao(request.getPoolName()).updateAllTasksForProcessGuid(tasks);
		launchRestore(process);
		return process.getProcessGuid();
	}

	/**
	 * The requested snapshot and the ones it builds on, oldest (the full one) first.
	 */
	private List<S3Snapshot> getSnapshotChain(S3BucketFacade sbf, S3Snapshot snapshot) throws Exception {
		// Snapshots of this dataset are indexed by guid, and the requested snapshot is swapped for
		// its bucket copy when one exists.
		Map<String, S3Snapshot> byGuid = new HashMap<>();
		for (S3Snapshot s : new S3SnapshotS3Dao(sbf).getSnapshotsByProjectGuidAndDatasetGuid(snapshot.getProjectGuid(),
				snapshot.getDatasetGuid())) {
			byGuid.put(s.getSnapshotGuid(), s);
		}
		List<S3Snapshot> chain = new ArrayList<>();
		S3Snapshot current = byGuid.getOrDefault(snapshot.getSnapshotGuid(), snapshot);
		while (true) {
			// Prepending keeps the oldest snapshot first. For full A, B built on A and C built on
			// B, asking for C builds [C], then [B, C], then [A, B, C], and stops at A.
			chain.add(0, current);
			if (!current.isIncremental()) {
				return chain;
			}
			current = byGuid.get(current.getIncrementalStartingGuid());
			// A missing base throws START_SNAPSHOT_MISSING instead of restoring a partial chain.
			if (current == null) {
				throw new S3BackupException(S3BackupErrorCode.START_SNAPSHOT_MISSING,
						"A snapshot that " + snapshot.getSnapshotName() + " builds on is missing from the bucket.");
			}
		}
	}

	private void launchRestore(S3RestoreProcess process) {
		synchronized (activeRestores) {
			// Registered before the thread starts, so pause and abort can find the process at
			// once.
			activeRestores.put(process.getProcessGuid(), process);
		}
		executor.execute(() -> runRestore(process));
	}

	private void runRestore(S3RestoreProcess process) {
		authService.grantSystemRole();
		process.setActiveThread(Thread.currentThread());
		// A resumed process clears its old interrupt and paused flag before running again.
		process.setInterrupt(null);
		process.setPaused(false);
		String poolName = process.getTargetPoolName();
		try {
			process.setState(S3RestoreProcessState.START);
			// Restoring a single dataset needs its target project to exist already.
			if (process.getDatasetName() != null && !libzfs.exists(process.getTargetProjectPath())) {
				throw new S3BackupException(S3BackupErrorCode.RESTORE_FAILED, "Project " + process.getTargetProjectPath() + " does not exist.");
			}
			long previously = 0;
			for (S3RestoreTask task : process.getTasks()) {
				// Only completed tasks count as already downloaded.
				previously += task.isCompleted() ? task.getEstimatedBytes() : 0;
			}
			process.setPreviouslyDownloaded(previously);
			process.setState(S3RestoreProcessState.RESTORING);
			process.beginDownloading();
			for (S3RestoreTask task : process.getTasks()) {
				if (!task.isCompleted()) {
					process.setCurrentTask(task);
					receiveTask(process, task);
				}
			}
			process.setState(S3RestoreProcessState.COMPLETING);
			// Without retainIncrementals, the end snapshots of all but the last task are
			// destroyed. With three tasks, the first two go and only the requested snapshot
			// remains.
			if (!process.isRetainIncrementals()) {
				List<S3RestoreTask> tasks = process.getTasks();
				for (int i = 0; i < tasks.size() - 1; i++) {
					destroySnapshot(process.getFullTargetPath(), tasks.get(i).getEndSnapshot());
				}
			}
			process.setCompleted(true);
			process.setState(S3RestoreProcessState.COMPLETED);
			// A finished restore leaves no rows behind.
			restoreTaskDao(poolName).deleteByProcessGuid(process.getProcessGuid());
			restoreProcessDao(poolName).deleteProcess(process);
		} catch (Throwable t) {
			S3ProcessInterrupt interrupt = process.getInterrupt();
			// Pause and abandon keep the task rows and save the process as paused; the finally
			// block then leaves it in activeRestores.
			if (interrupt == S3ProcessInterrupt.PAUSE || interrupt == S3ProcessInterrupt.ABANDON) {
				process.setState(interrupt == S3ProcessInterrupt.PAUSE ? S3RestoreProcessState.PAUSING : S3RestoreProcessState.ABANDONING);
				process.setPaused(true);
				try {
					restoreProcessDao(poolName).update(process);
				} catch (Exception e) {
					logger.error("Could not save the paused restore {}: ", process.getProcessGuid(), e);
				}
			} else {
				logger.error("S3 restore into {} failed: ", process.getFullTargetPath(), t);
				// Abort and failure both delete the process and its tasks, so the restore cannot
				// be resumed.
				process.setState(interrupt == S3ProcessInterrupt.ABORT ? S3RestoreProcessState.ABORTING : S3RestoreProcessState.FAILED);
				process.setErrorMessage(t.getMessage());
				try {
					restoreTaskDao(poolName).deleteByProcessGuid(process.getProcessGuid());
					restoreProcessDao(poolName).deleteProcess(process);
				} catch (Exception e) {
					logger.error("Could not remove the restore {}: ", process.getProcessGuid(), e);
				}
			}
		} finally {
			Thread.interrupted();
			process.setActiveThread(null);
			// A paused process stays registered, so resumeS3Restore and abortS3Restore find it in
			// memory.
			if (!process.isPaused()) {
				synchronized (activeRestores) {
					activeRestores.remove(process.getProcessGuid());
				}
			}
		}
	}

	private void receiveTask(S3RestoreProcess process, S3RestoreTask task) throws Exception {
		// This is the same key sendTask wrote for this dataset and snapshot.
		String key = dataKey(task.getProjectGuid(), task.getDatasetGuid(), task.getEndSnapshotGuid());
		ZFSReceive receiver = new ZFSReceive();
		try {
			// A one-element array, so the lambda can add to it.
			long[] downloaded = { 0 };
			// The receive is incremental when the task has a start snapshot guid.
			// try-with-resources closes the stream before waitFor, so zfs receive sees the end of
			// its input.
			try (OutputStream os = receiver.createRecvStream(task.getTargetDatasetPath(), false, false,
					task.getStartSnapshotGuid() != null, false, true, false)) {
				// Each part's byte count is added both to this task's total and to the process's
				// progress.
				process.getS3BucketFacade().downloadWithPool(os, key, task.getPartSize(), task.getChunkSize(),
						task.getNumChunks(), 0, partBytes -> {
							downloaded[0] += partBytes;
							process.addDataDownloaded(partBytes);
						});
			}
			receiver.waitFor();
			if (receiver.getReturnCode() != 0) {
				throw new S3BackupException(S3BackupErrorCode.RESTORE_FAILED, "zfs receive into " + task.getTargetDatasetPath()
						+ " failed: " + receiver.getErrorDescription());
			}
			// Bytes and completion are saved only after the receive succeeded.
			task.setDownloadedBytes(downloaded[0]);
			task.setCompleted(true);
			restoreTaskDao(process.getTargetPoolName()).update(task);
		} finally {
			receiver.dispose();
		}
	}

	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public void pauseS3Restore(String guid) {
		S3RestoreProcess process = getRestore(guid);
		// This only signals the process; the worker's catch block saves the paused state.
		if (process != null) {
			process.interrupt(S3ProcessInterrupt.PAUSE);
		}
	}

	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public void abortS3Restore(String guid) {
		S3RestoreProcess process = getRestore(guid);
		if (process == null) {
			return;
		}
		// A running restore is signalled. A paused one has no thread, so it is removed from memory
		// and from the database here.
		if (process.getActiveThread() != null) {
			process.interrupt(S3ProcessInterrupt.ABORT);
		} else {
			synchronized (activeRestores) {
				activeRestores.remove(guid);
			}
			restoreTaskDao(process.getTargetPoolName()).deleteByProcessGuid(guid);
			restoreProcessDao(process.getTargetPoolName()).deleteProcess(process);
		}
	}

	/**
	 * resumePoint is the pool the restore goes into; it finds a paused restore that is no longer
	 * in memory (after a restart). The restore goes on from its first unfinished snapshot.
	 */
	@Override
	@RemotingInclude
	@Secured("method#data#update_replication")
	public void resumeS3Restore(String processGuid, String resumePoint) throws Exception {
		S3RestoreProcess process = getRestore(processGuid);
		// When the process is not in memory, it and its tasks are read from that pool's database,
		// and the target and bucket facade are rebuilt from the stored target guid.
		if (process == null && resumePoint != null) {
			process = restoreProcessDao(resumePoint).getRestoreProcessByGuid(processGuid);
			if (process != null) {
				process.setTasks(restoreTaskDao(resumePoint).getTasksByProcessGuid(processGuid));
				S3Target target = s3TargetDao.getTargetByGuid(process.getTargetGuid());
				process.setTarget(target);
				process.setS3BucketFacade(s3ConsistencyService.getBucketFacade(target, resumePoint));
			}
		}
		// The process must be paused and have no thread, so a restore that is already running
		// cannot be launched twice.
		if (process == null || !process.isPaused() || process.getActiveThread() != null) {
			throw new ZebiException("No paused restore " + processGuid + ".");
		}
		launchRestore(process);
	}

	private S3RestoreProcess getRestore(String guid) {
		synchronized (activeRestores) {
			return activeRestores.get(guid);
		}
	}

	public void abandonS3RestoresForPool(String poolName) {
		synchronized (activeRestores) {
			// The loop iterates over a copy because idle entries are removed inside it. Running
			// restores are signalled; paused ones are only dropped from memory, and their rows
			// stay for resumeS3Restore.
			for (S3RestoreProcess process : new ArrayList<>(activeRestores.values())) {
				if (poolName.equals(process.getTargetPoolName())) {
					if (process.getActiveThread() != null) {
						process.interrupt(S3ProcessInterrupt.ABANDON);
					} else {
						activeRestores.remove(process.getProcessGuid());
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- targets and helpers

	public boolean ignoreCertErrorsForS3Target(S3Target target) {
		return target.isIgnoreCertErrors();
	}

	/**
	 * The array's HTTP proxy; S3MultiClient uses it only when it is enabled.
	 */
	public ProxyConfig getProxyConfigForS3Target(S3Target target) {
		return proxyConfigService.getProxyConfig();
	}

	private S3BucketFacade getBucketFacade(S3BackupConfig config) throws Exception {
		// A target already attached to the config is used as it is; otherwise it is loaded by
		// targetGuid. storeConfigInBucket relies on this fallback after clearing the target.
		S3Target target = config.getTarget() != null ? config.getTarget() : s3TargetDao.getTargetByGuid(config.getTargetGuid());
		if (target == null) {
			throw new ZebiException("S3 target " + config.getTargetGuid() + " does not exist.");
		}
		return s3ConsistencyService.getBucketFacade(target, config.getPoolName());
	}

	private static String dataKey(String projectGuid, String datasetGuid, String snapshotGuid) {
		// Example: project P, dataset D and snapshot S give "data/P/D/S".
		return "data/" + projectGuid + "/" + datasetGuid + "/" + snapshotGuid;
	}

	/**
	 * The array's guid of a dataset, or the zfs guid of one created without it.
	 */
	private String datasetGuid(ZFSObject ds) {
		String guid = ds.getUserProperty(GUID);
		// A null, empty or "-" property falls back to the ZFS guid.
		return guid == null || guid.isEmpty() || "-".equals(guid) ? ds.getZfsProperty(zfs_prop_t.ZFS_PROP_GUID) : guid;
	}

	private String getSnapshotGuid(String datasetPath, String snapshotName) {
		ZFSObject snap = libzfs.open(datasetPath + "@" + snapshotName);
		try {
			return snap.getZfsProperty(zfs_prop_t.ZFS_PROP_GUID);
		} finally {
			snap.dispose();
		}
	}

	private long getSnapshotTxg(String datasetPath, String snapshotName) {
		ZFSObject snap = libzfs.open(datasetPath + "@" + snapshotName);
		try {
			// A createtxg value that is missing or does not parse as a long yields 0.
			return Long.parseLong(snap.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATETXG));
		} catch (NumberFormatException e) {
			return 0;
		} finally {
			snap.dispose();
		}
	}

	/**
	 * Destroys the snapshot on the dataset and its children; a missing one is ignored.
	 */
	private void destroySnapshot(String datasetPath, String snapshotName) {
		// Nothing happens when no name is given or the top dataset lacks the snapshot.
		if (snapshotName == null || !libzfs.exists(datasetPath + "@" + snapshotName)) {
			return;
		}
		ZFSObject dataset = libzfs.open(datasetPath);
		List<ZFSObject> datasets = new ArrayList<>();
		try {
			datasets.addAll(dataset.descendantsWithoutSnap(ZFSObject.class));
			datasets.add(0, dataset);
			// The list is walked backwards, so the top dataset at index 0 is handled last. Each
			// dataset's snapshot is checked before it is destroyed, since children can lack it.
			for (int i = datasets.size() - 1; i >= 0; i--) {
				String name = datasets.get(i).getName() + "@" + snapshotName;
				if (libzfs.exists(name)) {
					ZFSObject snap = libzfs.open(name);
					try {
						snap.destroy();
					} finally {
						snap.dispose();
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged rather than thrown, so the cleanup paths that call this carry on.
			logger.warn("Could not destroy snapshot {}@{}: {}", datasetPath, snapshotName, e.getMessage());
		} finally {
			for (ZFSObject ds : datasets) {
				if (ds != dataset) {
					ds.dispose();
				}
			}
			dataset.dispose();
		}
	}

	private JdbcS3BackupConfigDao configDao(String poolName) {
		// Each DAO is looked up from the named pool's resource on every call, so configs, tasks,
		// history and restore rows live in that pool's own database.
		return poolResourceService.getPoolResource(poolName).getDao(JdbcS3BackupConfigDao.class);
	}

	private JdbcS3BackupTaskDao taskDao(String poolName) {
		return poolResourceService.getPoolResource(poolName).getDao(JdbcS3BackupTaskDao.class);
	}

	private JdbcS3BackupHistoryDao historyDao(String poolName) {
		return poolResourceService.getPoolResource(poolName).getDao(JdbcS3BackupHistoryDao.class);
	}

	private JdbcS3RestoreProcessDao restoreProcessDao(String poolName) {
		return poolResourceService.getPoolResource(poolName).getDao(JdbcS3RestoreProcessDao.class);
	}

	private JdbcS3RestoreTaskDao restoreTaskDao(String poolName) {
		return poolResourceService.getPoolResource(poolName).getDao(JdbcS3RestoreTaskDao.class);
	}
}
