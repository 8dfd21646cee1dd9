/*
 * Configures a GenericAssociationProvider with two class names and two property names, overriding
 * nothing.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class GroupMaskingMapping15ReferencesArray16Provider extends GenericAssociationProvider {

    public GroupMaskingMapping15ReferencesArray16Provider() {
        // The second class name must match the one GroupMaskingMapping15RegisteredProfileProvider
        // passes.
        super("SELSARIO_GroupMaskingMapping15ReferencesArray16", "SELSARIO_Array16RegisteredProfile",
        "SELSARIO_GroupMaskingMapping15RegisteredProfile", "Antecedent", "Dependent", null, true);
    }

    
}
