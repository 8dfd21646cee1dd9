/*
 * Configures a GenericAssociationProvider with constant arguments only.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class Health12ReferencesArray16Provider extends GenericAssociationProvider {

    public Health12ReferencesArray16Provider() {
        // SELSARIO_Array16RegisteredProfile takes the first class slot and the Health 1.2 profile
        // class takes the second.
        super("SELSARIO_Health12ReferencesArray16", "SELSARIO_Array16RegisteredProfile",
        "SELSARIO_Health12RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }

    
}
