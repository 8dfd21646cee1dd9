/*
 * Data access contract for WindowsServer, adding nothing to the inherited BaseDao operations.
 */
package com.selsario.skywalk.extServers.windows.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.extServers.windows.dto.WindowsServer;

public interface WindowsServerDao extends BaseDao<WindowsServer>{
}
