/*
 * Declares an association from SELSARIO_FileShare (ManagedElement role) to
 * SELSARIO_ExportedFileShareSetting (SettingData role). The base association provider does the
 * work, using these names and the two providers.
 */
package com.selsario.smi.providers.fileexport;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.filesystem.FileShareProvider;

public class SettingForFileShareProvider extends BaseAssociationProvider {

	public SettingForFileShareProvider() {
		super("SELSARIO_FileShare", "SELSARIO_ExportedFileShareSetting", "ManagedElement", "SettingData",
				FileShareProvider.class, ExportedFileShareSettingProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_SettingForFileShare";
	}
}
