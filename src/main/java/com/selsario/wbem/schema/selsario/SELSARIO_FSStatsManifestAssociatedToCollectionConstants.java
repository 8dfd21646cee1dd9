/*
 * Names the association that links a SELSARIO_FSStatisticsManifestCollection to a
 * SELSARIO_FSStatisticsCollection. CCN_ fields give the end classes and CPN_ fields give the
 * reference properties.
 */
package com.selsario.wbem.schema.selsario;

public class SELSARIO_FSStatsManifestAssociatedToCollectionConstants
    extends com.selsario.wbem.schema.cim.CIM_AssociatedFileSystemStatisticsManifestCollectionConstants
{
   public static final String CCN_NAME = "SELSARIO_FSStatsManifestAssociatedToCollection";

   
   public static final String CCN_MANIFESTCOLLECTION = "SELSARIO_FSStatisticsManifestCollection";
   public static final String CCN_STATISTICS = "SELSARIO_FSStatisticsCollection";
   
   
   public static final String CPN_STATISTICS = "Statistics";
   public static final String CPN_MANIFESTCOLLECTION = "ManifestCollection";
   
}
