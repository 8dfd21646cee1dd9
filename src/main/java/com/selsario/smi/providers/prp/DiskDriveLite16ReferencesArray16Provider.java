/*
 * Links the Array16RegisteredProfile class and the DiskDriveLite16RegisteredProfile class through
 * the generic association base, with the role names Antecedent and Dependent; nothing is added.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class DiskDriveLite16ReferencesArray16Provider extends
		GenericAssociationProvider {
	public DiskDriveLite16ReferencesArray16Provider() {
		super("SELSARIO_DiskDriveLite16ReferencesArray16",
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_DiskDriveLite16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
