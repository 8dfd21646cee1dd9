/*
 * Carries a usage report request together with its results: the report type, a pool, project and
 * subproject target, an includeChildren flag, three lists of per-level stat objects and a nested
 * name hierarchy. The collections start empty, so getters return non-null values until a setter
 * replaces them. The getters hand out the live collections, which callers can fill in place.
 */
package com.selsario.skywalk.usageReports.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

import java.util.ArrayList;
import java.util.HashMap;

public class UsageReport extends BaseDomain
{
	private static final long serialVersionUID = 1L;
 
    /**
     * Maps each outer key to an inner map whose keys lead to lists of strings. It is typed as
     * concrete HashMap and ArrayList, so setters need those classes rather than any Map or List.
     */
    private HashMap<String, HashMap<String, ArrayList<String>>> dataHierarchy = new HashMap<String, HashMap<String, ArrayList<String>>>();
	
	private String reportType;	
	private String poolName;
	private String projectName;
	private String subprojectName;
	private ArrayList<PoolUsageStat> poolReportList = new ArrayList<PoolUsageStat>();
	private ArrayList<ProjectUsageStat> projectReportList = new ArrayList<ProjectUsageStat>();
	private ArrayList<SubProjectUsageStat> subprojectReportList = new ArrayList<SubProjectUsageStat>();
	/**
	 * Defaults to false when never set.
	 */
	private boolean includeChildren;
	
	public boolean isIncludeChildren() {
		return includeChildren;
	}
	
	public void setIncludeChildren(boolean includeChildren) {
		this.includeChildren = includeChildren;
	}
	
	public ArrayList<PoolUsageStat> getPoolReportList() {
		return poolReportList;
	}

	/**
	 * Replaces the list reference rather than copying it; passing null makes the getter return
	 * null instead of an empty list.
	 */
	public void setPoolReportList(ArrayList<PoolUsageStat> poolReportList) {
		this.poolReportList = poolReportList;
	}

	public ArrayList<ProjectUsageStat> getProjectReportList() {
		return projectReportList;
	}

	public void setProjectReportList(ArrayList<ProjectUsageStat> projectReportList) {
		this.projectReportList = projectReportList;
	}

	public ArrayList<SubProjectUsageStat> getSubprojectReportList() {
		return subprojectReportList;
	}

	public void setSubprojectReportList(
			ArrayList<SubProjectUsageStat> subprojectReportList) {
		this.subprojectReportList = subprojectReportList;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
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

	public HashMap<String, HashMap<String, ArrayList<String>>> getDataHierarchy()
	{
		return dataHierarchy;
	}

	public void setDataHierarchy( HashMap<String, HashMap<String, ArrayList<String>>> dataHierarchy)
	{
		this.dataHierarchy = dataHierarchy;
	}

	@Override
	@JsonIgnore
	public String getSecureId() {
		// Same key scheme as ReportEmailSchedule: subprojectName is included only when projectName
		// is non-null, and the key ends with a divider whenever no subproject is given.
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER +
				(projectName != null ? projectName + Module.DIVIDER +(subprojectName != null ? subprojectName : ""): "");
	}
}
