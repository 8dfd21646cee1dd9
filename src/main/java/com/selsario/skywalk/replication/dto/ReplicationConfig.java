/*
 * Holds the settings of one replication pairing: a local pool and project, a remote host with its
 * own pool and project, and runtime flags such as role, pause and sync state. Most members are
 * plain accessors. buildDataSetName derives the local and replica dataset paths that isLocal and
 * toString read. isReplicable filters datasets by the scope option, using a lookup map that it
 * builds on first use. The scope setter and the include and exclude list setters all discard that
 * map, so the next isReplicable call rebuilds it. Call buildDataSetName after the pool and project
 * names are set and before either base dataset name is read.
 */
package com.selsario.skywalk.replication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable with a fixed serialVersionUID. getSecureId and isLocal carry JsonIgnore, so Jackson
 * leaves them out of JSON output.
 */
public class ReplicationConfig extends BaseDomain implements Serializable {

	/**
	 * Java serialization can read configs written earlier only while this value stays the same.
	 * Changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 3382057592988077811L;
	/**
	 * Has the same value, 6, as the final replicationVersion field that getReplicationVersion
	 * returns.
	 */
	public static final int VERSION = 6;

	/**
	 * isReplicable tests only FULL, INCLUDE and EXCLUDE. COPY, MIGRATE and SYNC_REPLICATION build
	 * an empty lookup map and fall into the exclude branch, so they pass every dataset that lacks
	 * the clone prefix.
	 */
	public enum ScopeOption {

		FULL, /** Full Replication */
		INCLUDE, /** Selective include */
		EXCLUDE, /** Selective exclude */
		COPY,   /** Selective Forward Replication */
		MIGRATE,   /** Migrate */
		SYNC_REPLICATION
	};

	/**
	 * Stored and copied only; no method in this class reads the channel option.
	 */
	public enum ChannelOption {

		PLAN,
		SECURE
	};

	/**
	 * Stored and copied only; no method in this class reads the compression option.
	 */
	public enum CompressionOption {

		PLAN,
		GZIP,
		ZIP,
		DEFLATE
	};
	private int snapshotOption;
	private boolean dedup;
	/**
	 * Defaults to the text Off. The setter accepts any string without checking it.
	 */
	private String quiesce = "Off";

	/**
	 * Zero by default. The copy constructor does not carry this value over, so a copy starts at
	 * zero.
	 */
	private int bandwidth = 0;
	private Schedule schedule;
	/**
	 * Used to display schedule string to user.
	 */
	private String scheduleDisplay;
	/**
	 * Kept apart from the schedule object. Both are copied, and nothing here checks that they
	 * agree.
	 */
	private Long scheduleId;
	private String poolName;
	private String projectName;
	private String remoteHost;
	private String remotePoolName;
	private String remoteProjectName;
	private String baseDataSetName; // poolName/Local/projectName
	private String remoteBaseDataSetName; // remotePoolName/Replica/remoteProjectName
	private String lastSnapshotName;
	private String projectGuid;
	private String configGuid;
	private String peerGuid;
	private String activeSourceGuid;
	private boolean sparse;
	private boolean disable;
	private int concurrent;
	private boolean syncFailed;
	private boolean srmPartner;
	/**
	 * Final, so it is always 6. The copy constructor's two calls to setReplicationVersion leave it
	 * as it was.
	 */
	private final Integer replicationVersion = 6;
	private boolean paused;
	/*
	 * Searchable set of scope datasets (map<dsname,dsname>), used instead of a List contains search for each dataset to
	 * make lookups O(1).
	 */
	private Map<String, String> xcludesMap;

	private boolean sourceRole;

	private String zebiHostId;
	/**
	 * This field indicates:<br/>
	 * {@code if(sourceRole == true) return "I have a role conflict" ;} <br/>
	 * {@code else return "I need to reload fully" ;}
	 */
	private boolean sourceRoleConflict;
	/**
	 * Not copied by the copy constructor, so a copy starts with a null status.
	 */
	private ReplicationStatus status;
	private List<String> excludedDataSetList;
	private List<String> includedDataSetList;
	private ScopeOption scopeOption;
	private ChannelOption channelOption;
	private CompressionOption compressionOption;
	private String sourceHost;
	private String preferredIp;
	/**
	 * Transient, so Java serialization leaves it out and a deserialized config has it null. The
	 * copy constructor does not copy it either.
	 */
	private transient String lastUsedIp = null;
	private String remoteHostName;
	private String copySubProjectNamePrefix;
	/**
	 * The suffix start and end default to 0. They are passed unchanged, with the prefix and
	 * expansion string, to CopyTask in findFirstCopyDataSetName.
	 */
	private long copysubProjectNameSuffixStart;
	private long copysubProjectNameSuffixEnd;
	private String copysubProjectNameExpansionString;
	/**
	 * Not copied by the copy constructor.
	 */
	private ReplicationTask currentTask;
	private boolean ignoreQuota;

	/**
	 * Leaves the scope option, the lists and all names null. Set the scope before calling
	 * isReplicable, and set the pool names before calling buildDataSetName.
	 */
	public ReplicationConfig() {
	}
	/**
	 * Unique ID of this config, built from the pool and project names.
	 *
	 * @return String
	 */
	@JsonIgnore
	@Override
	public String getSecureId() {
		// Depends only on poolName and projectName, so two configs for the same pool and project
		// get the same id. A null name appears as the text null.
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + projectName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getBaseDataSetName() {
		return baseDataSetName;
	}

	public void setBaseDataSetName(String baseDataSetName) {
		this.baseDataSetName = baseDataSetName;
	}

	public List<String> getExcludedDataSetList() {
		return excludedDataSetList;
	}

	/**
	 * Sets the excludedDataSetList, and resets the xcludesMap so that the map can adapt to new content.
	 *
	 * @param excludedDataSetList the excludedDataSetList to set
	 */
	public void setExcludedDataSetList(List<String> excludedDataSetList) {
		// The map is dropped so that isReplicable rebuilds it from the new list. The list is kept
		// by reference, so elements added to it in place are not seen until a setter clears the
		// map again.
		this.xcludesMap = null;
		this.excludedDataSetList = excludedDataSetList;
	}

	public List<String> getIncludedDataSetList() {
		return includedDataSetList;
	}

	/**
	 * Sets the includedDataSet, and resets the xcludesMap so that the map can adapt to new content.
	 *
	 * @param includedDataSet the includedDataSet to set
	 */
	public void setIncludedDataSetList(List<String> includedDataSet) {
		// Clears the cache even when the scope is EXCLUDE and this list is not in use. That costs
		// only one rebuild on the next isReplicable call.
		this.xcludesMap = null;
		this.includedDataSetList = includedDataSet;
	}

	public ScopeOption getScopeOption() {
		return scopeOption;
	}

	/**
	 * Sets the scopeOption, and resets the xcludesMap when the option changes.
	 *
	 * @param scopeOption the scopeOption to set
	 */
	public void setScopeOption(ScopeOption scopeOption) {
		// Only a real change clears the cache. For example, INCLUDE to EXCLUDE clears it, while
		// INCLUDE to INCLUDE keeps the map already built.
		if (this.scopeOption != scopeOption) {
			this.xcludesMap = null;
			this.scopeOption = scopeOption;
		}
	}

	public ChannelOption getChannelOption() {
		return channelOption;
	}

	public void setChannelOption(ChannelOption channelOption) {
		this.channelOption = channelOption;
	}

	public int getSnapshotOption() {
		return snapshotOption;
	}

	public void setSnapshotOption(int snapshotOption) {
		this.snapshotOption = snapshotOption;
	}

	public String getRemotePoolName() {
		return remotePoolName;
	}

	public void setRemotePoolName(String remotePoolName) {
		this.remotePoolName = remotePoolName;
	}

	public String getRemoteProjectName() {
		return remoteProjectName;
	}

	public void setRemoteProjectName(String remoteProjectName) {
		this.remoteProjectName = remoteProjectName;
	}

	public String getRemoteBaseDataSetName() {
		return remoteBaseDataSetName;
	}

	public void setRemoteBaseDataSetName(String remoteBaseDataSetName) {
		this.remoteBaseDataSetName = remoteBaseDataSetName;
	}

	public String getProjectGuid() {
		return projectGuid;
	}

	public void setProjectGuid(String projectGuid) {
		this.projectGuid = projectGuid;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	/**
	 * @return the schedule
	 */
	public Schedule getSchedule() {
		return schedule;
	}

	/**
	 * @param schedule the schedule to set
	 */
	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	/**
	 * @return the scheduleId
	 */
	public Long getScheduleId() {
		return scheduleId;
	}

	/**
	 * @param scheduleId the scheduleId to set
	 */
	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	/**
	 * @return the bandwidth
	 */
	public int getBandwidth() {
		return bandwidth;
	}

	/**
	 * @param bandwidth the bandwidth to set
	 */
	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	/**
	 * @param isLocal
	 * @return the local or the replica dataset correspondingly
	 */
	private String buildDataSetName(String poolName, String projectName, boolean isLocal) {
		// new StringBuilder(null) throws NullPointerException, so the pool name must be set, while
		// a null project name is appended as the text null. Example: pool tank, project p1 and
		// isLocal true give tank/Local/p1; pool rpool with isLocal false gives rpool/Replica/p1.
		StringBuilder sb = new StringBuilder(poolName);
		sb.append("/");
		if (isLocal) {
			sb.append("Local");
		} else {
			sb.append("Replica");
		}
		sb.append("/").append(projectName);
		return sb.toString();
	}

	/**
	 * This method should be called before using the 'baseDataSetName' and the 'remoteBaseDataSetName' attributes of the
	 * receiver.
	 */
	public void buildDataSetName() {
		// The local path always takes the Local segment and the remote path always takes Replica.
		// Both fields are overwritten on each call, so calling again after a rename refreshes
		// them.
		setBaseDataSetName(buildDataSetName(getPoolName(), getProjectName(), true));
		setRemoteBaseDataSetName(buildDataSetName(getRemotePoolName(), getRemoteProjectName(), false));
	}

	public void setLastSnapshotName(String lastSnapshotName) {
		this.lastSnapshotName = lastSnapshotName;
	}

	public String getLastSnapshotName() {
		return lastSnapshotName;
	}

	public ReplicationStatus getStatus() {
		return status;
	}

	public void setStatus(ReplicationStatus status) {
		this.status = status;
	}

	public CompressionOption getCompressionOption() {
		return compressionOption;
	}

	public void setCompressionOption(CompressionOption compressionOption) {
		this.compressionOption = compressionOption;
	}

	public boolean isDedup() {
		return dedup;
	}

	public void setDedup(boolean dedup) {
		this.dedup = dedup;
	}

	public void setQuiesce(String quiesce) {
		this.quiesce = quiesce;
	}

	public String getQuiesce() {
		return quiesce;
	}

	public void setZebiHostId(String zebiHostId) {
		this.zebiHostId = zebiHostId;
	}

	public String getZebiHostId() {
		return zebiHostId;
	}

	public String getConfigGuid() {
		return configGuid;
	}

	public void setConfigGuid(String configId) {
		this.configGuid = configId;
	}

	public String getPeerGuid() {
		return peerGuid;
	}

	public void setPeerGuid(String peerGuid) {
		this.peerGuid = peerGuid;
	}

	public boolean isSourceRole() {
		return sourceRole;
	}

	public void setSourceRole(boolean sourceRole) {
		this.sourceRole = sourceRole;
	}

	public boolean isSourcePermission() {
		return sourcePermission;
	}

	public void setSourcePermission(boolean permission) {
		this.sourcePermission = permission;
	}

	public boolean isSourceRoleConflict() {
		return sourceRoleConflict;
	}

	public void setSourceRoleConflict(boolean sourceRoleConflict) {
		this.sourceRoleConflict = sourceRoleConflict;
	}

	public String getActiveSourceGuid() {
		return activeSourceGuid;
	}

	public void setActiveSourceGuid(String activeSourceGuid) {
		this.activeSourceGuid = activeSourceGuid;
	}

	public boolean isSparse() {
		return sparse;
	}

	public void setSparse(boolean sparse) {
		this.sparse = sparse;
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	public void setSyncFailed(boolean syncFailed) {
		this.syncFailed = syncFailed;
	}

	public boolean isSyncFailed() {
		return syncFailed;
	}

	/**
	 * @return the concurrent
	 */
	public int getConcurrent() {
		return concurrent;
	}

	/**
	 * @param concurrent the concurrent to set
	 */
	public void setConcurrent(int concurrent) {
		this.concurrent = concurrent;
	}

	/**
	 * The replication version is a constant; the parameter is ignored.
	 *
	 * @param version
	 * @return the replication version
	 */
	public Integer setReplicationVersion(int version) {
		// no-op
		return replicationVersion;
	}

	public Integer getReplicationVersion() {
		return replicationVersion;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@JsonIgnore
	public boolean isLocal() {
		// Throws NullPointerException if baseDataSetName has not been built. The match must start
		// after index 0: tank/Local/p1 (index 4) is local, while a Replica path or a name that
		// begins with /Local/ is not.
		return baseDataSetName.indexOf("/Local/") > 0;
	}

	public boolean isReplicable(String dataset) {
		/*
		 * do not replicate Veeam clones
		 */
		if (dataset.startsWith("Veeam-Clone-")) {
			return false;
		}
		/*
		 * if FULL replication no need to check
		 */
		if (getScopeOption() == ScopeOption.FULL) {
			return true;
		}

		// Built once after each cache reset and then reused. A null scope option gets past the
		// FULL test and makes the switch throw NullPointerException, so the option must be set
		// before this call.
		if (xcludesMap == null) {
			List<String> xcludes = null;
			xcludesMap = new HashMap<String, String>();
			switch (getScopeOption()) {
				case INCLUDE:
					xcludes = getIncludedDataSetList();
					break;
				case EXCLUDE:
					xcludes = getExcludedDataSetList();
					break;
				default:
					break;
			}

			// A null list leaves the map empty, so INCLUDE then replicates nothing and EXCLUDE
			// replicates everything. Duplicate names collapse into one key.
			if (null != xcludes) {
				for (String s : xcludes) {
					xcludesMap.put(s, s);
				}
			}
		}

		/*
		 * In case of inclusive replicate if inside the inclusion list
		 */
		if (ScopeOption.INCLUDE == getScopeOption()) {
			// Each value equals its key, so a non-null lookup means membership. Example: INCLUDE
			// with list [a, b] gives true for a and false for c; EXCLUDE with the same list gives
			// false for a and true for c.
			return null != xcludesMap.get(dataset);
		} else {
			/*
			 * in case of exclusive replicate if not inside the exclusion list
			 */
			return null == xcludesMap.get(dataset);
		}
	}

	public void setSrmPartner(boolean srmPartner) {
		this.srmPartner = srmPartner;
	}

	public boolean isSrmPartner() {
		return srmPartner;
	}

	public String getPreferredIp() {
		return preferredIp;
	}

	public void setPreferredIp(String preferredIp) {
		this.preferredIp = preferredIp;
	}

	public String getSourceHost() {
		return sourceHost;
	}

	public void setSourceHost(String sourceHost) {
		this.sourceHost = sourceHost;
	}

	/**
	 * @return the remoteHostName
	 */
	public String getRemoteHostName() {
		return remoteHostName;
	}

	/**
	 * @param remoteHostName the remoteHostName to set
	 */
	public void setRemoteHostName(String remoteHostName) {
		this.remoteHostName = remoteHostName;
	}

	public ReplicationTask getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(ReplicationTask currentTask) {
		this.currentTask = currentTask;
	}

	public boolean getIgnoreQuota() {
		return ignoreQuota;
	}

	public void setIgnoreQuota(boolean ignoreQuota) {
		this.ignoreQuota = ignoreQuota;
	}

	public String getCopySubProjectNamePrefix() {
		return copySubProjectNamePrefix;
	}

	public void setCopySubProjectNamePrefix(String copySubProjectNamePrefix) {
		this.copySubProjectNamePrefix = copySubProjectNamePrefix;
	}

	public long getCopysubProjectNameSuffixStart() {
		return copysubProjectNameSuffixStart;
	}

	public void setCopysubProjectNameSuffixStart(long copysubProjectNameSuffixStart) {
		this.copysubProjectNameSuffixStart = copysubProjectNameSuffixStart;
	}

	public long getCopysubProjectNameSuffixEnd() {
		return copysubProjectNameSuffixEnd;
	}

	public void setCopysubProjectNameSuffixEnd(long copysubProjectNameSuffixEnd) {
		this.copysubProjectNameSuffixEnd = copysubProjectNameSuffixEnd;
	}

	public String getCopysubProjectNameExpansionString() {
		return copysubProjectNameExpansionString;
	}

	public void setCopysubProjectNameExpansionString(String copySourceIdExpansionString) {
		this.copysubProjectNameExpansionString = copySourceIdExpansionString;
	}

	public String findFirstCopyDataSetName() {
		// Passes the four copy-naming fields unchanged to CopyTask.getFirstCopyDataSetName, and
		// returns whatever that method produces.
		return CopyTask.getFirstCopyDataSetName(copySubProjectNamePrefix,
				copysubProjectNameSuffixStart, copysubProjectNameSuffixEnd,
				copysubProjectNameExpansionString);
	}

	@Override
	public String toString() {
		// Example: [ReplicationConfig] tank/Local/p1 ===> host1:rpool/Replica/p1. Unset fields
		// print as null, so call buildDataSetName first to get real paths.
		StringBuilder sb = new StringBuilder("[ReplicationConfig]");
		sb.append(" ").append(this.getBaseDataSetName());
		sb.append(" ===> ").append(getRemoteHost()).append(':').append(this.getRemoteBaseDataSetName());
		return sb.toString();

	}
	/**
	 * Shallow copy.
	 *
	 * @param config
	 */
	public ReplicationConfig(ReplicationConfig config) {
		// Copies field by field through the setters, and lists, the schedule and other objects are
		// shared by reference. Not copied, and so left at their defaults: bandwidth,
		// scheduleDisplay, zebiHostId, status, sourceHost, currentTask, lastUsedIp and
		// snapshotSchedulesSynced.
		setId(config.getId());
		setReplicationVersion(config.getReplicationVersion());
		setChannelOption(config.getChannelOption());
		setCompressionOption(config.getCompressionOption());
		setDedup(config.isDedup());
		setSnapshotOption(config.getSnapshotOption());
		setQuiesce(config.getQuiesce());
		setRemoteHost(config.getRemoteHost());
		setPreferredIp(config.getPreferredIp());
		setRemoteHostName(config.getRemoteHostName());
		// The new object's scope starts null, so this copies the source's option unless that
		// option is also null. The list setters that follow clear the lookup map again, so the
		// copy builds its own map on first use.
		setScopeOption(config.getScopeOption());
		setIncludedDataSetList(config.getIncludedDataSetList());
		setExcludedDataSetList(config.getExcludedDataSetList());
		setProjectGuid(config.getProjectGuid());
		setProjectName(config.getProjectName());
		setRemoteProjectName(config.getRemoteProjectName());
		setPoolName(config.getPoolName());
		setRemotePoolName(config.getRemotePoolName());
		setBaseDataSetName(config.getBaseDataSetName());
		setRemoteBaseDataSetName(config.getRemoteBaseDataSetName());
		setLastSnapshotName(config.getLastSnapshotName());
		setActiveSourceGuid(config.getActiveSourceGuid());
		setConfigGuid(config.getConfigGuid());
		setPeerGuid(config.getPeerGuid());
		setSourcePermission(config.isSourcePermission());
		setSrmPartner(config.isSrmPartner());
		setSourceRole(config.isSourceRole());
		setSparse(config.isSparse());
		setDisable(config.isDisable());
		setConcurrent(config.getConcurrent());
		setSyncFailed(config.isSyncFailed());
		setSourceRoleConflict(config.isSourceRoleConflict());
		setReplicationVersion(config.getReplicationVersion());
		setPaused(config.isPaused());
		setIgnoreQuota(config.getIgnoreQuota());
		setSchedule(config.getSchedule());
		setScheduleId(config.getScheduleId());
		setCopySubProjectNamePrefix(config.getCopySubProjectNamePrefix());
		setCopysubProjectNameSuffixStart(config.getCopysubProjectNameSuffixStart());
		setCopysubProjectNameSuffixEnd(config.getCopysubProjectNameSuffixEnd());
		setCopysubProjectNameExpansionString(config.getCopysubProjectNameExpansionString());
	}

	public String getScheduleDisplay() {
		return scheduleDisplay;
	}

	public void setScheduleDisplay(String schedule) {
		this.scheduleDisplay = schedule;
	}

	/**
	 * @return the snapshotSchedulesSynced
	 */
	public boolean isSnapshotSchedulesSynced() {
		return snapshotSchedulesSynced;
	}

	/**
	 * @param snapshotSchedulesSynced the snapshotSchedulesSynced to set
	 */
	public void setSnapshotSchedulesSynced(boolean snapshotSchedulesSynced) {
		this.snapshotSchedulesSynced = snapshotSchedulesSynced;
	}

	public String getLastUsedIp() {
		return lastUsedIp;
	}

	public void setLastUsedIp(String lastUsedIp) {
		this.lastUsedIp = lastUsedIp;
	}
	/**
	 * Declared after the methods, but the copy constructor copies it like the other flags.
	 */
	private boolean sourcePermission;
	/**
	 * Not copied by the copy constructor, so a copy starts with false.
	 */
	private boolean snapshotSchedulesSynced;

}
