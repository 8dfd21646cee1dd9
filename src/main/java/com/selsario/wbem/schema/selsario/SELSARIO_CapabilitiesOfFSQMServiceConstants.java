package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

/**
 * The service class is SELSARIO_FSQuotaManagementService, which is not formed from the association
 * name, so keep both strings in step by hand.
 */
public class SELSARIO_CapabilitiesOfFSQMServiceConstants extends CIM_ElementCapabilitiesConstants{
    public static final String CCN_NAME = "SELSARIO_CapabilitiesOfFSQMService";
    
    public static final String CCN_CAPABILITIES = "SELSARIO_FSQMServiceCapabilities";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_FSQuotaManagementService";
    
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES= "Capabilities";
    
}
