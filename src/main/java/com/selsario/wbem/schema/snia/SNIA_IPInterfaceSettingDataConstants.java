/*
 * Names SNIA_IPInterfaceSettingData and its interface properties, from IPAddress through MTU, as
 * strings added to the setting-data constants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_SettingDataConstants;

public class SNIA_IPInterfaceSettingDataConstants extends CIM_SettingDataConstants {

    public final static String CCN_NAME = "SNIA_IPInterfaceSettingData";

    // property names
    public final static String CPN_IPADDRESS = "IPAddress";
    public final static String CPN_ADDRESSTYPE = "AddressType";
    public final static String CPN_SUBNETMASK = "SubnetMask";
    /**
     * IPv6PrefixLength sits beside SubnetMask, so each has its own property name.
     */
    public final static String CPN_IPV6PREFIXLENGTH = "IPv6PrefixLength";
    public final static String CPN_VLANID = "VLANId";
    public final static String CPN_MTU = "MTU";

}
