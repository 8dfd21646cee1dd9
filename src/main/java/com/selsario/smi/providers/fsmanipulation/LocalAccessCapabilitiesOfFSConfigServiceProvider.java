/*
 * Defines the SELSARIO_LocalAccessCapabilitiesOfFSConfigService association, relating a file
 * system configuration service to its local access capabilities.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association that links SELSARIO_FSConfigService (role ManagedElement) to its local access
 * capabilities (role Capabilities).
 */
public class LocalAccessCapabilitiesOfFSConfigServiceProvider
    extends BaseAssociationProvider
{
    public LocalAccessCapabilitiesOfFSConfigServiceProvider()
    {
        // Arguments are positional and come in pairs, first end then second end: class names, then
        // role names, then provider classes, so changing one member of a pair without the other
        // mismatches the ends.
        super("SELSARIO_FSConfigService",
              "SELSARIO_FSConfigServiceLocalAccessCapabilities",
              "ManagedElement",
              "Capabilities",
              FSConfigServiceProvider.class,
              FSConfigServiceLocalAccessCapabilitiesProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_LocalAccessCapabilitiesOfFSConfigService";
    }
}
