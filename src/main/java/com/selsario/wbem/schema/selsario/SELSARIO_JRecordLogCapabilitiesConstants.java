package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RecordLogCapabilitiesConstants;

/**
 * Holds property names and CreateGoalSettings argument names. The latter repeat those in the two
 * indication capabilities classes and must be edited in each place.
 */
public class SELSARIO_JRecordLogCapabilitiesConstants extends CIM_RecordLogCapabilitiesConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_JRecordLogCapabilities";
    
    // Constants for the property name RequestedStatesSupported
    public static final String CPN_REQUESTEDSTATESSUPPORTED = "RequestedStatesSupported";
    
    // Constants for the property name SupportedRecordTypes
    public static final String CPN_SUPPORTEDRECORDTYPES = "SupportedRecordTypes";
    
    /**
     * CreateGoalSettings() method constants that match .mof definition.
     */
    public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
