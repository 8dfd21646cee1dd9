/*
 * Declares persistence for backup tasks grouped by config guid: insert, delete by config, fetch by
 * config, and replace a config's whole task list.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.s3.dto.S3BackupTask;

import java.util.List;

public interface S3BackupTaskDao extends BaseDao<S3BackupTask> {

    @Override
    S3BackupTask insert(S3BackupTask entity);

    void deleteByConfigGuid(String configGuid);

    List<S3BackupTask> getTasksByConfigGuid(String configGuid);

    List<S3BackupTask> updateAllTasksForConfigGuid(List<S3BackupTask> tasks);

}
