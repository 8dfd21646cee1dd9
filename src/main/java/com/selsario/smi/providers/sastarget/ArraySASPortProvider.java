package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArraySASPortProvider extends BaseAssociationProvider
{

    public ArraySASPortProvider()
    {
        // Links SELSARIO_Array as GroupComponent to SELSARIO_SASTargetPort as PartComponent. Providers
        // are listed in matching order.
        super("SELSARIO_Array", "SELSARIO_SASTargetPort",
                "GroupComponent", "PartComponent",
                ArrayProvider.class, SASTargetPortProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_ArraySASPort";
    }
}
