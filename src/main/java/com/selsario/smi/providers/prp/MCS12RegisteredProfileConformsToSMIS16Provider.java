/*
 * Configures a GenericAssociationProvider from fixed constructor arguments alone.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class MCS12RegisteredProfileConformsToSMIS16Provider extends GenericAssociationProvider {

    public MCS12RegisteredProfileConformsToSMIS16Provider() {
        // Uses the property names ConformantStandard and ManagedElement, with
        // SELSARIO_SMI16Profile as the first class name and the MCS12 profile class second.
        super("SELSARIO_MCS12RegisteredProfileConformsToSMIS16", "SELSARIO_SMI16Profile",
        "SELSARIO_MCS12RegisteredProfile","ConformantStandard","ManagedElement",
        null, true);
    }

    
}
