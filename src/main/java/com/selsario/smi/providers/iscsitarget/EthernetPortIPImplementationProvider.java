package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class EthernetPortIPImplementationProvider extends BaseAssociationProvider
{
	public EthernetPortIPImplementationProvider() 
	{
		super("SELSARIO_EthernetPort", "SELSARIO_IPProtocolEndpoint", "Antecedent", "Dependent", 
				EthernetPortProvider.class, IPProtocolEndpointProvider.class);
	}

	/*
	 * @see com.selsario.smi.providers.common.BaseProvider#getClassName()
	 */
	@Override
	protected String getClassName()
	{
		return "SELSARIO_EthernetPortIPImplementation";
	}

	/**
	 * Narrowing the return type lets isInstanceAssociated call matchPortToIpmpGroup directly. It
	 * relies on the base holding the EthernetPortProvider passed to the constructor.
	 */
	@Override
	protected EthernetPortProvider getProviderAntecedent() {
		return (EthernetPortProvider) super.getProviderAntecedent();
	}

	@Override
	protected IPProtocolEndpointProvider getProviderDependent() {
		return (IPProtocolEndpointProvider) super.getProviderDependent();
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
		// This starts true, so a failure reading Name or DeviceID, or while extracting the group,
		// is logged and the pair still counts as associated.
		boolean bRet = true;
		try
		{
			// Get the specifics
			String snName = (String) instAntecedent.getProperty("DeviceID").getValue();
			// The match outcome rests on matchPortToIpmpGroup, which in EthernetPortProvider
			// returns true for any names.
			String scName = (String) instDependent.getProperty("Name").getValue();
			
			// Extract the IPMP group name from Name.
			String mpmpgroupName = IPProtocolEndpointProvider.pauseIpmpGroup(scName);
			
			// Match the IPMP group from the Dependent against DeviceID in Antecedent.
			// If there is not an associated Dependent object against the Antecedent, then this test does not
			// meet isInstanceAssociated
			bRet = getProviderAntecedent().matchPortToIpmpGroup(snName, mpmpgroupName);
		}
		catch (Throwable th)
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("isInstanceAssociated exception, class:%s", getClassName()), th);
		}
		return bRet;
	}
}
