/*
 * Configures a GenericAssociationProvider from constant arguments, adding no logic.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class JobControl15RegisteredProfileConformsToSMIS16Provider extends GenericAssociationProvider {
    
    public JobControl15RegisteredProfileConformsToSMIS16Provider() {
        // Differs from its sibling providers by using ConformantStandard and ManagedElement, with
        // SELSARIO_SMI16Profile as the first class name.
        super("SELSARIO_JobControl15RegisteredProfileConformsToSMIS16", "SELSARIO_SMI16Profile",
        "SELSARIO_JobControl15RegisteredProfile", "ConformantStandard", "ManagedElement",
        null, true);
    }

    
}
