package com.selsario.smi.providers.filesystem;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Associates SELSARIO_LocalFS (ManagedElement) with SELSARIO_FSSetting (SettingData). Here LocalFS is
 * the first class passed to the base constructor.
 */
public class FSSettingsOfLocalFSProvider extends BaseAssociationProvider {

	public FSSettingsOfLocalFSProvider()  { super( "SELSARIO_LocalFS", 
												   "SELSARIO_FSSetting",
												   "ManagedElement",
												   "SettingData",
												   LocalFSProvider.class,
												   FSSettingProvider.class ); }


	@Override protected String getClassName() { return "SELSARIO_FSSettingsOfLocalFS"; }
}
