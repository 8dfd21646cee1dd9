package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_SystemSpecificCollection
 *
 * CIM_Collection lies between CIM_ManagedElement and this class in the schema. No constants class
 * exists for it here, so this one extends CIM_ManagedElementConstants directly.
 */
public class CIM_SystemSpecificCollectionConstants extends CIM_ManagedElementConstants {
   /** Class CIM_SystemSpecificCollection class name */
   public static final String CCN_NAME = "CIM_SystemSpecificCollection";

}
