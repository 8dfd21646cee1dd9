package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_RecordLog
 */
public class CIM_RecordLogConstants extends CIM_LogConstants {
   /** Class CIM_RecordLog class name */
   public static final String CCN_NAME = "CIM_RecordLog";

}
