/*
 * Links the Array16RegisteredProfile class and the BlockServerPerformance15RegisteredProfile class
 * through the generic association base, with the role names Antecedent and Dependent; nothing is
 * added.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class BlockServerPerformance15ReferencesArray16Provider extends
		GenericAssociationProvider {
	public BlockServerPerformance15ReferencesArray16Provider() {
		super("SELSARIO_BlockServerPerformance15ReferencesArray16",
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_BlockServerPerformance15RegisteredProfile",
				"Antecedent",
				"Dependent",
				null,
				true);
	}
}
