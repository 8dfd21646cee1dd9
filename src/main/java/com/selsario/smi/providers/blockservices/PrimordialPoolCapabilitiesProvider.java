package com.selsario.smi.providers.blockservices;

import com.selsario.smi.library.DefaultStorageCapabilities;
import com.selsario.smi.providers.common.BaseAssociationProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * Links the primordial pool (ManagedElement) to only those capabilities whose redundancy type
 * matches the pool's.
 */
public class PrimordialPoolCapabilitiesProvider extends BaseAssociationProvider 
{
	public PrimordialPoolCapabilitiesProvider()
	{
		super("SELSARIO_PrimordialStoragePool", "SELSARIO_StorageCapabilities", "ManagedElement", "Capabilities", 
				PrimordialStoragePoolProvider.class, StorageCapabilitiesProvider.class);
	}
	
	@Override
	protected String getClassName()
	{
		return "SELSARIO_PrimordialPoolCapabilities";
	}
	
	/**
	 * A capabilities instance is associated with the primordial pool when the redundancy type
	 * parsed from its InstanceID matches the pool's redundancy type.
	 * On error the instance is treated as associated.
	 */
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent)
	{
		boolean 			matched = true;
		
		try
		{
			// The pool's redundancy type comes from a static getter, not from instAntecedent.
			String              propAntecedentRdntType = PrimordialStoragePoolProvider.getRedunancyType();
			String 				propDependentId  = (String) instDependent.getProperty("InstanceID").getValue();
			String				propDependentRdntType = DefaultStorageCapabilities.parseRedundancyFromCapabilitesID(propDependentId);
			
			// The comparison ignores case. If the parsed type is null, this line throws and the
			// instance stays associated.
			matched = propDependentRdntType.equalsIgnoreCase(propAntecedentRdntType);
		}
		catch(Throwable th)
		{
			log(SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
		}
		
		return matched;
	}
}
