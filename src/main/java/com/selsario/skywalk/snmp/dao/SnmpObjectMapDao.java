/*
 * Contract for mapping object names to integer indexes, with lookups both ways, deletion and
 * next-index computation.
 */
package com.selsario.skywalk.snmp.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectMap;

public interface SnmpObjectMapDao extends BaseDao<SnmpObjectMap> {

	public void deleteByIndex(int index);

	public int findIndexByObjectName(String name);

	public String findObjectNameByIndex(int index);

	public int deleteAll();

	public int findNextIndex(String objectName);
}
