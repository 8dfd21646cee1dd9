package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class SASPHYComponentProvider extends BaseAssociationProvider
{
    public SASPHYComponentProvider()
    {
        // Links SELSARIO_SASTargetPort as GroupComponent to SELSARIO_SASPHY as PartComponent, with
        // providers in matching order.
        super("SELSARIO_SASTargetPort",
                "SELSARIO_SASPHY", "GroupComponent",
                "PartComponent", SASTargetPortProvider.class,
                SASPHYProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_SASPHYComponent";
    }
}
