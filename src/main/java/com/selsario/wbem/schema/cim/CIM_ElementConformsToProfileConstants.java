package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ElementConformsToProfile
 */
public class CIM_ElementConformsToProfileConstants {
   /** Class CIM_ElementConformsToProfile class name */
   public static final String CCN_NAME = "CIM_ElementConformsToProfile";

}
