/*
 * Declares the association class SELSARIO_FileServerSettingsToIPSetting by passing
 * BaseAssociationProvider the two endpoint class names, their roles and the providers that supply
 * each endpoint, each pair given in the same order.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.nasnetworkport.NASIPInterfaceSettingProvider;

/**
 * Associates SELSARIO_FileServerSettings, in the GroupComponent role, with
 * SELSARIO_NASIPInterfaceSetting, in the PartComponent role.
 */
public class FileServerSettingsToIPSettingProvider extends BaseAssociationProvider {

	public FileServerSettingsToIPSettingProvider() {
		super("SELSARIO_FileServerSettings","SELSARIO_NASIPInterfaceSetting","GroupComponent","PartComponent",FileServerSettingsProvider.class, NASIPInterfaceSettingProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_FileServerSettingsToIPSetting";
	}
}
