/*
 * Data-access contract for report email schedules, limited to the generic base DAO operations.
 */
package com.selsario.skywalk.usageReports.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.usageReports.dto.ReportEmailSchedule;

public interface ReportEmailScheduleDao extends BaseDao<ReportEmailSchedule>{

}
