package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_StatisticalData
 */
public class CIM_StatisticalDataConstants extends CIM_ManagedElementConstants {
   /** Class CIM_StatisticalData class name */
   public static final String CCN_NAME = "CIM_StatisticalData";

}
