package com.selsario.skywalk.monitoring.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;

/**
 * DAO for system event log entries.
 *
 */
public interface SystemEventLogDaoIF extends BaseDao<SystemEventLogIF> {
}
