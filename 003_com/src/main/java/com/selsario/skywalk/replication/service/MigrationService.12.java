package com.selsario.skywalk.replication.service;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventTypeIF;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.replication.dao.JdbcMigrationConfigDao;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dao.JdbcReplicationConfigDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.replication.dto.ReplicationConfig;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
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
	ProjectService projectService;
	
	@Autowired
	SubProjectService subProjectService;
	
	@Autowired
	SnapshotService snapshotService;
	
	@Autowired
	PoolResourceService poolResourceService;

	@Autowired
	private MigrationHelperService migrationHelperService;

	private ExecutorService migrationHostScanExecutor;

	/**
	 * The map is keyed by the config guid. It also serves as the lock for pause state changes.
	 */
	private Map<String, MigrationProcess> activeMigrationGroup;
	/**
	 * While this is false, pause and resume are refused.
	 */
	private boolean serviceReady;

	/**
	 * The runner captures the config and volumes as they were when it was submitted.
	 */
	private class scanHostRunner implements Runnable {

		MigrationConfig config;
		Volume srcVolume;
		Volume dstVolume;

		public scanHostRunner(MigrationConfig config, Volume srcVolume, Volume dstVolume) {
			this.config = config;
			this.srcVolume = srcVolume;
			this.dstVolume = dstVolume;
		}

		@Override
		public void run() {
			rescanHba(config, srcVolume, dstVolume);
		}

	}

	private void abortMigrationProcess(MigrationStatus status, MigrationConfig migrationConfig,
			List<MigrationTask> taskList, String jobId) {
		PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());

		JdbcMigrationStatusDao statusDao = ((JdbcMigrationStatusDao) poolResource.getDao(JdbcMigrationStatusDao.class));
		JdbcMigrationConfigDao configDao = ((JdbcMigrationConfigDao) poolResource.getDao(JdbcMigrationConfigDao.class));

		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		// Volume-level jobs name the event after the first source dataset, so an empty dataset
		// list throws here.
		String datasetType = (migrationConfig.isProjectLevelMigration()) ? "Project" : "Volume";
		String datasetName = (migrationConfig.isProjectLevelMigration()) ? migrationConfig.getSrcProjectName()
				: migrationConfig.getSrcDatasetList().get(0);
		eventDescriptionParameters.put("<dataset_type>", datasetType);
		eventDescriptionParameters.put("<dataset_name>", datasetName);

		// For project-level jobs each LUN-level child status is marked ABORTED before the cleanup
		// steps run.
		if (migrationConfig.isProjectLevelMigration()) {
			List<MigrationStatus> lunLevelMigrationStatusList = statusDao
					.findAllLunLevelStatusByParentId(status.getId());
			for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
				lunLevelstatus.setCurrentStatus(MigrationStatus.State.ABORTED);
				statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
			}
		}

		// Both volumes are looked up before any cleanup step runs, so the rescan gets the volumes
		// as they stood at that point.
		Volume srcVolume = null;
		Volume dstVolume = null;
		try {
			srcVolume = getSrcVolume(migrationConfig);
			dstVolume = getDstVolume(migrationConfig);
		} catch (Exception e) {
			logger.error("Unable to get source or destination volume", e);
		}
		
		logger.info("Migration process getting aborted. Performing post cleanup actions.");
		stmfLuMigResetAtSource(migrationConfig);
		migrationHelperService.cleanUpDstAtAbortState(migrationConfig);
		cleanUpAtSourceDuringAbortMigration(migrationConfig);
		migrationConfig.setSrcFailureCleanupPending(false);
		// The config returned by the DAO replaces the local one, and every later step, including
		// the rescan, works on that returned object.
		migrationConfig = configDao.updateSrcCleanupPendingFlag(migrationConfig);

		logger.info("Clean up remote targets on abort for source and destination pools");
		cleanupTargets(migrationConfig);
		
		// The rescan is queued on the executor and not run inline, so abort handling returns
		// without waiting for it. srcVolume and dstVolume may be null here when the lookup above
		// failed, since that failure is only logged.
		migrationHostScanExecutor.execute(new scanHostRunner(migrationConfig, srcVolume, dstVolume));

		eventDescriptionParameters.put("<failure_message>", "Migration is aborted.");
		SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
		// When an event log exists for the job, its error message is reused. Otherwise the event
		// goes out with an empty message.
		if (eventLogIF != null) {
			sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_ABORTED, MigrationStates.MIGRATION_ABORT,
					migrationConfig, eventLogIF.getErrorMessage(), eventDescriptionParameters);
		} else {
			sendMigrationEvent(jobId, migrationConfig.getDstHostName(), MigrationEventTypeIF.MIGRATION_ABORTED,
					MigrationStates.MIGRATION_ABORT, "", migrationConfig, eventDescriptionParameters);
		}
	}

	/**
	 * Unlike abort, this also deletes the migration DB data and sends no event. LUN-level statuses
	 * are not touched here.
	 */
	private void cleanUpAtFailedState(MigrationConfig migrationConfig) {
		PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
		JdbcMigrationConfigDao configDao = ((JdbcMigrationConfigDao) poolResource.getDao(JdbcMigrationConfigDao.class));
		stmfLuMigResetAtSource(migrationConfig);
		
		Volume srcVolume = null;
		Volume dstVolume = null;
		try {
			srcVolume = getSrcVolume(migrationConfig);
			dstVolume = getDstVolume(migrationConfig);
		} catch (Exception e) {
			logger.error("Unable to get source or destination volume", e);
		}
		
		migrationHelperService.cleanUpDstAtAbortState(migrationConfig);
		cleanUpAtSourceDuringAbortMigration(migrationConfig);
		migrationConfig.setSrcFailureCleanupPending(false);
		migrationConfig = configDao.updateSrcCleanupPendingFlag(migrationConfig);
		cleanupMigrationDBData(migrationConfig, migrationConfig.getSrcPoolName(), true, "");
		
		logger.info("Clean up remote targets for source and destination pools.");
		cleanupTargets(migrationConfig);
		
		// Same asynchronous rescan as on abort. Either volume may be null if its lookup failed.
		migrationHostScanExecutor.execute(new scanHostRunner(migrationConfig, srcVolume, dstVolume));
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("auth#")
	public void pauseMigration(MigrationConfig config) {
		pauseMigration(config, false);
	}

	private void pauseMigration(MigrationConfig config, boolean internal) {
		if (null == config) {
			throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
					"Invalid Migration configuration.");
		}

		MigrationProcess process = activeMigrationGroup.get(config.getGuid());
		PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
		
		JdbcReplicationConfigDao repConfigDao = ((JdbcReplicationConfigDao) poolResource
				.getDao(JdbcReplicationConfigDao.class));

		MigrationStatus status = null;
		boolean preparingMigration = false;
		try {
			if (!serviceReady) {
				throw new ZebiException("Migration service is not ready yet.");
			}
			Long id = config.getId();
			if (null == id) {
				throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
						"Invalid migration configuration (No ID)");
			}
			status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			boolean runningState = status.isRunningStateForPause();
			// The state checks and the in-memory PAUSING mark both happen while holding the map's
			// monitor. runningState is computed before the lock is taken.
			synchronized (activeMigrationGroup) {
				// Internal pauses skip every user-facing state check, so they go ahead from any
				// current state.
				if (!internal) {
					if (status.getCurrentStatus() == MigrationStatus.State.PAUSING) {
						throw new MigrationException(MigrationException.MigrationErrorCode.CAN_NOT_PAUSE,
								"This migration job is being paused. Please wait for it to complete.");
					} else if (status.getCurrentStatus() == MigrationStatus.State.ABORTING) {
						throw new MigrationException(MigrationException.MigrationErrorCode.CAN_NOT_PAUSE,
								"Cannot pause migration job that is aborting.");
					} else if (status.getCurrentStatus() == MigrationStatus.State.PAUSED) {
						throw new MigrationException(MigrationException.MigrationErrorCode.CAN_NOT_PAUSE,
								"This migration job is already paused.");
					} else if (!runningState) {
						throw new MigrationException(MigrationException.MigrationErrorCode.CAN_NOT_PAUSE,
								"Migration status should be in running state to pause.");
					}
				}

				// A job that is PREPARED or PREPARING is routed to pauseMigrationProcess even when
				// a live process exists.
				if (status.getCurrentStatus() == MigrationStatus.State.PREPARED
						|| status.getCurrentStatus() == MigrationStatus.State.PREPARING) {
					preparingMigration = true;
				}

				if (process != null && process.getStatus() != null) {
					process.getStatus().setCurrentStatus(MigrationStatus.State.PAUSING);
				}
			}

			// A null process means the guid has no in-memory entry in activeMigrationGroup. Both
			// that case and the preparing case fall through to the else branch.
			if (process != null && !preparingMigration) {
				logger.info("Pausing Migration job for config : '{}'", config);

				// Replication is paused before the process itself. When no replication config
				// matches the source dataset, only the process is paused.
				ReplicationConfig replicationConfig = getReplicationConfigForSourceDataset(config.getSrcPoolName(),
						config.getSrcProjectName(), config.getSrcDatasetList());
				if (replicationConfig != null) {
					replicationService.pauseReplication(replicationConfig);
				}

				process.pause();

			} else {
				logger.error("Migration job is missing to pause. Config id='{}', status='{}'", id,
						status.getCurrentStatus());
				pauseMigrationProcess(config);
			}
		} catch (MigrationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ZebiException("Unable to pause migration. Error : " + e.getMessage(), e);
		}
	}

	@Override
	@RemotingInclude
	@AutoForward
	@Secured("auth#")
	public void resumeMigration(MigrationConfig config) {
		if (config == null) {
			throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
					"Invalid Migration configuration.");
		}

		String jobId = config.getJobId();
		Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
		String datasetType = (config.isProjectLevelMigration()) ? "Project" : "Volume";
		String datasetName = (config.isProjectLevelMigration()) ? config.getSrcProjectName()
				: config.getSrcDatasetList().get(0);
		eventDescriptionParameters.put("<dataset_type>", datasetType);
		eventDescriptionParameters.put("<dataset_name>", datasetName);

		PoolResource poolResource = poolResourceService.getPoolResource(config.getSrcPoolName());
		JdbcMigrationStatusDao statusDao = ((JdbcMigrationStatusDao) poolResource.getDao(JdbcMigrationStatusDao.class));
		JdbcMigrationConfigDao configDao = ((JdbcMigrationConfigDao) poolResource.getDao(JdbcMigrationConfigDao.class));

		MigrationStatus status = null;
		try {
			if (!serviceReady) {
				throw new ZebiException("Migration service is not ready yet.");
			}
			Long id = config.getId();
			if (null == id) {
				throw new MigrationException(MigrationException.MigrationErrorCode.CONFIG_ERROR,
						"Invalid migration configuration (No ID)");
			}
			status = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
			// The checks run in a fixed order: ERROR or ABORTED first, then RESUMING, then
			// anything other than PAUSED. Only PAUSED gets past all three.
			boolean errorState = status.getCurrentStatus() == MigrationStatus.State.ERROR
					|| status.getCurrentStatus() == MigrationStatus.State.ABORTED;
			if (errorState) {
				throw new MigrationException(MigrationException.MigrationErrorCode.CANNOT_RESUME,
						"Migration job is in error or aborted state. Cannot resume migration.");
			}

			if (status.getCurrentStatus() == MigrationStatus.State.RESUMING) {
				throw new MigrationException(MigrationException.MigrationErrorCode.RESUMING,
						"Migration is already being resumed.");
			}

			if (status.getCurrentStatus() != MigrationStatus.State.PAUSED) {
				throw new MigrationException(MigrationException.MigrationErrorCode.MIGRATION_RUNNING,
						"Migration job must be in paused state to resume.");
			}

			logger.debug("Resuming migration for config: '{}'", config);

			// The resumed event is sent before any status is written to the DB.
			sendMigrationEvent(jobId, config.getDstHostName(), MigrationEventTypeIF.MIGRATION_RESUMED,
					MigrationStates.RESUMING_MIGRATION, "", config, eventDescriptionParameters);

			// This only records RESUMING and clears the stored error fields. Nothing in this
			// method restarts the process.
			status.setCurrentStatus(MigrationStatus.State.RESUMING);
			status.setErrCode(MigrationException.MigrationErrorCode.UNKNOWN);
			status.setErrMsg("");
			status.setErrMessageForUser("");
			statusDao.update(status);
			config.setPaused(false);
			// A failure to save the pause flag is only logged, and the status update above still
			// stands.
			try {
				configDao.savePauseStatus(config);
			} catch (Exception ex) {
				logger.error("Failed to update the migration config in DB. ", ex);
			}

			// For project-level jobs every LUN-level child status is moved to RESUMING along with
			// the parent.
			if (config.isProjectLevelMigration()) {
				List<MigrationStatus> lunLevelMigrationStatusList = statusDao
						.findAllLunLevelStatusByParentId(status.getId());
				for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
					lunLevelstatus.setCurrentStatus(MigrationStatus.State.RESUMING);
					statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
				}
			}

		} catch (MigrationException ex) {
			throw ex;
		} catch (Exception e) {
			throw new ZebiException("Unable to resume migration. Error : " + e.getMessage(), e);
		}
	}

	private void migrateSnapshotSchedulesForProject(MigrationConfig config) {
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;
		
		IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());
		if (isProjSnapshotScheduleMigrationRequired(config)) {

			logger.debug("Migrating snapshot schedule for project: '{}'", config.getSrcProjectName());
			// The path takes the form pool/Local/project, e.g. "p1/Local/projA".
			String zfsDataPath = config.getSrcPoolName() + "/" + "Local" + "/" + config.getSrcProjectName();
			Project srcProject = projectService.getProject(zfsDataPath);
			snapshotSchedule = snapshotService.fetchSnapshotSchedulesForProject(srcProject);
			// Every copied schedule gets id 0, so none carries its source-side id to the
			// destination.
			for (SnapshotSchedule sch : snapshotSchedule) {
				sch.setId(id);
			}

			if (snapshotSchedule != null && snapshotSchedule.size() > 0) {
				String zfsDataPathDst = config.getDstPoolName() + "/" + "Local" + "/"
						+ config.getDstProjectName();
				service.createDstSnapshotScheduleForProject(snapshotSchedule, zfsDataPathDst);
			}
		}

		// Check if override flag needs to be reset //
		if (!isMigratingToExistingProject(config)) {
			// For each source volume that follows the project schedules, the destination's
			// override flag is cleared. Volume-level jobs resolve every entry to the single
			// destination dataset name.
			for (String srcDataset : config.getSrcDatasetList()) {
				String srcDatasetPath = config.getSrcDatasetPath(srcDataset);
				String dstDatasetPath = "";
				if (config.isProjectLevelMigration()) {
					dstDatasetPath = config.getDstDatasetPath(srcDataset);
				} else {
					dstDatasetPath = config.getDstDatasetPath(config.getDstDatasetName());
				}
				Volume volSrc = (Volume) subProjectService.getSubProject(srcDatasetPath);
				if (volSrc.isOverrideProjectSnapshotSettings() == false) {
					logger.debug("Reset override snapshot schedule flag for destination dataset {} to false",
							dstDatasetPath);
					service.setOverrideSnapshotSchedule(dstDatasetPath, false);
				}
			}
		}
	}

	private void migrateSnapshotSchedulesForSubProject(MigrationConfig config, String zfsDataPathSrc,
			String zfsDataPathDst) {
		logger.debug("Migrating snapshot schedule for sub project, source:'{}', destinaiton:'{}'.", zfsDataPathSrc,
				zfsDataPathDst);
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;
		
		IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());

		// An empty source path skips the fetch. An empty destination path skips the create step.
		if (!zfsDataPathSrc.isEmpty()) {
			Volume srcVolume = (Volume) subProjectService.getSubProject(zfsDataPathSrc);
			snapshotSchedule = snapshotService.fetchSnapshotSchedulesForShare(srcVolume);
		}

		if (snapshotSchedule != null) {
			for (SnapshotSchedule sch : snapshotSchedule) {
				sch.setId(id);
			}
		}
		if (snapshotSchedule != null && snapshotSchedule.size() > 0 && !zfsDataPathDst.isEmpty()) {
			service.createDstSnapshotScheduleForVolume(snapshotSchedule, zfsDataPathDst);
		}
	}

	private void migrateSchedulesFromProjectToVolume(MigrationConfig config, String zfsDataPathDst) {
		logger.debug("Migrating snapshot schedule from project to sub project '{}'.", zfsDataPathDst);
		List<SnapshotSchedule> snapshotSchedule = null;
		long id = 0;
		IMigrationPartnerService service = getMigrationPartnerService(config.getDstHostGuid(), config.getDstHostName());

		String zfsDataPath = config.getSrcPoolName() + "/" + "Local" + "/" + config.getSrcProjectName();
		Project srcProject = projectService.getProject(zfsDataPath);
		snapshotSchedule = snapshotService.fetchSnapshotSchedulesForProject(srcProject);

		// Project schedules become volume schedules here: projectSnapshot is cleared and the id is
		// set to 0.
		for (SnapshotSchedule sch : snapshotSchedule) {
			sch.setProjectSnapshot(false);
			sch.setId(id);
		}
		if (snapshotSchedule != null && snapshotSchedule.size() > 0 && !zfsDataPathDst.isEmpty()) {
			// The override flag is set before the schedules are created on the destination volume.
			service.setOverrideSnapshotSchedule(zfsDataPathDst, true);
			service.createDstSnapshotScheduleForVolume(snapshotSchedule, zfsDataPathDst);
		}

	}

	private void createFcInitiatorsOnDest(String targetHost, List<FcRemoteHbaPort> initiators) {
		// The partner is resolved by host name only, with an empty guid.
		IMigrationPartnerService service = getMigrationPartnerService("", targetHost);
		try {
			service.createFcInitiators(initiators);
		} catch (Exception e) {
			throw new ZebiException("Unable to create FC initiator in target host.", e);
		}
	}

	@Override
	@RemotingInclude
	@Secured({ "object#data#update_replication", "method#replication#operate" })
	@AutoForward
	public void saveMappingsData(MigrationConfig config) {
		MigrationStatus mStatus = migrationHelperService.getMigrationStatus(config.getSrcPoolName(), config.getGuid());
		// Mappings may be changed only when there is no status or when it is ABORTED or ERROR.
		if (mStatus != null && mStatus.getCurrentStatus() != MigrationStatus.State.ABORTED
				&& mStatus.getCurrentStatus() != MigrationStatus.State.ERROR) {
			throw new ZebiException("Migration status should be in aborted or error state to modify mappings.");
		}
		logger.info("Saving mappings data for config {}", config);

		// iSCSI initiators take precedence. FC initiators are created only when the iSCSI list is
		// null or empty.
		if (null != config.getNewIscsiInitiatorList() && !config.getNewIscsiInitiatorList().isEmpty()) {
			createIscsiInitiatorsOnDest(config.getDstHostName(), config.getNewIscsiInitiatorList());
		} else if (null != config.getNewFcInitiatorList() && !config.getNewFcInitiatorList().isEmpty()) {
			createFcInitiatorsOnDest(config.getDstHostName(), config.getNewFcInitiatorList());
		}

		migrationHelperService.saveMappingsDataHelper(config.getSrcPoolName(), config);
	}

	private void addMappingsData(MigrationConfig config) {
		IMigrationPartnerService partnerService = getMigrationPartnerService("", config.getDstHostName());
		logger.info("Saving mappings data... ");

		List<ITView> views = config.getViewList();

		// Map all target groups to destination targets
		for (ITView view : views) {
			String tgName = view.getTargetGroup().getTargetGroupName();
			TargetGroup tg = partnerService.getDstTargetGroup(tgName);
			view.setTargetGroup(tg);
		}

		copyLocalTargetsOnDestination(config);
		copyDestinationTargetsOnLocal(config);

		if (config.isProjectLevelMigration()) {
			// The destination volume keeps the source volume's name under the destination project,
			// e.g. "p1/Local/projA/vol1" maps to "p2/Local/projB/vol1".
			for (String srcVolName : config.getSrcDatasetList()) {
				String srcVolPath = config.getSrcPoolName() + "/Local/"
						+ config.getSrcProjectName() + "/" + srcVolName;
				String dstVolPath = config.getDstPoolName() + "/Local/"
						+ config.getDstProjectName() + "/" + srcVolName;

				addRemoteAndExternalMappings(srcVolPath, dstVolPath, config);
			}
			// Project-level external mappings are added after all the per-volume mappings.
			addExternalMappingsOnDstProject(config);

		} else {
			// Volume-level jobs use the first source dataset and the configured destination
			// dataset name.
			String srcVolPath = config.getSrcPoolName() + "/Local/" + config.getSrcProjectName()
					+ "/" + config.getSrcDatasetList().get(0);
			String dstVolPath = config.getDstPoolName() + "/Local/" + config.getDstProjectName()
					+ "/" + config.getDstDatasetName();
			addRemoteAndExternalMappings(srcVolPath, dstVolPath, config);
		}
	}

	private void addExternalMappingsOnDstProject(MigrationConfig config) {
		IMigrationPartnerService partnerService = getMigrationPartnerService(config.getDstHostGuid(),
				config.getDstHostName());
		partnerService.addExtMappingsOnDstProject(config);
	}

}
