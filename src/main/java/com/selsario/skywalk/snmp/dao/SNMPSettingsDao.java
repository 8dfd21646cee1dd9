/*
 * Contract for SNMP settings storage; it adds nothing to BaseDao.
 */
package com.selsario.skywalk.snmp.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.snmp.dto.SNMPSettings;

public interface SNMPSettingsDao extends BaseDao<SNMPSettings> {

}
