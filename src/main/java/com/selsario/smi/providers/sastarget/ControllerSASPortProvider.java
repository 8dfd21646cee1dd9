package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

public class ControllerSASPortProvider extends BaseAssociationProvider
{

    public ControllerSASPortProvider()
    {
        // Links SELSARIO_Controller as GroupComponent to SELSARIO_SASTargetPort as PartComponent. The
        // provider classes follow the same order.
        super("SELSARIO_Controller",
                "SELSARIO_SASTargetPort", "GroupComponent",
                "PartComponent", ControllerProvider.class,
                SASTargetPortProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_ControllerSASPort";
    }
}
