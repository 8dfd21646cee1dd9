/*
 * Holds three disk-encryption flags and prints them as three readable lines. The flags are either
 * set one at a time through the no-argument constructor and setters, or copied together from a
 * DiskAuthorizationStatus.
 */
package com.selsario.skywalk.maintenance.dto;

import com.selsario.solaris.lib.disk.encryption.DiskAuthorizationStatus;

public class DiskEncryptionStatus {
	private boolean authorizationEnabled;
	private boolean authorizationSupported;
	private boolean diskLocked;

	public DiskEncryptionStatus() {

	}

	/**
	 * Reads each flag once as a primitive boolean, so later changes to the source object do not
	 * show up here. A null argument throws NullPointerException.
	 */
	public DiskEncryptionStatus(DiskAuthorizationStatus diskAuthorizationStatus) {
		authorizationEnabled = diskAuthorizationStatus.isAuthorizationEnabled();
		authorizationSupported = diskAuthorizationStatus.isAuthorizationSupported();
		diskLocked = diskAuthorizationStatus.isDiskLocked();
	}

	/**********************************
	 * public getters
	 **********************************/
	public boolean isAuthorizationEnabled() {
		return authorizationEnabled;
	}

	public boolean isAuthorizationSupported() {
		return authorizationSupported;
	}

	public boolean isDiskLocked() {
		return diskLocked;
	}

	/**********************************
	 * public setters
	 **********************************/
	public void setAuthorizationEnabled(boolean authorizationEnabled) {
		this.authorizationEnabled = authorizationEnabled;
	}

	public void setAuthorizationSupported(boolean authorizationSupported) {
		this.authorizationSupported = authorizationSupported;
	}

	public void setDiskLocked(boolean diskLocked) {
		this.diskLocked = diskLocked;
	}

	/**********************************
	 * Other override methods
	 **********************************/
	@Override
	public String toString() {
		// Each flag maps to one of two fixed phrases. For example, enabled, unsupported and locked
		// gives "Authorization is Enabled", "Authorization is not Supported" and "Disk is locked",
		// joined by newline characters.
		String authorizationStatus = authorizationEnabled ? "Authorization is Enabled"
				: "Authorization is Disabled";
		String authorizationSupportedStatus = authorizationSupported ? "Authorization is Supported"
				: "Authorization is not Supported";
		String diskLockedStatus = diskLocked ? "Disk is locked" : "Disk is unlocked";
		return authorizationStatus + "\n" + authorizationSupportedStatus + "\n" + diskLockedStatus;
	}

}
