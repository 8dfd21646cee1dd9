/*
 * Mutable holder for one disk's I/O figures: its identity (disk, pool, type) plus rates, busy
 * percentages and average service times. It computes nothing itself. Whoever builds it fills each
 * field through the setters, and any number left unset stays 0.
 */
package com.selsario.solaris.lib.kstat;

public class DiskStatData {

	/**
	 * These are values meant for diskType, but setDiskType accepts any string, so nothing limits
	 * it to these four.
	 */
	public static final String DATA = "Data";
	public static final String META = "Meta";
	public static final String CACHE = "Cache";
	public static final String IFLASH = "Iflash";
	
	/**
	 * These three stay null until set; toString never reads them.
	 */
	private String diskName;
	private String poolName; 
	private String diskType;
	private double readsPerSecond;
	private double writesPerSecond;
	private double readKBps;
	private double writeKBps;
	private float percentRun;
	private float percentWait;
	private double avgRunServiceTimeMs;
	private double avgWaitServiceTimeMs;
	
	/**
	 * Getters return stored values without computing anything, and the paired setters accept any
	 * value, including negatives or NaN.
	 */
	public double getAvgRunServiceTimeMs() {
		return avgRunServiceTimeMs;
	}
	public void setAvgRunServiceTimeMs(double avgRunServiceTimeMs) {
		this.avgRunServiceTimeMs = avgRunServiceTimeMs;
	}
	public double getAvgWaitServiceTimeMs() {
		return avgWaitServiceTimeMs;
	}
	public void setAvgWaitServiceTimeMs(double avgWaitServiceTimeMs) {
		this.avgWaitServiceTimeMs = avgWaitServiceTimeMs;
	}
	
	public String getDiskName() {
		return diskName;
	}
	public void setDiskName(String diskName) {
		this.diskName = diskName;
	}
	public String getPoolName() {
		return poolName;
	}
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	public String getDiskType() {
		return diskType;
	}
	public void setDiskType(String diskType) {
		this.diskType = diskType;
	}
	public double getReadsPerSecond() {
		return readsPerSecond;
	}
	public void setReadsPerSecond(double readsPerSecond) {
		this.readsPerSecond = readsPerSecond;
	}
	public double getWritesPerSecond() {
		return writesPerSecond;
	}
	public void setWritesPerSecond(double writesPerSecond) {
		this.writesPerSecond = writesPerSecond;
	}
	public double getReadKBps() {
		return readKBps;
	}
	public void setReadKBps(double readKBps) {
		this.readKBps = readKBps;
	}
	public double getWriteKBps() {
		return writeKBps;
	}
	public void setWriteKBps(double writeKBps) {
		this.writeKBps = writeKBps;
	}
	public float getPercentRun() {
		return percentRun;
	}
	public void setPercentRun(float percentRun) {
		this.percentRun = percentRun;
	}
	public float getPercentWait() {
		return percentWait;
	}
	public void setPercentWait(float percentWait) {
		this.percentWait = percentWait;
	}

	/**
	 * Prints only the numeric figures in a brace block, keyed by short labels (rps, wps, rkps,
	 * wkps, %r, %w, asvc, wsvc). Disk, pool and type names are left out, so callers that need them
	 * must print them separately.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{ rps: ").append(this.getReadsPerSecond())
		.append(", wps: ").append(this.getWritesPerSecond())
		.append(", rkps: ").append(this.getReadKBps())
		.append(", wkps: ").append(this.getWriteKBps())
		.append(", %r: ").append(this.getPercentRun())
		.append(", %w: ").append(this.getPercentWait())
		.append(", asvc: ").append(this.getAvgRunServiceTimeMs())
		.append(", wsvc: ").append(this.getAvgWaitServiceTimeMs()).append(" }");
		return sb.toString();
	}
}
