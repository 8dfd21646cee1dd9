package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_SoftwareIdentity
 */
public class CIM_SoftwareIdentityConstants extends CIM_LogicalElementConstants {
   /** Class CIM_SoftwareIdentity class name */
   public static final String CCN_NAME = "CIM_SoftwareIdentity";

}
