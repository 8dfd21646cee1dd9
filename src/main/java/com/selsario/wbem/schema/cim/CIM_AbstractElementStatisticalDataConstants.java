package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AbstractElementStatisticalData
 */
public class CIM_AbstractElementStatisticalDataConstants {
   /** Class CIM_AbstractElementStatisticalData class name */
   public static final String CCN_NAME = "CIM_AbstractElementStatisticalData";
   /** Class CIM_AbstractElementStatisticalData CIM_StatisticalData stats name */
   public static final String CCN_STATS = "CIM_StatisticalData";
   /** Class CIM_AbstractElementStatisticalData CIM_ManagedElement managedelement name */
   public static final String CCN_MANAGEDELEMENT = "CIM_ManagedElement";


   /** Property ManagedElement name */
   public static final String CPN_MANAGEDELEMENT = "ManagedElement";

   /** Property Stats name */
   public static final String CPN_STATS = "Stats";

}
