/*
 * Declares the association from the array (Antecedent) to the hardware ID collection (Dependent).
 * The base class alone decides which pairs are linked.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class HostedSHIDCollectionProvider extends BaseAssociationProvider {
	
	public HostedSHIDCollectionProvider() {
		super("SELSARIO_Array", "SELSARIO_StorageHardwareIDCollection", "Antecedent", "Dependent",
				ArrayProvider.class, StorageHardwareIDCollectionProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_HostedSHIDCollection";
	}
}
