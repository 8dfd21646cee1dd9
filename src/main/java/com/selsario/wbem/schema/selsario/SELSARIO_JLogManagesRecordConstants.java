package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_LogManagesRecordConstants;

/**
 * Links SELSARIO_JRecordLog as Log to SELSARIO_JLogEntry as Record. Both values must equal the
 * CCN_NAME of those classes.
 */
public class SELSARIO_JLogManagesRecordConstants extends CIM_LogManagesRecordConstants
{
    // Constants for the class name.
    public static final String CCN_NAME = "SELSARIO_JLogManagesRecord";
    
    // Constants for the Record reference class
    public static final String CCN_RECORD = "SELSARIO_JLogEntry";
    
    // Constants for the Log reference class
    public static final String CCN_LOG = "SELSARIO_JRecordLog";
    
    // Constants for the name of the Log property.
    public static final String CPN_LOG = "Log";
    
    // Constants for the name of the Record property.
    public static final String CPN_RECORD = "Record";
}
