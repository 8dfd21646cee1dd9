/*
 * Describes one replicated project: where it lives locally, which datasets are in scope, where its
 * partner copy lives, and processing state such as job, active flag, status and preferred node.
 * Beyond getters and setters, it derives dataset paths for each side, a secure id, and the scope
 * test isReplicable, which reads scopeOption together with the include or exclude list. The
 * derived getters carry @JsonIgnore, so Jackson leaves them out of JSON.
 */
package com.selsario.skywalk.syncreplication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SyncReplicationConfig extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int VERSION = 1;
	
	/**
	 * Chooses how isReplicable decides. FULL takes every dataset. INCLUDE takes only those in
	 * includedDataSetList. EXCLUDE takes all except those in excludedDataSetList.
	 */
	public enum ScopeOption {
		FULL,
		INCLUDE,
		EXCLUDE
	};

	/* Local configurations */
	private String guid;
	private String poolName;
	private String projectName;
	
	/* S&I configurations */
	private List<String> excludedDataSetList;
	/**
	 * includedDataSetList is read only under INCLUDE, and excludedDataSetList only under EXCLUDE.
	 * Under FULL, both are ignored.
	 */
	private List<String> includedDataSetList;
	private ScopeOption scopeOption;
	
	/* HA configurations */
	private String partnerHostGuid;
	private String partnerHostName;
	private String partnerPoolName;
	private String partnerProjectName;
	
	/* processing related */
	private String jobId;
	private boolean autoFailbackEnabled;
	private String preferredNode;
	
	private boolean active;	
	private boolean partnerCleanupPending;
	
	/**
	 * status holds a single status and statusList a list of them. The two are set separately, and
	 * nothing here keeps them in step.
	 */
	private SyncReplicationStatus status;
	
	private List<SyncReplicationStatus> statusList;
	private SyncRepPairConfig syncRepPairConfig;
	
	private Map<String,String> preferredNodeForUI;
	private int srgDatasetCount;
	private int totalDatasetCount;
	private boolean quorumEnabled;  
	private boolean autoTakeOverFlag;
	
	/**
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 * @param guid the guid to set
	 */
	public void setGuid(String guid) {
		this.guid = guid;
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
	 * @return the partnerHostGuid
	 */
	public String getPartnerHostGuid() {
		return partnerHostGuid;
	}

	/**
	 * @param partnerHostGuid the partnerHostGuid to set
	 */
	public void setPartnerHostGuid(String partnerHostGuid) {
		this.partnerHostGuid = partnerHostGuid;
	}

	/**
	 * @return the partnerHostName
	 */
	public String getPartnerHostName() {
		return partnerHostName;
	}

	/**
	 * @param partnerHostName the partnerHostName to set
	 */
	public void setPartnerHostName(String partnerHostName) {
		this.partnerHostName = partnerHostName;
	}

	/**
	 * @return the partnerPoolName
	 */
	public String getPartnerPoolName() {
		return partnerPoolName;
	}

	/**
	 * @param partnerPoolName the partnerPoolName to set
	 */
	public void setPartnerPoolName(String partnerPoolName) {
		this.partnerPoolName = partnerPoolName;
	}

	/**
	 * @return the partnerProjectName
	 */
	public String getPartnerProjectName() {
		return partnerProjectName;
	}

	/**
	 * @param partnerProjectName the partnerProjectName to set
	 */
	public void setPartnerProjectName(String partnerProjectName) {
		this.partnerProjectName = partnerProjectName;
	}

	/**
	 * @return the jobId
	 */
	public String getJobId() {
		return jobId;
	}

	/**
	 * @param jobId the jobId to set
	 */
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public SyncReplicationStatus getStatus() {
		return status;
	}
	
	public void setStatus(SyncReplicationStatus status) {
		this.status = status;
	}
	
	public List<SyncReplicationStatus> getStatusList() {
		return statusList;
	}
	
	public void setStatusList(List<SyncReplicationStatus> statusList) {
		this.statusList = statusList;
	}
	
	public boolean isQuorumEnabled() {
		return quorumEnabled;
	}

	public void setQuorumEnabled(boolean quorumEnabled) {
		this.quorumEnabled = quorumEnabled;
	}
	
	public boolean isPartnerCleanupPending() {
		return partnerCleanupPending;
	}

	public void setPartnerCleanupPending(boolean partnerCleanupPending) {
		this.partnerCleanupPending = partnerCleanupPending;
	}
	
	public SyncRepPairConfig getSyncRepPairConfig() {
		return syncRepPairConfig;
	}
	
	public void setSyncRepPairConfig(SyncRepPairConfig syncRepPairConfig) {
		this.syncRepPairConfig = syncRepPairConfig;
	}
	
	public boolean isAutoFailbackEnabled() {
		return autoFailbackEnabled;
	}
	
	public void setAutoFailbackEnabled(boolean autoFailback) {
		this.autoFailbackEnabled = autoFailback;
	}
	
	public String getPreferredNode() {
		return preferredNode;
	}
	
	public void setPreferredNode(String preferredNode) {
		this.preferredNode = preferredNode;
	}
	
	public List<String> getExcludedDataSetList() {
		return excludedDataSetList;
	}
	
	public void setExcludedDataSetList(List<String> excludedDataSetList) {
		this.excludedDataSetList = excludedDataSetList;
	}
	
	public List<String> getIncludedDataSetList() {
		return includedDataSetList;
	}
	
	public void setIncludedDataSetList(List<String> includedDataSetList) {
		this.includedDataSetList = includedDataSetList;
	}
	public ScopeOption getScopeOption() {
		return scopeOption;
	}
	public void setScopeOption(ScopeOption scopeOption) {
		this.scopeOption = scopeOption;
	}
	
	public Map<String, String> getPreferredNodeForUI() {
		return preferredNodeForUI;
	}
	public void setPreferredNodeForUI(Map<String, String> preferredNodeForUI) {
		this.preferredNodeForUI = preferredNodeForUI;
	}

	public int getSrgDatasetCount() {
		return srgDatasetCount;
	}
	public void setSrgDatasetCount(int srgDatasetCount) {
		this.srgDatasetCount = srgDatasetCount;
	}
	public int getTotalDatasetCount() {
		return totalDatasetCount;
	}
	public void setTotalDatasetCount(int totalDatasetCount) {
		this.totalDatasetCount = totalDatasetCount;
	}

	public boolean isAutoTakeOverFlag() {
		return autoTakeOverFlag;
	}
	public void setAutoTakeOverFlag(boolean autoTakeOverFlag) {
		this.autoTakeOverFlag = autoTakeOverFlag;
	}

	/**
	 * Joins Module.DATA, the pool name and the project name with Module.DIVIDER between each. A
	 * null pool or project name becomes the text "null" through string concatenation.
	 */
	@JsonIgnore
	@Override
	public String getSecureId() {
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + projectName;
	}
	
	/**
	 * Formats "pool/project to [partnerHost] partnerPool/partnerProject", for example "p1/projA to
	 * [hostB] p2/projA".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(poolName).append("/").append(projectName);
		sb.append(" to [").append(partnerHostName).append("] ");
		sb.append(partnerPoolName).append("/").append(partnerProjectName);
		return sb.toString();
	}
	
	/**
	 * Builds poolName/Local/projectName and appends /name when a dataset is given. Pool "p1",
	 * project "proj" and dataset "ds" give "p1/Local/proj/ds"; a null dataset gives
	 * "p1/Local/proj". An empty string is not treated like null and yields a trailing slash.
	 */
	@JsonIgnore
	public String getLocalDatasetPath(String localDatasetName) {
		return new StringBuilder().append(poolName).append("/")
				.append("Local").append("/")
				.append(projectName).append((localDatasetName == null) ? "" : "/" + localDatasetName)
				.toString();
	}

	/**
	 * Has the same shape as the local path but uses the partner pool and project, still under
	 * Local. Partner pool "p2", project "proj" and dataset "ds" give "p2/Local/proj/ds".
	 */
	@JsonIgnore
	public String getPartnerDatasetPath(String partnerDatasetName) {
		return new StringBuilder().append(partnerPoolName).append("/")
				.append("Local").append("/")
				.append(partnerProjectName).append((partnerDatasetName == null) ? "" : "/" + partnerDatasetName)
				.toString();
	}

	/**
	 * Differs from the partner dataset path only in its middle segment, Replica. The same inputs
	 * give "p2/Replica/proj/ds", or "p2/Replica/proj" with a null dataset.
	 */
	@JsonIgnore
	public String getPartnerReplicaDatasetPath(String partnerDatasetName) {
		return new StringBuilder().append(partnerPoolName).append("/")
				.append("Replica").append("/")
				.append(partnerProjectName).append((partnerDatasetName == null) ? "" : "/" + partnerDatasetName)
				.toString();
	}
	
	/**
	 * FULL returns true for any name. INCLUDE tests membership in includedDataSetList, so
	 * ["a","b"] admits "a" but not "c". EXCLUDE inverts membership in excludedDataSetList, so
	 * ["a"] rejects "a" and admits "c". Matching uses List.contains, which means exact string
	 * equality.
	 */
	@JsonIgnore
	public boolean isReplicable(String dataset) {
		switch (getScopeOption()) {
			case FULL:
				return true;
				
			case INCLUDE:
			{
				List<String> includes = getIncludedDataSetList();
				return includes.contains(dataset);
			}
			
			case EXCLUDE:
			{
				List<String> excludes = getExcludedDataSetList();
				return !excludes.contains(dataset);
			}
		}
		// No current enum value reaches this line, because every case returns. Java still requires
		// a return after a switch over an enum.
		return false;	
	}
}
