/*
 * Configures the project's association base with the profile class, SELSARIO_Array, the
 * ConformantStandard and ManagedElement roles, ArrayProvider.class and the association name, and
 * overrides getClassName to return that same name.
 */
package com.selsario.smi.providers.prp;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association between SELSARIO_Array instances and the SelfNAS 1.6 registered profile.
 */
public class SelfNASSystemConformsToSelfNAS16ProfileProvider extends
		BaseAssociationProvider {

	public SelfNASSystemConformsToSelfNAS16ProfileProvider() {
		super(
				"SELSARIO_SelfNAS16RegisteredProfile",
				"SELSARIO_Array",
				"ConformantStandard",	
				"ManagedElement",
				null, ArrayProvider.class, "SELSARIO_SelfNASSystemConformsToSelfNAS16Profile");
	}


	
	@Override
	protected String getClassName() {
		return "SELSARIO_SelfNASSystemConformsToSelfNAS16Profile";
	}

}
