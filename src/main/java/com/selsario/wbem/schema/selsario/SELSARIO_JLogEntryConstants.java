package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_LogEntryConstants;

/**
 * RecordID, RecordFormat and RecordData are redeclared here, hiding any same-named parent fields.
 */
public class SELSARIO_JLogEntryConstants extends CIM_LogEntryConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_JLogEntry";
    
    // Constants for the property name RecordID
    public static final String CPN_RECORDID = "RecordID";
    
    // Constants for the property name RecordFormat
    public static final String CPN_RECORDFORMAT = "RecordFormat";
    
    // Constants for the property name RecordData
    public static final String CPN_RECORDDATA = "RecordData";
}
