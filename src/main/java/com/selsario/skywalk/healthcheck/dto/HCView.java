package com.selsario.skywalk.healthcheck.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A health check run as the UI shows it: date (milliseconds as text), job, type, summary and, for a
 * detailed view, the report lines.
 */
public class HCView implements Serializable {

	private static final long serialVersionUID = 1L;

	private String jobId;
	private String date;
	private String type;
	private String summary;
	private List<HCReport> report;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public List<HCReport> getReport() {
		return report;
	}

	public void setReport(List<HCReport> report) {
		this.report = report;
	}
}
