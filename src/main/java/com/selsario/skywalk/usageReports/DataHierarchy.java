package com.selsario.skywalk.usageReports;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One pool of the usage report picker: its projects (keys "Local-name" or "Replica-name") each
 * mapped to its shares and LUNs ("Share-name" or "LUN-name").
 */
public class DataHierarchy extends BaseDomain {
	private static final long serialVersionUID = 1L;
	private String poolName;
	private HashMap<String, ArrayList<String>> projectHierarchy;

	public DataHierarchy() {
	}

	public DataHierarchy(String poolName) {
		this.poolName = poolName;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public HashMap<String, ArrayList<String>> getProjectHierarchy() {
		return projectHierarchy;
	}

	public void setProjectHierarchy(HashMap<String, ArrayList<String>> projectHierarchy) {
		this.projectHierarchy = projectHierarchy;
	}
}
