package com.selsario.wbem.schema.selsario;

/**
 * Property names of SELSARIO_FSStatisticsManifest, the class that chooses which statistics a
 * collection reports.
 */
public class SELSARIO_FSStatisticsManifestConstants extends com.selsario.wbem.schema.cim.CIM_FileSystemStatisticsManifestConstants
{
   public static final String CCN_NAME = "SELSARIO_FSStatisticsManifest";
   
   
   public static final String CPN_INSTANCEID = "InstanceID";
   public static final String CPN_ELEMENTNAME = "ElementName";
   public static final String CPN_ELEMENTTYPE = "ElementType";
   public static final String CPN_OTHERELEMENTTYPEDESCRIPTION = "OtherElementTypeDescription";
   /**
    * Each Include<X> flag is named after the statistic it selects. For example, IncludeTotalIOs
    * pairs with TotalIOs and IncludeReadIOs pairs with ReadIOs in SELSARIO_FSStatisticalData. Keep
    * both spellings in step when renaming either one.
    */
   public static final String CPN_INCLUDESTATISTICTIME = "IncludeStatisticTime";
   public static final String CPN_INCLUDETOTALIOS = "IncludeTotalIOs";
   public static final String CPN_INCLUDETOTALBYTESTRANSFERRED = "IncludeTotalBytesTransferred";
   public static final String CPN_INCLUDEREADIOS = "IncludeReadIOs";
   public static final String CPN_INCLUDEWRITEIOS = "IncludeWriteIOs";
   public static final String CPN_INCLUDEOTHERIOS = "IncludeOtherIOs";
   public static final String CPN_INCLUDEMETADATAREADIOS = "IncludeMetadataReadIOs";
   public static final String CPN_INCLUDEMETADATAWRITEIOS = "IncludeMetadataWriteIOs";
   public static final String CPN_INCLUDETOTALIOTIMECOUNTER = "IncludeTotalIOTimeCounter";
   public static final String CPN_INCLUDETOTALIDLETIMECOUNTER = "IncludeTotalIdleTimeCounter";
   public static final String CPN_INCLUDEREADIOTIMECOUNTER = "IncludeReadIOTimeCounter";
   public static final String CPN_INCLUDEBYTESREAD = "IncludeBytesRead";
   public static final String CPN_INCLUDEWRITEIOTIMECOUNTER = "IncludeWriteIOTimeCounter";
   public static final String CPN_INCLUDEBYTESWRITTEN = "IncludeBytesWritten";
   public static final String CPN_INCLUDEMETADATABYTESREAD = "IncludeMetadataBytesRead";
   public static final String CPN_INCLUDEMETADATABYTESWRITTEN = "IncludeMetadataBytesWritten";
   
}
