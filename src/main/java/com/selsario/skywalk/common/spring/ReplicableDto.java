/*
 * Carries one replicable's id and its key-to-ChangeSet map as a single serializable unit sent to a
 * peer.
 */
package com.selsario.skywalk.common.spring;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

final public class ReplicableDto<K, V extends Serializable> implements Serializable
{
    public final String replicableId;
    public final HashMap<K, ChangeSet<V>> changeList;
    public ReplicableDto(String replicableId, HashMap<K, ChangeSet<V>> changeList)
    {
        this.replicableId = replicableId;
        this.changeList = changeList;
    }

    /**
     * Each instance gets its own random UUID, assigned before the constructor body runs.
     */
    public final String correlationId = UUID.randomUUID().toString();
}
