package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

public class HostedSASEndpointProvider extends BaseAssociationProvider
{
    public HostedSASEndpointProvider()
    {
        // Links SELSARIO_Controller as Antecedent to SELSARIO_SASProtocolEndpoint as Dependent. The
        // provider classes follow the same order.
        super("SELSARIO_Controller",
                "SELSARIO_SASProtocolEndpoint", "Antecedent",
                "Dependent", ControllerProvider.class,
                SASProtocolEndpointProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_HostedSASEndpoint";
    }
}
