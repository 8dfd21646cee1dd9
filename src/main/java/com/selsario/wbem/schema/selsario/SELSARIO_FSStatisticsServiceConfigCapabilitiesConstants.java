/*
 * Names SELSARIO_FSStatisticsServiceConfigCapabilities, its five properties and its
 * CreateGoalSettings method with two arguments, all as string constants that callers use as keys.
 */
package com.selsario.wbem.schema.selsario;

/**
 * Names for SELSARIO_FSStatisticsServiceConfigCapabilities. Unlike its neighbours, this class
 * extends a constants class from the snia package, not cim.
 */
public class SELSARIO_FSStatisticsServiceConfigCapabilitiesConstants
    extends com.selsario.wbem.schema.snia.SNIA_FileSystemStatisticsCapabilitiesConstants
{
   /**
    * Hides any same-named field of the snia parent, so a reference made through the parent class
    * name still reads the parent's value.
    */
   public static final String CCN_NAME = "SELSARIO_FSStatisticsServiceConfigCapabilities";

   
   
   public static final String CPN_INSTANCEID = "InstanceID";
   public static final String CPN_ELEMENTNAME = "ElementName";
   public static final String CPN_ELEMENTTYPESSUPPORTED = "ElementTypesSupported";
   public static final String CPN_SYNCHRONOUSMETHODSSUPPORTED = "SynchronousMethodsSupported";
   public static final String CPN_CLOCKTICKINTERVAL = "ClockTickInterval";
   
   
   /**
    * Both CAN_CREATEGOALSETTINGS_ fields below are arguments of this method only.
    */
   public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
   public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
   public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
   
}
