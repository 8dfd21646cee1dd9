package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ServiceAccessPoint
 */
public class CIM_ServiceAccessPointConstants extends CIM_EnabledLogicalElementConstants {
   /** Class CIM_ServiceAccessPoint class name */
   public static final String CCN_NAME = "CIM_ServiceAccessPoint";

}
