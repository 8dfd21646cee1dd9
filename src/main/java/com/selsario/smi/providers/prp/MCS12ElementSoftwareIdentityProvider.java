/*
 * Configures a GenericAssociationProvider from fixed constructor arguments alone.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class MCS12ElementSoftwareIdentityProvider extends GenericAssociationProvider {

    public MCS12ElementSoftwareIdentityProvider() {
        // The third string keeps the short MCS12 form used as the class name in
        // MCS12RegisteredProfileProvider.
        super("SELSARIO_MCS12ElementSoftwareIdentity", "SELSARIO_Software",
        "SELSARIO_MCS12RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }

    
}
