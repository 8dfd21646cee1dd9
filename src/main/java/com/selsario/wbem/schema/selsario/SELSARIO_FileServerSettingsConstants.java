package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_FileServerSettingsConstants;

/**
 * Property names of SELSARIO_FileServerSettings. Several association constants classes take their
 * class name from CCN_NAME here, so renaming it moves those association endpoints as well.
 */
public class SELSARIO_FileServerSettingsConstants extends SNIA_FileServerSettingsConstants
{
    public static final String CCN_NAME                         = "SELSARIO_FileServerSettings";
    
    public static final String CPN_INSTANCEID                   = "InstanceID";
    public static final String CPN_HOSTLOOKUPORDER              = "HostLookupOrder";
    public static final String CPN_USERLOGINLOOKUPORDER         = "UserLoginLookupOrder";
    public static final String CPN_NFSCIFSACCOUNTMAPPING        = "NFSCIFSAccountMapping";
    public static final String CPN_ACCOUNTMAPPINGDOMAIN         = "AccountMappingDomain";
}
