/*
 * Persistence contract for analytics tabs, which are listed per user name and can be deleted by
 * numeric id.
 */
package com.selsario.skywalk.analytic.dao;

import com.selsario.skywalk.analytic.dto.AnalyticsTab;
import com.selsario.skywalk.common.dao.BaseDao;

import java.util.List;

public interface AnalyticsTabDao extends BaseDao<AnalyticsTab> {

    public List<AnalyticsTab> getTabsByUserName(String userName);

    public void deleteTabById(long id);

}
