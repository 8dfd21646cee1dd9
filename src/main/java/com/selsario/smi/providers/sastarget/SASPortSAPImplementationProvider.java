package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class SASPortSAPImplementationProvider extends BaseAssociationProvider
{

    public SASPortSAPImplementationProvider()
    {
        // Links SELSARIO_SASTargetPort as Antecedent to SELSARIO_SASProtocolEndpoint as Dependent. The
        // provider classes follow the same order.
        super("SELSARIO_SASTargetPort",
                "SELSARIO_SASProtocolEndpoint", "Antecedent",
                "Dependent",
                SASTargetPortProvider.class, SASProtocolEndpointProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_SASPortSAPImplementation";
    }
}
