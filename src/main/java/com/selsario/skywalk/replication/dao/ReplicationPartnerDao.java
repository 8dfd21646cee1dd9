/*
 * Adds a lookup and a delete keyed by peer array GUID to the BaseDao contract for partner hosts;
 * JdbcReplicationPartnerDao implements it.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.ReplicationPartnerHost;

public interface ReplicationPartnerDao extends BaseDao<ReplicationPartnerHost> {
    ReplicationPartnerHost findByPeerArrayGuid(String peerArrayGuid);
    void deleteByPeerArrayGuid(String peerArrayGuid);
}
