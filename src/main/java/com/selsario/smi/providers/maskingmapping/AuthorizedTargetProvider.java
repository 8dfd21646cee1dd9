package com.selsario.smi.providers.maskingmapping;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;

public class AuthorizedTargetProvider extends BaseAssociationProvider {
	
	public AuthorizedTargetProvider() {
		super("SELSARIO_AuthorizedPrivilege", "SELSARIO_SCSIProtocolController", "Privilege", "TargetElement",
				AuthorizedPrivilegeProvider.class, SCSIProtocolControllerProvider.class);
	}

	/*
	 * Returns the class name for this provider.
	 */
	@Override
	protected String getClassName() {
		return "SELSARIO_AuthorizedTarget";
	}

	/*
	 * This method determines if the data for the target instances are related.
	 */
	@Override
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent) {
		String privilegeID = (String) instAntecedent.getPropertyValue("ElementName");
		String spcID = (String) instDependent.getPropertyValue("DeviceID");
		
		// A privilege and a controller are linked only when the privilege ElementName equals the
		// controller DeviceID exactly, including case. A null ElementName throws.
		return (privilegeID.equals(spcID));
	}
}
