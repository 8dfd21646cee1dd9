/*
 * Configures a GenericAssociationProvider purely from constant constructor arguments.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class NASNetworkPort14ReferencesSelfNAS16Provider extends GenericAssociationProvider {

    public NASNetworkPort14ReferencesSelfNAS16Provider() {
        // Unlike the other reference providers, this one uses SELSARIO_SelfNAS16RegisteredProfile
        // as the first class name rather than the Array16 class.
        super("SELSARIO_NASNetworkPort14ReferencesSelfNAS16", "SELSARIO_SelfNAS16RegisteredProfile",
        "SELSARIO_NASNetworkPort14RegisteredProfile", "Antecedent", "Dependent",
        null, true);
    }

    
}
