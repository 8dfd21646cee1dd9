/*
 * Scheduler entry point for a full S3 backup: it looks up the backup config by token and pool,
 * then starts the backup with the full flag set.
 */
package com.selsario.skywalk.s3.service;

import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.util.S3RetryableException;
import com.selsario.skywalk.service.scheduler.ISchedulerInterface;
import com.selsario.skywalk.service.scheduler.RunnerNotReadyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class S3FullBackupRunnerService implements ISchedulerInterface {
	@Autowired
	S3BackupService backupService;
	
	Logger logger = LoggerFactory.getLogger(S3FullBackupRunnerService.class);

	@Override
	public void run(String token, String poolName) {
		S3BackupConfig config = backupService.getConfigByGuid(token, poolName);
		
		try {
			backupService.startBackup(config.getGuid(), config.getPoolName(), true, false);
		} catch(S3RetryableException re) {
			// A retryable failure becomes RunnerNotReadyException for the scheduler; any other
			// exception is only logged, so run returns normally.
			throw new RunnerNotReadyException();
		} catch (Exception e) {
			logger.error("Exception running full backup for {}: ", config.getProjectPath(), e);
		}
		
	}

}
