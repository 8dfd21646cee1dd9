package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

public class ControllerSASPHYProvider extends BaseAssociationProvider
{

    public ControllerSASPHYProvider()
    {
        // Links SELSARIO_Controller as GroupComponent to SELSARIO_SASPHY as PartComponent. The
        // provider classes follow the same order.
        super("SELSARIO_Controller",
                "SELSARIO_SASPHY", "GroupComponent",
                "PartComponent", ControllerProvider.class,
                SASPHYProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_ControllerSASPHY";
    }
}
