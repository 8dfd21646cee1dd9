/*
 * Holds the settings of one storage volume, using everything its parent class supplies.
 */
package com.selsario.smi.providers.blockservices;

public class StorageVolumeSettingData extends FixedStorageSettingData {

	/**
	 * @param propertyList
	 */
	public StorageVolumeSettingData(String[] propertyList) {
		super(propertyList);
	}

}
