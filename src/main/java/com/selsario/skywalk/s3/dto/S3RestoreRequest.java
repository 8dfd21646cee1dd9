/*
 * Carries a restore request: the snapshot to restore, the destination pool, project and
 * mountpoint, and whether incrementals are retained, plus a secure id scoped by pool.
 */
package com.selsario.skywalk.s3.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

public class S3RestoreRequest extends BaseDomain {

	private S3Snapshot snapshot;
	private String poolName;
	private String projectName;
	private String projectMountpoint;
	private boolean retainIncrementals;

	public S3Snapshot getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(S3Snapshot snapshot) {
		this.snapshot = snapshot;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectMountpoint() {
		return projectMountpoint;
	}

	public void setProjectMountpoint(String projectMountpoint) {
		this.projectMountpoint = projectMountpoint;
	}

	@Override
	@JsonIgnore
	public String getSecureId() {
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + Module.DIVIDER;
	}

	public boolean isRetainIncrementals() {
		return retainIncrementals;
	}

	public void setRetainIncrementals(boolean retainIncrementals) {
		this.retainIncrementals = retainIncrementals;
	}

}
