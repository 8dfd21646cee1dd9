package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_CapabilitiesConstants;

/**
 * Holds the file server support flags, whose names end in "Supported".
 * SNIA_FileServerConfigurationCapabilitiesConstants names the matching flags "CanConfigure...", so
 * the two sets of names are not interchangeable.
 */
public class SNIA_FileServerCapabilitiesConstants extends CIM_CapabilitiesConstants {

  /**
   * Class name. Being static, it is picked by the type named in the reference.
   */
  public static final String CCN_NAME = "SNIA_FileServerCapabilities";

  /**
   * Redundant with CreateGoalSetting and supported goals.
   */
  public static final String CPN_FILESERVERSETTINGSSUPPORTED = "FileServerSettingsSupported";

  /**
   * Signals the whether CIFS is supported by the service.
   */
  public static final String CPN_CIFSSUPPORTED = "CIFSSupported";

  /**
   * Signals the whether NFS is supported by the service.
   */
  public static final String CPN_NFSSUPPORTED = "NFSSupported";

  /**
   * Signals the whether NIS is supported by the service.
   */
  public static final String CPN_NISSUPPORTED = "NISSupported";

  /**
   * Signals the whether DNS is supported by the service.
   */
  public static final String CPN_DNSSUPPORTED = "DNSSupported";

  /**
   * Signals the whether Network VLANs are supported by the service.
   */
  public static final String CPN_NETWORKVLANSUPPORTED = "NetworkVLANSupported";

  /**
   * Same method and parameter literals as the other capabilities classes, kept here as separate
   * copies.
   */
  public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";

  /**
   * CreateGoalSettings input parameter ( in , property(ref) )
   */
  public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";

  /**
   * CreateGoalSettings output parameter ( property(ref) )
   */
  public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
