/*
 * Configures a GenericAssociationProvider entirely through fixed constructor arguments.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class Health12ElementSoftwareIdentityProvider extends GenericAssociationProvider {

    public Health12ElementSoftwareIdentityProvider() {
        // The third string has to equal the class name given by Health12RegisteredProfileProvider.
        super("SELSARIO_Health12ElementSoftwareIdentity", "SELSARIO_Software",
        "SELSARIO_Health12RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }
    
    
}
