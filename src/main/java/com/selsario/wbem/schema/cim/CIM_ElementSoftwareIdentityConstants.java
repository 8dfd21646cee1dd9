package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ElementSoftwareIdentity
 */
public class CIM_ElementSoftwareIdentityConstants extends CIM_DependencyConstants {
   /** Class CIM_ElementSoftwareIdentity class name */
   public static final String CCN_NAME = "CIM_ElementSoftwareIdentity";

}
