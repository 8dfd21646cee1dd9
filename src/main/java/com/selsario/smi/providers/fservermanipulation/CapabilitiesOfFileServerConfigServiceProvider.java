/*
 * Association provider published as SELSARIO_CapabilitiesOfFileServerConfigService. It pairs
 * instances from FileServerConfigServiceProvider with those from
 * FileServerConfigCapabilitiesProvider, and the base class receives the class names, roles and
 * provider classes in matching order.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class CapabilitiesOfFileServerConfigServiceProvider extends BaseAssociationProvider {

    public CapabilitiesOfFileServerConfigServiceProvider(){
        // Links the file server config service, as ManagedElement, to
        // SELSARIO_FileServerConfigCapabilities, as Capabilities.
        super("SELSARIO_FileServerConfigService",
                  "SELSARIO_FileServerConfigCapabilities",
                  "ManagedElement",
                  "Capabilities",
                  FileServerConfigServiceProvider.class,
                  FileServerConfigCapabilitiesProvider.class);
    }
    
    @Override
    protected String getClassName() {
        return "SELSARIO_CapabilitiesOfFileServerConfigService";
    }        
}
