/*
 * Declares an association from SELSARIO_FileShare (ManagedElement role) to
 * SELSARIO_ExportedFileShareSetting (SettingData role). The endpoints and roles match
 * SettingForFileShareProvider, but the association class name is
 * SELSARIO_ExportedSettingForFileShare.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.fileexport.ExportedFileShareSettingProvider;
import com.selsario.smi.providers.filesystem.FileShareProvider;

public class ExportedSettingForFileShareProvider extends BaseAssociationProvider {

	public ExportedSettingForFileShareProvider() {
		super("SELSARIO_FileShare", "SELSARIO_ExportedFileShareSetting", "ManagedElement",
				"SettingData", FileShareProvider.class,
				ExportedFileShareSettingProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_ExportedSettingForFileShare";
	}
}
