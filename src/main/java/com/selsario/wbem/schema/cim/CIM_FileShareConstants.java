package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_FileShare
 */
public class CIM_FileShareConstants extends CIM_ShareConstants {
   /** Class CIM_FileShare class name */
   public static final String CCN_NAME = "CIM_FileShare";

}
