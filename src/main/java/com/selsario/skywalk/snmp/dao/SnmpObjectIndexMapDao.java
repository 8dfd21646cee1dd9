/*
 * Contract for mapping a type and name pair to a string index, with lookups both ways, bulk
 * delete, pattern search and computing the next child index under a parent.
 */
package com.selsario.skywalk.snmp.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectIndexMap;

import java.util.List;

public interface SnmpObjectIndexMapDao extends BaseDao<SnmpObjectIndexMap> {

	public void deleteByIndex(String type,String index);

	public String findIndexByObjectName(String type,String name);

	public String findObjectNameByIndex(String type,String index);

	public int deleteAll();

	public int findNextIndex(String objectType, String parentIndex);

	public List<SnmpObjectIndexMap> findAllIndexLike(String type, String index);
}
