package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_FileSystemStatisticsManifest
 */
public class CIM_FileSystemStatisticsManifestConstants extends CIM_ManagedElementConstants {
   /** Class CIM_FileSystemStatisticsManifest class name */
   public static final String CCN_NAME = "CIM_FileSystemStatisticsManifest";

}
