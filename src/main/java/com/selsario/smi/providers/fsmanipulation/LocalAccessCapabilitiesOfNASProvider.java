/*
 * Defines the SELSARIO_LocalAccessCapabilitiesOfNAS association, a dependency in which the array
 * is the Antecedent and the local access capabilities the Dependent.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association that links SELSARIO_Array (role Antecedent) to
 * SELSARIO_FSConfigServiceLocalAccessCapabilities (role Dependent).
 */
public class LocalAccessCapabilitiesOfNASProvider
    extends BaseAssociationProvider
{
    public LocalAccessCapabilitiesOfNASProvider()
    {
        // The array end is served by ArrayProvider from another package, while the capabilities
        // end uses the same provider class as the configuration service associations in this
        // package.
        super("SELSARIO_Array",
              "SELSARIO_FSConfigServiceLocalAccessCapabilities",
              "Antecedent",
              "Dependent",
              ArrayProvider.class,
              FSConfigServiceLocalAccessCapabilitiesProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_LocalAccessCapabilitiesOfNAS";
    }
}
