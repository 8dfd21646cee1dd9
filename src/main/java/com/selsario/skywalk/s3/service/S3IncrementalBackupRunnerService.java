/*
 * Scheduler entry point for an incremental S3 backup: it logs both schedules' next times and skips
 * the run when it coincides with the full backup. Otherwise it starts a non-full backup for the
 * config found by token and pool.
 */
package com.selsario.skywalk.s3.service;

import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.util.S3RetryableException;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class S3IncrementalBackupRunnerService implements ISchedulerInterface {
	@Autowired
	S3BackupService backupService;
	
	Logger logger = LoggerFactory.getLogger(S3IncrementalBackupRunnerService.class);

	@Override
	public void run(String token, String poolName) {
		S3BackupConfig config = backupService.getConfigByGuid(token, poolName);
		if (config.getIncrementalSchedule() != null) {
			logger.info("Incremental next time: {}", config.getIncrementalSchedule().getNextTime());
		}
		logger.info("Full Backup next time: {}", config.getFullSchedule().getNextTime());
		
		// The two next times are compared with ==; with no incremental schedule the check is
		// bypassed and the backup runs.
		if (config.getIncrementalSchedule() != null && 
				config.getIncrementalSchedule().getNextTime() == config.getFullSchedule().getNextTime()) {
			logger.warn("Incremental S3 backup for {} coincides with full backup, skipping incremental.", config.getProjectPath());
			return;
		}
		
		try {
			backupService.startBackup(config.getGuid(), config.getPoolName(), false, false);
		} catch(S3RetryableException re) {
			// Retryable failures become RunnerNotReadyException; any other failure is logged and
			// swallowed.
			throw new RunnerNotReadyException();
		} catch (Exception e) {
			logger.error("Exception running incremental backup for {}: ", config.getProjectPath(), e);
		}
	}

}
