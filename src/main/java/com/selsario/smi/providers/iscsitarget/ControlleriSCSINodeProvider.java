package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class ControlleriSCSINodeProvider extends BaseAssociationProvider
{
	public ControlleriSCSINodeProvider()
	{
		super("SELSARIO_Controller", "SELSARIO_iSCSINode", "GroupComponent", "PartComponent", ControllerProvider.class, iSCSINodeProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_ControlleriSCSINode";
	}

	/**
	 * Determine if an instance of the GroupComponent class is associated with a specific instance of a PartComponent class
	 * 
	 * @param mOPTarget - CIMObjectPath of the target instance
	 * @param instAntecedent - CIMInstance of the antecedent class
	 * @param instDependent - CIMInstance of the dependent class
	 * @return True if they are associated, else False
	 */
	@Override
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent)
	{
		// This starts false, so any exception while reading or comparing the names is logged and
		// the pair does not count as associated.
		boolean bRet = false;
		try
		{
			// Get the specifics
			String snName = (String) instAntecedent.getProperty("ElementName").getValue();
			// A missing property or a non-string value throws here and lands in the catch. A null
			// ElementName does the same. A null SystemName only makes the comparison false.
			String scName = (String) instDependent.getProperty("SystemName").getValue();

			// Compare the Antecedent 'ElementName' Property against 'SystemName' value in the Dependent
			// If there is not an associated Dependent object against the Antecedent, then this test does not
			// meet isInstanceAssociated
			bRet = snName.equalsIgnoreCase(scName);
		}
		catch (Throwable th)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
		}
		return bRet;
	}
}
