/*
 * Data access contract for health-check history records, adding lookups by job id and by run
 * recency.
 */
package com.selsario.skywalk.healthcheck.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.healthcheck.dto.HCHistory;

import java.util.List;

public interface HealthCheckHistoryDao extends BaseDao<HCHistory> {
    HCHistory getReport(String jobID);

    List<HCHistory> getReport(boolean isLastRun);
}
