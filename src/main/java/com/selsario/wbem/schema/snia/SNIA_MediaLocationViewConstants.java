/*
 * Names SNIA_MediaLocationView and its properties, extending CIM_ViewConstants.
 * SystemCreationClassName and SystemName come first, and each of the rest carries a PM or SML
 * prefix, so one view instance holds both groups side by side.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_ViewConstants;

public class SNIA_MediaLocationViewConstants extends CIM_ViewConstants {

    public final static String CCN_NAME = "SNIA_MediaLocationView";

    // property names
    public final static String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
    public final static String CPN_SYSTEMNAME = "SystemName";
    public final static String CPN_PMTAG = "PMTag";
    /**
     * SML-prefixed names cover tag, location type, coordinates and media capacity; PM-prefixed
     * names cover tag, capacity, media type and the remaining media details.
     */
    public final static String CPN_SMLTAG = "SMLTag";
    public final static String CPN_SMLLOCATIONTYPE = "SMLLocationType";
    public final static String CPN_SMLLOCATIONCOORDINATES = "SMLLocationCoordinates";
    public final static String CPN_SMLMEDIACAPACITY = "SMLMediaCapacity";
    public final static String CPN_PMCAPACITY = "PMCapacity";
    public final static String CPN_PMMEDIATYPE = "PMMediaType";
    public final static String CPN_PMMEDIADESCRIPTION = "PMMediaDescription";
    public final static String CPN_PMCLEANERMEDIA = "PMCleanerMedia";
    public final static String CPN_PMDUALSIDED = "PMDualSided";
    public final static String CPN_PMPHYSICALLABELS = "PMPhysicalLabels";

}
