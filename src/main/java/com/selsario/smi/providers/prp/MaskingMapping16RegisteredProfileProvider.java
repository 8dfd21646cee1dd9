/*
 * Feeds constant Masking and Mapping 1.6.0 registered-profile values to the
 * BaseRegisteredProfileProvider constructor. Its class name string is the one that the Masking and
 * Mapping 1.6 association providers pass as their third argument.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class MaskingMapping16RegisteredProfileProvider extends BaseRegisteredProfileProvider {

    //AdvertiseTypes
    private static final UnsignedInteger16[] CPV_ADVERTISETYPES = {new UnsignedInteger16(3)};
    private static final String CPV_REGISTEREDNAME = "Masking and Mapping";
    private static final String CPV_REGISTEREDVERSION = "1.6.0";
    private static final String CPV_CAPTION = "SNIA:Masking and Mapping";
    /**
     * Built once at class initialization; schema name S gives S:Masking and Mapping:1.6.0, which
     * differs from the Group Masking and Mapping ID only in name and version.
     */
    private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() + ":" + CPV_REGISTEREDNAME + ":" +
                                                 CPV_REGISTEREDVERSION;
    private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(11);


    /* (non-Javadoc)
     * @see BaseRegisteredProfileProvider#BaseRegisteredProfileProvider()
     */
    public MaskingMapping16RegisteredProfileProvider() {
        super("SELSARIO_MaskingMapping16RegisteredProfile", 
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
