package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_RoleBasedManagementCapabilities
 */
public class CIM_RoleBasedManagementCapabilitiesConstants extends CIM_CapabilitiesConstants {
   /** Class CIM_RoleBasedManagementCapabilities class name */
   public static final String CCN_NAME = "CIM_RoleBasedManagementCapabilities";

}
