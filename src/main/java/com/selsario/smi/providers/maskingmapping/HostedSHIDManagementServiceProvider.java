/*
 * Declares the association from the array (Antecedent) to the hardware ID management service
 * (Dependent). Which pairs are linked is left entirely to the base class.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class HostedSHIDManagementServiceProvider extends BaseAssociationProvider {
	
	public HostedSHIDManagementServiceProvider() {
		super("SELSARIO_Array", "SELSARIO_StorageHardwareIDManagementService", "Antecedent", "Dependent",
				ArrayProvider.class, StorageHardwareIDManagementServiceProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_HostedSHIDManagementService";
	}
}
