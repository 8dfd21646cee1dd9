package com.selsario.wbem.schema.cim;

/**
 * CIM_PhysicalElement lies between CIM_ManagedSystemElement and this class in the schema. No
 * constants class exists for it here, so this one extends CIM_ManagedSystemElementConstants
 * directly.
 */
public class CIM_PhysicalPackageConstants extends CIM_ManagedSystemElementConstants
{

  public static final String CCN_NAME = "CIM_PhysicalPackage";
}
