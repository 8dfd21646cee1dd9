package com.selsario.smi.providers.location;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayLocationProvider extends BaseAssociationProvider {

	public ArrayLocationProvider() {
		// Pairs SELSARIO_ArrayPackage in the Element role with SELSARIO_Location in the
		// PhysicalLocation role.
		super("SELSARIO_ArrayPackage",
				"SELSARIO_Location",
				"Element",
				"PhysicalLocation",
				com.selsario.smi.providers.physical.ArrayPackageProvider.class,
				com.selsario.smi.providers.location.LocationProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_ArrayLocation";
	}
}
