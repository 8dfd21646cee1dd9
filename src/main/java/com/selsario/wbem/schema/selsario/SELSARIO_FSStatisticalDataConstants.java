package com.selsario.wbem.schema.selsario;

/**
 * Property and method names of the SELSARIO_FSStatisticalData CIM class, used as strings when
 * building or reading instances. This CCN_NAME hides any inherited CCN_NAME rather than overriding
 * it, so the value read depends on the class named at the use site.
 */
public class SELSARIO_FSStatisticalDataConstants extends com.selsario.wbem.schema.cim.CIM_FileSystemStatisticalDataConstants
{
   public static final String CCN_NAME = "SELSARIO_FSStatisticalData";
   
   
   public static final String CPN_INSTANCEID = "InstanceID";
   public static final String CPN_ELEMENTNAME = "ElementName";
   public static final String CPN_STATISTICTIME = "StatisticTime";
   public static final String CPN_ELEMENTTYPE = "ElementType";
   public static final String CPN_OTHERELEMENTTYPEDESCRIPTION = "OtherElementTypeDescription";
   public static final String CPN_TOTALIOS = "TotalIOs";
   public static final String CPN_TOTALBYTESTRANSFERRED = "TotalBytesTransferred";
   public static final String CPN_READIOS = "ReadIOs";
   public static final String CPN_WRITEIOS = "WriteIOs";
   public static final String CPN_OTHERIOS = "OtherIOs";
   public static final String CPN_AVERAGEREADRESPONSETIME = "AverageReadResponseTime";
   public static final String CPN_AVERAGEWRITERESPONSETIME = "AverageWriteResponseTime";
   public static final String CPN_BYTESREADPERSEC = "BytesReadPerSec";
   public static final String CPN_BYTESWRITTENPERSEC = "BytesWrittenPerSec";
   public static final String CPN_BYTESREAD = "BytesRead";
   public static final String CPN_BYTESWRITTEN = "BytesWritten";
   public static final String CPN_READREQUESTSPROCESSEDPERSEC = "ReadRequestsProcessedPerSec";
   public static final String CPN_WRITEREQUESTSPROCESSEDPERSEC = "WriteRequestsProcessedPerSec";
   
   
   /**
    * ResetSelectedStats takes one argument, SelectedStatistics. Each CAN_ name repeats the method
    * part of its CMN_ partner.
    */
   public static final String CMN_RESETSELECTEDSTATS = "ResetSelectedStats";
   public static final String CAN_RESETSELECTEDSTATS_SELECTEDSTATISTICS = "SelectedStatistics";
   
}
