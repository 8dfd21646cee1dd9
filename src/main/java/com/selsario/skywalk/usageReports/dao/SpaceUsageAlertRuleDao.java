/*
 * Data-access contract for space usage alert rules, limited to the generic base DAO operations.
 */
package com.selsario.skywalk.usageReports.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.usageReports.dto.SpaceUsageAlertRule;

public interface SpaceUsageAlertRuleDao extends BaseDao<SpaceUsageAlertRule>
{

}
