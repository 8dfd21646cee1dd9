package com.selsario.wbem.schema.selsario;

/**
 * Association from SELSARIO_LocalFS to its statistics. CCN_STATS is a copy of the
 * SELSARIO_FSStatisticalData class name and must match it.
 */
public class SELSARIO_FSStatisticsOfLocalFSConstants extends com.selsario.wbem.schema.cim.CIM_ElementStatisticalDataConstants
{
   public static final String CCN_NAME = "SELSARIO_FSStatisticsOfLocalFS";

   
   public static final String CCN_STATS = "SELSARIO_FSStatisticalData";
   public static final String CCN_MANAGEDELEMENT = "SELSARIO_LocalFS";
   
   
   public static final String CPN_MANAGEDELEMENT = "ManagedElement";
   public static final String CPN_STATS = "Stats";
   
}
