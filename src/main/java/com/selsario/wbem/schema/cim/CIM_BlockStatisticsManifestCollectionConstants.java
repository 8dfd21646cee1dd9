package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_BlockStatisticsManifestCollection
 */
public class CIM_BlockStatisticsManifestCollectionConstants extends CIM_SystemSpecificCollectionConstants {
   /** Class CIM_BlockStatisticsManifestCollection class name */
   public static final String CCN_NAME = "CIM_BlockStatisticsManifestCollection";


   /** Property ElementName name */
   public static final String CPN_ELEMENTNAME = "ElementName";

   /** Property IsDefault name */
   public static final String CPN_ISDEFAULT = "IsDefault";

}
