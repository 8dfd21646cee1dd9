/*
 * Names the log class, its record-count, overwrite and state properties, and two methods. The
 * argument constants follow the method they belong to, and each field name embeds that method's
 * name, so the three RequestStateChange arguments are grouped right after CMN_REQUESTSTATECHANGE.
 */
package com.selsario.wbem.schema.cim;

public class CIM_LogConstants extends CIM_EnabledLogicalElementConstants
{

  public static final String CCN_NAME = "CIM_Log";
  public static final String CPN_MAXNUMBEROFRECORDS = "MaxNumberOfRecords";
  public static final String CPN_CURRENTNUMBEROFRECORDS = "CurrentNumberOfRecords";
  public static final String CPN_OVERWRITEPOLICY = "OverwritePolicy";
  public static final String CPN_LOGSTATE = "LogState";
  public static final String CMN_CLEARLOG = "ClearLog";
  public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
  public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
  public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
  public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
