/*
 * Mutable holder for a portal group's name, generation and portal addresses. The address array is
 * null until it is set.
 */
package com.selsario.solaris.lib.stmf.zbit;

/**
 * An iSCSI target portal group: its name and portal addresses.
 */
public class ItTargetPortalGroup {
	private String name;
	private long generation;
	private String[] portalList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getGeneration() {
		return generation;
	}

	public void setGeneration(long generation) {
		this.generation = generation;
	}

	/**
	 * Returns the stored array itself, so writes to its elements change this group.
	 */
	public String[] getPortalList() {
		return portalList;
	}

	public void setPortalList(String[] portalList) {
		this.portalList = portalList;
	}
}
