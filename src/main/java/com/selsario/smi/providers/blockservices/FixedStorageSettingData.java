/*
 * Record type for fixed storage settings; its state and accessors come from
 * BaseStorageSettingData.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.smi.providers.common.BaseStorageSettingData;

public class FixedStorageSettingData extends BaseStorageSettingData {

	public FixedStorageSettingData(String[] pPropertyList) {
		super(pPropertyList);
	}

}
