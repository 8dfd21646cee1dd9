/*
 * Dispatches each call on its local flag. True runs the work through this node's iSCSI,
 * replication or replication-port-config service. False fetches another IPeerServiceHelper through
 * getMachineService and calls the same method on it with LOCAL_NODE, so the receiving helper takes
 * its local branch and the call is not forwarded again. When no remote helper is returned, each
 * method falls back to a default (nothing, null, 0 or an empty string) instead of failing.
 */
package com.selsario.skywalk.common.service;

import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.replication.portconfig.dto.ReplicationTargetPortConfig;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;
import com.selsario.skywalk.replication.service.ReplicationService;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "peerServiceHelper")
public class PeerServiceHelper extends BaseJmxService implements IPeerServiceHelper {
    /**
     * Values callers pass as local: LOCAL_NODE (true) runs on this node, PEER_NODE (false)
     * forwards the call.
     */
    public static boolean LOCAL_NODE = true;
    public static boolean PEER_NODE = false;

    @Autowired
    private IscsiService iscsiService;

    @Autowired
    private ReplicationService replicationService;

    @Autowired
    private ReplicationPortConfigService replicationPortConfigService;

    @Override
    public void checkIfTargetInUse(String targetGroupName, boolean isGroup, boolean local) {
        if (local) {
            iscsiService.checkIfTargetInUseLocally(targetGroupName, isGroup);
        } else {
            IPeerServiceHelper peerServiceHelper = getPeerServiceHelper();
            // With no remote helper the target check is skipped silently, and nothing is raised to
            // the caller.
            if (peerServiceHelper == null) {
                return;
            }
            peerServiceHelper.checkIfTargetInUse(targetGroupName, isGroup, LOCAL_NODE);
        }
    }

    @Override
    public Map<String, Set<String>> checkIfHostInUse(String initiatorGroupName, boolean local) {
        if (local) {
            return iscsiService.checkIfHostInUseLocally(initiatorGroupName);
        } else {
            IPeerServiceHelper peerServiceHelper = getPeerServiceHelper();
            if (peerServiceHelper == null) {
                // Callers get null when no remote helper is available.
                return null;
            }
            return peerServiceHelper.checkIfHostInUse(initiatorGroupName, LOCAL_NODE);
        }
    }

    private IPeerServiceHelper getPeerServiceHelper() {
        // Uses the inherited getMachineService with false as its second argument. A null return
        // sends every forwarding method down its fallback path.
        return getMachineService(IPeerServiceHelper.class, false);
    }

    @Override
    public int getActiveReplicationCount(boolean local) {
        if (local) {
            return replicationService.getActiveReplicationCount();
        } else {
            IPeerServiceHelper peerServiceHelper = getPeerServiceHelper();
            if (peerServiceHelper == null) {
                // A missing remote helper reports zero active replications, the same value as a
                // remote node with none running.
                return 0;
            }
            return peerServiceHelper.getActiveReplicationCount(LOCAL_NODE);
        }
    }

    @Override
    public void saveReplicationTargetPortConfig(String targetHost, ReplicationTargetPortConfig replicationTargetPortConfig, boolean local) {
        if (local) {
            replicationPortConfigService.saveLocalReplicationTargetPortConfig(targetHost, replicationTargetPortConfig);
        } else {
            IPeerServiceHelper peerServiceHelper = getPeerServiceHelper();
            if (peerServiceHelper == null) {
                return;
            }
            peerServiceHelper.saveReplicationTargetPortConfig(targetHost, replicationTargetPortConfig, LOCAL_NODE);
        }
    }

    @Override
    public String getZebiGuid(boolean local) {
        if (local) {
            // The local GUID comes from the replication port config service, not from this class.
            return replicationPortConfigService.getZebiId();
        }
        IPeerServiceHelper peerServiceHelper = getPeerServiceHelper();
        if (peerServiceHelper == null) {
            // Returns an empty string rather than null when no remote helper exists.
            return "";
        }
        return peerServiceHelper.getZebiGuid(LOCAL_NODE);
    }
}
