package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedCollectionConstants;

public class SELSARIO_HostedReplicationGroupConstants extends CIM_HostedCollectionConstants
{
    public final static String CCN_NAME = "SELSARIO_HostedReplicationGroup";

    /**
     * This is also the class at both ends of SELSARIO_GroupSynchronized. Keep the strings in step if
     * it is renamed.
     */
    public final static String CCN_DEPENDENT = "SELSARIO_ReplicationGroup";
    public final static String CCN_ANTECEDENT = "SELSARIO_Array";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";
}
