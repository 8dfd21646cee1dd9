/*
 * Declares persistence for migration tasks grouped under a numeric guid, with bulk deletion by
 * guid, per-volume deletion tied to a snapshot task id, and lookup of unfinished tasks.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.MigrationTask;

import java.util.List;

public interface MigrationTaskDao extends BaseDao<MigrationTask> {

    void addMigrationTask(MigrationTask migrationTask);

    List<MigrationTask> findByGuid(long guid);

    void deleteMigrationTasks(long guid);

    void deleteMigrationTasksForVolume(long volumeGuid, String snapTaskId);

    List<MigrationTask> findUnFinishedTaskByGuid(long id);
}
