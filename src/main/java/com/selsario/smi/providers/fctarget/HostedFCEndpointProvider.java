package com.selsario.smi.providers.fctarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

public class HostedFCEndpointProvider  extends BaseAssociationProvider {
    public HostedFCEndpointProvider()
    {
    	// SELSARIO_Controller fills the Antecedent role and SELSARIO_FCProtocolEndpoint the Dependent
    	// role, in that argument order.
    	super("SELSARIO_Controller", 
    		  "SELSARIO_FCProtocolEndpoint", 
    		  "Antecedent", 
    		  "Dependent",
    		  ControllerProvider.class, 
    		  FCProtocolEndpointProvider.class);
    }
 
    @Override
    protected String getClassName() {
       return "SELSARIO_HostedFCEndpoint";
    }
}
