/*
 * Groups the outcome of enabling authorization across disks into four string lists: failed, not
 * supported, newly enabled and already enabled. Callers fill each list through its setter and read
 * it back through its getter.
 */
package com.selsario.solaris.lib.disk.encryption;

import java.util.ArrayList;

public class DiskAuthorizationEnableStatus {
	/**
	 * Each list stays null until its setter runs, so a getter can return null. Setters keep the
	 * caller's list reference and getters hand out that same reference, so changes made through
	 * either side are visible to the other.
	 */
	ArrayList<String> failedDisksList;
	ArrayList<String> nonSupportedDisksList;
	ArrayList<String> newlyEnabledDisksList;
	ArrayList<String> alreadyEnabledDisksList;
	
	public ArrayList<String> getNewlyEnabledDisksList() {
		return newlyEnabledDisksList;
	}
	public void setNewlyEnabledDisksList(ArrayList<String> newlyEnabledDisksList) {
		this.newlyEnabledDisksList = newlyEnabledDisksList;
	}
	public ArrayList<String> getAlreadyEnabledDisksList() {
		return alreadyEnabledDisksList;
	}
	public void setAlreadyEnabledDisksList(ArrayList<String> alreadyEnabledDisksList) {
		this.alreadyEnabledDisksList = alreadyEnabledDisksList;
	}
	public ArrayList<String> getFailedDisksList() {
		return failedDisksList;
	}
	public void setFailedDisksList(ArrayList<String> failedDisksList) {
		this.failedDisksList = failedDisksList;
	}
	public ArrayList<String> getNonSupportedDisksList() {
		return nonSupportedDisksList;
	}
	public void setNonSupportedDisksList(ArrayList<String> nonSupportedDisksList) {
		this.nonSupportedDisksList = nonSupportedDisksList;
	}
}
