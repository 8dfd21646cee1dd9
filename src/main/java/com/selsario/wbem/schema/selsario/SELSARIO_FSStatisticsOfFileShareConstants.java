package com.selsario.wbem.schema.selsario;

/**
 * Association from SELSARIO_FileShare to its statistics. CCN_STATS repeats
 * SELSARIO_FSStatisticalDataConstants.CCN_NAME as a literal, so the two must change together.
 */
public class SELSARIO_FSStatisticsOfFileShareConstants extends com.selsario.wbem.schema.cim.CIM_ElementStatisticalDataConstants
{
   public static final String CCN_NAME = "SELSARIO_FSStatisticsOfFileShare";

   
   public static final String CCN_STATS = "SELSARIO_FSStatisticalData";
   public static final String CCN_MANAGEDELEMENT = "SELSARIO_FileShare";
   
   
   public static final String CPN_MANAGEDELEMENT = "ManagedElement";
   public static final String CPN_STATS = "Stats";
   
}
