/*
 * Declares persistence for backup history entries: base operations plus lookups by backup config
 * guid, one for a partial-status entry and one limited to entries after a time.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.s3.dto.S3BackupHistory;

import java.util.List;

public interface S3BackupHistoryDao extends BaseDao<S3BackupHistory> {
    @Override
    S3BackupHistory insert(S3BackupHistory entity);

    @Override
    S3BackupHistory update(S3BackupHistory entity);

    S3BackupHistory getS3BackupHistoryForConfigIdWithPartialStatus(String backupConfigGuid);

    List<S3BackupHistory> getS3BackupHistoryForConfigId(String backupConfigGuid);

    List<S3BackupHistory> getS3BackupHistoryForConfigIdAfterTime(String backupGuid, long afterTime);
}
