/*
 * Configures a GenericAssociationProvider using only constant constructor arguments.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class MaskingMapping16ReferencesArray16Provider extends GenericAssociationProvider {

    public MaskingMapping16ReferencesArray16Provider() {
        // SELSARIO_Array16RegisteredProfile is given first and the Masking and Mapping 1.6 profile
        // class second.
        super("SELSARIO_MaskingMapping16ReferencesArray16", "SELSARIO_Array16RegisteredProfile",
        "SELSARIO_MaskingMapping16RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }

    
}
