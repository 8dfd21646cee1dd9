/*
 * Declares SELSARIO_RSCapabilities, tying a replication service as ManagedElement to its
 * capabilities object, and exposes the names as public constants.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * The Replication Service Capabilities Provider.
 *
 */
public class RSCapabilitiesProvider extends BaseAssociationProvider {

	public RSCapabilitiesProvider() {
		
		// The service end is served by ReplicationServiceProvider and the Capabilities end by
		// ReplicationServiceCapabilitiesProvider.
		super("SELSARIO_ReplicationService",
			  "SELSARIO_ReplicationServiceCapabilities", 
			  "ManagedElement",
			  "Capabilities",
			  ReplicationServiceProvider.class,
			  ReplicationServiceCapabilitiesProvider.class);
		
	}
	
	@Override
	protected String getClassName() {
		
		return "SELSARIO_RSCapabilities";
		
	}
	
	/**
	 * These constants repeat the literals used in the constructor and getClassName; both must
	 * change together to stay consistent.
	 */
	public static final String CCN_MANAGEDELEMENT = "SELSARIO_ReplicationService";
	public static final String CCN_CAPABILITIES = "SELSARIO_ReplicationServiceCapabilities";
	public static final String CPN_MANAGEDELEMENT = "ManagedElement";
	public static final String CPN_CAPABILITIES = "Capabilities";
	
	public static final String CCN_NAME = "SELSARIO_RSCapabilities";
	
}
