/*
 * Configures a GenericAssociationProvider solely through its constructor arguments.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class JobControl15ElementSoftwareIdentityProvider extends GenericAssociationProvider {

    public JobControl15ElementSoftwareIdentityProvider() {
        // Pairs SELSARIO_Software with the class name JobControl15RegisteredProfileProvider
        // passes, and that name must match exactly.
        super("SELSARIO_JobControl15ElementSoftwareIdentity", "SELSARIO_Software",
        "SELSARIO_JobControl15RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }
    
    
}
