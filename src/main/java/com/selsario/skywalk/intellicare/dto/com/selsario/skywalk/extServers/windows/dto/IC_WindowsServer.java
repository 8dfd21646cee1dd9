/*
 * Copies the fields of a WindowsServer into a flat object through copyContents, the
 * IntellicareDataObject hook. The class has no setters, so every field keeps its Java default
 * (null, 0 or false) until copyContents runs.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.extServers.windows.dto;

import com.selsario.skywalk.extServers.windows.dto.WindowsServer;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;

/**
 * Flat copy of a WindowsServer filled by copyContents. The password is not copied.
 */
public class IC_WindowsServer implements IntellicareDataObject<WindowsServer> {

	private Long id;
	private String hostname;
	private int port;
	private String username;
	private int serverType;
	private int applicationType;
	private int backupType;
	private boolean enable;
	private String description;

	public Long getId() {
		return id;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public int getServerType() {
		return serverType;
	}

	public int getApplicationType() {
		return applicationType;
	}

	public int getBackupType() {
		return backupType;
	}

	public boolean isEnable() {
		return enable;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public void copyContents(WindowsServer obj) {
		this.id = obj.getId();
		this.hostname = obj.getHostname();
		this.port = obj.getPort();
		this.username = obj.getUsername();
		this.serverType = obj.getServerType();
		this.applicationType = obj.getApplicationType();
		this.backupType = obj.getBackupType();
		this.enable = obj.isEnable();
		this.description = obj.getDescription();
	}
}
