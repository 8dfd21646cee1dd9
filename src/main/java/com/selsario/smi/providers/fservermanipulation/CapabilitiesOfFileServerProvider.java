/*
 * Association provider published as SELSARIO_CapabilitiesOfFileServer. It pairs instances from
 * FileServerConfigServiceProvider with those from FileServerCapabilitiesProvider, which enumerates
 * a single capabilities record with fixed flags.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class CapabilitiesOfFileServerProvider extends BaseAssociationProvider {

    public CapabilitiesOfFileServerProvider(){
        // The managing end is the same SELSARIO_FileServerConfigService; only the capabilities class
        // differs from CapabilitiesOfFileServerConfigService.
        super("SELSARIO_FileServerConfigService",
                  "SELSARIO_FileServerCapabilities",
                  "ManagedElement",
                  "Capabilities",
                  FileServerConfigServiceProvider.class,
                  FileServerCapabilitiesProvider.class);
    }
    
    @Override
    protected String getClassName() {
        return "SELSARIO_CapabilitiesOfFileServer";
    }
}
