package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RecordLogConstants;

/**
 * Static fields hide rather than override. Read these names through SELSARIO_JRecordLogConstants to
 * get the values declared here, not a parent's.
 */
public class SELSARIO_JRecordLogConstants extends CIM_RecordLogConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_JRecordLog";
    
    // Constants for the property name MaxNumberOfRecords
    public static final String CPN_MAXNUMBEROFRECORDS = "MaxNumberOfRecords";
    
    // Constants for the property name OverwritePolicy
    public static final String CPN_OVERWRITEPOLICY = "OverwritePolicy";
    
    // Constants for the property name LogState
    public static final String CPN_LOGSTATE = "LogState";
    
    // Constants for the property name EnabledState
    public static final String CPN_ENABLEDSTATE = "EnabledState";
    
    // Constants for the property name RequestedState
    public static final String CPN_REQUESTEDSTATE = "RequestedState";
    
    // Constants for the property name OperationalStatus
    public static final String CPN_OPERATIONALSTATUS = "OperationalStatus";
    
    // Constants for the property name HealthState
    public static final String CPN_HEALTHSTATE = "HealthState";
    
    // Constants for the property name ElementName
    public static final String CPN_ELEMENTNAME = "ElementName";
    
    /**
     * ClearLog() method constants that match .mof definition.
     */
    public static final String CMN_CLEARLOG = "ClearLog";
    
    /**
     * RequestStateChange() method constants that match .mof definition.
     */
    public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
    /**
     * RequestedState exists both as property name CPN_REQUESTEDSTATE and as this argument name.
     * The two constants are independent even though their values match.
     */
    public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
