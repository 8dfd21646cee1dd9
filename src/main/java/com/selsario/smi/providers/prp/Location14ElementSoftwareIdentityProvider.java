/*
 * Configures a GenericAssociationProvider with constant constructor arguments only.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class Location14ElementSoftwareIdentityProvider extends GenericAssociationProvider {

    public Location14ElementSoftwareIdentityProvider() {
        // The third string must remain equal to the class name Location14RegisteredProfileProvider
        // uses.
        super("SELSARIO_Location14ElementSoftwareIdentity", "SELSARIO_Software",
        "SELSARIO_Location14RegisteredProfile","Antecedent","Dependent",null,true);
    }

    
}
