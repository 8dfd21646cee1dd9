package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_HostedService
 */
public class CIM_HostedServiceConstants extends CIM_HostedDependencyConstants {
   /** Class CIM_HostedService class name */
   public static final String CCN_NAME = "CIM_HostedService";

}
