package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AssociatedBlockStatisticsManifestCollection
 */
public class CIM_AssociatedBlockStatisticsManifestCollectionConstants {
   /** Class CIM_AssociatedBlockStatisticsManifestCollection class name */
   public static final String CCN_NAME = "CIM_AssociatedBlockStatisticsManifestCollection";
   /** Class CIM_AssociatedBlockStatisticsManifestCollection CIM_BlockStatisticsManifestCollection manifestcollection name */
   public static final String CCN_MANIFESTCOLLECTION = "CIM_BlockStatisticsManifestCollection";
   /** Class CIM_AssociatedBlockStatisticsManifestCollection CIM_StatisticsCollection statistics name */
   public static final String CCN_STATISTICS = "CIM_StatisticsCollection";


   /** Property Statistics name */
   public static final String CPN_STATISTICS = "Statistics";

   /** Property ManifestCollection name */
   public static final String CPN_MANIFESTCOLLECTION = "ManifestCollection";

}
