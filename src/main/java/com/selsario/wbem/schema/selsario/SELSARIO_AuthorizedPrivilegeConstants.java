/*
 * Names the authorized privilege class with its InstanceID, ElementName, PrivilegeGranted and
 * Activities properties.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_AuthorizedPrivilegeConstants;

/**
 * The privilege class that SELSARIO_AuthorizedSubject and SELSARIO_AuthorizedTarget both reference
 * through this CCN_NAME.
 */
public class SELSARIO_AuthorizedPrivilegeConstants extends CIM_AuthorizedPrivilegeConstants {
    /**
     * This value is inlined at compile time into both associations that reference it, so they must
     * be recompiled as well after a rename.
     */
    public static final String CCN_NAME = "SELSARIO_AuthorizedPrivilege";
    
    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_ELEMENTNAME = "ElementName";
    public static final String CPN_PRIVILEGEGRANTED = "PrivilegeGranted";
    public static final String CPN_ACTIVITIES = "Activities";
    
    
            
}
