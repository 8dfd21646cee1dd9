package com.selsario.skywalk.usageReports.dto;

/**
 * Usage figures of one share or LUN: the common sizes of UsageStat plus its names, path and kind
 * (columns of subproject_usage_stats).
 */
public class SubProjectUsageStat extends UsageStat {
	private static final long serialVersionUID = 1L;
	private String projectName;
	private String subProjectName;
	private String fullPath;
	private boolean share;

	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getSubProjectName() {
		return subProjectName;
	}
	public void setSubProjectName(String subProjectName) {
		this.subProjectName = subProjectName;
	}
	public String getFullPath() {
		return fullPath;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	public boolean isShare() {
		return share;
	}
	public void setShare(boolean share) {
		this.share = share;
	}
	/**
	 * The "Type" column of the usage report: "Share" or "LUN".
	 */
	public String getDatasetType() {
		return share ? "Share" : "LUN";
	}
}
