package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_FileStorage
 */
public class CIM_FileStorageConstants extends CIM_ComponentConstants {
   /** Class CIM_FileStorage class name */
   public static final String CCN_NAME = "CIM_FileStorage";

}
