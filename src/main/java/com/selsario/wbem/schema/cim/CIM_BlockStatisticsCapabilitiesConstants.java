package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_BlockStatisticsCapabilities
 */
public class CIM_BlockStatisticsCapabilitiesConstants extends CIM_StatisticsCapabilitiesConstants {
   /** Class CIM_BlockStatisticsCapabilities class name */
   public static final String CCN_NAME = "CIM_BlockStatisticsCapabilities";
   /** Method CreateGoalSettings name */
   public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
   /** Method CreateGoalSettings TemplateGoalSettings parameter name */
   public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
   /** Method CreateGoalSettings SupportedGoalSettings parameter name */
   public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";


   /** Property ElementTypesSupported name */
   public static final String CPN_ELEMENTTYPESSUPPORTED = "ElementTypesSupported";

   /** Property SynchronousMethodsSupported name */
   public static final String CPN_SYNCHRONOUSMETHODSSUPPORTED = "SynchronousMethodsSupported";

   /** Property AsynchronousMethodsSupported name */
   public static final String CPN_ASYNCHRONOUSMETHODSSUPPORTED = "AsynchronousMethodsSupported";

   /** Property ClockTickInterval name */
   public static final String CPN_CLOCKTICKINTERVAL = "ClockTickInterval";

   /** Property ElementTypeFeatures name */
   public static final String CPN_ELEMENTTYPEFEATURES = "ElementTypeFeatures";

   /** Property RateElementTypesSupported name */
   public static final String CPN_RATEELEMENTTYPESSUPPORTED = "RateElementTypesSupported";

   /** Property SupportedFeatures name */
   public static final String CPN_SUPPORTEDFEATURES = "SupportedFeatures";

}
