/*
 * Defines the SELSARIO_CapabilitiesOfFSStatisticsService association, linking the file system
 * statistics service as ManagedElement to its configuration capabilities as Capabilities.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association that links SELSARIO_FSStatisticsService (role ManagedElement) to its config
 * capabilities (role Capabilities).
 */
public class CapabilitiesOfFSStatisticsServiceProvider
    extends BaseAssociationProvider
{
    public CapabilitiesOfFSStatisticsServiceProvider()
    {
        // The two provider classes are passed as Class objects, so the base class receives types
        // rather than instances of them.
        super("SELSARIO_FSStatisticsService",
              "SELSARIO_FSStatisticsServiceConfigCapabilities",
              "ManagedElement",
              "Capabilities",
              FSStatisticsServiceProvider.class,
              FSStatisticsServiceConfigCapabilitiesProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_CapabilitiesOfFSStatisticsService";
    }
}
