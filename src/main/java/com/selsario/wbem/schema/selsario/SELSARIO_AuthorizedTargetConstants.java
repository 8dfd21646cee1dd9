package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_AuthorizedTargetConstants;

/**
 * Applies the authorized privilege to a SCSI protocol controller. It shares the same privilege
 * class with SELSARIO_AuthorizedSubject.
 */
public class SELSARIO_AuthorizedTargetConstants extends CIM_AuthorizedTargetConstants {
    public static final String CCN_NAME = "SELSARIO_AuthorizedTarget";
    
    public static final String CCN_TARGETELEMENT = "SELSARIO_SCSIProtocolController";
    public static final String CCN_PRIVILEGE = SELSARIO_AuthorizedPrivilegeConstants.CCN_NAME;
    
    public static final String CPN_PRIVILEGE = "Privilege";
    public static final String CPN_TARGETELEMENT = "TargetElement";
            
}
