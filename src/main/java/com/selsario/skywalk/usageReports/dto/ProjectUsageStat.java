package com.selsario.skywalk.usageReports.dto;

/**
 * Usage figures of one project: the common sizes of UsageStat plus the project's name, path and
 * its counts of shares and LUNs (columns of project_usage_stats).
 */
public class ProjectUsageStat extends UsageStat {
	private static final long serialVersionUID = 1L;
	private String projectName;
	private String fullPath;
	private int numShares;
	private int numLuns;

	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	public int getNumShares() {
		return numShares;
	}
	public void setNumShares(int numShares) {
		this.numShares = numShares;
	}
	public int getNumLuns() {
		return numLuns;
	}
	public void setNumLuns(int numLuns) {
		this.numLuns = numLuns;
	}
}
