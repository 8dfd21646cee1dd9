package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ConcreteDependency
 */
public class CIM_ConcreteDependencyConstants extends CIM_DependencyConstants {
   /** Class CIM_ConcreteDependency class name */
   public static final String CCN_NAME = "CIM_ConcreteDependency";

}
