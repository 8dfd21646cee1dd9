/*
 * Declares an association between SELSARIO_NASEndpoint instances, in the AvailableSAP role, and
 * SELSARIO_FileShare instances, in the ManagedElement role. The base association provider does the
 * work, using the two class names, the two role names and the two providers passed to it.
 */
package com.selsario.smi.providers.fileexport;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.filesystem.FileShareProvider;
import com.selsario.smi.providers.nasnetworkport.NASEndpointProvider;

public class NASEndpointAvailableForFileShareProvider extends BaseAssociationProvider {

	public NASEndpointAvailableForFileShareProvider() {
		super("SELSARIO_NASEndpoint", "SELSARIO_FileShare", "AvailableSAP", "ManagedElement",
				NASEndpointProvider.class, FileShareProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_NASEndpointAvailableForFileShare";
	}
}
