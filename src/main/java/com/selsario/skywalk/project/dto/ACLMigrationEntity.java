/*
 * Holds one staged ACL change: the mount point it applies to, an addition flag, the ACL details in
 * a nested UserACL, and the job id. JdbcACLMigrationEntityDao maps this object to and from a
 * single table row.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class ACLMigrationEntity extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private String mountPoint;
	private boolean addition;
	private UserACL userACL;
	private String jobId;

	public ACLMigrationEntity() {
	}
	
	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public boolean isAddition() {
		return addition;
	}

	public void setAddition(boolean addition) {
		this.addition = addition;
	}

	public UserACL getUserACL() {
		return userACL;
	}

	public void setUserACL(UserACL userACL) {
		this.userACL = userACL;
	}

	@Override
	public String toString() {
		// The output leaves out jobId and the inherited id. A missing userACL prints as "null".
		StringBuilder sb = new StringBuilder();
		sb.append("Mountpoint: ").append(mountPoint);
		sb.append("; Addition: ").append(addition);
		sb.append("; UserACL: ").append(userACL);
		return sb.toString();
	}
}
