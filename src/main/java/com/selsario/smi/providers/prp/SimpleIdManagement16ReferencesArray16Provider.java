/*
 * Configures the generic association base to relate the Array 1.6 registered profile and the
 * Simple Identity Management 1.6 profile, with Antecedent and Dependent in that class order.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class SimpleIdManagement16ReferencesArray16Provider extends
		GenericAssociationProvider {

	public SimpleIdManagement16ReferencesArray16Provider() {
		super("SELSARIO_SimpleIdManagement16ReferencesArray16",
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_SimpleIdManagement16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null, true);
	}
}
