package com.selsario.skywalk.ndmp.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.ndmp.dto.NDMPConfig;

/**
 * NDMP Configuration Dao interface
 */
public interface NDMPConfigDao extends BaseDao<NDMPConfig> {

}
