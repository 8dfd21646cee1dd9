package com.selsario.smi.providers.nasnetworkport;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association SELSARIO_NASPortSAPImplementation: the network port is the Antecedent and the NAS
 * endpoint the Dependent. Each class name is paired by position with its role and provider.
 */
public class NASPortSAPImplementationProvider extends BaseAssociationProvider {

	/** 
	 * Constructor, which passes along appropriate information for this provider instance to handle.
	 */
	public NASPortSAPImplementationProvider() {
        super(
        		"SELSARIO_NASNetworkPort", 
        		"SELSARIO_NASEndpoint",
        		"Antecedent",
        		"Dependent",
        		NASNetworkPortProvider.class,
        		NASEndpointProvider.class);
    }
	
	
	/** 
	 * Returns the CIM class name supported by this provider.
	 *@return The CIM class name supported by this provider. 
	 */
	@Override
    protected String getClassName() {
            return "SELSARIO_NASPortSAPImplementation";
    }

}
