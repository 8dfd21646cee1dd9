/*
 * Names SNIA_NFSSettingData and its eight NFS server properties, from Enabled to OnlyRootChown,
 * over the setting-data constants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_SettingDataConstants;

public class SNIA_NFSSettingDataConstants extends CIM_SettingDataConstants {

    public final static String CCN_NAME = "SNIA_NFSSettingData";

    // property names
    public final static String CPN_ENABLED = "Enabled";
    public final static String CPN_CHARSET = "Charset";
    public final static String CPN_MAXIMUMTCPCONNECTIONS = "MaximumTCPConnections";
    public final static String CPN_PORT = "Port";
    /**
     * NonNFSuid and NonNFSgid end in lower case exactly as written; changing the spelling changes
     * the key every caller sends.
     */
    public final static String CPN_NONNFSUID = "NonNFSuid";
    public final static String CPN_NONNFSGID = "NonNFSgid";
    public final static String CPN_USERESERVEDPORTS = "UseReservedPorts";
    public final static String CPN_ONLYROOTCHOWN = "OnlyRootChown";

}
