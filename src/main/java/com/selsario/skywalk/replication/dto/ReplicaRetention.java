package com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.io.Serializable;

public class ReplicaRetention extends BaseDomain implements Serializable	{	
	
	private static final long serialVersionUID = 7483736793273559851L;
	
	/**
	 * The order follows the cleanup steps: switched to local, then policy met, then removal done.
	 */
	public static enum CleanupState {
		NONE,				// no replica switched to local
		SWITCHED_LOCAL,		// replica switched to local
		POLICY_MET,			// condition of configurations are met 
		CLEAN_DONE			// replica removal is done
	};
	
	/**
	 * Every new instance starts at NONE, including those built with the four-argument constructor.
	 */
	private CleanupState cleanState = CleanupState.NONE;
	private String configGuid;
	private String projectGuid;
	private String projectName;
	private String poolName;
	/**
	 * Stays 0 unless it is set explicitly.
	 */
	private int targetReplicaCount;
	
	public ReplicaRetention() {
	}
	
	/**
	 * Sets only the names and GUIDs. The cleanup state stays NONE and the target count stays 0.
	 */
	public ReplicaRetention(String pool, String project, String projGuid, String configGuid) {
		this.poolName = pool;
		this.projectName = project;
		this.projectGuid = projGuid;
		this.configGuid = configGuid;
	}
	
	/**
	 * @return the cleanState
	 */
	public CleanupState getCleanState() {
		return cleanState;
	}
	
	/**
	 * @param cleanState the cleanState to set
	 */
	public void setCleanState(CleanupState cleanState) {
		this.cleanState = cleanState;
	}
	
	/**
	 * @return the configGuid
	 */
	public String getConfigGuid() {
		return configGuid;
	}
	
	/**
	 * @param configGuid the configGuid to set
	 */
	public void setConfigGuid(String configGuid) {
		this.configGuid = configGuid;
	}
	
	/**
	 * @return the projectGuid
	 */
	public String getProjectGuid() {
		return projectGuid;
	}
	
	/**
	 * @param projectGuid the projectGuid to set
	 */
	public void setProjectGuid(String projectGuid) {
		this.projectGuid = projectGuid;
	}

	/**
	 * @return the projectName
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @param projectName the projectName to set
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @return the poolName
	 */
	public String getPoolName() {
		return poolName;
	}

	/**
	 * @param poolName the poolName to set
	 */
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public int getTargetReplicaCount() {
		return targetReplicaCount;
	}

	public void setTargetReplicaCount(int targetReplicaCount) {
		this.targetReplicaCount = targetReplicaCount;
	}
}
