/*
 * Records where a replication source lives on the remote side, as host, host name, pool, project
 * and base dataset, next to the local pool and project and two guid strings. It is plain data:
 * every field is a string that stays null until its setter runs, and nothing is validated, derived
 * or compared.
 */
package com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.io.Serializable;

public class ReplicationActiveSource extends BaseDomain implements Serializable {

	/**
	 * Java serialization rejects a stream whose serialVersionUID differs, so keep it fixed across
	 * compatible field changes.
	 */
	private static final long serialVersionUID = 7483736793273559855L;
	/**
	 * The host and host name are separate fields set independently; nothing keeps them consistent.
	 */
	private String remoteHost;
	private String remoteHostName;
	private String remotePoolName;
	private String remoteProjectName;
	private String remoteBaseDataSetName;
	private String poolName;
	private String projectName;
	/**
	 * Both guids are plain strings with no format check.
	 */
	private String activeSourceGuid;
	private String configGuid;

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getRemoteHostName() {
		return remoteHostName;
	}

	public void setRemoteHostName(String remoteHostName) {
		this.remoteHostName = remoteHostName;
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

	public String getActiveSourceGuid() {
		return activeSourceGuid;
	}

	public void setActiveSourceGuid(String activeSourceGuid) {
		this.activeSourceGuid = activeSourceGuid;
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

	public String getConfigGuid() {
		return configGuid;
	}

	public void setConfigGuid(String configGuid) {
		this.configGuid = configGuid;
	}

}
