package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_CapabilitiesConstants;

/**
 * An instance of this class provides the file server configuration capabilities.
 */
public class SNIA_FileServerConfigurationCapabilitiesConstants extends CIM_CapabilitiesConstants {

  /**
   * Class name. The method list properties end in "Supported" here, the reverse of
   * SNIA_FileExportCapabilitiesConstants. A lookup written for one class finds nothing in the
   * other.
   */
  public static final String CCN_NAME = "SNIA_FileServerConfigurationCapabilities";

  /**
   * SynchronousMethodsSupported is a list of the names of all methods that can be executed synchronously on this service.  The values of this 
   * property are constrained by ValueMap/Values and a constraint (an OCL Invariant constraint).   The ValueMap constraint values are modeled 
   * without space characters in the method names.
   *
   * Synchronous method/s available for this service. ValueMap contains the method names. Values contains more user friendly names.
   */
  public static final String CPN_SYNCHRONOUSMETHODSSUPPORTED = "SynchronousMethodsSupported";

  /**
   * AsynchronousMethodsSupported is a list of the names of all methods that can be executed asynchronously on this service.  The values of this 
   * property are constrained by ValueMap/Values and a constraint (an OCL Invariant constraint).   The ValueMap constraint values are modeled 
   * without space characters in the method names.
   *
   * Asynchronous method/s available for this service. ValueMap contains the method names. Values contains more user friendly names.
   */
  public static final String CPN_ASYNCHRONOUSMETHODSSUPPORTED = "AsynchronousMethodsSupported";

  /**
   * True if the supporting CIFS proxy or server can be configured using this service.
   */
  public static final String CPN_CANCONFIGURECIFS = "CanConfigureCIFS";

  /**
   * True if the supporting NFS proxy or server can be configured using this service.
   */
  public static final String CPN_CANCONFIGURENFS = "CanConfigureNFS";

  /**
   * True if the supporting NIS proxy or server can be configured using this service.
   */
  public static final String CPN_CANCONFIGURENIS = "CanConfigureNIS";

  /**
   * True if the supporting DNS proxy or server can be configured using this service.
   */
  public static final String CPN_CANCONFIGUREDNS = "CanConfigureDNS";

  /**
   * True if the supporting VLAN(s) can be configured using this service.
   */
  public static final String CPN_CANCONFIGURENETWORKVLAN = "CanConfigureNetworkVLAN";

  /**
   * Same literals as CreateGoalSettings in SNIA_FileServerCapabilitiesConstants. Each class
   * declares its own copy.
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
