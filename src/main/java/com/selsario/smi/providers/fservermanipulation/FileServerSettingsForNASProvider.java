/*
 * Declares the association class SELSARIO_FileServerSettingsForNAS by giving
 * BaseAssociationProvider each endpoint's class name, role and supplying provider, in matching
 * positional order.
 */
package com.selsario.smi.providers.fservermanipulation;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Associates SELSARIO_Array, in the ManagedElement role, with SELSARIO_FileServerSettings, in the
 * SettingData role.
 */
public class FileServerSettingsForNASProvider extends BaseAssociationProvider {

	public FileServerSettingsForNASProvider() {
		super("SELSARIO_Array","SELSARIO_FileServerSettings","ManagedElement","SettingData",ArrayProvider.class, FileServerSettingsProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_FileServerSettingsForNAS";
	}
}
