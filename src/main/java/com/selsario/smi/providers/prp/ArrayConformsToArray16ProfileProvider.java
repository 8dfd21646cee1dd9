/*
 * Sets up the project's association base for the Array16RegisteredProfile and Array classes with
 * ArrayProvider.class. getClassName returns the same association name that is passed last to the
 * constructor, so the two should change together.
 */
package com.selsario.smi.providers.prp;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * This class is a provider for the SELSARIO_ArrayConformsToArray16Profile class
 */

public class ArrayConformsToArray16ProfileProvider extends BaseAssociationProvider {

	public ArrayConformsToArray16ProfileProvider() {
		super(
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_Array",
				"ConformantStandard",
				"ManagedElement",
				null,
				ArrayProvider.class,
				"SELSARIO_ArrayConformsToArray16Profile");
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_ArrayConformsToArray16Profile";
	}

}
