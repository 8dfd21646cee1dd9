/*
 * Middle level of the NPIV migration status tree, listed inside a project and holding one status
 * per host for a named volume. Its ready flag is stored as given rather than computed from the
 * host entries, and the host list is null until set.
 */
package com.selsario.skywalk.fc.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class VolumeNpivMigrationStatus extends BaseDomain {
	private static final long serialVersionUID = 1L;

	private String volumeName;
	private List<HostNpivMigrationStatus> hostNpivMigrationStatusList;
	private boolean npivMigrationReady;

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public List<HostNpivMigrationStatus> getHostNpivMigrationStatusList() {
		return hostNpivMigrationStatusList;
	}

	public void setHostNpivMigrationStatusList(List<HostNpivMigrationStatus> hostNpivMigrationStatusList) {
		this.hostNpivMigrationStatusList = hostNpivMigrationStatusList;
	}

	public boolean isNpivMigrationReady() {
		return npivMigrationReady;
	}

	public void setNpivMigrationReady(boolean npivMigrationReady) {
		this.npivMigrationReady = npivMigrationReady;
	}
}
