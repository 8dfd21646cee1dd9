/*
 * Gives constant NAS Network Port 1.4.0 registered-profile values to the
 * BaseRegisteredProfileProvider constructor, overriding nothing.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class NASNetworkPort14RegisteredProfileProvider extends BaseRegisteredProfileProvider {

    //AdvertiseTypes
    private static final UnsignedInteger16[] CPV_ADVERTISETYPES = {new UnsignedInteger16(3)};
    private static final String CPV_CAPTION = "SNIA:NAS Network Port";
    private static final String CPV_REGISTEREDVERSION = "1.4.0";
    /**
     * Set once at class load from the schema name plus literal text. Schema name S gives
     * S:SNIA:NAS Network Port:1.4.0, which includes the caption's prefix and does not follow edits
     * to CPV_REGISTEREDVERSION or CPV_CAPTION.
     */
    private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() + ":" + "SNIA:NAS Network Port" +
                                                 ":" + "1.4.0";
    private static final String CPV_REGISTEREDNAME = "NAS Network Port";
    private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(11);

    public NASNetworkPort14RegisteredProfileProvider() {
        super("SELSARIO_NASNetworkPort14RegisteredProfile",
        CPV_INSTANCEID,
        CPV_REGISTEREDNAME,
        CPV_REGISTEREDORG,
        CPV_REGISTEREDVERSION,
        CPV_ADVERTISETYPES,
        CPV_CAPTION,
        CPV_CAPTION,
        CPV_CAPTION,
        null, 
        true);
    }

}
