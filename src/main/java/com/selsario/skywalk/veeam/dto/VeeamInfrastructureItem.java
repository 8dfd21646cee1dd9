/*
 * Pair of a name and its entity type, both public and set by the constructor.
 */
package com.selsario.skywalk.veeam.dto;

public final class VeeamInfrastructureItem
{
	public String name;
	public String entityType;
	
	public VeeamInfrastructureItem(String name, String entityType) {
		super();
		this.name = name;
		this.entityType = entityType;
	}
}
