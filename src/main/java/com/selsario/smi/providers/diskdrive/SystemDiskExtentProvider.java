/*
 * Declares the SELSARIO_SystemDiskExtent association by handing BaseAssociationProvider the
 * SELSARIO_Array end as GroupComponent and the SELSARIO_DiskExtent end as PartComponent, with
 * their providers.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class SystemDiskExtentProvider extends BaseAssociationProvider {
	public SystemDiskExtentProvider()
	{
		super("SELSARIO_Array",
                "SELSARIO_DiskExtent",
				"GroupComponent",
				"PartComponent",
				ArrayProvider.class,
                DiskExtentProvider.class);
	}
	
	protected String getClassName()
	{	return "SELSARIO_SystemDiskExtent";
	}
}
