/*
 * Describes a space-usage alert for one pool: a recipient, a report type, a usage threshold, a cap
 * on emails and the time of the last email. Only getSecureId computes anything.
 */
package com.selsario.skywalk.usageReports.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

import java.sql.Timestamp;

public class SpaceUsageAlertRule extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private String email;
	private boolean defaultEmail;
	private String poolName;

	private String reportType;
	/**
	 * The threshold and maxEmails are plain ints with no range check, and both read as 0 until
	 * set.
	 */
	private int usageThreshold;

	private int maxEmails;
	/**
	 * A mutable Timestamp, stored and returned by reference; null until set.
	 */
	private Timestamp lastEmailTime;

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

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public int getUsageThreshold() {
		return usageThreshold;
	}

	public void setUsageThreshold(int usageThreshold) {
		this.usageThreshold = usageThreshold;
	}

	public int getMaxEmails() {
		return maxEmails;
	}

	public void setMaxEmails(int maxEmails) {
		this.maxEmails = maxEmails;
	}

	public Timestamp getLastEmailTime() {
		return lastEmailTime;
	}

	public void setLastEmailTime(Timestamp lastEmailTime) {
		this.lastEmailTime = lastEmailTime;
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
		// Always ends with a divider, matching the key ReportEmailSchedule and UsageReport build
		// for the same pool with no project. A null poolName becomes "null". @JsonIgnore keeps it
		// out of JSON.
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER ;
	}
}
