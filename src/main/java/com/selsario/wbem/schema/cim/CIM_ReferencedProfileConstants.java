package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ReferencedProfile
 */
public class CIM_ReferencedProfileConstants extends CIM_DependencyConstants {
   /** Class CIM_ReferencedProfile class name */
   public static final String CCN_NAME = "CIM_ReferencedProfile";

}
