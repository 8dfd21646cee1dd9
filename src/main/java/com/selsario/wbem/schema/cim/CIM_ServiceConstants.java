package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_Service
 */
public class CIM_ServiceConstants extends CIM_EnabledLogicalElementConstants {
   /** Class CIM_Service class name */
   public static final String CCN_NAME = "CIM_Service";

}
