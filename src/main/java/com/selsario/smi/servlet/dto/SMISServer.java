/*
 * Carries one SMI-S server configuration: default pool, project and volume names plus an enabled
 * flag, each read and written by the JDBC DAO through its own column.
 */
package com.selsario.smi.servlet.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class SMISServer extends BaseDomain{
	private static final long serialVersionUID = 1L;

	public String defaultPoolName;
	private String defaultProjectName;
	private String defaultVolumeName;
	/**
	 * Starts false, so a config built with the no-argument constructor stays disabled until set.
	 */
	private boolean serverEnabled = false;
	public SMISServer() {
		
	}
	

	/**
	 * Argument order puts the enabled flag first, ahead of the pool, project and volume names.
	 */
	public SMISServer(boolean serverEnabled,String defaultPoolName, String defaultProjectName, String defaultVolumeName) {
		this.serverEnabled = serverEnabled;
		this.defaultPoolName = defaultPoolName;
		this.defaultProjectName = defaultProjectName;
		this.defaultVolumeName = defaultVolumeName;
	}

	public boolean isServerEnabled() {
		return serverEnabled;
	}


	public void setServerEnabled(boolean serverEnabled) {
		this.serverEnabled = serverEnabled;
	}


	public String getDefaultPoolName() {
		return defaultPoolName;
	}

	public void setDefaultPoolName(String defaultPoolName) {
		this.defaultPoolName = defaultPoolName;
	}
	
	public String getDefaultProjectName() {
		return defaultProjectName;
	}

	public void setDefaultProjectName(String defaultProjectName) {
		this.defaultProjectName = defaultProjectName;
	}

	public String getDefaultVolumeName() {
		return defaultVolumeName;
	}

	public void setDefaultVolumeName(String defaultVolumeName) {
		this.defaultVolumeName = defaultVolumeName;
	}
}
