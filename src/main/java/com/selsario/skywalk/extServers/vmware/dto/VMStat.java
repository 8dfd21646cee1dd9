/*
 * Holds one named VM's I/O figures on a given server: read and write operation counts, MB per
 * second and latency. Each figure is a double reached through a plain getter and setter. No units
 * are fixed beyond the names, and nothing is calculated, so values stay exactly as a caller sets
 * them.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import java.io.Serializable;

public class VMStat implements Serializable{
	private static final long serialVersionUID = 1L;
	private String name;
	private String esxServer;
	/**
	 * Unset figures stay at 0.0, so a zero can mean no activity or a value that was never set.
	 */
	private double readOps;
	private double writeOps;
	private double readMBps;
	private double writeMBps;
	private double readLatency;
	private double writeLatency;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public String getEsxServer() {
		return esxServer;
	}
	public void setEsxServer(String esxServer) {
		this.esxServer = esxServer;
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
