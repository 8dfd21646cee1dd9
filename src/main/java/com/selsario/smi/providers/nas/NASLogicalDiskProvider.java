package com.selsario.smi.providers.nas;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Associator between the Array and its LogicalDisks.
 */
public class NASLogicalDiskProvider extends BaseAssociationProvider
{

    /**
     * Constructor.
     */
    public NASLogicalDiskProvider()
    {
        // The array is the GroupComponent and each logical disk a PartComponent, so every disk is
        // reported as part of the array.
        super("SELSARIO_Array","SELSARIO_LogicalDisk","GroupComponent","PartComponent",
                ArrayProvider.class, LogicalDiskProvider.class);
    }

    /**
     * Returns the association class name.
     *
     * @return The class name.
     */
    @Override
    protected String getClassName()
    {
        return "SELSARIO_NASLogicalDisk";
    }
}
