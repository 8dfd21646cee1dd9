/*
 * Links the file export service to its configuration capabilities by passing both class names, the
 * ManagedElement and Capabilities roles, and both provider classes to the shared association base.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Provider for Selsario Association between SELSARIO_FileExportService and SELSARIO_FESConfigCapabilities
 */
public class FileExportCapabilitiesOfFESProvider 
       extends BaseAssociationProvider
{

	/**
	 * Constructor
	 */
	public FileExportCapabilitiesOfFESProvider()
	{
		super(
				"SELSARIO_FileExportService",
				"SELSARIO_FESConfigCapabilities",
				"ManagedElement",
				"Capabilities",
				FileExportServiceProvider.class,
				FESConfigCapabilitiesProvider.class);
	}
	
	@Override
	protected String getClassName() {
		// This is the name of the association class itself, separate from the two classes it
		// links.
		return "SELSARIO_FileExportCapabilitiesOfFES";
	}	
}
