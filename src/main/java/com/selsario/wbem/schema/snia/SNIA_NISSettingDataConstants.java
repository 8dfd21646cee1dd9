/*
 * Names SNIA_NISSettingData and its two properties, DomainName and ServerIP, adding them to the
 * inherited setting-data constants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_SettingDataConstants;

public class SNIA_NISSettingDataConstants extends CIM_SettingDataConstants {

    public final static String CCN_NAME = "SNIA_NISSettingData";

    // property names
    public final static String CPN_DOMAINNAME = "DomainName";
    public final static String CPN_SERVERIP = "ServerIP";

}
