/*
 * Declares an association from SELSARIO_FileExportService (AffectingElement role) to
 * SELSARIO_FileShare (AffectedElement role). The base association provider does the work from
 * these names and providers.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.filesystem.FileShareProvider;

public class FESAffectsFileShareProvider extends BaseAssociationProvider {

	public FESAffectsFileShareProvider() {
		super("SELSARIO_FileExportService", "SELSARIO_FileShare", "AffectingElement",
				"AffectedElement", FileExportServiceProvider.class,
				FileShareProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_FESAffectsFileShare";
	}
}
