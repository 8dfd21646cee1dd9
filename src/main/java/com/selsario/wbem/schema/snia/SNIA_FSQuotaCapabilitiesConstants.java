package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_CapabilitiesConstants;

/**
 * An instance of this class provides the file system quota service capabilities.
 */
public class SNIA_FSQuotaCapabilitiesConstants extends CIM_CapabilitiesConstants {

  /**
   * Class name. SupportedPrincipalTypes and SupportedResourceTypes below are parallel arrays, so
   * entries at the same index belong together.
   */
  public static final String CCN_NAME = "SNIA_FSQuotaCapabilities";

  /**
   * file system target types for which quotas are supported, supported values are 
   * "VOLUME", "QTREE", "all", etc. Other non-standard values are allowed.
   *
   * Examples of volumes include NetApp FlexVols, Linux configured file systems.
   * Examples of  trees include Directories and possibly Linux sub directory quotas and NetApp Quota trees.
   */
  public static final String CPN_SUPPORTEDTARGETTYPES = "SupportedTargetTypes";

  /**
   * Types of principals (or owners) supported in the quota entries, supported values are "USER", "GROUP", "all", etc. 
   * Other non-standard values are allowed.  This array and the SupportedResourceTypes array MUST be the same length.
   */
  public static final String CPN_SUPPORTEDPRINCIPALTYPES = "SupportedPrincipalTypes";

  /**
   * Indicates if this service supports warning about and allowing conflicting quota entries.
   */
  public static final String CPN_CONFLICTINGENTRIESUSAGE = "ConflictingEntriesUsage";

  /**
   * Types of resources supported in the quota entries, supported values are "BLOCKS", "AGGREGATE BLOCKS", "FILES", "all", etc. 
   * Other non-standard values are allowed.  This array and the SupportedPrincipalTypes array MUST be the same length.
   */
  public static final String CPN_SUPPORTEDRESOURCETYPES = "SupportedResourceTypes";

  /**
   * If true the service supports one default entry per principal type per tree. This is per how
   * NetApp and Windows define how Default quotas work.
   */
  public static final String CPN_DEFAULTSUPPORTED = "DefaultSupported";

  /**
   * If true the Active field of a quota entry can be set to false.
   */
  public static final String CPN_ISACTIVESETTINGPERENTRYSUPPORTED = "IsActiveSettingPerEntrySupported";

  /**
   * If true the Monitor field of a quota entry can be set to false.
   */
  public static final String CPN_ISMONITOREDSETTINGPERENTRYSUPPORTED = "IsMonitoredSettingPerEntrySupported";

  /**
   * If true the Soft Limit grace period field of a quota entry can be set.
   */
  public static final String CPN_ISGRACEPERIODSUPPORTED = "IsGracePeriodSupported";

  /**
   * Method name. Its parameter names follow with the CAN_CREATEGOALSETTINGS_ prefix, and the same
   * three literals recur in the other capabilities classes.
   */
  public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";

  /**
   * CreateGoalSettings input parameter ( property(ref) )
   */
  public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";

  /**
   * CreateGoalSettings output parameter ( property(ref) )
   */
  public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
