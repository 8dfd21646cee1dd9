package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_EnabledLogicalElement
 */
public class CIM_EnabledLogicalElementConstants extends CIM_LogicalElementConstants {
   /** Class CIM_EnabledLogicalElement class name */
   public static final String CCN_NAME = "CIM_EnabledLogicalElement";

}
