package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AssociatedFileSystemStatisticsManifestCollection
 */
public class CIM_AssociatedFileSystemStatisticsManifestCollectionConstants {
   /** Class CIM_AssociatedFileSystemStatisticsManifestCollection class name */
   public static final String CCN_NAME = "CIM_AssociatedFileSystemStatisticsManifestCollection";
   /** Class CIM_AssociatedFileSystemStatisticsManifestCollection CIM_FileSystemStatisticsManifestCollection manifestcollection name */
   public static final String CCN_MANIFESTCOLLECTION = "CIM_FileSystemStatisticsManifestCollection";
   /** Class CIM_AssociatedFileSystemStatisticsManifestCollection CIM_StatisticsCollection statistics name */
   public static final String CCN_STATISTICS = "CIM_StatisticsCollection";


   /** Property Statistics name */
   public static final String CPN_STATISTICS = "Statistics";

   /** Property ManifestCollection name */
   public static final String CPN_MANIFESTCOLLECTION = "ManifestCollection";

}
