/*
 * Holds one health check run as stored in history: job id, run time, summary text, type and report
 * file path, with the id inherited from BaseDomain. HealthCheckStatus pairs each summary constant
 * with its display text.
 */
package com.selsario.skywalk.healthcheck.dto;

import java.sql.Timestamp;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * One row of health_check_history: a health check run, its summary and the report file it wrote.
 */
public class HCHistory extends BaseDomain {

	/**
	 * Fixed serial version, so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Summary of a run as stored in report_summary.
	 */
	public enum HealthCheckStatus {
		IN_PROGRESS("In Progress"), TIMED_OUT("Timed Out"), ERROR("Error"), CRITICAL("Critical"), WARNING("Warning"),
		INFO("Info"), HEALTHY("Healthy");

		/**
		 * Display text of each constant. For example, TIMED_OUT carries "Timed Out"; getStatus
		 * returns this text while name() still returns "TIMED_OUT".
		 */
		private final String status;

		HealthCheckStatus(String status) {
			this.status = status;
		}

		public String getStatus() {
			return status;
		}
	}

	private String jobId;
	private Timestamp date;
	private String reportSummary;
	private String type;
	private String reportFilePath;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public Timestamp getDate() {
		return date;
	}

	public void setDate(Timestamp date) {
		this.date = date;
	}

	public String getReportSummary() {
		return reportSummary;
	}

	public void setReportSummary(String reportSummary) {
		this.reportSummary = reportSummary;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getReportFilePath() {
		return reportFilePath;
	}

	public void setReportFilePath(String reportFilePath) {
		this.reportFilePath = reportFilePath;
	}

	@Override
	public String toString() {
		// getId() comes from BaseDomain, since no id field is declared in this class.
		return "HCHistory [id=" + getId() + ", jobId=" + jobId + ", date=" + date + ", reportSummary=" + reportSummary
				+ ", type=" + type + ", reportFilePath=" + reportFilePath + "]";
	}
}
