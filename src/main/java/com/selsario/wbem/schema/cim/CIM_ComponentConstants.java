package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_Component
 */
public class CIM_ComponentConstants {
   /** Class CIM_Component class name */
   public static final String CCN_NAME = "CIM_Component";

}
