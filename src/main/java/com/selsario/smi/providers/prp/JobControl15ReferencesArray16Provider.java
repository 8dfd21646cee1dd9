/*
 * Configures a GenericAssociationProvider from constant arguments, adding no logic.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class JobControl15ReferencesArray16Provider extends GenericAssociationProvider {

    public JobControl15ReferencesArray16Provider() {
        // Puts the Array16 registered-profile class first and the Job Control 1.5 profile class
        // second, with Antecedent and Dependent as the property names.
        super("SELSARIO_JobControl15ReferencesArray16", "SELSARIO_Array16RegisteredProfile",
        "SELSARIO_JobControl15RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }

    
}
