package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_iSCSICapabilities
 */
public class CIM_iSCSICapabilitiesConstants extends CIM_CapabilitiesConstants {
   /** Class CIM_iSCSICapabilities class name */
   public static final String CCN_NAME = "CIM_iSCSICapabilities";

}
