/*
 * Defines the association that links a SELSARIO_PrimordialStoragePool to SELSARIO_DiskExtent
 * instances. The constructor hands the base class both class names, their GroupComponent and
 * PartComponent roles, and the two providers that supply them, and isInstanceAssociated decides
 * each pool–extent pair.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.blockservices.PrimordialStoragePoolProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class AssociatedPrimordialDiskExtentProvider extends BaseAssociationProvider
{
	public AssociatedPrimordialDiskExtentProvider()
	{
		super("SELSARIO_PrimordialStoragePool",
			"SELSARIO_DiskExtent",
			"GroupComponent",
			"PartComponent",
			PrimordialStoragePoolProvider.class,
			DiskExtentProvider.class);
	}

	@Override
	protected String getClassName()
	{
		return "SELSARIO_AssociatedPrimordialDiskExtent";
	}

	/**
	 * Only the extent's Primordial flag decides the link, and the pool instance and target path
	 * are not read, so a primordial extent is linked with whichever pool instance it is paired
	 * with.
	 */
	@Override
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent)
	{
		// matched starts false, so if reading Primordial throws (property missing or value null),
		// the extent does not count as associated and the error is logged.
		boolean matched = false;
		try
		{			
			Boolean propDependentPrimordial = (Boolean)instDependent.getProperty("Primordial").getValue();
			matched = propDependentPrimordial.booleanValue();			
		}
		catch(Throwable th)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
		}
		
		return matched;
	}
}
