/*
 * Mirrors a ReplicationHistory record field for field. copyContents copies all ten values straight
 * from the source getters, with no type conversion and no null guards.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.replication.dto.ReplicationHistory;

public class IC_ReplicationHistory implements IntellicareDataObject<ReplicationHistory>{

	private long id;
	/**
	 * Copied from the source's getConfid as a plain long; no config object is loaded or linked
	 * here.
	 */
	private long confid;
	private String poolName;
	private String projectname;
	/**
	 * Assigned directly from the source with no name() conversion, because the source getter
	 * already yields a String.
	 */
	private String status;
	/**
	 * startTime and endTime are copied as given; this class sets no unit and does not check that
	 * the end comes after the start.
	 */
	private long startTime;
	private long endTime;
	private int noOfsubProjects;
	private long bandWidth;
	private long replicatedData;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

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

	/**
	 * obj must not be null. Every field is overwritten, so nothing from an earlier copy survives.
	 * This differs from the null-guarded copies in the other classes here.
	 */
	@Override
	public void copyContents(ReplicationHistory obj) {
		this.id=obj.getId();
		this.confid=obj.getConfid();
		this.poolName=obj.getPoolName();
		this.projectname=obj.getProjectname();
		this.status=obj.getStatus();
		this.startTime=obj.getStartTime();
		this.endTime=obj.getEndTime();
		this.noOfsubProjects=obj.getNoOfsubProjects();
		this.bandWidth=obj.getBandWidth();
		this.replicatedData=obj.getReplicatedData();
	}



}
