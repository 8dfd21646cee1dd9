/*
 * Hands constant Health 1.2.0 registered-profile values to BaseRegisteredProfileProvider in a
 * single constructor call and overrides nothing.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

/**
RegisteredProfile implementation for Health Profile.
Supported Properties
RegisteredName
RegisteredVersion
RegisteredOrganization
InstanceID
Other ==supported properties
AdvertiseTypes, Value=Instances
*/
public class Health12RegisteredProfileProvider extends BaseRegisteredProfileProvider {

    
    /**
     * Every instance built is given this one array object, so changing its element would change
     * what all of them were given.
     */
    private static final UnsignedInteger16[] CPV_ADVERTISETYPES = {  //AdvertiseTypes
    new UnsignedInteger16(3)};
    private static final String CPV_REGISTEREDNAME = "Health";
    private static final String CPV_REGISTEREDVERSION = "1.2.0";
    private static final String CPV_CAPTION = "SNIA:Health";
    /**
     * Built once when the class loads; with schema name S this is S:Health:1.2.0.
     */
    private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() + ":" + CPV_REGISTEREDNAME + ":" +
                                                 CPV_REGISTEREDVERSION;
    private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(11);

    public Health12RegisteredProfileProvider() {
        // The first argument is the class name that the Health 1.2 association providers pass as
        // their third argument.
        super("SELSARIO_Health12RegisteredProfile", 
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
