/*
 * Configures a GenericAssociationProvider purely from constant constructor arguments.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class NASNetworkPort14RegisteredProfileConformsToSMIS16Provider extends GenericAssociationProvider {

    public NASNetworkPort14RegisteredProfileConformsToSMIS16Provider() {
        // ConformantStandard and ManagedElement are the property names, with SELSARIO_SMI16Profile
        // first and the NAS Network Port 1.4 class second.
        super("SELSARIO_NASNetworkPort14RegisteredProfileConformsToSMIS16", "SELSARIO_SMI16Profile",
        "SELSARIO_NASNetworkPort14RegisteredProfile", "ConformantStandard", "ManagedElement",
        null, true);
    }

    
}
