package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ServiceServiceDependency
 *
 * CIM_ProvidesServiceToElement lies between CIM_Dependency and this class in the schema. No
 * constants class exists for it here, so this one extends CIM_DependencyConstants directly.
 */
public class CIM_ServiceServiceDependencyConstants extends CIM_DependencyConstants {
   /** Class CIM_ServiceServiceDependency class name */
   public static final String CCN_NAME = "CIM_ServiceServiceDependency";

}
