package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ElementCapabilities
 */
public class CIM_ElementCapabilitiesConstants {
   /** Class CIM_ElementCapabilities class name */
   public static final String CCN_NAME = "CIM_ElementCapabilities";

}
