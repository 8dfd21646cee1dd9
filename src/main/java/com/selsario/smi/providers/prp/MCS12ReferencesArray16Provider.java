/*
 * Configures a GenericAssociationProvider from fixed constructor arguments alone.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class MCS12ReferencesArray16Provider extends GenericAssociationProvider {

    public MCS12ReferencesArray16Provider() {
        // Passes the Array16 profile class first and SELSARIO_MCS12RegisteredProfile second, under
        // Antecedent and Dependent.
        super("SELSARIO_MCS12ReferencesArray16", "SELSARIO_Array16RegisteredProfile",
        "SELSARIO_MCS12RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }

    
}
