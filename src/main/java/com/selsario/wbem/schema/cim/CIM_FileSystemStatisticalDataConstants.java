package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_FileSystemStatisticalData
 */
public class CIM_FileSystemStatisticalDataConstants extends CIM_StatisticalDataConstants {
   /** Class CIM_FileSystemStatisticalData class name */
   public static final String CCN_NAME = "CIM_FileSystemStatisticalData";

}
