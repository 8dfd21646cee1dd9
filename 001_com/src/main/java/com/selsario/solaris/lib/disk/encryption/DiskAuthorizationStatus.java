/*
 * Holds three disk authorization flags, set once in the constructor and read through the getters;
 * no method changes them afterwards. toString turns each flag into its own line of text.
 */
package com.selsario.solaris.lib.disk.encryption;

public class DiskAuthorizationStatus {
	private boolean authorizationEnabled;
	private boolean authorizationSupported;
	private boolean diskLocked;

	public DiskAuthorizationStatus(boolean authorizationEnabled,
			boolean authorizationSupported, boolean diskLocked) {
		this.authorizationEnabled = authorizationEnabled;
		this.authorizationSupported = authorizationSupported;
		this.diskLocked = diskLocked;
	}

	public boolean isAuthorizationEnabled() { 
		return authorizationEnabled;
	}

	public boolean isAuthorizationSupported() {
		return authorizationSupported;
	}

	public boolean isDiskLocked() {
		return diskLocked;
	}
	
	@Override
	public String toString() {
		String authorizationStatus = authorizationEnabled?"Authorization is Enabled":"Authorization is Disabled";
		String authorizationSupportedStatus = authorizationSupported?"Authorization is Supported":"Authorization is not Supported";
		String diskLockedStatus = diskLocked?"Disk is locked":"Disk is unlocked";
		// Joins the three phrases with newlines and adds none at the end. For example,
		// enabled=true, supported=false, locked=false gives "Authorization is Enabled",
		// "Authorization is not Supported" and "Disk is unlocked" on three lines.
		return authorizationStatus+"\n"+authorizationSupportedStatus+"\n"+diskLockedStatus;

	}
}
