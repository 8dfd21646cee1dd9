/*
 * Has no logic of its own; the constructor configures the inherited generic association with its
 * class name, SELSARIO_Software and the Replication Services 1.6 profile as endpoints, and the
 * Antecedent and Dependent roles.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

/**
 * Association between SELSARIO_Software and the Replication Services 1.6 registered profile.
 */
public class ReplicationServices16ElementSoftwareIdentityProvider extends
		GenericAssociationProvider {

	public ReplicationServices16ElementSoftwareIdentityProvider() {
		super("SELSARIO_ReplicationServices16ElementSoftwareIdentity",
				"SELSARIO_Software",
				"SELSARIO_ReplicationServices16RegisteredProfile",
				"Antecedent",
				"Dependent",
				null, true);
	}

}
