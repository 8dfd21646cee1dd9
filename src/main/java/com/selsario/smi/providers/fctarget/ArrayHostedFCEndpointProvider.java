/*
 * Declares the SELSARIO_ArrayHostedFCEndpoint association, passing BaseAssociationProvider the
 * SELSARIO_Array end as Antecedent and the SELSARIO_FCProtocolEndpoint end as Dependent, along
 * with their provider classes.
 */
package com.selsario.smi.providers.fctarget;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayHostedFCEndpointProvider extends BaseAssociationProvider {
    public ArrayHostedFCEndpointProvider() {
        super("SELSARIO_Array",
                "SELSARIO_FCProtocolEndpoint",
                "Antecedent",
                "Dependent",
                ArrayProvider.class,
                FCProtocolEndpointProvider.class);
    }

    protected String getClassName() {
        return "SELSARIO_ArrayHostedFCEndpoint";
    }
}
