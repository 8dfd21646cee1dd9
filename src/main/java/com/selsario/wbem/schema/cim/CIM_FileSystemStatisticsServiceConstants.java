package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_FileSystemStatisticsService
 */
public class CIM_FileSystemStatisticsServiceConstants extends CIM_StatisticsServiceConstants {
   /** Class CIM_FileSystemStatisticsService class name */
   public static final String CCN_NAME = "CIM_FileSystemStatisticsService";

}
