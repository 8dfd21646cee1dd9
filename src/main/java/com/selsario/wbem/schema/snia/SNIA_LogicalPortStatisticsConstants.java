/*
 * Names SNIA_LogicalPortStatistics with its four byte and packet counters, plus ResetSelectedStats
 * and its SelectedStatistics parameter, over the statistical-data constants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_StatisticalDataConstants;

public class SNIA_LogicalPortStatisticsConstants extends CIM_StatisticalDataConstants {

    public final static String CCN_NAME = "SNIA_LogicalPortStatistics";

    // property names
    public final static String CPN_BYTESTRANSMITTED = "BytesTransmitted";
    public final static String CPN_BYTESRECEIVED = "BytesReceived";
    /**
     * Counters come in transmitted and received pairs for bytes and for packets, so each direction
     * has its own property name.
     */
    public final static String CPN_PACKETSTRANSMITTED = "PacketsTransmitted";
    public final static String CPN_PACKETSRECEIVED = "PacketsReceived";

    // method names
    public final static String CMN_RESETSELECTEDSTATS = "ResetSelectedStats";

    // parameter names
    public final static String CAN_RESETSELECTEDSTATS_SELECTEDSTATISTICS = "SelectedStatistics";

}
