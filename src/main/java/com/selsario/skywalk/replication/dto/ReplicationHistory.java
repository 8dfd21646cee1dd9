/*
 * Holds one replication run as plain mutable fields, each read and written through a matching
 * getter and setter with no checks or derived values.
 */
package com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * One replication run of a config, a row of replication_history. Start and end times are epoch
 * milliseconds; status is the name of a ReplicationStatus.State (or PARTIAL while running).
 */
public class ReplicationHistory extends BaseDomain {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive long and int fields default to zero, so an unset id, time, count or size reads as
	 * 0 rather than null.
	 */
	private long confid;
	private String poolName;
	private String projectname;
	/**
	 * Kept as a free string, so setStatus stores any value, not only state names.
	 */
	private String status;
	/**
	 * Both times share one unit, so a run's duration is endTime minus startTime, for example 5000
	 * - 2000 = 3000 ms.
	 */
	private long startTime;
	private long endTime;
	private int noOfsubProjects;
	private long bandWidth;
	private long replicatedData;

	public long getConfid() {
		return confid;
	}

	public void setConfid(long confid) {
		this.confid = confid;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getProjectname() {
		return projectname;
	}

	public void setProjectname(String projectname) {
		this.projectname = projectname;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getNoOfsubProjects() {
		return noOfsubProjects;
	}

	/**
	 * No range check, so a negative count is stored as given.
	 */
	public void setNoOfsubProjects(int noOfsubProjects) {
		this.noOfsubProjects = noOfsubProjects;
	}

	public long getBandWidth() {
		return bandWidth;
	}

	public void setBandWidth(long bandWidth) {
		this.bandWidth = bandWidth;
	}

	public long getReplicatedData() {
		return replicatedData;
	}

	public void setReplicatedData(long replicatedData) {
		this.replicatedData = replicatedData;
	}
}
