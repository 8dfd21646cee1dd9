/*
 * Adds a single-config lookup for source ports to the generic DAO contract.
 */
package com.selsario.skywalk.replication.portconfig.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationSrcPortConfig;

public interface ReplicationSrcPortConfigDao extends BaseDao<ReplicationSrcPortConfig>{
	 ReplicationSrcPortConfig getSrcPortConfig();
}
