/*
 * Configures the generic association base to relate the Array 1.6 registered profile and the
 * Replication Services 1.6 profile, with Antecedent and Dependent given in that class order.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

public class ReplicationServices16ReferencesArray16Provider extends
		GenericAssociationProvider {

	public ReplicationServices16ReferencesArray16Provider() {
		super("SELSARIO_ReplicationServices16ReferencesArray16",
				"SELSARIO_Array16RegisteredProfile",
				"SELSARIO_ReplicationServices16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null, true);
	}
}
