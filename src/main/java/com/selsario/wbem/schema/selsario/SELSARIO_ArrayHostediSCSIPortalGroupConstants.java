package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedCollectionConstants;

/**
 * Hosts the iSCSI portal group collection under SELSARIO_Array. Unlike the endpoint associations, it
 * extends the hosted-collection constants.
 */
public class SELSARIO_ArrayHostediSCSIPortalGroupConstants extends CIM_HostedCollectionConstants {
    public static final String CCN_NAME = "SELSARIO_ArrayHostediSCSIPortalGroup";
    
    public static final String CCN_DEPENDENT = "SELSARIO_iSCSIPortalGroup";
    public static final String CCN_ANTECEDENT = "SELSARIO_Array";
    
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
            
}
