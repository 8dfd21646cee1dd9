/*
 * Names the CIM_LogEntry class and nine properties, extending CIM_RecordForLogConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_LogEntryConstants extends CIM_RecordForLogConstants
{

  public static final String CCN_NAME = "CIM_LogEntry";
  public static final String CPN_INSTANCEID = "InstanceID";
  /**
   * Holds a different string from CPN_INSTANCEID above, so code must pick the constant for the
   * property it means.
   */
  public static final String CPN_LOGINSTANCEID = "LogInstanceID";
  public static final String CPN_LOGNAME = "LogName";
  public static final String CPN_RECORDID = "RecordID";
  public static final String CPN_CREATIONTIMESTAMP = "CreationTimeStamp";
  public static final String CPN_MESSAGEID = "MessageID";
  public static final String CPN_MESSAGE = "Message";
  public static final String CPN_MESSAGEARGUMENTS = "MessageArguments";
  public static final String CPN_OWNINGENTITY = "OwningEntity";
}
