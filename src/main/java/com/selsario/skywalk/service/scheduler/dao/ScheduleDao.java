/*
 * Adds to the base DAO a lookup of schedules whose next time is before a given timestamp.
 */
package com.selsario.skywalk.service.scheduler.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

import java.sql.Timestamp;
import java.util.List;

public interface ScheduleDao extends BaseDao<Schedule> {

	List<Schedule> getDueScheduleList(Timestamp timestamp);
	
}
