package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_View
 */
public class CIM_ViewConstants {
   /** Class CIM_View class name */
   public static final String CCN_NAME = "CIM_View";

}
