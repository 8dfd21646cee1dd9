package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArraySASPHYProvider extends BaseAssociationProvider
{
    public ArraySASPHYProvider()
    {
        // Links SELSARIO_Array as GroupComponent to SELSARIO_SASPHY as PartComponent. Providers are
        // listed in matching order.
        super("SELSARIO_Array",
                "SELSARIO_SASPHY", "GroupComponent",
                "PartComponent", ArrayProvider.class,
                SASPHYProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_ArraySASPHY";
    }
}
