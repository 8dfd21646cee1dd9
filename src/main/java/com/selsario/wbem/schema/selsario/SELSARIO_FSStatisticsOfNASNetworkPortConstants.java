package com.selsario.wbem.schema.selsario;

/**
 * Association from SELSARIO_NASNetworkPort to its statistics. CCN_STATS copies the
 * SELSARIO_FSStatisticalData class name, so the two must be edited together.
 */
public class SELSARIO_FSStatisticsOfNASNetworkPortConstants extends com.selsario.wbem.schema.cim.CIM_ElementStatisticalDataConstants
{
   public static final String CCN_NAME = "SELSARIO_FSStatisticsOfNASNetworkPort";

   
   public static final String CCN_STATS = "SELSARIO_FSStatisticalData";
   public static final String CCN_MANAGEDELEMENT = "SELSARIO_NASNetworkPort";
   
   
   public static final String CPN_MANAGEDELEMENT = "ManagedElement";
   public static final String CPN_STATS = "Stats";
   
}
