/*
 * Declares a check for whether a named pool is locked, and a disk cache refresh that can force a
 * rescan.
 */
package com.selsario.skywalk.maintenance.service;

public interface IDiskService {
	public boolean isPoolLocked(String poolName);
	
	public void refreshDiskCache(boolean forceRescan);
}
