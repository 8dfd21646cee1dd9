/*
 * Collects the CIM_Job class name, its property names and one method with its argument name as
 * String constants. Because a static final String set from a literal is a compile-time constant,
 * its value is copied into every class that uses it, so changing a value means recompiling those
 * callers. The class extends CIM_LogicalElementConstants, so names such as CPN_NAME from
 * CIM_ManagedSystemElementConstants can also be reached through CIM_JobConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_JobConstants extends CIM_LogicalElementConstants
{

  public static final String CCN_NAME = "CIM_Job";
  public static final String CPN_JOBSTATUS = "JobStatus";
  public static final String CPN_TIMESUBMITTED = "TimeSubmitted";
  public static final String CPN_SCHEDULEDSTARTTIME = "ScheduledStartTime";
  public static final String CPN_STARTTIME = "StartTime";
  public static final String CPN_ELAPSEDTIME = "ElapsedTime";
  public static final String CPN_JOBRUNTIMES = "JobRunTimes";
  public static final String CPN_RUNMONTH = "RunMonth";
  public static final String CPN_RUNDAY = "RunDay";
  public static final String CPN_RUNDAYOFWEEK = "RunDayOfWeek";
  public static final String CPN_RUNSTARTINTERVAL = "RunStartInterval";
  public static final String CPN_LOCALORUTCTIME = "LocalOrUtcTime";
  public static final String CPN_UNTILTIME = "UntilTime";
  public static final String CPN_NOTIFY = "Notify";
  public static final String CPN_OWNER = "Owner";
  public static final String CPN_PRIORITY = "Priority";
  public static final String CPN_PERCENTCOMPLETE = "PercentComplete";
  public static final String CPN_DELETEONCOMPLETION = "DeleteOnCompletion";
  public static final String CPN_ERRORCODE = "ErrorCode";
  public static final String CPN_ERRORDESCRIPTION = "ErrorDescription";
  public static final String CPN_RECOVERYACTION = "RecoveryAction";
  public static final String CPN_OTHERRECOVERYACTION = "OtherRecoveryAction";
  public static final String CMN_KILLJOB = "KillJob";
  /**
   * Goes with CMN_KILLJOB just above: the field name joins that method name with the argument
   * name.
   */
  public static final String CAN_KILLJOB_DELETEONKILL = "DeleteOnKill";
}
