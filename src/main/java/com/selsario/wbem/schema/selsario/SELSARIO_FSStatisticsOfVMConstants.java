/*
 * Names the association class, its two end classes and its two reference properties as
 * compile-time string constants.
 */
package com.selsario.wbem.schema.selsario;

/**
 * Association from SELSARIO_LogicalFile to its statistics. CCN_STATS must stay equal to
 * SELSARIO_FSStatisticalDataConstants.CCN_NAME.
 */
public class SELSARIO_FSStatisticsOfVMConstants extends com.selsario.wbem.schema.cim.CIM_ElementStatisticalDataConstants
{
   public static final String CCN_NAME = "SELSARIO_FSStatisticsOfVM";

   
   public static final String CCN_STATS = "SELSARIO_FSStatisticalData";
   public static final String CCN_MANAGEDELEMENT = "SELSARIO_LogicalFile";
   
   
   /**
    * CPN_MANAGEDELEMENT names the reference to the SELSARIO_LogicalFile end, and CPN_STATS names
    * the reference to the SELSARIO_FSStatisticalData end.
    */
   public static final String CPN_MANAGEDELEMENT = "ManagedElement";
   public static final String CPN_STATS = "Stats";
   
}
