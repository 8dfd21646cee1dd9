package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

/**
 * 
 * Hosted Protocol Endpoint Support
 *
 */
public class HostedIPEndpointProvider extends BaseAssociationProvider
{
	public HostedIPEndpointProvider() 
	{
		// The controller is the Antecedent. Instances pair when the controller's ElementName
		// equals the endpoint's SystemName, ignoring case.
		super("SELSARIO_Controller", "SELSARIO_IPProtocolEndpoint", "Antecedent", "Dependent", 
				ControllerProvider.class, IPProtocolEndpointProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_HostedIPEndpoint";
	}
	
	/**
	 * Determine if an instance of the Antecedent class is associated with a specific instance of a Dependent class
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
			// A missing property, a non-string value or a null ElementName throws into the catch.
			// A null SystemName only makes the comparison false.
			String scName = (String) instDependent.getProperty("SystemName").getValue();
			
			// Compare Antecedent 'ElementName' Property against 'SystemName' value in the Dependent
			// If there is no associated Dependent object against the Antecedent, then this test does not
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
