/*
 * Describes one migration step between a source and a destination, each a pool, a project and an
 * optional dataset, plus a destination host and a local flag. The path getters and predicates
 * derive text and categories from these fields and are left out of JSON. The completed counter is
 * stored as set, with no checks.
 */
package com.selsario.skywalk.replication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.Serializable;

public class MigrationTask extends BaseDomain implements Serializable {
	private static final long serialVersionUID = 1L;
	private long migrationConfigId;
	private String srcPoolName;
	/**
	 * Defaults to true; it selects 'Local' or 'Replica' in both paths and flips the direction that
	 * toString prints.
	 */
	private boolean local = true;
	private String srcProjectName;
	private String srcDatasetName;
	private String dstHostName;
	private String dstPoolName;
	private String dstProjectName;
	private String dstDatasetName;
	private int completed = 0;

	public long getMigrationConfigId() {
		return migrationConfigId;
	}

	public void setMigrationConfigId(long migrationConfigId) {
		this.migrationConfigId = migrationConfigId;
	}

	public String getSrcPoolName() {
		return srcPoolName;
	}

	public void setSrcPoolName(String srcPoolName) {
		this.srcPoolName = srcPoolName;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public String getSrcProjectName() {
		return srcProjectName;
	}

	public void setSrcProjectName(String srcProjectName) {
		this.srcProjectName = srcProjectName;
	}

	public String getSrcDatasetName() {
		return srcDatasetName;
	}

	public void setSrcDatasetName(String srcDatasetName) {
		this.srcDatasetName = srcDatasetName;
	}

	public String getDstHostName() {
		return dstHostName;
	}

	public void setDstHostName(String dstHostName) {
		this.dstHostName = dstHostName;
	}

	public String getDstPoolName() {
		return dstPoolName;
	}

	public void setDstPoolName(String dstPoolName) {
		this.dstPoolName = dstPoolName;
	}

	public String getDstProjectName() {
		return dstProjectName;
	}

	public void setDstProjectName(String dstProjectName) {
		this.dstProjectName = dstProjectName;
	}

	public String getDstDatasetName() {
		return dstDatasetName;
	}

	public void setDstDatasetName(String dstDatasetName) {
		this.dstDatasetName = dstDatasetName;
	}

	@JsonIgnore
	public String getSrcPath() {
		// Example: pool 'p1', project 'proj', local, null dataset gives 'p1/Local/proj'. Only null
		// drops the dataset, so an empty one leaves a trailing slash; a null pool or project
		// prints as 'null'.
		return srcPoolName + "/" + (local ? "Local" : "Replica") + "/" + srcProjectName
				+ ((srcDatasetName == null) ? "" : ("/" + srcDatasetName));
	}

	@JsonIgnore
	public String getDstPath() {
		// The dataset part is dropped when isProjectMigrationTask holds, which covers both null
		// and empty, so 'p2/Local/proj2' is the form for a project-level task.
		return dstPoolName + "/" + (local ? "Local" : "Replica") + "/" + dstProjectName
				+ (isProjectMigrationTask() ? "" : ("/" + dstDatasetName));
	}

	@JsonIgnore
	public boolean isProjectMigrationTask() {
		return dstDatasetName == null || dstDatasetName.isEmpty();
	}

	@JsonIgnore
	public boolean isLocalArrayMigration() {
		// Decided only by dstHostName through StringUtil.isEmpty; the local flag plays no part.
		return StringUtil.isEmpty(dstHostName);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[MigrationTask]");
		// A local task prints the source first, then the destination; otherwise the destination
		// host's names are printed first as the origin, and null names print as 'null'.
		if (isLocal()) {
			sb.append(" from ").append(srcProjectName).append(':').append(srcDatasetName);
			sb.append(" ===> ").append(dstHostName).append(':').append(dstProjectName).append(':').append(dstDatasetName);
		} else {
			sb.append(" from ").append(dstHostName).append(':').append(dstProjectName).append(dstDatasetName);
			sb.append(" ===> ").append(srcProjectName).append(srcDatasetName);
		}
		return sb.toString();
	}

	public int getCompleted() {
		return completed;
	}

	public void setCompleted(int completed) {
		this.completed = completed;
	}

}
