/*
 * Configures a GenericAssociationProvider with constant arguments only.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class Health12RegisteredProfileConformsToSMIS16Provider extends GenericAssociationProvider {

    public Health12RegisteredProfileConformsToSMIS16Provider() {
        // The property names here are ConformantStandard and ManagedElement, and the Health 1.2
        // class name must match the one Health12RegisteredProfileProvider passes.
        super("SELSARIO_Health12RegisteredProfileConformsToSMIS16", "SELSARIO_SMI16Profile",
        "SELSARIO_Health12RegisteredProfile","ConformantStandard","ManagedElement",
        null, true);
    }

    
}
