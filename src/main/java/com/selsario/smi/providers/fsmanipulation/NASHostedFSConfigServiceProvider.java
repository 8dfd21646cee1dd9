/*
 * Defines the SELSARIO_NASHostedFSConfigService association, a hosting dependency with the array
 * as Antecedent and the file system configuration service as Dependent.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association that links SELSARIO_Array (role Antecedent) to the hosted SELSARIO_FSConfigService (role
 * Dependent).
 */
public class NASHostedFSConfigServiceProvider
    extends BaseAssociationProvider
{

    public NASHostedFSConfigServiceProvider()
    {
        // Antecedent and Dependent follow the order of the two class names before them.
        super("SELSARIO_Array",
              "SELSARIO_FSConfigService",
              "Antecedent",
              "Dependent",
              ArrayProvider.class,
              FSConfigServiceProvider.class);
    }
    
    @Override
    protected String getClassName()
    {
        return "SELSARIO_NASHostedFSConfigService";
    }
}
