/*
 * Holds a nested map of per-disk string properties given at construction and returns that same
 * reference unchanged.
 */
package com.selsario.skywalk.notificationSystem.events.disk;

import java.util.Map;

public class DiskFMData {
	
	private Map<String, Map<String, String>> fmDiskInformation;
	
	public DiskFMData(Map<String, Map<String, String>> fmDiskInformation) {
		this.fmDiskInformation = fmDiskInformation;
	}

	public Map<String, Map<String, String>> getFmDiskInformation() {
		return fmDiskInformation;
	}

}
