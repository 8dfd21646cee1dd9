/*
 * Configures a GenericAssociationProvider with constant constructor arguments only.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class Location14RegisteredProfileConformsToSMIS16Provider extends GenericAssociationProvider {

    public Location14RegisteredProfileConformsToSMIS16Provider() {
        // ConformantStandard and ManagedElement replace Antecedent and Dependent here, and
        // SELSARIO_SMI16Profile fills the first class slot.
        super("SELSARIO_Location14RegisteredProfileConformsToSMIS16", "SELSARIO_SMI16Profile",
        "SELSARIO_Location14RegisteredProfile", "ConformantStandard", "ManagedElement",
        null, true);
    }

    
}
