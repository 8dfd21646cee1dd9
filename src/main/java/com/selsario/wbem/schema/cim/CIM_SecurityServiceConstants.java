package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_SecurityService
 */
public class CIM_SecurityServiceConstants extends CIM_ServiceConstants {
   /** Class CIM_SecurityService class name */
   public static final String CCN_NAME = "CIM_SecurityService";

}
