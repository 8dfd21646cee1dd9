/*
 * Declares operations that either run on this node or are handed to another node's helper, chosen
 * by the boolean local argument, with each method guarded by a Spring Security @Secured attribute.
 */
package com.selsario.skywalk.common.service;

import com.selsario.skywalk.replication.portconfig.dto.ReplicationTargetPortConfig;

import java.util.Map;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

public interface IPeerServiceHelper {
    @Secured("auth#")
    public void checkIfTargetInUse(String targetGroupName, boolean isGroup, boolean local);

    @Secured("auth#")
    public Map<String, Set<String>> checkIfHostInUse(String remoteZebiServer, boolean local);

    /**
     * This is the only method guarded by a different attribute from the rest, which all use auth#.
     */
    @Secured("method#replication#read")
    public int getActiveReplicationCount(boolean local);

    @Secured("auth#")
    public void saveReplicationTargetPortConfig(String targetHost, ReplicationTargetPortConfig replicationTargetPortConfig, boolean local);

    @Secured("auth#")
    public String getZebiGuid(boolean local);
}
