/*
 * Gives SNIA_FileSystemStatisticsManifest its class name and its property names as string
 * constants, added to those inherited from CIM_ManagedElementConstants. Callers pass these strings
 * as keys when reading or setting instance properties. Changing a value changes which property
 * every caller addresses.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_ManagedElementConstants;

public class SNIA_FileSystemStatisticsManifestConstants extends CIM_ManagedElementConstants {

    public final static String CCN_NAME = "SNIA_FileSystemStatisticsManifest";

    // property names
    public final static String CPN_INSTANCEID = "InstanceID";
    public final static String CPN_ELEMENTTYPE = "ElementType";
    /**
     * ElementType and OtherElementTypeDescription have the same values as the AddOrModifyManifest
     * parameter names in SNIA_FileSystemStatisticsServiceConstants.
     */
    public final static String CPN_OTHERELEMENTTYPEDESCRIPTION = "OtherElementTypeDescription";
    public final static String CPN_INCLUDESTARTSTATISTICTIME = "IncludeStartStatisticTime";
    public final static String CPN_INCLUDESTATISTICTIME = "IncludeStatisticTime";
    public final static String CPN_INCLUDETOTALIOS = "IncludeTotalIOs";
    public final static String CPN_INCLUDETOTALBYTESTRANSFERRED = "IncludeTotalBytesTransferred";
    public final static String CPN_INCLUDEREADIOS = "IncludeReadIOs";
    public final static String CPN_INCLUDEWRITEIOS = "IncludeWriteIOs";
    public final static String CPN_INCLUDEOTHERIOS = "IncludeOtherIOs";
    public final static String CPN_INCLUDEMETADATAREADIOS = "IncludeMetadataReadIOs";
    public final static String CPN_INCLUDEMETADATAWRITEIOS = "IncludeMetadataWriteIOs";
    public final static String CPN_INCLUDETOTALIOTIMECOUNTER = "IncludeTotalIOTimeCounter";
    public final static String CPN_INCLUDETOTALIDLETIMECOUNTER = "IncludeTotalIdleTimeCounter";
    public final static String CPN_INCLUDEREADIOTIMECOUNTER = "IncludeReadIOTimeCounter";
    public final static String CPN_INCLUDEBYTESREAD = "IncludeBytesRead";
    public final static String CPN_INCLUDEWRITEIOTIMECOUNTER = "IncludeWriteIOTimeCounter";
    public final static String CPN_INCLUDEBYTESWRITTEN = "IncludeBytesWritten";
    public final static String CPN_INCLUDEMETADATABYTESREAD = "IncludeMetadataBytesRead";
    public final static String CPN_INCLUDEMETADATABYTESWRITTEN = "IncludeMetadataBytesWritten";

}
