/*
 * Wraps either licence-configuration data or replication-process data behind one event-data type
 * and merges their identification entries. Each one-argument constructor fills just one of the two
 * fields, and nothing sets them later, so at most one is non-null. The no-argument constructor
 * leaves both null.
 */
package com.selsario.skywalk.notificationSystem.events.replication;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class ReplicationEventData implements IEventSpecificDataIF {

    private ReplicationLicenceConfigEventData replicationLicenceConfigEventData;
    private ReplicationProcessEventData replicationProcessEventData;

    public ReplicationEventData() {
    }

    public ReplicationEventData(ReplicationProcessEventData replicationProcessEventData) {
        this.replicationProcessEventData = replicationProcessEventData;
    }
    public ReplicationEventData(ReplicationLicenceConfigEventData replicationLicenceConfigEventData) {
        this.replicationLicenceConfigEventData = replicationLicenceConfigEventData;
    }

    /**
     * @return the replicationLicenceConfigEventData
     */
    public ReplicationLicenceConfigEventData getReplicationLicenceConfigEventData() {
        return replicationLicenceConfigEventData;
    }

    /**
     * @return the replicationProcessEventData
     */
    public ReplicationProcessEventData getReplicationProcessEventData() {
        return replicationProcessEventData;
    }

    /**
     * Appends the licence entries first, then the process entries, skipping any null part. With
     * both parts null the result is an empty list. An exception from a part's own
     * getEventIdentificationData propagates unchanged to the caller.
     */
    @Override public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        List<Triplet<String, String, Boolean>> list = new ArrayList<Triplet<String, String, Boolean>>();

        if (replicationLicenceConfigEventData != null) {
            list.addAll(this.replicationLicenceConfigEventData.getEventIdentificationData());
        }

        if (replicationProcessEventData != null) {
            list.addAll(this.replicationProcessEventData.getEventIdentificationData());
        }

        return list;
    }
}
