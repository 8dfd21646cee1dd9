package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_AssignedIdentityConstants;

/**
 * Assigns a SELSARIO_Identity to a SELSARIO_UserContact. ManagedElement holds the contact and
 * IdentityInfo holds the identity.
 */
public class SELSARIO_AssignedIdentityConstants extends CIM_AssignedIdentityConstants {
    public static final String CCN_NAME = "SELSARIO_AssignedIdentity";
    
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_UserContact";
    public static final String CCN_IDENTITYINFO = "SELSARIO_Identity";
    
    public static final String CPN_IDENTITYINFO = "IdentityInfo";
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
            
}
