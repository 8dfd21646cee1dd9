/*
 * Holds one datastore's read and write throughput, operation rate and latency, plus the timestamp
 * in milliseconds they belong to. The six readings start at 0.0 and the timestamp at 0. Values
 * pass through plain getters and setters with no checks or arithmetic.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import java.io.Serializable;

public class VMWareDSMetrics implements Serializable {
	private static final long serialVersionUID = 1L;

	private double readMBps = 0.0;
	private double writeMBps = 0.0;
	private double readOps = 0.0;
	private double writeOps = 0.0;
	private double readLatency = 0.0;
	private double writeLatency = 0.0;
	/**
	 * A timestamp of 0 means none has been set, and nothing here checks for that before the
	 * readings are used.
	 */
	private long timeInMillis = 0;

	public long getTimeInMillis() {
		return timeInMillis;
	}

	public void setTimeInMillis(long timeInMillis) {
		this.timeInMillis = timeInMillis;
	}

	public double getReadMBps() {
		return readMBps;
	}

	public void setReadMBps(double readMBps) {
		this.readMBps = readMBps;
	}

	public double getWriteMBps() {
		return writeMBps;
	}

	public void setWriteMBps(double writeMBps) {
		this.writeMBps = writeMBps;
	}

	public double getReadOps() {
		return readOps;
	}

	public void setReadOps(double readOps) {
		this.readOps = readOps;
	}

	public double getWriteOps() {
		return writeOps;
	}

	public void setWriteOps(double writeOps) {
		this.writeOps = writeOps;
	}

	public double getReadLatency() {
		return readLatency;
	}

	public void setReadLatency(double readLatency) {
		this.readLatency = readLatency;
	}

	public double getWriteLatency() {
		return writeLatency;
	}

	public void setWriteLatency(double writeLatency) {
		this.writeLatency = writeLatency;
	}
}
