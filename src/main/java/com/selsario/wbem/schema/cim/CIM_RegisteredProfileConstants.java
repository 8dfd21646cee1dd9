package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_RegisteredProfile
 */
public class CIM_RegisteredProfileConstants extends CIM_ManagedElementConstants {
   /** Class CIM_RegisteredProfile class name */
   public static final String CCN_NAME = "CIM_RegisteredProfile";

}
