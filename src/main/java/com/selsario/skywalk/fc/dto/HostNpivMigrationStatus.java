/*
 * Records NPIV migration readiness for one host: its name, the physical and virtual targets it
 * connects to as string lists, and a ready flag. It is the innermost level of the status tree,
 * held in lists by VolumeNpivMigrationStatus. The flag is stored as set, not computed from the
 * lists, and both lists stay null until set.
 */
package com.selsario.skywalk.fc.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class HostNpivMigrationStatus extends BaseDomain {
	private static final long serialVersionUID = 1L;

	private String hostName;
	private List<String> connectedPhysTargetList;
	private List<String> connectedVirtualTargetList;
	private boolean npivMigrationReady;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public List<String> getConnectedPhysTargetList() {
		return connectedPhysTargetList;
	}

	public void setConnectedPhysTargetList(List<String> connectedPhysTargetList) {
		this.connectedPhysTargetList = connectedPhysTargetList;
	}

	public List<String> getConnectedVirtualTargetList() {
		return connectedVirtualTargetList;
	}

	public void setConnectedVirtualTargetList(List<String> connectedVirtualTargetList) {
		this.connectedVirtualTargetList = connectedVirtualTargetList;
	}

	public boolean isNpivMigrationReady() {
		return npivMigrationReady;
	}

	public void setNpivMigrationReady(boolean npivMigrationReady) {
		this.npivMigrationReady = npivMigrationReady;
	}
}
