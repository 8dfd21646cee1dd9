/*
 * Declares the SELSARIO_SystemDiskDrive association by handing BaseAssociationProvider the
 * SELSARIO_Array end as GroupComponent and the SELSARIO_DiskDrive end as PartComponent, with their
 * providers.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class SystemDiskDriveProvider extends BaseAssociationProvider {
	public SystemDiskDriveProvider()
	{
		super("SELSARIO_Array",
                "SELSARIO_DiskDrive",
				"GroupComponent",
				"PartComponent",
				ArrayProvider.class,
                DiskDriveProvider.class);
	}
	
	protected String getClassName()
	{	return "SELSARIO_SystemDiskDrive";
	}

}
