package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_HostedDependency
 */
public class CIM_HostedDependencyConstants extends CIM_DependencyConstants {
   /** Class CIM_HostedDependency class name */
   public static final String CCN_NAME = "CIM_HostedDependency";

}
