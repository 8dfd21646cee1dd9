/*
 * Names the DAO type for LastFMQueryTime, adding nothing beyond BaseDao.
 */
package com.selsario.skywalk.monitoring.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.monitoring.dto.LastFMQueryTime;

public interface LastFMQueryTimeDao extends BaseDao<LastFMQueryTime> {

}
