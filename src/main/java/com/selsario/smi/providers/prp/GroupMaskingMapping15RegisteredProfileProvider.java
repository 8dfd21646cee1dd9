/*
 * Supplies fixed Group Masking and Mapping 1.5.0 registered-profile values to
 * BaseRegisteredProfileProvider through its constructor. Its class name string is the one that the
 * ElementSoftwareIdentity, ReferencesArray16 and ConformsToSMIS16 providers for this profile pass
 * as their third argument.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class GroupMaskingMapping15RegisteredProfileProvider extends BaseRegisteredProfileProvider {

    //AdvertiseTypes
    private static final UnsignedInteger16[] CPV_ADVERTISETYPES = {new UnsignedInteger16(3)};
    private static final String CPV_REGISTEREDNAME = "Group Masking and Mapping";
    private static final String CPV_REGISTEREDVERSION = "1.5.0";
    private static final String CPV_CAPTION = "SNIA:Group Masking and Mapping";
    /**
     * Evaluated once at class initialization, so a later change to the schema name is not
     * reflected; for schema name S it reads S:Group Masking and Mapping:1.5.0.
     */
    private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() + ":" + CPV_REGISTEREDNAME + ":" +
                                                 CPV_REGISTEREDVERSION;
    private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(11);


    /* (non-Javadoc)
     * @see BaseRegisteredProfileProvider#BaseRegisteredProfileProvider()
     */
    
    public GroupMaskingMapping15RegisteredProfileProvider() {
        super("SELSARIO_GroupMaskingMapping15RegisteredProfile", 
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
