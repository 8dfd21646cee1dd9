/*
 * Declares machine account lookups on top of BaseDao, keyed by peer name, peer id, peer id with
 * name, or peer host id. Only loadByPeerId returns a list.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.security.dto.MachineAccount;

import java.util.List;

public interface MachineAccountDao extends BaseDao<MachineAccount> {
    MachineAccount findByPeer(String peerName);

    List<MachineAccount> loadByPeerId(String peerId);

    MachineAccount findByPeerIdandName(String peerId, String name);

    MachineAccount findByPeerHostId(String peerHostId);
}
