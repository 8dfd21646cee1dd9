/*
 * Configures a GenericAssociationProvider with constant constructor arguments only.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class Location14ReferencesArray16Provider extends GenericAssociationProvider {

    public Location14ReferencesArray16Provider() {
        // Passes the Array16 profile class first and the Location 1.4 profile class second, with
        // property names Antecedent then Dependent.
        super("SELSARIO_Location14ReferencesArray16", "SELSARIO_Array16RegisteredProfile",
        "SELSARIO_Location14RegisteredProfile", "Antecedent", "Dependent", null, true);
    }

    
}
