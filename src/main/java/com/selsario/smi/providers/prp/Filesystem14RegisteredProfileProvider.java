/*
 * Fixes the Filesystem 1.4.0 registered-profile data as static constants and hands all of it to
 * the BaseRegisteredProfileProvider constructor, so every instance carries identical values.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

/**
RegisteredProfile implementation for Filesystem Profile.
Supported Properties
RegisteredName
RegisteredVersion
RegisteredOrganization
InstanceID
Other ==supported properties
AdvertiseTypes, Value=Instances
*/
public class Filesystem14RegisteredProfileProvider extends BaseRegisteredProfileProvider {

    //AdvertiseTypes
    private static final UnsignedInteger16[] CPV_ADVERTISETYPES = {new UnsignedInteger16(3)};
    private static final String CPV_CAPTION = "SNIA:Filesystem";
    private static final String CPV_REGISTEREDVERSION = "1.4.0";
    /**
     * Computed once when the class loads. For schema name S it gives S:SNIA:Filesystem:1.4.0,
     * because it uses the caption text rather than CPV_REGISTEREDNAME, and its literal version
     * does not follow edits to CPV_REGISTEREDVERSION.
     */
    private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() + ":" + "SNIA:Filesystem" +
                                                 ":" + "1.4.0";
    private static final String CPV_REGISTEREDNAME = "Filesystem";
    private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(11);




    public Filesystem14RegisteredProfileProvider() {
        // The caption fills three consecutive argument positions.
        super("SELSARIO_Filesystem14RegisteredProfile",CPV_INSTANCEID,CPV_REGISTEREDNAME,CPV_REGISTEREDORG,
        CPV_REGISTEREDVERSION,CPV_ADVERTISETYPES,CPV_CAPTION,CPV_CAPTION,
        CPV_CAPTION,null,true);
    }

}
