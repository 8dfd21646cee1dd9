package com.selsario.wbem.schema.snia;

/**
 * This class is used to get the file system quota records. This is returned by the report method.
 */
public class SNIA_FSQuotaReportRecordConstants extends SNIA_ReportRecordConstants {

  /**
   * The property names mostly match SNIA_FSQuotaConfigEntryConstants, but the monitoring flag here
   * is "Monitored" rather than "Monitor". AmountUsed exists here and in the indication class but
   * not on the config entry. Code that copies values between a report record and an entry must map
   * these names one by one.
   */
  public static final String CCN_NAME = "SNIA_FSQuotaReportRecord";

  /**
   * The amount of resource before an error is returned on adding more of that resource. If zero this field is not supported or no configured.
   */
  public static final String CPN_HARDLIMIT = "HardLimit";

  /**
   * The amount of resource before a warning is triggered but no error returned. Once this quota has been exceeded without complying then the
   * Soft Limit grace period will trigger an error in writing in the same manner that the hard limit would. If zero this field is not supported
   * or not configured.
   */
  public static final String CPN_SOFTLIMIT = "SoftLimit";

  /**
   * Indicate how long a file system waits after the soft limit has been exceeded before denying the offending user or group from writing
   * additional data to a file system or directory or file. If a value 0 then a grace period defined on the storage solution or device is to be
   * taken as the default. If the storage system does not support grace periods or if this value is not started this field will be null.
   */
  public static final String CPN_SOFTLIMITGRACEPERIOD = "SoftLimitGracePeriod";

  /**
   * True or false indicates if the associated quota record should be used to report violations.
   */
  public static final String CPN_ACTIVE = "Active";

  /**
   * True or false indicating if the associated quota record has quota and is monitored by quota software running in an operating system.
   */
  public static final String CPN_MONITORED = "Monitored";

  /**
   * Values are "BLOCKS", "AGGREGATE BLOCKS", "FILES", "all", etc. Note that the resource type should be consistent to the principal type.  
   * This field will be one of the values in the array.  Is it possible to have two quotas on the same target defined for different resources 
   * but for the same user or group.
   */
  public static final String CPN_RESOURCETYPE = "ResourceType";

  /**
   * If quota type is "auto managed" quotas will be automatically set up and managed through the file system,
   *  "managed" quotas for hardware storage, but settable by software agents for any quota target, 
   * "iface managed" quotas for a computing system, NAS server or file systems, but settable from a hardware storage 
   * interface. Returns the type of quota this is.
   */
  public static final String CPN_QUOTATYPE = "QuotaType";

  /**
   * The amount of resource of the resource type that has been used. Not supported indicated by a value of zero.
   */
  public static final String CPN_AMOUNTUSED = "AmountUsed";

  /**
   * The path to the file system, directory/qtree, or file
   */
  public static final String CPN_TREENAME = "TreeName";

  /**
   * The ID of the user or group to which the quota record(s) applies. On Windows this may be SID, UUID, or name depending on the implementation.
   *  On UNIX it may be a mapped user ID (uid), group ID (gid), etc. 
   */
  public static final String CPN_PRINCIPALID = "PrincipalID";

  /**
   * Returns the name of the file system this quota record refers to. This must exist and must match the root of the TreeName parameter above.
   */
  public static final String CPN_FILESYSTEM = "FileSystem";
}
