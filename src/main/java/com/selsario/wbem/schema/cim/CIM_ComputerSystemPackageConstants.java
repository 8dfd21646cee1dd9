package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ComputerSystemPackage
 *
 * CIM_SystemPackaging lies between CIM_Dependency and this class in the schema. No constants class
 * exists for it here, so this one extends CIM_DependencyConstants directly.
 */
public class CIM_ComputerSystemPackageConstants extends CIM_DependencyConstants {
   /** Class CIM_ComputerSystemPackage class name */
   public static final String CCN_NAME = "CIM_ComputerSystemPackage";

}
