package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_FileExportCapabilitiesConstants;

/**
 * Description: Information about the capabilities of a CIM_FileExportService. Indicates the policies (goals) use to configure file export instances, 
 * and the methods that are supported by the service and the name of the association used to link the ExportedFileShare instances with the 
 * file export service.
 */
public class SNIA_FileExportCapabilitiesConstants extends CIM_FileExportCapabilitiesConstants {

  /**
   * Class name. The method lists here are "SupportedSynchronousMethods" and
   * "SupportedAsynchronousMethods". SNIA_FileServerConfigurationCapabilitiesConstants uses the
   * reverse word order, so the names do not match across classes.
   */
  public static final String CCN_NAME = "SNIA_FileExportCapabilities";

  /**
   * SupportedSynchronousMethods is a list of the names of all methods that can be executed synchronously on this service.  The values 
   * of this property are constrained by ValueMap/Values and a constraint (an OCL Invariant constraint).   
   * The ValueMap constraint values are modeled without space characters in the method names.
   *
   * Synchronous method/s available for this service. ValueMap contains the method names. Values contains more user friendly names.
   */
  public static final String CPN_SUPPORTEDSYNCHRONOUSMETHODS = "SupportedSynchronousMethods";

  /**
   * SupportedAsynchronousMethods is a list of the names of all methods that can be executed asynchronously on this service.  The values of this 
   * property are constrained by ValueMap/Values and a constraint (an OCL Invariant constraint).   The ValueMap constraint values are modeled 
   * without space characters in the method names.
   *
   * Asynchronous method/s available for this service. ValueMap contains the method names. Values contains more user friendly names.
   */
  public static final String CPN_SUPPORTEDASYNCHRONOUSMETHODS = "SupportedAsynchronousMethods";

  /**
   * Same method and parameter literals as the other capabilities classes. Each class keeps its own
   * copy, so a change must be made in every class.
   */
  public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";

  /**
   * CreateGoalSettings input parameter ( in , property(ref) )
   * 
   * When creating a file export this is the template goal for the file export.
   * The value of this parameter identifies the goals of the requested file export.
   */
  public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";

  /**
   * CreateGoalSettings output parameter ( property(ref) )
   * 
   * The supported goals for file exports, as SettingData instances compatible with the service's capabilities.
   */
  public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
