package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_AuthorizedSubjectConstants;

/**
 * Grants the authorized privilege to a storage hardware ID. The privilege class name comes from
 * SELSARIO_AuthorizedPrivilegeConstants.
 */
public class SELSARIO_AuthorizedSubjectConstants extends CIM_AuthorizedSubjectConstants {
    public static final String CCN_NAME = "SELSARIO_AuthorizedSubject";
    
    public static final String CCN_PRIVILEGEDELEMENT = "SELSARIO_StorageHardwareID";
    public static final String CCN_PRIVILEGE = SELSARIO_AuthorizedPrivilegeConstants.CCN_NAME;
    
    public static final String CPN_PRIVILEGE = "Privilege";
    public static final String CPN_PRIVILEGEDELEMENT = "PrivilegedElement";
            
}
