/*
 * Mutable holder for three capacity figures (usable log, meta and cache capacity), kept as doubles
 * with plain getters and setters and no validation; each stays 0.0 until it is set.
 */
package com.selsario.skywalk.project.service;

public class IflashCapacitySplitUp {
	
	private double usableLogCapacity;
	private double usableMetaCapacity;
	private double usableCacheCapacity;
	
	
	public double getUsableLogCapacity() {
		return usableLogCapacity;
	}
	public void setUsableLogCapacity(double usableLogCapacity) {
		this.usableLogCapacity = usableLogCapacity;
	}
	public double getUsableMetaCapacity() {
		return usableMetaCapacity;
	}
	public void setUsableMetaCapacity(double usableMetaCapacity) {
		this.usableMetaCapacity = usableMetaCapacity;
	}
	public double getUsableCacheCapacity() {
		return usableCacheCapacity;
	}
	public void setUsableCacheCapacity(double usableCacheCapacity) {
		this.usableCacheCapacity = usableCacheCapacity;
	}

}
