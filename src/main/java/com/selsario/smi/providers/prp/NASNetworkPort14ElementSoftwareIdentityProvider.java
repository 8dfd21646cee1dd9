/*
 * Configures a GenericAssociationProvider purely from constant constructor arguments.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class NASNetworkPort14ElementSoftwareIdentityProvider extends GenericAssociationProvider {

    public NASNetworkPort14ElementSoftwareIdentityProvider() {
        // The third string must equal the class name NASNetworkPort14RegisteredProfileProvider
        // passes to its base.
        super("SELSARIO_NASNetworkPort14ElementSoftwareIdentity", "SELSARIO_Software",
        "SELSARIO_NASNetworkPort14RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }
    
}
