/*
 * Declares the SELSARIO_ArrayStorageClientSettingData association, giving the base association
 * provider the array and client setting data class names, their roles and both endpoint providers;
 * getClassName names the association class.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ArrayStorageClientSettingDataProvider extends BaseAssociationProvider {
	
	public ArrayStorageClientSettingDataProvider() {
		// Pairs SELSARIO_Array as ManagedElement with client setting data in the SettingData role.
		super("SELSARIO_Array",
				"SELSARIO_StorageClientSettingData",
				"ManagedElement",
				"SettingData",
				com.selsario.smi.providers.array.ArrayProvider.class,
                com.selsario.smi.providers.maskingmapping.StorageClientSettingDataProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_ArrayStorageClientSettingData";
	}

}
