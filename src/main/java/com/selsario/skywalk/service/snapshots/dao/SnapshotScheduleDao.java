/*
 * Redeclares the base insert and update for snapshot schedules, each returning a SnapshotSchedule.
 */
package com.selsario.skywalk.service.snapshots.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

/**
 * Persistence for snapshot schedules.
 */
public interface SnapshotScheduleDao extends BaseDao<SnapshotSchedule> {

    @Override
    SnapshotSchedule insert(SnapshotSchedule sch);

    @Override
    SnapshotSchedule update(SnapshotSchedule sch);
}
