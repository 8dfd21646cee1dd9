package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_FileSystemStatisticsManifestCollection
 */
public class CIM_FileSystemStatisticsManifestCollectionConstants extends CIM_SystemSpecificCollectionConstants {
   /** Class CIM_FileSystemStatisticsManifestCollection class name */
   public static final String CCN_NAME = "CIM_FileSystemStatisticsManifestCollection";

}
