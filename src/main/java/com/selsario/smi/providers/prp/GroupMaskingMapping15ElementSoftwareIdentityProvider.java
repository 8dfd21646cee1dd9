/*
 * Configures a GenericAssociationProvider solely through constant constructor arguments.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class GroupMaskingMapping15ElementSoftwareIdentityProvider extends GenericAssociationProvider {

    public GroupMaskingMapping15ElementSoftwareIdentityProvider() {
        // The third string must stay identical to the class name
        // GroupMaskingMapping15RegisteredProfileProvider passes to its base constructor.
        super("SELSARIO_GroupMaskingMapping15ElementSoftwareIdentity", "SELSARIO_Software",
        "SELSARIO_GroupMaskingMapping15RegisteredProfile", "Antecedent", "Dependent", null, true);
    }
    
    
}
