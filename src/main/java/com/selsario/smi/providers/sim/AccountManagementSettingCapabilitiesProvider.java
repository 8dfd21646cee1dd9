/*
 * Links the account management capabilities class, on the GroupComponent side, to the account
 * setting data class, on the PartComponent side. The base association class does this using the
 * two providers named in the constructor.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseAssociationProvider;

import java.util.ArrayList;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Associates a SELSARIO_AccountManagementCapabilities instance with a
 * SELSARIO_AccountSettingData instance.
 */
public class AccountManagementSettingCapabilitiesProvider extends BaseAssociationProvider {	
	public AccountManagementSettingCapabilitiesProvider() {
		// The argument order pairs each class name with its role and with the provider that serves
		// it, so swapping any one of them changes which side of the association each class takes.
		super("SELSARIO_AccountManagementCapabilities","SELSARIO_AccountSettingData","GroupComponent","PartComponent",AccountManagementCapabilitiesProvider.class,AccountSettingDataProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_AccountManagementSettingCapabilities";
	}

	@Override
	public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties) throws WBEMException {
		// Every association instance carries PropertyPolicy with the fixed value 0.
		properties.add(new CIMProperty<UnsignedInteger16>("PropertyPolicy",CIMDataType.UINT16_T,new UnsignedInteger16(0)));
		}
}
