package com.selsario.smi.providers.sastarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayHostedSASEndpointProvider extends BaseAssociationProvider
{
    public ArrayHostedSASEndpointProvider()
    {
        // Links SELSARIO_Array as Antecedent to SELSARIO_SASProtocolEndpoint as Dependent. The
        // provider classes follow the same order.
        super("SELSARIO_Array",
                "SELSARIO_SASProtocolEndpoint", "Antecedent",
                "Dependent", ArrayProvider.class,
                SASProtocolEndpointProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_ArrayHostedSASEndpoint";
    }
}
