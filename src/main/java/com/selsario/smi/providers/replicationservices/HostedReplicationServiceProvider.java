/*
 * Declares SELSARIO_HostedReplicationService between an array and a replication service, and also
 * publishes its class and role names as public constants.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The Hosted Replication Service Associator Provider
 *
 */
public class HostedReplicationServiceProvider extends BaseAssociationProvider {

    public HostedReplicationServiceProvider() {

        // The Antecedent end is served by ArrayProvider and the Dependent end by
        // ReplicationServiceProvider, matched by position.
        super("SELSARIO_Array",
                "SELSARIO_ReplicationService",
                "Antecedent",
                "Dependent",
                ArrayProvider.class,
                ReplicationServiceProvider.class);

    }

    protected String getClassName() {
        return "SELSARIO_HostedReplicationService";
    }

    /**
     * These constants hold the same strings the constructor and getClassName pass as literals, so
     * a rename must change both places to stay consistent.
     */
    public static final String CCN_ANTECEDENT = "SELSARIO_Array";
    public static final String CCN_DEPENDENT = "SELSARIO_ReplicationService";
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";

    public static final String CCN_NAME = "SELSARIO_HostedReplicationService";
}
