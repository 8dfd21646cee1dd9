/*
 * Names the association that grants privileges from a SELSARIO_StorageHardwareID, the Subject, to
 * a SELSARIO_SCSIProtocolController, the Target.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_AssociatedPrivilegeConstants;

public class SELSARIO_AssociatedPrivilegeConstants extends CIM_AssociatedPrivilegeConstants {
    public static final String CCN_NAME = "SELSARIO_AssociatedPrivilege";
    
    public static final String CCN_TARGET = "SELSARIO_SCSIProtocolController";
    public static final String CCN_SUBJECT = "SELSARIO_StorageHardwareID";
    
    public static final String CPN_SUBJECT = "Subject";
    public static final String CPN_TARGET = "Target";
    public static final String CPN_USEKEY = "UseKey";
    
    /**
     * Along with UseKey, these are non-reference property names, and the same two names also
     * appear in SELSARIO_AuthorizedPrivilegeConstants.
     */
    public static final String CPN_PRIVILEGEGRANTED = "PrivilegeGranted";;
    public static final String CPN_ACTIVITIES = "Activities";
}
