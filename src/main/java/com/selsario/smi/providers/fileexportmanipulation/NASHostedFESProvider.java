/*
 * Associates the array with the file export service it hosts by passing both class names, the
 * Antecedent and Dependent roles and both providers to the shared association base.
 */
package com.selsario.smi.providers.fileexportmanipulation;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Provider for Selsario Association between SELSARIO_Array and SELSARIO_FileExportService
 */
public class NASHostedFESProvider 
       extends BaseAssociationProvider
{
	/**
	 * Constructor
	 */
	public NASHostedFESProvider()
	{
		super(
				"SELSARIO_Array",
				"SELSARIO_FileExportService",
				"Antecedent",
				"Dependent",
				ArrayProvider.class,
				FileExportServiceProvider.class);
	}
	
	@Override
	protected String getClassName() {
		// This is the association class name, separate from the two classes it links.
		return "SELSARIO_NASHostedFES";
	}	
}
