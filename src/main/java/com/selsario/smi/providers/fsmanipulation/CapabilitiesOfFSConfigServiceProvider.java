package com.selsario.smi.providers.fsmanipulation;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class CapabilitiesOfFSConfigServiceProvider extends BaseAssociationProvider {

	public CapabilitiesOfFSConfigServiceProvider() {
		
		// Links SELSARIO_FSConfigService to SELSARIO_FSCapabilities; the provider classes follow in
		// the same order as the class names.
		super("SELSARIO_FSConfigService", "SELSARIO_FSCapabilities","ManagedElement", "Capabilities", FSConfigServiceProvider.class, FSCapabilitiesProvider.class);
		
	}

	/**
	 * Reports this association's own class name rather than either of the two class names it
	 * links.
	 */
	@Override
	protected String getClassName() {
		return "SELSARIO_CapabilitiesOfFSConfigService";
	}

}
