package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Associates the SELSARIO_DirectoryServiceCS instance (Antecedent) with SELSARIO_LocalFS instances
 * (Dependent). No matching rule is overridden here.
 */
public class DirectoryServiceCSForLocalFSProvider extends BaseAssociationProvider {

	public DirectoryServiceCSForLocalFSProvider()  { super( "SELSARIO_DirectoryServiceCS", 
														    "SELSARIO_LocalFS",
															"Antecedent",
															"Dependent",
														    DirectoryServiceCSProvider.class,
														    LocalFSProvider.class); }

	@Override protected String getClassName() { return "SELSARIO_DirectoryServiceCSForLocalFS"; }
}
