/*
 * Adds to the base DAO a read of all schedule profiles, grouped by their group name.
 */
package com.selsario.skywalk.service.scheduler.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

import java.util.List;
import java.util.Map;

public interface ScheduleProfileDao extends BaseDao<Schedule> {

	Map<String, List<Schedule>> getAllProfilesMap();
	
}
