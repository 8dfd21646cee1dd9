/*
 * Declares the DAO contract for SMI-S server configuration by reusing the generic BaseDao
 * operations unchanged.
 */
package com.selsario.smi.servlet.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.smi.servlet.dto.SMISServer;

public interface SMISServerDao extends BaseDao<SMISServer>{

}
