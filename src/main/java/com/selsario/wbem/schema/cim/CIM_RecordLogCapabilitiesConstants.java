package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_RecordLogCapabilities
 *
 * CIM_EnabledLogicalElementCapabilities lies between CIM_Capabilities and this class in the schema.
 * No constants class exists for it here, so this one extends CIM_CapabilitiesConstants directly.
 */
public class CIM_RecordLogCapabilitiesConstants extends CIM_CapabilitiesConstants {
   /** Class CIM_RecordLogCapabilities class name */
   public static final String CCN_NAME = "CIM_RecordLogCapabilities";

}
