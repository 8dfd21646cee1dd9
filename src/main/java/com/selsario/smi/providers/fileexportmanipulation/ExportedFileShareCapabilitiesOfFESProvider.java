/*
 * Declares an association from SELSARIO_FileExportService (ManagedElement role) to
 * SELSARIO_ExportedFileShareCapabilities (Capabilities role). The base association provider does
 * the work from these names and providers.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class ExportedFileShareCapabilitiesOfFESProvider extends BaseAssociationProvider {

	public ExportedFileShareCapabilitiesOfFESProvider() {
		super("SELSARIO_FileExportService", "SELSARIO_ExportedFileShareCapabilities",
				"ManagedElement", "Capabilities", FileExportServiceProvider.class,
				ExportedFileShareCapabilitiesProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_ExportedFileShareCapabilitiesOfFES";
	}
}
