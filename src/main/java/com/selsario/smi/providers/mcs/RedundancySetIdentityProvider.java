package com.selsario.smi.providers.mcs;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Associator for the identity between the Array and its ControllerRedundancySet.
 */
public class RedundancySetIdentityProvider extends BaseAssociationProvider
{

    /**
     * Constructor.
     */
    public RedundancySetIdentityProvider()
    {
        // The array plays the SystemElement role and the redundancy set the SameElement role; each
        // side is served by the listed provider class.
        super("SELSARIO_Array","SELSARIO_ControllerRedundancySet","SystemElement","SameElement",
                ArrayProvider.class, ControllerRedundancySetProvider.class);
    }

    /**
     * Returns the association class name.
     *
     * @return The class name.
     */
    @Override
    protected String getClassName()
    {
        return "SELSARIO_RedundancySetIdentity";
    }
}
