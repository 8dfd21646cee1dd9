/*
 * Describes one ESXi host: server name, parent id, cluster, version and build, plugin and
 * acceptance details, queue-depth and NFS tuning values, flags and login credentials. Most members
 * are plain getters and setters. getUnmapCmd is the only method with logic, and it picks a command
 * label from the version string.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import com.selsario.skywalk.common.exception.ZebiException;

import java.io.Serializable;

public class VMWareHost implements Serializable {

	private static final long serialVersionUID = 1L;
	private long parentId;
	private String esxServerName;
	private String vaaiPluginVersion;
	private String vibAcceptanceLevel;
	private String version;
	private String buildNumber;
	/**
	 * Transient, so it is not serialized; getUnmapCmd refills it from version when version is set.
	 */
	private transient String unmapCmd;
	/**
	 * The Long fields here are boxed, so null can stand for an unknown value. Unboxing one of them
	 * while it is null throws NullPointerException.
	 */
	private Long nfsMaxQueueDepth;
	private Long fcMaxQueueDepth;
	private boolean isSatpRulesAdded;
	private String username;
	private String password;
	private boolean isVaaiUpgradable;
	
	private Long nfsHeartbeatFrequency;
	private Long nfsDeleteRPCTimeout;
	private String clusterName;

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getEsxServerName() {
		return esxServerName;
	}

	public void setEsxServerName(String esxServerName) {
		this.esxServerName = esxServerName;
	}

	public String getVaaiPluginVersion() {
		return vaaiPluginVersion;
	}

	public void setVaaiPluginVersion(String vaaiPluginVersion) {
		this.vaaiPluginVersion = vaaiPluginVersion;
	}

	public String getVibAcceptanceLevel() {
		return vibAcceptanceLevel;
	}

	public void setVibAcceptanceLevel(String vibAcceptanceLevel) {
		this.vibAcceptanceLevel = vibAcceptanceLevel;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public boolean getIsSatpRulesAdded() {
		return isSatpRulesAdded;
	}

	public void setIsSatpRulesAdded(boolean isSatpRulesAdded) {
		this.isSatpRulesAdded = isSatpRulesAdded;
	}

	public boolean getIsVaaiUpgradable() {
		return isVaaiUpgradable;
	}

	public void setIsVaaiUpgradable(boolean isVaaiUpgradable) {
		this.isVaaiUpgradable = isVaaiUpgradable;
	}

	public Long getNfsMaxQueueDepth() {
		return nfsMaxQueueDepth;
	}

	public void setNfsMaxQueueDepth(Long nfsMaxQueueDepth) {
		this.nfsMaxQueueDepth = nfsMaxQueueDepth;
	}

	public Long getFcMaxQueueDepth() {
		return fcMaxQueueDepth;
	}

	public void setFcMaxQueueDepth(Long fcMaxQueueDepth) {
		this.fcMaxQueueDepth = fcMaxQueueDepth;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Long getNfsHeartbeatFrequency() {
		return nfsHeartbeatFrequency;
	}

	public void setNfsHeartbeatFrequency(Long nfsHeartbeatFrequency) {
		this.nfsHeartbeatFrequency = nfsHeartbeatFrequency;
	}

	public Long getNfsDeleteRPCTimeout() {
		return nfsDeleteRPCTimeout;
	}

	public void setNfsDeleteRPCTimeout(Long nfsDeleteRPCTimeout) {
		this.nfsDeleteRPCTimeout = nfsDeleteRPCTimeout;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getUnmapCmd() {
		// With a null version nothing is computed, and the cached value is returned. That value is
		// null on a fresh or deserialized object.
		if(version !=null ) {
			// Versions are compared as strings, character by character, not numerically. For
			// example, "5.1.0" gives "unmap-5.0", "6.7.0" gives "unmap-5.5", and "4.1.0" reaches
			// the throw.
			if (version.compareTo("5.0.0")>= 0 && version.compareTo("5.5.0")< 0) {
				unmapCmd = "unmap-5.0";
			} else if (version.compareTo("5.5.0") >= 0) {
				unmapCmd = "unmap-5.5";
			}else {
				// No throws clause is declared, so ZebiException is unchecked here and propagates
				// to whatever calls the getter.
				throw new ZebiException("Unmap is not supported on ESXi version older than 5.0.0.");
			}
		}
		return unmapCmd;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}
}
