package com.selsario.wbem.schema.cim;

/**
 * CIM_StatisticsCollectionConstants represents the set of all classes, 
 * and property names that are part of the CIM_StatisticsCollection class in the CIM Schema. 
 *
 */
public class CIM_StatisticsCollectionConstants extends CIM_SystemSpecificCollectionConstants {

    /**
     * The Name for CIM_StatisticsCollection class.
     */
    public final static String CCN_NAME = "CIM_StatisticsCollection";

    /**
     * The Name for usage of SampleInterval.
     */
    public final static String CPN_SAMPLEINTERVAL = "SampleInterval";

    /**
     * The Name for usage of TimeLastSampled.
     */
    public final static String CPN_TIMELASTSAMPLED = "TimeLastSampled";

}
