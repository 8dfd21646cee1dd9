package com.selsario.skywalk.common.spring;

import java.util.List;

/**
 * Replicates sessions of a session repository.
 */
public interface ISkywalkSessionReplicator {
    /**
     * Called on a fresh received change.
     *
     * @param data The Replicable DTOs containing the change set.
     * @return True, if data is applied, else false.
     */
    Boolean receiveChanges(List<ReplicableDto> data);

    /**
     * Look to see if an replicable map is already attached to
     * the candidate replicable by name. If not, then attach candidate replicable
     * to the receiver
     *
     * @param candidate The replicable map to attach.
     */
    void attachReplicable(ReplicableMap candidate);

    /**
     * Detach the corresponding map that the arg points to. If not attached, then do nothing.
     *
     * @param name name of the map.
     */
    void detachReplicable(String name);
}
