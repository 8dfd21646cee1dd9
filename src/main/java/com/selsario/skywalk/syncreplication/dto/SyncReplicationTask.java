package com.selsario.skywalk.syncreplication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

import java.io.Serializable;

/**
 * Describes replicating a local project, or one dataset in it, to a pool and project on a partner
 * host.
 */
public class SyncReplicationTask extends BaseDomain implements Serializable {
	private static final long serialVersionUID = 1L;

	private long syncReplicationConfigID;
	private String poolName;
	private String projectName;
	private String datasetName;
	private String partnerHostName;
	private String partnerPoolName;
	private String partnerProjectName;
	private boolean completed;

	/**
	 * @return the configID
	 */
	public long getSyncReplicationConfigID() {
		return syncReplicationConfigID;
	}

	/**
	 * @param configID
	 *            the configID to set
	 */
	public void setSyncReplicationConfigID(long configID) {
		this.syncReplicationConfigID = configID;
	}

	/**
	 * @return the poolName
	 */
	public String getPoolName() {
		return poolName;
	}

	/**
	 * @param poolName
	 *            the poolName to set
	 */
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	/**
	 * @return the projectName
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @param projectName
	 *            the projectName to set
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @return the datasetName
	 */
	public String getDatasetName() {
		return datasetName;
	}

	/**
	 * @param datasetName
	 *            the datasetName to set
	 */
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	/**
	 * @return the completed
	 */
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * @param completed
	 *            the completed to set
	 */
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	/**
	 * @return partner host name
	 */
	public String getPartnerHostName() {
		return partnerHostName;
	}
	
	/**
	 * Setter for partner host name
	 * @param partnerHostName
	 */
	public void setPartnerHostName(String partnerHostName) {
		this.partnerHostName = partnerHostName;
	}
	
	/**
	 * @return partner pool name
	 */
	public String getPartnerPoolName() {
		return partnerPoolName;
	}
	
	/**
	 * Setter for partner pool name
	 * @param partnerPoolName
	 */
	public void setPartnerPoolName(String partnerPoolName) {
		this.partnerPoolName = partnerPoolName;
	}
	
	/**
	 * @return partner project name
	 */
	public String getPartnerProjectName() {
		return partnerProjectName;
	}
	
	/**
	 * Setter for partner project name
	 * @param partnerProjectName
	 */
	public void setPartnerProjectName(String partnerProjectName) {
		this.partnerProjectName = partnerProjectName;
	}
	
	/**
	 * @return full path of the dataset on this machine
	 */
	@JsonIgnore
	public String getLocalDatasetPath() {
		// "Local" always sits between pool and project. For example, pool "p1", project "proj" and
		// dataset "vol" give "p1/Local/proj/vol", and a null dataset gives "p1/Local/proj". Only
		// null omits the dataset part. An empty name still adds "/".
		return poolName + "/" + "Local" + "/" + projectName + 
				(datasetName == null ? "" : "/"+datasetName);
	}
	
	/**
	 * @return full path of the dataset on the partner machine
	 */
	@JsonIgnore
	public String getPartnerDatasetPath() {
		// Uses the partner pool and project but the same datasetName, so the dataset is named
		// alike on both sides.
		return partnerPoolName + "/" + "Local" + "/" +
				partnerProjectName + (datasetName == null ? "" : "/"+datasetName);
	}
	
	/**
	 * @return true if this is a project level SyncRepTask
	 */
	@JsonIgnore
	public boolean isProjectSyncReplicationTask() {
		// Both null and empty dataset names count as project level.
		return (datasetName == null || datasetName.isEmpty());
	}

	@Override
	public String toString() {
		StringBuilder data = new StringBuilder("[SyncReplicationTask]");
		data.append(" from ").append(poolName).append(':').append(projectName).append(':').append(datasetName);
		data.append(" ===> ").append(partnerHostName).append(':');
		data.append(partnerPoolName).append(':').append(partnerProjectName).append(':').append(datasetName);
		return data.toString();
	}
	
	@Override
	@JsonIgnore
	public String getSecureId() {
		// Built only from local pool, project and dataset after Module.DATA, joined by
		// Module.DIVIDER. A null dataset appears as the text "null".
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + projectName + Module.DIVIDER + datasetName;
	}
}
