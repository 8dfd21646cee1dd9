/*
 * String constants naming SELSARIO_FSStatisticsManifestCollection and its three properties, for
 * use as keys when building or reading its instances.
 */
package com.selsario.wbem.schema.selsario;

/**
 * Names for SELSARIO_FSStatisticsManifestCollection. The association constants repeat this CCN_NAME
 * as CCN_MANIFESTCOLLECTION.
 */
public class SELSARIO_FSStatisticsManifestCollectionConstants extends com.selsario.wbem.schema.cim.CIM_FileSystemStatisticsManifestCollectionConstants
{
   /**
    * Static, so it hides any parent field of the same name rather than overriding it.
    */
   public static final String CCN_NAME = "SELSARIO_FSStatisticsManifestCollection";
   
   
   public static final String CPN_INSTANCEID = "InstanceID";
   public static final String CPN_ELEMENTNAME = "ElementName";
   public static final String CPN_ISDEFAULT = "IsDefault";
   
}
