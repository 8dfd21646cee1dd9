/*
 * Declares persistence for restore tasks grouped by process guid: insert, delete by process, fetch
 * by process, and replace a process's whole task list.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.s3.dto.S3RestoreTask;

import java.util.List;

public interface S3RestoreTaskDao extends BaseDao<S3RestoreTask> {
    @Override
    S3RestoreTask insert(S3RestoreTask task);

    void deleteByProcessGuid(String guid);

    List<S3RestoreTask> getTasksByProcessGuid(String guid);

    List<S3RestoreTask> updateAllTasksForProcessGuid(List<S3RestoreTask> s3RestoreTasks);
}
