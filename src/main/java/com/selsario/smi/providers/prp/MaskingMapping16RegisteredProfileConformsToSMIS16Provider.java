/*
 * Configures a GenericAssociationProvider using only constant constructor arguments.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class MaskingMapping16RegisteredProfileConformsToSMIS16Provider extends GenericAssociationProvider {

    public MaskingMapping16RegisteredProfileConformsToSMIS16Provider() {
        // Uses ConformantStandard and ManagedElement instead of the Antecedent and Dependent names
        // that its sibling providers use.
        super("SELSARIO_MaskingMapping16RegisteredProfileConformsToSMIS16", "SELSARIO_SMI16Profile",
        "SELSARIO_MaskingMapping16RegisteredProfile", "ConformantStandard", "ManagedElement",
        null, true);
    }

    
}
