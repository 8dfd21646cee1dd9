package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_Role
 *
 * CIM_Collection lies between CIM_ManagedElement and this class in the schema. No constants class
 * exists for it here, so this one extends CIM_ManagedElementConstants directly.
 */
public class CIM_RoleConstants extends CIM_ManagedElementConstants {
   /** Class CIM_Role class name */
   public static final String CCN_NAME = "CIM_Role";

}
