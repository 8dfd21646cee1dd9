/*
 * Passes constant Job Control 1.5.0 registered-profile values to the BaseRegisteredProfileProvider
 * constructor and overrides nothing.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class JobControl15RegisteredProfileProvider extends BaseRegisteredProfileProvider {

    
    /**
     * A shared single-element array; the same object goes to the base constructor of every
     * instance.
     */
    private static final UnsignedInteger16[] CPV_ADVERTISETYPES = {  //AdvertiseTypes
    new UnsignedInteger16(3)};
    private static final String CPV_REGISTEREDNAME = "Job Control";
    private static final String CPV_REGISTEREDVERSION = "1.5.0";
    private static final String CPV_CAPTION = "SNIA:Job Control";
    /**
     * Set once at class load; schema name S gives S:Job Control:1.5.0, with the space kept.
     */
    private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() + ":" + CPV_REGISTEREDNAME + ":" +
                                                 CPV_REGISTEREDVERSION;
    private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(11);

    public JobControl15RegisteredProfileProvider() {
        // The first argument is the class name that the Job Control 1.5 association providers pass
        // as their third.
        super("SELSARIO_JobControl15RegisteredProfile", 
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
