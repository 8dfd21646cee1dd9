/*
 * Declares persistence for migration partners on top of the generic BaseDao contract, with lookups
 * by peer array or peer host id and deletion keyed by peer array together with a username.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.MigrationPartner;

import java.util.List;

public interface MigrationPartnerDao extends BaseDao<MigrationPartner>{
    public MigrationPartner findByPeer(String peerArray);

    public MigrationPartner findByPeerHostId(String peerHostId);
    public void addMigrationPartner(MigrationPartner migrationPartner);
    public List<MigrationPartner> listMigrationPartner();
    public void deleteMigrationPartner(String peerArray, String username);
    
    public MigrationPartner updateMigrationPartner(MigrationPartner migrationPartner);
}
