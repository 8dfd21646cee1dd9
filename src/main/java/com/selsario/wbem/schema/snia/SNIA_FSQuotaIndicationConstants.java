package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_ProcessIndicationConstants;

/**
 * When Active and Monitor are enabled, the exceeding of a limit checked 
 * by the system, and a notification (SNIA_FSQuotaIndication) should be generated.
 */
public class SNIA_FSQuotaIndicationConstants extends CIM_ProcessIndicationConstants {

  /**
   * The Active/Monitor condition in the class comment refers to CPN_ACTIVE ("Active") and
   * CPN_MONITOR ("Monitor") of SNIA_FSQuotaConfigEntryConstants. The report record calls that flag
   * "Monitored", so the two names are not interchangeable.
   */
  public static final String CCN_NAME = "SNIA_FSQuotaIndication";

  /**
   * Implementation specific string that uniquely species this instance of a quota indication within the system.
   */
  public static final String CPN_IDENTITYID = "IdentityID";

  /**
   * Setting Data's ID of the quota entry record. (id of target)
   */
  public static final String CPN_ENTRYID = "EntryID";

  /**
   * The path to the file system, directory/qtree, or file that the indication was generated for
   */
  public static final String CPN_PATH = "Path";

  /**
   * Soft or Hard
   */
  public static final String CPN_WHICHLIMIT = "WhichLimit";

  /**
   * Values are "BLOCKS", "AGGREGATE BLOCKS", "FILES", "all", etc. Note that the resource
   *  type should be consistent to the principal type.  This field will be one of the values
   * in the array. Is it possible to have two quotas on the same target defined for different
   * resources but for the same user or group.
   */
  public static final String CPN_RESOURCETYPE = "ResourceType";

  /**
   * If quota type is "auto managed" quotas will be automatically set up and managed through the
   *  file system, "managed" quotas for hardware storage, but settable by software agents for any quota target,
   *  "iface managed" quotas for a computing system, NAS server or file systems, but settable from a hardware 
   * storage interface.
   */
  public static final String CPN_QUOTATYPE = "QuotaType";

  /**
   * Defines the limit where a warning is triggered. If soft limit is zero then this is only a warning.
   */
  public static final String CPN_LIMIT = "Limit";

  /**
   * The amount of resource of the resource type that has been used. Not supported indicated by a value of zero.
   */
  public static final String CPN_AMOUNTUSED = "AmountUsed";

  /**
   * Specifies the file system associated with the tree, object this indication is generated for
   */
  public static final String CPN_FILESYSTEM = "FileSystem";
}
