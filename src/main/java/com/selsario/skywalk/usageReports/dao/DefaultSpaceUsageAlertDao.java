/*
 * Data-access contract for default space usage alerts, using only the generic base DAO operations.
 */
package com.selsario.skywalk.usageReports.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.usageReports.dto.DefaultSpaceUsageAlert;

public interface DefaultSpaceUsageAlertDao extends BaseDao<DefaultSpaceUsageAlert>
{
}
