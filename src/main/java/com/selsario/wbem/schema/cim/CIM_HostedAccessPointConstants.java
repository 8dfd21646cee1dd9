package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_HostedAccessPoint
 */
public class CIM_HostedAccessPointConstants extends CIM_HostedDependencyConstants {
   /** Class CIM_HostedAccessPoint class name */
   public static final String CCN_NAME = "CIM_HostedAccessPoint";

}
