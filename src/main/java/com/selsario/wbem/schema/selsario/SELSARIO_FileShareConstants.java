package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_FileShareConstants;

/**
 * Names for SELSARIO_FileShare. CCN_NAME here supplies the target class of
 * SELSARIO_FileSharePrivilegeConstants.
 */
public class SELSARIO_FileShareConstants extends CIM_FileShareConstants
{
    public static final String CCN_NAME                                 = "SELSARIO_FileShare";
    
    public static final String CPN_INSTANCEID                           = "InstanceID";
    public static final String CPN_ELEMENTNAME                          = "ElementName";
    public static final String CPN_SHARINGDIRECTORY                     = "SharingDirectory";
    public static final String CPN_NAME                                 = "Name";
    public static final String CPN_OPERATIONALSTATUS                    = "OperationalStatus";
    
    /**
     * These are the same names as the RequestStateChange block in
     * SELSARIO_FileServerConfigServiceConstants. They are held as separate fields, so changing one
     * does not change the other.
     */
    public static final String CMN_REQUESTSTATECHANGE                   = "RequestStateChange";
    public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE    = "RequestedState";
    public static final String CAN_REQUESTSTATECHANGE_JOB               = "Job";
    public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD     = "TimeoutPeriod";
}
