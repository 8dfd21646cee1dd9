/*
 * Holds one sample of read and write throughput, operation rate and latency, with its timestamp,
 * and serves as the metrics object of monitored entities. clone makes a deep copy through Java
 * serialization. merge adds another sample's readings into this one only when both carry the same
 * timestamp, so samples from one collection time can be summed.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import com.selsario.skywalk.common.spring.Logging;

import java.io.Serializable;

import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VMWareMetricsBase implements Serializable, Cloneable {
	@Logging
	private Logger logger = LoggerFactory.getLogger(VMWareMetricsBase.class);
	private static final long serialVersionUID = 123210L;
	protected double readMBps = 0.0;
	protected double writeMBps = 0.0;
	protected double readOps = 0.0;
	protected double writeOps = 0.0;
	protected double readLatency = 0.0;
	protected double writeLatency = 0.0;
	protected long timeInMillis = 0;
	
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

	@Override
	public VMWareMetricsBase clone() {
		// Copies by serializing and deserializing rather than copying fields, so every field must
		// stay serializable or the clone fails.
		return (VMWareMetricsBase) (SerializationUtils.clone(this));
	}
	public VMWareMetricsBase merge(VMWareMetricsBase metrics) {
		// Samples with different timestamps leave this one unchanged. For example, two samples at
		// 1000 ms with read MBps of 2.0 and 3.0 leave 5.0 here. Latencies are summed the same way,
		// not averaged, and the argument is never modified.
		if (this.timeInMillis == metrics.timeInMillis) {
			this.readMBps += metrics.readMBps;
			this.writeMBps += metrics.writeMBps;
			this.readOps += metrics.readOps;
			this.writeOps += metrics.writeOps;
			this.readLatency += metrics.readLatency;
			this.writeLatency += metrics.writeLatency;
		}
		return this;
	}
}
