package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_Dependency
 */
public class CIM_DependencyConstants {
   /** Class CIM_Dependency class name */
   public static final String CCN_NAME = "CIM_Dependency";

}
