/*
 * Describes one scheduled report email: a recipient, the pool, project and subproject it targets,
 * the localDataset and share flags (false until set), a report type and entity, and the schedule
 * it runs on. Apart from plain accessors, its only logic is getSecureId, which builds a scope key
 * from the target names.
 */
package com.selsario.skywalk.usageReports.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

public class ReportEmailSchedule extends BaseDomain
{
	private static final long serialVersionUID = 1L;

	private String email;
	private boolean defaultEmail;
	private String poolName;
	private String projectName;
	private String subprojectName;

	private boolean localDataset;
	private boolean share;

	private String reportType;
	private String reportEntity;
	/**
	 * The scheduleId and the schedule object are stored separately; setting one does not update
	 * the other, so callers must keep them matching.
	 */
	private long scheduleId;
	private Schedule schedule;

	public String getReportEntity() {
		return reportEntity;
	}

	public void setReportEntity(String reportEntity) {
		this.reportEntity = reportEntity;
	}

	public long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public String getSubprojectName() {
		return subprojectName;
	}

	public void setSubprojectName(String subprojectName) {
		this.subprojectName = subprojectName;
	}

	public boolean isLocalDataset() {
		return localDataset;
	}

	public void setLocalDataset(boolean localDataset) {
		this.localDataset = localDataset;
	}

	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

	public boolean isDefaultEmail() {
		return defaultEmail;
	}

	public void setDefaultEmail(boolean defaultEmail) {
		this.defaultEmail = defaultEmail;
	}

	@Override
	@JsonIgnore
	public String getSecureId() {
		// The key grows with the depth of the target. Pool p1 alone gives Module.DATA, divider,
		// p1, divider. Adding project a appends a and another divider. A subproject is appended
		// only when projectName is non-null, so it is dropped otherwise. A null poolName is
		// concatenated as the text "null". @JsonIgnore keeps this derived value out of Jackson
		// output.
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER +
				(projectName != null ? projectName + Module.DIVIDER +(subprojectName != null ? subprojectName : ""): "");
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}
	
	

}
