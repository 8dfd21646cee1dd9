/*
 * Declares storage of sync replication partner configurations: listing them, finding one by peer
 * host id or name, and adding, updating or removing partners, with removal keyed by host guid and
 * pool name.
 */
package com.selsario.skywalk.syncreplication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.syncreplication.dto.SyncRepPartnerConfig;

import java.util.List;

public interface SyncRepPairPartnerDao extends BaseDao<SyncRepPartnerConfig>{
	
	List<SyncRepPartnerConfig> listSyncRepPartner();

	SyncRepPartnerConfig findByPeerHostId(String peerId);

	SyncRepPartnerConfig findByPeer(String peerHostName);

	void addSyncRepPartner(SyncRepPartnerConfig partner);

	SyncRepPartnerConfig update(SyncRepPartnerConfig partner);

	void deleteSyncrepPartner(String hostGuid, String poolName);
	
	SyncRepPartnerConfig updatePartnerData(SyncRepPartnerConfig partner);

}
