/*
 * Top level of the NPIV migration status tree: a project name, a list of per-volume statuses that
 * each list per-host statuses, and a ready flag for the whole project. The flag is a stored value
 * that this class does not derive from the volume entries, and the list is null until set.
 */
package com.selsario.skywalk.fc.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class ProjectNpivMigrationStatus extends BaseDomain {
	private static final long serialVersionUID = 1L;

	private String projectName;
	private List<VolumeNpivMigrationStatus> volumeNpivMigrationStatusList;
	private boolean npivMigrationReady;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public List<VolumeNpivMigrationStatus> getVolumeNpivMigrationStatusList() {
		return volumeNpivMigrationStatusList;
	}

	public void setVolumeNpivMigrationStatusList(List<VolumeNpivMigrationStatus> volumeNpivMigrationStatusList) {
		this.volumeNpivMigrationStatusList = volumeNpivMigrationStatusList;
	}

	public boolean isNpivMigrationReady() {
		return npivMigrationReady;
	}

	public void setNpivMigrationReady(boolean npivMigrationReady) {
		this.npivMigrationReady = npivMigrationReady;
	}
}
