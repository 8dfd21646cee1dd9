/*
 * Supplies a fixed list of storage-client setting records, one per client type. Each record uses
 * its name as both element name and instance ID, and holds the enum ordinal as its single client
 * type.
 */
package com.selsario.smi.library;

import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.maskingmapping.StorageClientSettingData;

import java.util.ArrayList;

public class DefaultStorageClientSetting extends StorageClientSettingData {
	
	public DefaultStorageClientSetting( SMIConst.StorageClientSettingTypes type,
			String name  ) {
		// The parent is given a null property list.
		super(null);
		setElementName(name );
		setInstanceID(name);
		// ClientTypes holds one value, the ordinal. That number follows the declaration order of
		// SMIConst.StorageClientSettingTypes, so reordering that enum changes what each setting
		// reports.
		this.setClientTypes( new int[]{ type.ordinal() } );
	}
	
	/**
	 * Every call returns a new list of seven settings in the order added, so a caller can change
	 * its copy without affecting later calls.
	 */
	public static ArrayList<DefaultStorageClientSetting> getDefaultStorageClientSettingDataList() {
		ArrayList<DefaultStorageClientSetting> settings = new ArrayList<DefaultStorageClientSetting>();
		settings.add(new DefaultStorageClientSetting( SMIConst.StorageClientSettingTypes.Solaris, "Solaris"   ));
		settings.add(new DefaultStorageClientSetting( SMIConst.StorageClientSettingTypes.MicrosoftWindows, "Windows"  ));
		settings.add(new DefaultStorageClientSetting( SMIConst.StorageClientSettingTypes.VMwareESXi, "ESXi"  ));
		settings.add(new DefaultStorageClientSetting( SMIConst.StorageClientSettingTypes.MicrosoftWindowsServer2003, "WindowsServer2003"  ));
		settings.add(new DefaultStorageClientSetting( SMIConst.StorageClientSettingTypes.MicrosoftWindowsServer2008, "WindowsServer2008"  ));
		settings.add(new DefaultStorageClientSetting( SMIConst.StorageClientSettingTypes.MicrosoftWindowsServer2012, "WindowsServer2012"  ));
		settings.add(new DefaultStorageClientSetting( SMIConst.StorageClientSettingTypes.Standard, "Standard"  ));
		return settings;
	}

}
