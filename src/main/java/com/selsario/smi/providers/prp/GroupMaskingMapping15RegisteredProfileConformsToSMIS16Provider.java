/*
 * Configures a GenericAssociationProvider through constant constructor arguments alone.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class GroupMaskingMapping15RegisteredProfileConformsToSMIS16Provider extends GenericAssociationProvider {

    public GroupMaskingMapping15RegisteredProfileConformsToSMIS16Provider() {
        // Uses ConformantStandard and ManagedElement as property names instead of Antecedent and
        // Dependent, with SELSARIO_SMI16Profile as the first class name.
        super("SELSARIO_GroupMaskingMapping15RegisteredProfileConformsToSMIS16", "SELSARIO_SMI16Profile",
        "SELSARIO_GroupMaskingMapping15RegisteredProfile", "ConformantStandard", "ManagedElement", null, true);
    }

    
}
