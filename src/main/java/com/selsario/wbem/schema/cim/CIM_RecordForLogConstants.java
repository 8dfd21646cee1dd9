package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_RecordForLog
 */
public class CIM_RecordForLogConstants extends CIM_ManagedElementConstants {
   /** Class CIM_RecordForLog class name */
   public static final String CCN_NAME = "CIM_RecordForLog";

}
