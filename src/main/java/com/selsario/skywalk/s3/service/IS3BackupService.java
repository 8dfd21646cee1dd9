/*
 * Declares the S3 backup operations: managing targets and backup configs, listing snapshots and
 * history, and controlling backups and restores. Backups are started, paused, resumed and aborted
 * by passing an S3BackupConfig. A restore is started from an S3RestoreRequest and is later paused,
 * aborted or resumed by a String identifier.
 */
package com.selsario.skywalk.s3.service;

import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.dto.S3BackupHistory;
import com.selsario.skywalk.s3.dto.S3BackupHistorySummary;
import com.selsario.skywalk.s3.dto.S3RestoreRequest;
import com.selsario.skywalk.s3.dto.S3Snapshot;
import com.selsario.skywalk.s3.dto.S3Target;

import java.util.List;
import java.util.Map;

public interface IS3BackupService {

    S3Target addS3Target(S3Target target);

    List<S3Target> listS3Targets();

    void removeS3Target(S3Target target);

    Map<String, List<S3Snapshot>> listS3Snapshots(S3BackupConfig config) throws Exception;

    public List<S3BackupConfig> listS3BackupConfigsForProject(Project project);

    S3BackupConfig createS3BackupConfig(S3BackupConfig s3BackupConfig);

    String deleteS3BackupConfig(S3BackupConfig s3BackupConfig, boolean promptUserForSanity) throws Exception;

    void saveS3BackupConfig(S3BackupConfig s3BackupConfig);

    void resumeS3Backup(S3BackupConfig s3BackupConfig) throws Exception;

    List<S3BackupHistory> getS3BackupHistory(S3BackupConfig s3BackupConfig);

    List<S3BackupHistory> getS3BackupHistoryForNumberOfDays(S3BackupConfig s3BackupConfig, long last);

    S3BackupHistorySummary getS3BackupHistorySummary(S3BackupConfig config);

    void startS3Backup(S3BackupConfig s3BackupConfig, boolean fullBackup) throws Exception;

    void pauseS3Backup(S3BackupConfig s3BackupConfig);

    void abortS3Backup(S3BackupConfig s3BackupConfig);

    String startS3Restore(S3RestoreRequest s3RestoreRequest) throws Exception;

    void pauseS3Restore(String guid);

    void abortS3Restore(String guid);

    /**
     * Unlike pause and abort, resume takes a second String naming the point to resume from, and it
     * may throw a checked exception.
     */
    void resumeS3Restore(String processGuid, String resumePoint) throws Exception;

    List<S3BackupConfig> getAllS3BackupConfigs();
}
