/*
 * Declares the DAO contract for SMTP settings, adding nothing beyond BaseDao.
 */
package com.selsario.skywalk.network.smtp.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;

public interface SMTPConfigDao extends BaseDao<SMTPConfig> {

}
