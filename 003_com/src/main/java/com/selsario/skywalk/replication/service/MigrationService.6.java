package com.selsario.skywalk.replication.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.events.migration.MigrationEventTypeIF;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.replication.dao.JdbcMigrationStatusDao;
import com.selsario.skywalk.replication.dto.MigrationConfig;
import com.selsario.skywalk.replication.dto.MigrationProcess;
import com.selsario.skywalk.replication.dto.MigrationStates;
import com.selsario.skywalk.replication.dto.MigrationStatus;
import com.selsario.skywalk.replication.dto.MigrationTask;
import com.selsario.skywalk.replication.service.MigrationException.MigrationErrorCode;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@RemotingDestination
@Service("migrationService")
public class MigrationService extends BaseZFSService implements InitializingBean, IMigrationService {

	@Autowired
	PoolResourceService poolResourceService;

	@Autowired
	private MigrationHelperService migrationHelperService;

	private Map<String, MigrationProcess> activeMigrationGroup;

	public final String MIGRATION_IN_PROGRESS = "Migration in progress";

	/**
	 * Drives one migration from preparation through cutover and cleanup, and records its outcome.
	 */
	private class MigrationRunner implements Runnable {
		MigrationProcess process;
		String jobId;

		@Override
		public void run() {
			boolean resume = false;
			MigrationConfig migrationConfig = process.getConfig();
			MigrationStatus status = process.getStatus();
			List<MigrationTask> taskList = new ArrayList<>();
			PoolResource poolResource = poolResourceService.getPoolResource(migrationConfig.getSrcPoolName());
			JdbcMigrationStatusDao statusDao = (JdbcMigrationStatusDao) poolResource
					.getDao(JdbcMigrationStatusDao.class);
			Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
			String datasetType = migrationConfig.isProjectLevelMigration() ? "Project" : "Volume";
			// For a volume migration only the first source dataset names the event, so that list
			// must not be empty.
			String datasetName = migrationConfig.isProjectLevelMigration() ? migrationConfig.getSrcProjectName()
					: migrationConfig.getSrcDatasetList().get(0);
			eventDescriptionParameters.put("<dataset_type>", datasetType);
			eventDescriptionParameters.put("<dataset_name>", datasetName);

			try {
				checkMigrationProcessInterrupt(process);
				double totalEstimatedSize = 0;
				Instant start = Instant.now();
				Map<String, String> migratingMap = new HashMap<>();
				// An existing started map is reused so keys recorded by an earlier run are kept.
				if (status.getMigrationStarted() != null) {
					logger.trace("Migration start time as in migrationStarted map : {}",
							status.getMigrationStarted().get("startTime"));
					migratingMap = status.getMigrationStarted();
				}

				// A restart continues from the stored status: the original start time is kept so
				// the total time taken spans the restart, and the task list comes from the process
				// rather than being prepared again.
				if (MigrationStatus.State.RESTART == status.getCurrentStatus()) {
					taskList = process.getTaskList();
					resume = true;

					// reload the stored status
					status = statusDao.findByGuid(migrationConfig.getGuid());
					migratingMap = status.getMigrationStarted();
					migratingMap.put("status", "In progress");
					totalEstimatedSize = status.getTotalEstimatedSize();
					// startTime is stored as epoch milliseconds in text form, as written when the
					// migration first started.
					if (migratingMap.get("startTime") != null)
						start = Instant.ofEpochMilli(Long.valueOf(migratingMap.get("startTime")));
					// A restart that finds RESUMING moves straight to MIGRATING so the task stages
					// below run.
					if (status.getCurrentStatus() == MigrationStatus.State.RESUMING) {
						status.setCurrentStatus(MigrationStatus.State.MIGRATING);
					}
					statusDao.update(status);
					logger.debug("Restarting migration process: '{}' with '{}' uncompleted tasks", process,
							(status.getTaskSize() - status.getCompletedTask()));
				} else if (MigrationStatus.State.PREPARED == status.getCurrentStatus()
						|| MigrationStatus.State.RESUMING == status.getCurrentStatus()) {
					if (migrationConfig.isTestHostConnectivity()) {
						testHostConnectivityCheck(migrationConfig);
					}
					// On this path taskList is still the empty list created above, so tasks are
					// always prepared here.
					if (taskList == null || taskList.isEmpty())
						taskList = prepareMigrationTask(process.getConfig());

					totalEstimatedSize = getEstimatedSize(migrationConfig);

					migratingMap.put("startTime", String.valueOf(new Date().getTime()));
					migratingMap.put("status", "In progress");
					status.setMigrationStarted(migratingMap);
					status.setTotalEstimatedSize(totalEstimatedSize);
					status.setTaskSize(taskList.size() - 1);

					status.setCurrentStatus(MigrationStatus.State.MIGRATING);
					// The shared entry for this guid must already be registered; it is updated so
					// other callers see the MIGRATING status.
					activeMigrationGroup.get(migrationConfig.getGuid()).setStatus(status);
					statusDao.update(status);
					logger.info("Migration task preparation done...");
				}

				process.setStatus(status);
				checkMigrationProcessInterrupt(process);
				activeMigrationGroup.get(migrationConfig.getGuid()).setTaskList(taskList);
				checkMigrationProcessInterrupt(process);

				// Both task stages run only while not paused and MIGRATING; an interrupt raised
				// between them stops before the second stage.
				if (!migrationConfig.isPaused() && status.getCurrentStatus() == MigrationStatus.State.MIGRATING) {

					logger.info("Running migration tasks for migration config = {}", migrationConfig);
					runMigrationTasks(process, taskList, migratingMap, resume, false);
					checkMigrationProcessInterrupt(process); // check for interrupt between the two stages

					// if migration is not paused & aborted then proceed further
					runMigrationTasks(process, taskList, migratingMap, resume, true);

					invoke("migrateSnapshotSchedulesForProject", new Class[] { MigrationConfig.class },
							new Object[] { migrationConfig }, process);

					Instant end = Instant.now();
					Duration timeTaken = Duration.between(start, end);
					migratingMap.put("timeTaken", String.valueOf(timeTaken.toMillis()));
					Map<String, String> dataTransferCompleted = new HashMap<String, String>();
					dataTransferCompleted.put("startTime", String.valueOf(new Date().getTime()));
					dataTransferCompleted.put("timeTaken", String.valueOf(timeTaken.toMillis()));
					dataTransferCompleted.put("migratedLunCount",
							String.valueOf(migrationConfig.getSrcDatasetList().size()));
					dataTransferCompleted.put("totalDataTransfer", String.valueOf(totalEstimatedSize));
					// Average speed is size per millisecond, e.g. 10,000,000 over 4,000 ms gives
					// 2,500. A zero-millisecond run divides by zero in double arithmetic, giving
					// Infinity (or NaN when the size is also 0), which longValue turns into
					// Long.MAX_VALUE or 0.
					Double avgSpeed = totalEstimatedSize / timeTaken.toMillis();
					dataTransferCompleted.put("speed", String.valueOf(avgSpeed.longValue()));
					dataTransferCompleted.put("endTime", String.valueOf(new Date().getTime()));
					dataTransferCompleted.put("status", "Completed");
					migratingMap.put("status", "Completed");
					status.setMigrationStarted(migratingMap);

					status.setMigrationDataTransferCompleted(dataTransferCompleted);

					// INSYNC is persisted before the snapshot cleanup below, so a rerun that finds
					// INSYNC resumes at cleanup.
					status.setCurrentStatus(MigrationStatus.State.INSYNC);
					statusDao.update(status);
					eventDescriptionParameters.put("<progress_message>", " ");
					SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
					if (eventLogIF != null) {
						sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
								MigrationStates.CHECKING_DESTINATION_IO_PATHS, migrationConfig,
								eventLogIF.getErrorMessage(), eventDescriptionParameters);
					} else {
						sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
								MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
								MigrationStates.CHECKING_DESTINATION_IO_PATHS, "", migrationConfig,
								eventDescriptionParameters);
					}
				}

				// This runs for INSYNC whether it was reached just now or loaded from an earlier
				// run.
				if (status.getCurrentStatus() == MigrationStatus.State.INSYNC) {
					// cleanup migration snapshots from source and destination
					cleanupMigrationSnapshotInSrcAndDst(migrationConfig);
				}

				checkMigrationProcessInterrupt(process);

				// && binds tighter than ||, so the pause flag only gates the INSYNC case; a
				// CONNECTED status or a manual cutover request enters this block even when the
				// migration is paused.
				if (!migrationConfig.isPaused() && status.getCurrentStatus() == MigrationStatus.State.INSYNC
						|| status.getCurrentStatus() == MigrationStatus.State.CONNECTED
						|| Boolean.valueOf(status.getMigrationConnected().get("manualCutoverInitiated"))) {
					Instant start2 = Instant.now();
					Map<String, String> migrationConnectedMap = null;
					String errorMessage = "";
					if (Boolean.valueOf(status.getMigrationConnected().get("manualCutoverInitiated"))) {
						migrationConnectedMap = status.getMigrationConnected();

					} else {
						migrationConnectedMap = new HashMap<String, String>();
					}
					Map<String, List<String>> lunCutOverRedinessStatus = new HashMap<>();
					migrationConnectedMap.put("startTime", String.valueOf(new Date().getTime()));
					migrationConnectedMap.put("status", "In progress");
					boolean cutover = false;
					// The key is present only when the stored map was reused for a manual cutover
					// (a new map never has it), so automatic runs poll here and manual runs skip
					// straight to cutover.
					if (migrationConnectedMap.get("manualCutoverInitiated") == null) {
						// At most 60 checks with a 5-second sleep before each, so about five
						// minutes plus the time of each readiness call before the path check is
						// treated as failed.
						for (int i = 0; i < 60; i++) {
							checkMigrationProcessInterrupt(process);
							try {
								// An interrupt here is only logged and the loop goes on; stopping
								// the wait relies on checkMigrationProcessInterrupt at the top of
								// each pass.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								logger.error(e.getMessage(), e);
							}
							try {
								lunCutOverRedinessStatus = getLunCutOverReadinessStatus(migrationConfig, true);
							} catch (Exception e) {
								// A failure with the same message as the previous pass is logged
								// without the stack trace; a new message gets the full trace.
								// Either way the pass is skipped without deciding readiness.
								if (errorMessage.equalsIgnoreCase(e.getMessage()))
									logger.error(
											"Error while fetching lun cutover readiness status. Reason : {}", e.getMessage());
								else
									logger.error("Error while fetching lun cutover readiness status.", e);
								errorMessage = e.getMessage();
								continue;
							}
							// ready when no initiator is pending or a cutover marker file exists
							if (lunCutOverRedinessStatus.size() == 0 || new File(
									"/" + migrationConfig.getSrcProjectName() + "-cutover").exists()) {
								eventDescriptionParameters.put("<progress_message>", " ");
								SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
								if (eventLogIF != null) {
									sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
											MigrationStates.READY_TO_CUTOVER, migrationConfig,
											eventLogIF.getErrorMessage(), eventDescriptionParameters);
								} else {
									sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
											MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
											MigrationStates.READY_TO_CUTOVER, "", migrationConfig,
											eventDescriptionParameters);
								}

								if (migrationConfig.isProjectLevelMigration()) {

									List<MigrationStatus> lunLevelMigrationStatusList = statusDao
											.findAllLunLevelStatusByParentId(status.getId());
									for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
										lunLevelstatus.setCurrentStatus(MigrationStatus.State.CONNECTED);
										statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
									}

								}
								status.setConnectionEstablishedTime(new Date().getTime());
								status.setCurrentStatus(MigrationStatus.State.CONNECTED);
								statusDao.update(status);

								cutover = true;
								break;
							} else {
								logger.error(
										"Destination IO path check failed for initiators {} ",
										lunCutOverRedinessStatus);
								checkMigrationProcessInterrupt(process);
							}
						}

					} else {
						// With a manual cutover the readiness result is fetched once only to
						// record initiators that are still not connected; cutover proceeds whether
						// or not the call succeeds.
						try {
							lunCutOverRedinessStatus = getLunCutOverReadinessStatus(migrationConfig, true);
						} catch (Exception e) {
							logger.error("Error while fetching lun cutover readiness status.", e);
						}
						cutover = true;

					}
					Instant end2 = Instant.now();
					Duration timeTaken2 = Duration.between(start2, end2);
					migrationConnectedMap.put("status", "Completed");
					migrationConnectedMap.put("timeTaken", String.valueOf(timeTaken2.toMillis()));
					migrationConnectedMap.put("endTime", String.valueOf(new Date().getTime()));
					status.setMigrationConnected(migrationConnectedMap);
					statusDao.update(status);
					ObjectMapper mapper = new ObjectMapper();
					String lunCutOverRedinessStatusAsJSONString = mapper
							.writeValueAsString(lunCutOverRedinessStatus);
					// This key is added after the update above, so it is stored only by a later
					// update: on the failed path it is persisted with the JSON, while the cutover
					// path clears it to "" before saving.
					migrationConnectedMap.put("notConnectedInitiators",
							lunCutOverRedinessStatus.size() == 0 ? "" : lunCutOverRedinessStatusAsJSONString);
					status.setMigrationConnected(migrationConnectedMap);
					if (!cutover) {
						logger.error(
								"Destination IO path check failed. Please check the IO paths and do manual cutover for migration config = {}",
								migrationConfig);
						checkMigrationProcessInterrupt(process);
						if (migrationConfig.isProjectLevelMigration()) {

							List<MigrationStatus> lunLevelMigrationStatusList = statusDao
									.findAllLunLevelStatusByParentId(status.getId());
							Set<String> lunNameSet = lunCutOverRedinessStatus.keySet();
							for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
								// The LUN name is the text after the last "/" of the base dataset
								// name, e.g. "pool/proj/lun1" gives "lun1"; a name without "/" is
								// used whole.
								if (lunNameSet.contains(lunLevelstatus.getBaseDataSetName()
										.substring(lunLevelstatus.getBaseDataSetName().lastIndexOf("/") + 1))) {
									lunLevelstatus.setCurrentStatus(MigrationStatus.State.NOT_CONNECTED);

								} else {
									lunLevelstatus.setCurrentStatus(MigrationStatus.State.CONNECTED);
								}
								statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
							}
						}
						status.setCurrentStatus(MigrationStatus.State.NOT_CONNECTED);
						statusDao.update(status);
						eventDescriptionParameters.put("<progress_message>", " ");
						SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
						if (eventLogIF != null) {
							sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
									MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED, migrationConfig,
									eventLogIF.getErrorMessage(), eventDescriptionParameters);
						} else {
							sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
									MigrationEventTypeIF.MIGRATION_IN_PROGRESS,
									MigrationStates.DESTINATION_IO_PATH_CHECK_FAILED, "", migrationConfig,
									eventDescriptionParameters);
						}

					} else if (migrationConfig.isAutomaticCutOver()
							|| Boolean.valueOf(status.getMigrationConnected().get("manualCutoverInitiated"))) {
						checkMigrationProcessInterrupt(process);
						cutOver(migrationConfig, taskList, process);
						if (migrationConfig.isProjectLevelMigration()) {

							List<MigrationStatus> lunLevelMigrationStatusList = statusDao
									.findAllLunLevelStatusByParentId(status.getId());
							for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
								lunLevelstatus.setCurrentStatus(MigrationStatus.State.COMPLETING);
								statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
							}
						}
						// Clearing the flag means a later run reads false and does not take the
						// manual-cutover path again.
						status.getMigrationConnected().put("manualCutoverInitiated", Boolean.FALSE.toString());
						status.setCurrentStatus(MigrationStatus.State.COMPLETING);
						status.getMigrationConnected().put("notConnectedInitiators", "");
						statusDao.update(status);

						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						cleanUp(migrationConfig);
					}
				}

				// Status is reloaded so that COMPLETING is seen both when set just above and when
				// an earlier run stopped after setting it but before cleanup finished.
				status = migrationHelperService.getMigrationStatus(migrationConfig.getSrcPoolName(),
						migrationConfig.getGuid());
				if (MigrationStatus.State.COMPLETING == status.getCurrentStatus()) {
					if (migrationConfig.isProjectLevelMigration()) {

						List<MigrationStatus> lunLevelMigrationStatusList = statusDao
								.findAllLunLevelStatusByParentId(status.getId());
						for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
							if (lunLevelstatus.getCurrentStatus() != MigrationStatus.State.COMPLETING) {
								lunLevelstatus.setCurrentStatus(MigrationStatus.State.COMPLETING);
								statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
							}
						}
					}
					// A destination cutover still pending from an earlier run is finished before
					// cleanup.
					if (migrationConfig.isDstCutOverPending()) {
						cutOver(migrationConfig, taskList, process);
					}
					cleanUp(migrationConfig);

				}

				// The active map is shared by all runners, so removal is done under the service
				// lock.
				synchronized (MigrationService.this) {
					activeMigrationGroup.remove(migrationConfig.getGuid());
				}
				statusDao.update(status);
			} catch (MigrationException e) {
				logger.error("Migration failed. Reason : ", e);
				MigrationErrorCode errorCode = e.getErrorCode();
				// An abort is attempted first; if it fails the status is still marked ABORTED and
				// saved below.
				if (e.getErrorCode() == MigrationErrorCode.ABORTING) {
					try {
						abortMigrationProcess(status, migrationConfig, taskList, jobId);
					} catch (Exception ex) {
						logger.error("Failed to abort migration for migration config {} ",
								migrationConfig, ex);
					}
					String errorMessage = "Migration is aborted.";
					status.setErrCode(errorCode);
					status.setErrMsg(errorMessage);
					status.setErrMessageForUser(errorMessage);
					if ((null != status.getMigrationStarted())
							&& (null != status.getMigrationStarted().get("status"))) {
						// Matches the "In progress" value written when the migration started,
						// ignoring case.
						if (status.getMigrationStarted().get("status").compareToIgnoreCase("In Progress") == 0) {
							status.getMigrationStarted().put("status", MigrationStatus.State.ABORTED.name());
						}
					}
					status.setCurrentStatus(MigrationStatus.State.ABORTED);
				} else if (e.getErrorCode() == MigrationErrorCode.ABANDONING) {
					String errorMessage = "Migration is abandoned.";
					status.setCurrentStatus(MigrationStatus.State.ABANDONED);
					status.setErrCode(errorCode);
					status.setErrMsg(errorMessage);
					status.setErrMessageForUser(errorMessage);
					eventDescriptionParameters.put("<failure_message>", errorMessage);
					SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
					if (eventLogIF != null) {
						sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_ABANDONED,
								MigrationStates.MIGRATION_ABANDONED, migrationConfig, eventLogIF.getErrorMessage(),
								eventDescriptionParameters);
					} else {
						sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
								MigrationEventTypeIF.MIGRATION_ABANDONED, MigrationStates.MIGRATION_ABANDONED, "",
								migrationConfig, eventDescriptionParameters);
					}
				} else if (e.getErrorCode() == MigrationErrorCode.PAUSING) {
					// Pausing changes nothing on the status here; the update below saves it as it
					// stands.
					pauseMigrationProcess(migrationConfig);
				} else {
					String errorMessage = "Migration failed : " + e.getErrorMessage();
					status.setCurrentStatus(MigrationStatus.State.ERROR);
					status.setErrCode(errorCode);
					status.setErrMsg(errorMessage);
					status.setErrMessageForUser(errorMessage);
					if ((null != status.getMigrationStarted())
							&& (null != status.getMigrationStarted().get("status"))) {
						if (status.getMigrationStarted().get("status").compareToIgnoreCase("In Progress") == 0) {
							status.getMigrationStarted().put("status", "Failed");
						}
					}
					// ERROR is saved before the per-LUN rows, the event and cleanup, so a failure
					// in those steps still leaves the parent status recorded.
					try {
						statusDao.update(status);
					} catch (Exception ex) {
						logger.error("Failed to update migration status for migration config {} ",
								migrationConfig, ex);
					}
					if (migrationConfig.isProjectLevelMigration()) {

						List<MigrationStatus> lunLevelMigrationStatusList = statusDao
								.findAllLunLevelStatusByParentId(status.getId());
						for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
							lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
							statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
						}
					}
					eventDescriptionParameters.put("<failure_message>", errorMessage + " Reason: " + e.getMessage());

					SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
					if (eventLogIF != null) {
						sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_FAILED,
								MigrationStates.MIGRATION_FAILED, migrationConfig, eventLogIF.getErrorMessage(),
								eventDescriptionParameters);
					} else {
						sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
								MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, "",
								migrationConfig, eventDescriptionParameters);
					}
					try {
						cleanUpAtFailedState(migrationConfig);
					} catch (Exception ex) {
						logger.error("Failed to cleanup migration for migration config {} ",
								migrationConfig, ex);
					}
				}

				synchronized (MigrationService.this) {
					activeMigrationGroup.remove(migrationConfig.getGuid());
				}
				// Every outcome but ABANDONING is persisted here, including a second save of the
				// ERROR status.
				if (e.getErrorCode() != MigrationErrorCode.ABANDONING) {
					try {
						statusDao.update(status);
					} catch (Exception ex) {
						logger.error("Failed to update migration status for migration config {} ",
								migrationConfig, ex);
					}
				}
			} catch (Throwable e) {
				logger.error("Migration failed. Reason: ", e);
				status.setCurrentStatus(MigrationStatus.State.ERROR);
				status.setErrMessageForUser("Migration failed, possibly due to migration partner not reachable.");
				status.setErrMsg(e.getMessage());
				status.setErrCode(MigrationErrorCode.UNKNOWN);
				if ((null != status.getMigrationStarted()) && (null != status.getMigrationStarted().get("status"))) {
					if (status.getMigrationStarted().get("status").compareToIgnoreCase("In Progress") == 0) {
						status.getMigrationStarted().put("status", "Failed");
					}
				}
				try {
					statusDao.update(status);
				} catch (Exception ex) {
					logger.error("Failed to update migration status for migration config {} ",
							migrationConfig, ex);
				}
				if (migrationConfig.isProjectLevelMigration()) {

					List<MigrationStatus> lunLevelMigrationStatusList = statusDao
							.findAllLunLevelStatusByParentId(status.getId());
					for (MigrationStatus lunLevelstatus : lunLevelMigrationStatusList) {
						lunLevelstatus.setCurrentStatus(MigrationStatus.State.ERROR);
						statusDao.updateLunLevelMigrationStatus(lunLevelstatus);
					}
				}
				// The status is set to ERROR above, so the entry is always removed here.
				if (MigrationStatus.State.ERROR == status.getCurrentStatus()) {
					synchronized (MigrationService.this) {
						activeMigrationGroup.remove(migrationConfig.getGuid());
					}
				}
				eventDescriptionParameters.put("<failure_message>", e.getMessage());

				SystemEventLogIF eventLogIF = getMigrationEventLog(jobId);
				if (eventLogIF != null) {
					sendMigrationEvent(eventLogIF, MigrationEventTypeIF.MIGRATION_FAILED,
							MigrationStates.MIGRATION_FAILED, migrationConfig, eventLogIF.getErrorMessage(),
							eventDescriptionParameters);
				} else {
					sendMigrationEvent(jobId, migrationConfig.getDstHostName(),
							MigrationEventTypeIF.MIGRATION_FAILED, MigrationStates.MIGRATION_FAILED, "",
							migrationConfig, eventDescriptionParameters);
				}
				try {
					cleanUpAtFailedState(migrationConfig);
				} catch (Exception ex) {
					logger.error("Failed to cleanup migration for migration config {} ",
							migrationConfig, ex);
				}
			}
		}

	}

}
