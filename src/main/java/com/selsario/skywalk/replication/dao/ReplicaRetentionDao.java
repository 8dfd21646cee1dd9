/*
 * Declares lookups of replica retention settings by config GUID or project GUID, plus deletion by
 * project GUID.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.ReplicaRetention;

public interface ReplicaRetentionDao extends BaseDao<ReplicaRetention> {
    public ReplicaRetention findByConfigGuid(String guid);

    public ReplicaRetention findByProjecGuid(String guid);
    
    public void deleteByProject(String guid);
}
