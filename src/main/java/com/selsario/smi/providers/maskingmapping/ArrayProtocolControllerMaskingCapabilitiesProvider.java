/*
 * Declares the SELSARIO_ArrayProtocolControllerMaskingCapabilities association by passing its two
 * endpoint class names, their roles and the providers of each side to the base association
 * provider; getClassName supplies the association's own class name.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayProtocolControllerMaskingCapabilitiesProvider extends
		BaseAssociationProvider {

	public ArrayProtocolControllerMaskingCapabilitiesProvider() {
		// Pairs SELSARIO_Array as ManagedElement with its masking capabilities in the Capabilities
		// role.
		super("SELSARIO_Array",
				"SELSARIO_ProtocolControllerMaskingCapabilities",
				"ManagedElement",
				"Capabilities",
				com.selsario.smi.providers.array.ArrayProvider.class,
				com.selsario.smi.providers.maskingmapping.ProtocolControllerMaskingCapabilitiesProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_ArrayProtocolControllerMaskingCapabilities";
	}	
}
