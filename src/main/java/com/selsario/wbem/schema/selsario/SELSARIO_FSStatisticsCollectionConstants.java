/*
 * Holds the class name and property names of SELSARIO_FSStatisticsCollection as static final
 * String literals, which Java inlines into every class that reads them, so a changed value reaches
 * those classes only after they are recompiled.
 */
package com.selsario.wbem.schema.selsario;

/**
 * Names for SELSARIO_FSStatisticsCollection. CCN_NAME must match CCN_STATISTICS in
 * SELSARIO_FSStatsManifestAssociatedToCollectionConstants.
 */
public class SELSARIO_FSStatisticsCollectionConstants extends com.selsario.wbem.schema.cim.CIM_StatisticsCollectionConstants
{
   /**
    * A static field, so it hides rather than overrides any same-named field of the cim parent.
    */
   public static final String CCN_NAME = "SELSARIO_FSStatisticsCollection";
   
   
   public static final String CPN_INSTANCEID = "InstanceID";
   public static final String CPN_ELEMENTNAME = "ElementName";
   public static final String CPN_SAMPLEINTERVAL = "SampleInterval";
   public static final String CPN_TIMELASTSAMPLED = "TimeLastSampled";
   
}
