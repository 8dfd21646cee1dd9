/*
 * Configures a GenericAssociationProvider using only constant constructor arguments.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class MaskingMapping16ElementSoftwareIdentityProvider extends GenericAssociationProvider {

    public MaskingMapping16ElementSoftwareIdentityProvider() {
        // The third string must match the class name MaskingMapping16RegisteredProfileProvider
        // passes, letter for letter.
        super("SELSARIO_MaskingMapping16ElementSoftwareIdentity", "SELSARIO_Software",
        "SELSARIO_MaskingMapping16RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }

    
}
