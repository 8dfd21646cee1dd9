/*
 * Adds a lookup by machine id for target-port settings to the generic DAO contract.
 */
package com.selsario.skywalk.replication.portconfig.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationTargetPortConfig;

public interface ReplicationTargetPortConfigDao extends BaseDao<ReplicationTargetPortConfig>{
	 ReplicationTargetPortConfig getTargetPortConfig( String zebiId);
}
