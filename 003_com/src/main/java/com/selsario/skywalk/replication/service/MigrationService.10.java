package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationTaskDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationStatus.State;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.MigrationException.MigrationErrorCode;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("migrationService")
@RemotingDestination
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {
	
	@Autowired
	ReplicationService replicationService;
	
	@Autowired
	ReplicationConfigService replicationConfigService;
	
	@Autowired
	SubProjectService subProjectService;
	
	@Autowired
	PoolResourceService poolResourceService;
	
	@Autowired
	private MigrationHelperService migrationHelperService;
	
	@Value("${migration.destination.disconnect.retry.count}")
	public int migrationDestinationDisconnectRetryCount;
	
	@Value("${migration.destination.disconnect.retry.delay}")
	public int migrationDestinationDisconnectRetryDelay;
	
	private Map<String,MigrationProcess> activeMigrationGroup;
	
	private boolean serviceReady;
	
	/**
	 * Returns false as soon as one volume task has its data path switched or its LU is in Presync
	 * with remote sync mode TRANSITION or TARGET. Project tasks are skipped, so an empty or
	 * project-only task list counts as abortable.
	 */
	public boolean isAbortAble(MigrationConfig config) {
		boolean isAbortAble = true;
		logger.info("Checking if migration config : {} is abortable or not...", config);
		PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
		JdbcMigrationTaskDao taskDao = poolResource.getDao(JdbcMigrationTaskDao.class);
		List<MigrationTask> taskList = taskDao.findByGuid(config.getId());
		for (MigrationTask task : taskList) {
			
			// ignore project migration task.
			if (task.isProjectMigrationTask())
				continue;
			
			// Get the LU which needs to be checked.
			Volume vol = (Volume) subProjectService.getSubProject(task.getSrcPath());
			
			// This LU is built from the name alone and is only used to compare its dataset with
			// the volume's. The live LU state is read afterwards through LibStmf.
			StmfLu srcStmflu = new StmfLu(vol.getLuName());
			// Check if data path is switched
			if (!srcStmflu.getDatasetName().equalsIgnoreCase(vol.getZfsDataSetName())) {
				isAbortAble = false;
				break;
			}
			// Migration state and remote sync mode are read from the LU that LibStmf looks up by
			// name.
			srcStmflu = LibStmf.getLuByName(vol.getLuName());
			String migrationStatus = srcStmflu.getMigrationState();
			String remoteSyncMode = srcStmflu.getRemoteSyncMode();
			if (migrationStatus.equals("Presync") &&
				(remoteSyncMode.equals("TRANSITION") || remoteSyncMode.equals("TARGET"))) {
				isAbortAble = false;
				break;
			}
		}
		
		if (isAbortAble) {
			logger.info("Migration config : {} is abortable.", config);
		} else {
			logger.info("Migration config : {} is not abortable.", config);
		}
		return isAbortAble;
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured({"object#data#update_replication","method#replication#operate"})
	public void abortMigration(MigrationConfig config) {
		// An external request always runs the state checks that the internal path skips.
		abortMigration(config, false);
	}

	private void abortMigration(MigrationConfig config, boolean internal) {
		if (null == config) {
			throw new ZebiException("Invalid migration config.");
		}

		// This runs before the ready and ID checks. An LU in a late migration stage blocks the
		// abort whatever state is stored.
		if (!isAbortAble(config)) {
			throw new MigrationException(MigrationErrorCode.NOT_ABORTABLE, "This migration job cannot be aborted. Please wait for it to complete. ");
		}

		MigrationProcess process = activeMigrationGroup.get(config.getGuid());
		String jobId = config.getJobId();
		PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
		JdbcMigrationConfigDao configDao = poolResource.getDao(JdbcMigrationConfigDao.class);
		JdbcMigrationStatusDao statusDao = poolResource.getDao(JdbcMigrationStatusDao.class);
		JdbcMigrationTaskDao taskDao = poolResource.getDao(JdbcMigrationTaskDao.class);
		JdbcReplicationConfigDao repConfigDao = poolResource.getDao(JdbcReplicationConfigDao.class);
		MigrationStatus status = null;

		try {
			logger.trace("Invoking Abort Migration for config:{}.", config);
			if (!serviceReady) {
				throw new ZebiException("Migration service is not ready yet.");
			}

			Long id = config.getId();
			if (null == id) {
				throw new MigrationException(MigrationErrorCode.CONFIG_ERROR, "Invalid migration configuration (No ID)");
			}
			
			status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			if (status == null) {
				throw new MigrationException(MigrationErrorCode.UNKNOWN, "Migration status is not found for migration config = "+config);
			}

			boolean runningState = status.isRunningState();
			logger.info("Current state = {} of the migration config = {}", status.getCurrentStatus(), config);
			// With internal set, the ABORTING, ABORTED and running checks are bypassed. Only the
			// state change below is applied.
			synchronized (activeMigrationGroup) {
				if (!internal) {
					// check the running state.
					if (status.getCurrentStatus() == State.ABORTING) {
						throw new MigrationException(MigrationErrorCode.NOT_ABORTABLE, "This migration job is being aborted. Please wait for it to complete. ");
					} else if (status.getCurrentStatus() == State.ABORTED) {
						throw new MigrationException(MigrationErrorCode.ABORTED, "This migration job is already aborted. ");
					}

					if (!runningState) {
						throw new MigrationException(MigrationErrorCode.NOT_ABORTABLE, "Migration status should be running to abort. ");
					}
				}
	
				// ABORTING is persisted here only for an in-memory process. Without one, the else
				// branch below persists it instead.
				if (process != null && process.getStatus() != null) {
					process.getStatus().setCurrentStatus(State.ABORTING);
					status.setCurrentStatus(State.ABORTING);
					status.setErrMessageForUser("Migration is being aborted.");
					status.setErrMsg("Migration is being aborted.");
					statusDao.update(status);
				}
			}

			if (null != process) {
				logger.debug("Aborting Migration process for config = {}", config);
				// A failure to stop or delete the replication is logged and swallowed, so
				// process.abort() still runs.
				try {
					ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getSrcPoolName(), config.getSrcProjectName(), config.getSrcDatasetList());
					if (replicationConfig != null) {
						replicationService.abortReplication(replicationConfig, false);
						replicationConfigService.deleteConfig(replicationConfig);
					}
				} catch (Exception e) {
					logger.error("Unable to abort replication process. ", e);
				}
				process.abort();
			} else {
				// no active process for this migration; abort it directly.
				try {
					// The process is registered under the guid while its tasks are aborted. The
					// finally block removes it whether or not the abort succeeds.
					synchronized (this) {
						process = new MigrationProcess(config, status);
						process.getStatus().setCurrentStatus(State.ABORTING);
						status.setCurrentStatus(State.ABORTING);
						status.setErrMessageForUser("Migration is being aborted.");
						status.setErrMsg("Migration is being aborted.");
						statusDao.update(status);
						process.abort();
						activeMigrationGroup.put(config.getGuid(), process);
					}
					
					// abort the migration tasks
					List<MigrationTask> taskList = taskDao.findByGuid(config.getId());
					abortMigrationProcess(status, config, taskList, jobId);

					// ABORTED is stored only if abortMigrationProcess returns normally. On an
					// exception the stored state stays ABORTING.
					status.setCurrentStatus(State.ABORTED);
					status.setErrMessageForUser("Migration is aborted.");
					status.setErrMsg("Migration is aborted.");
					statusDao.update(status);
					logger.debug("Migration process with config {} is aborted", config);
				} finally {
					synchronized (this) {
						activeMigrationGroup.remove(config.getGuid());
					}
				}
			}
			
			// The paused flag is cleared after an abort. A failure to save it is logged and does
			// not fail the abort.
			if (config.isPaused()) {
				config.setPaused(false);
				try {
					configDao.savePauseStatus(config);
					logger.debug("Paused flag set to {} successfully for migration config {}", config.isPaused(), config);
				} catch (Exception ex) {
					logger.error("Failed to update paused flag for migration config in DB. ", ex);
				}
			}
		} catch (MigrationException ex) {
			// A MigrationException is rethrown unchanged so callers keep its error code. Any other
			// exception is wrapped in a ZebiException.
			throw ex;
		} catch (Exception e) {
			throw new ZebiException(" Unable to abort migration. Error : " + e.getMessage(), e);
		}
	}

	
	/**
	 * The whole replication is rerun only after a POOL_OFFLINING or NETWORK_ERROR failure, and
	 * only once the destination dataset is found again. The loop has no overall limit, so it
	 * repeats as long as each failure is followed by a successful lookup.
	 */
	private String runReplicationForMigration(ReplicationConfig replicationConfig, List<ReplicationTask> replicationTaskList,	Map<String, String> statusMap, MigrationProcess migrationProcess, MigrationTask migrationTask) {
		MigrationConfig config = migrationProcess.getConfig();
		// try again while the destination dataset is still found after a disconnect
		while (true) {
			try {
				logger.trace("Running replication for migration config {}", config);
				return runReplicationForMigration(replicationConfig, replicationTaskList, statusMap, migrationProcess);
			} catch (MigrationException e) {
				if (e.getErrorCode() == MigrationErrorCode.POOL_OFFLINING || e.getErrorCode() == MigrationErrorCode.NETWORK_ERROR) {
					logger.error("Replication failed for migration task {}.", migrationTask, e);
					// check the dataset and continue..
					boolean datasetFound = false;
					// At most migrationDestinationDisconnectRetryCount lookups are made. With a
					// count of 0 the original exception is rethrown at once.
					for (int i = 0; i < migrationDestinationDisconnectRetryCount; i++) {
						logger.info("Retry count {} to connect destination.", i);
						try {
							// The delay is in seconds. For example, a delay of 30 sleeps 30000 ms
							// before each lookup.
							Thread.sleep(migrationDestinationDisconnectRetryDelay * 1000);
						} catch (InterruptedException ix) {
							logger.error("Unable to sleep the thread.", ix);
						}
						// do retry...
						try {
							// The partner service is resolved again on every attempt. Any lookup
							// failure counts as not found for that attempt.
							IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
							if (migrationTask.isProjectMigrationTask()) {
								Project p = service.getProjectByPath(migrationTask.getDstPath());
								// The task type decides whether the destination path is looked up
								// as a project or as a volume.
								if (p != null) {
									datasetFound = true;
									break;
								}
							} else {
								Volume v = service.getVolumeByPath(migrationTask.getDstPath());
								if (v != null) {
									datasetFound = true;
									break;
								}
							}
						} catch (Exception ex) {
							logger.error("Unable to get the destination dataset {}.", migrationTask.getDstPath(), ex);
							// ignore..
						}
					}
					if (!datasetFound) {
						throw e;
					}
				} else {
					throw e;
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}
}
