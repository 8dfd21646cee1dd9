package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_AssociatedPrivilegeConstants;

public class SELSARIO_FileSharePrivilegeConstants extends CIM_AssociatedPrivilegeConstants
{
    public static final String CCN_NAME               = "SELSARIO_FileSharePrivilege";
    /**
     * Resolves to SELSARIO_FileShare through SELSARIO_FileShareConstants. The subject class,
     * SELSARIO_Identity, is a plain literal and must be kept in step by hand.
     */
    public static final String CCN_TARGET             = SELSARIO_FileShareConstants.CCN_NAME;
    public static final String CCN_SUBJECT            = "SELSARIO_Identity";
    
    public static final String CPN_SUBJECT               = "Subject";
    public static final String CPN_TARGET                = "Target";
    public static final String CPN_USEKEY                = "UseKey";
    public static final String CPN_PRIVILEGEGRANTED      = "PrivilegeGranted";
    public static final String CPN_ACTIVITIES            = "Activities";
}
