package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

public class SELSARIO_HostedReplicationServiceConstants extends CIM_HostedServiceConstants
{
    /**
     * Hosted by SELSARIO_Array, as are the other service associations shown alongside it.
     */
    public final static String CCN_NAME = "SELSARIO_HostedReplicationService";

    public final static String CCN_DEPENDENT = "SELSARIO_ReplicationService";
    public final static String CCN_ANTECEDENT = "SELSARIO_Array";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";
}
