package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AssignedIdentity
 */
public class CIM_AssignedIdentityConstants {
   /** Class CIM_AssignedIdentity class name */
   public static final String CCN_NAME = "CIM_AssignedIdentity";

}
