/*
 * Declares the SELSARIO_ArraySPC association by handing the array and SCSI protocol controller
 * class names, their component roles and both endpoint providers to the base association provider.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArraySPCProvider extends BaseAssociationProvider {

	public ArraySPCProvider() {
		// Pairs SELSARIO_Array as GroupComponent with each SCSI protocol controller as
		// PartComponent.
		super("SELSARIO_Array",
				"SELSARIO_SCSIProtocolController",
				"GroupComponent",
				"PartComponent",
				com.selsario.smi.providers.array.ArrayProvider.class,
				com.selsario.smi.providers.maskingmapping.SCSIProtocolControllerProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_ArraySPC";
	}
}
