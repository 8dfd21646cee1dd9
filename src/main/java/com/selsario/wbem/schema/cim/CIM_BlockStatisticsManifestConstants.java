package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_BlockStatisticsManifest
 */
public class CIM_BlockStatisticsManifestConstants extends CIM_ManagedElementConstants {
   /** Class CIM_BlockStatisticsManifest class name */
   public static final String CCN_NAME = "CIM_BlockStatisticsManifest";


   /** Property InstanceID name */
   public static final String CPN_INSTANCEID = "InstanceID";

   /** Property ElementType name */
   public static final String CPN_ELEMENTTYPE = "ElementType";

   /** Property IncludeStartStatisticTime name */
   public static final String CPN_INCLUDESTARTSTATISTICTIME = "IncludeStartStatisticTime";

   /** Property IncludeStatisticTime name */
   public static final String CPN_INCLUDESTATISTICTIME = "IncludeStatisticTime";

   /** Property IncludeTotalIOs name */
   public static final String CPN_INCLUDETOTALIOS = "IncludeTotalIOs";

   /** Property IncludeKBytesTransferred name */
   public static final String CPN_INCLUDEKBYTESTRANSFERRED = "IncludeKBytesTransferred";

   /** Property IncludeIOTimeCounter name */
   public static final String CPN_INCLUDEIOTIMECOUNTER = "IncludeIOTimeCounter";

   /** Property IncludeReadIOs name */
   public static final String CPN_INCLUDEREADIOS = "IncludeReadIOs";

   /** Property IncludeReadHitIOs name */
   public static final String CPN_INCLUDEREADHITIOS = "IncludeReadHitIOs";

   /** Property IncludeReadIOTimeCounter name */
   public static final String CPN_INCLUDEREADIOTIMECOUNTER = "IncludeReadIOTimeCounter";

   /** Property IncludeReadHitIOTimeCounter name */
   public static final String CPN_INCLUDEREADHITIOTIMECOUNTER = "IncludeReadHitIOTimeCounter";

   /** Property IncludeKBytesRead name */
   public static final String CPN_INCLUDEKBYTESREAD = "IncludeKBytesRead";

   /** Property IncludeWriteIOs name */
   public static final String CPN_INCLUDEWRITEIOS = "IncludeWriteIOs";

   /** Property IncludeWriteHitIOs name */
   public static final String CPN_INCLUDEWRITEHITIOS = "IncludeWriteHitIOs";

   /** Property IncludeWriteIOTimeCounter name */
   public static final String CPN_INCLUDEWRITEIOTIMECOUNTER = "IncludeWriteIOTimeCounter";

   /** Property IncludeWriteHitIOTimeCounter name */
   public static final String CPN_INCLUDEWRITEHITIOTIMECOUNTER = "IncludeWriteHitIOTimeCounter";

   /** Property IncludeKBytesWritten name */
   public static final String CPN_INCLUDEKBYTESWRITTEN = "IncludeKBytesWritten";

   /** Property IncludeIdleTimeCounter name */
   public static final String CPN_INCLUDEIDLETIMECOUNTER = "IncludeIdleTimeCounter";

   /** Property IncludeMaintOp name */
   public static final String CPN_INCLUDEMAINTOP = "IncludeMaintOp";

   /** Property IncludeMaintTimeCounter name */
   public static final String CPN_INCLUDEMAINTTIMECOUNTER = "IncludeMaintTimeCounter";

   /** Property CSVRateSequence name */
   public static final String CPN_CSVRATESEQUENCE = "CSVRateSequence";

   /** Property CSVSequence name */
   public static final String CPN_CSVSEQUENCE = "CSVSequence";

   /** Property IncludeKBytesReadRate name */
   public static final String CPN_INCLUDEKBYTESREADRATE = "IncludeKBytesReadRate";

   /** Property IncludeKBytesTransferredRate name */
   public static final String CPN_INCLUDEKBYTESTRANSFERREDRATE = "IncludeKBytesTransferredRate";

   /** Property IncludeKBytesWrittenRate name */
   public static final String CPN_INCLUDEKBYTESWRITTENRATE = "IncludeKBytesWrittenRate";

   /** Property IncludeMaintOpRate name */
   public static final String CPN_INCLUDEMAINTOPRATE = "IncludeMaintOpRate";

   /** Property IncludeRateIntervalEndTime name */
   public static final String CPN_INCLUDERATEINTERVALENDTIME = "IncludeRateIntervalEndTime";

   /** Property IncludeRateIntervalStartTime name */
   public static final String CPN_INCLUDERATEINTERVALSTARTTIME = "IncludeRateIntervalStartTime";

   /** Property IncludeReadHitIOsRate name */
   public static final String CPN_INCLUDEREADHITIOSRATE = "IncludeReadHitIOsRate";

   /** Property IncludeReadIOsRate name */
   public static final String CPN_INCLUDEREADIOSRATE = "IncludeReadIOsRate";

   /** Property IncludeReadSequentialHits name */
   public static final String CPN_INCLUDEREADSEQUENTIALHITS = "IncludeReadSequentialHits";

   /** Property IncludeReadSequentialIOs name */
   public static final String CPN_INCLUDEREADSEQUENTIALIOS = "IncludeReadSequentialIOs";

   /** Property IncludeTotalHitIOs name */
   public static final String CPN_INCLUDETOTALHITIOS = "IncludeTotalHitIOs";

   /** Property IncludeTotalIOsRate name */
   public static final String CPN_INCLUDETOTALIOSRATE = "IncludeTotalIOsRate";

   /** Property IncludeWriteHitIOsRate name */
   public static final String CPN_INCLUDEWRITEHITIOSRATE = "IncludeWriteHitIOsRate";

   /** Property IncludeWriteIOsRate name */
   public static final String CPN_INCLUDEWRITEIOSRATE = "IncludeWriteIOsRate";

   /** Property IncludeWriteSequentialHits name */
   public static final String CPN_INCLUDEWRITESEQUENTIALHITS = "IncludeWriteSequentialHits";

   /** Property IncludeWriteSequentialIOs name */
   public static final String CPN_INCLUDEWRITESEQUENTIALIOS = "IncludeWriteSequentialIOs";

   /** Property RateElementType name */
   public static final String CPN_RATEELEMENTTYPE = "RateElementType";

}
