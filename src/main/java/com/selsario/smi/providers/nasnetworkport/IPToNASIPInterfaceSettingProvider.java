/*
 * Declares the association linking SELSARIO_IPProtocolEndpoint instances in the ManagedElement
 * role to SELSARIO_NASIPInterfaceSetting instances in the SettingData role.
 * BaseAssociationProvider receives each side's provider class, and instances are reported as
 * SELSARIO_IPToNASIPInterfaceSetting.
 */
package com.selsario.smi.providers.nasnetworkport;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.iscsitarget.IPProtocolEndpointProvider;

/**
 * Instrumentation class for SELSARIO_IPProtocolEndpoint to NASIPInterfaceSetting
 */
public class IPToNASIPInterfaceSettingProvider extends BaseAssociationProvider {
	public IPToNASIPInterfaceSettingProvider() {
		super("SELSARIO_IPProtocolEndpoint", "SELSARIO_NASIPInterfaceSetting", "ManagedElement", "SettingData",
				IPProtocolEndpointProvider.class, NASIPInterfaceSettingProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_IPToNASIPInterfaceSetting";
	}
}
