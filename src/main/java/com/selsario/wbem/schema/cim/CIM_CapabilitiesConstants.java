package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_Capabilities
 */
public class CIM_CapabilitiesConstants extends CIM_ManagedElementConstants {
   /** Class CIM_Capabilities class name */
   public static final String CCN_NAME = "CIM_Capabilities";

}
