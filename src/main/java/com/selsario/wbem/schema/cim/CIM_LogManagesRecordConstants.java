/*
 * Has no superclass and names an association with its two ends; CCN_LOG equals
 * CIM_LogConstants.CCN_NAME.
 */
package com.selsario.wbem.schema.cim;

public class CIM_LogManagesRecordConstants
{

  public static final String CCN_NAME = "CIM_LogManagesRecord";
  public static final String CCN_RECORD = "CIM_RecordForLog";
  public static final String CCN_LOG = "CIM_Log";
  public static final String CPN_LOG = "Log";
  public static final String CPN_RECORD = "Record";

}
