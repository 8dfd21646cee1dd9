package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_iSCSIConfigurationCapabilities
 */
public class CIM_iSCSIConfigurationCapabilitiesConstants extends CIM_CapabilitiesConstants {
   /** Class CIM_iSCSIConfigurationCapabilities class name */
   public static final String CCN_NAME = "CIM_iSCSIConfigurationCapabilities";

}
