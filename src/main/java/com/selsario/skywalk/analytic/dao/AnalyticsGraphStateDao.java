/*
 * Persistence contract for graph display states, which are looked up and deleted as a group by
 * their owning tab's id.
 */
package com.selsario.skywalk.analytic.dao;

import com.selsario.skywalk.analytic.dto.AnalyticsGraphState;
import com.selsario.skywalk.common.dao.BaseDao;

import java.util.List;

public interface AnalyticsGraphStateDao extends BaseDao<AnalyticsGraphState> {

    public List<AnalyticsGraphState> getGraphStatesByTabId(Long tabId);

    public void deleteGraphStatesByTabId(Long tabId);

}
