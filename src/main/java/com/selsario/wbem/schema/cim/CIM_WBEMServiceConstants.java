package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_WBEMService
 */
public class CIM_WBEMServiceConstants extends CIM_ServiceConstants {
   /** Class CIM_WBEMService class name */
   public static final String CCN_NAME = "CIM_WBEMService";

}
