/*
 * Data access contract for health-check schedules, adding a single-schedule lookup.
 */
package com.selsario.skywalk.healthcheck.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.healthcheck.dto.HCScheduler;

public interface HealthCheckSchedulerDao extends BaseDao<HCScheduler> {

    HCScheduler getScheduleInfo();
}
