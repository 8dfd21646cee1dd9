/*
 * Registers the Thin Provisioning profile, version 1.6.0, by passing fixed identity values to the
 * superclass constructor; the class adds no behaviour of its own beyond those values.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class ThinProvisioning16RegisteredProfileProvider extends BaseRegisteredProfileProvider {
    
    private static final UnsignedInteger16[] CPV_ADVERTISETYPES = {new UnsignedInteger16(3)};
    private static final String CPV_REGISTEREDNAME 				 = "Thin Provisioning";
    private static final String CPV_REGISTEREDVERSION 			 = "1.6.0";
    private static final String CPV_CAPTION 					 = "SNIA:" + CPV_REGISTEREDNAME;
    /**
     * Computed once when the class is loaded, so the schema name in effect at that moment is fixed
     * for the process; with schema name S the value is S:Thin Provisioning:1.6.0.
     */
    private static final String CPV_INSTANCEID 					 = JServerProperties.getSchemaName() + ":" + CPV_REGISTEREDNAME + ":" + CPV_REGISTEREDVERSION;
    private static final UnsignedInteger16 CPV_REGISTEREDORG 	 = new UnsignedInteger16(11);
    
    public ThinProvisioning16RegisteredProfileProvider() {
        // The same caption string, SNIA:Thin Provisioning, fills three consecutive arguments.
        super("SELSARIO_ThinProvisioning16RegisteredProfile",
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
