/*
 * Copies a NetworkACL's IP, access mode, share type and NFS root-access flag into a detached
 * object via copyContents, with plain accessors for each.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.project.dto.NetworkACL;

public class IC_NetworkACL implements IntellicareDataObject<NetworkACL> {

	private String ip;
	private String accessMode;
	private String shareType;
	private boolean rootAccessForNFS;

	public boolean isRootAccessForNFS() {
		return rootAccessForNFS;
	}



	public void setRootAccessForNFS(boolean rootAccessForNFS) {
		this.rootAccessForNFS = rootAccessForNFS;
	}



	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(String accessMode) {
		this.accessMode = accessMode;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	/**
	 * Reads the address through getIP on the source, although the field and its accessors here use
	 * the spelling ip; each field is overwritten even when the source value is null.
	 */
	@Override
	public void copyContents(NetworkACL networkACL) {
		this.ip=networkACL.getIP();
		this.accessMode=networkACL.getAccessMode();
		this.shareType=networkACL.getShareType();
		this.rootAccessForNFS=networkACL.isRootAccessForNFS();
	}

}
