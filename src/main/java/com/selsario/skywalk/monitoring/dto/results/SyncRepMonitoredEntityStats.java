/*
 * Accumulates write and rsync-write throughput, IOPS and latency for one monitored entity across
 * several samples. Throughput is summed, while each latency is kept as an average weighted by its
 * IOPS. Use the constructor, which zeroes every field, then call add once per sample and read the
 * running values through the getters.
 */
package com.selsario.skywalk.monitoring.dto.results;

import java.io.Serializable;

/**
 * A class to hold stats for SyncRep monitoring
 */
public class SyncRepMonitoredEntityStats implements Serializable {
  private static final long serialVersionUID = 1L;

  private Double writeMBytesPS;
  private Double rsyncWriteMBytesPS;
  private Double writeIOPS;
  private Double rsyncWriteIOPS;
  private Double writeLatency;
  private Double rsyncWriteLatency;

  /**
   * The zeros are needed because add unboxes these Double fields with += and *, which would throw
   * on null.
   */
  public SyncRepMonitoredEntityStats() {
    this.writeMBytesPS = 0.0;
    this.rsyncWriteMBytesPS = 0.0;
    this.writeIOPS = 0.0;
    this.rsyncWriteIOPS = 0.0;
    this.writeLatency = 0.0;
    this.rsyncWriteLatency = 0.0;
  }

  /**
   * A null writeMBytesPS drops the whole sample, including its rsync values, and nothing is
   * changed.
   */
  public void add(Double writeMBytesPS, Double rsyncWriteMBytesPS, Double writeIOPS, Double rsyncWriteIOPS,  Double writeLatency, Double rsyncWriteLatency) {

    if (writeMBytesPS == null) {
      return;
    }

    this.writeMBytesPS += writeMBytesPS;
    this.rsyncWriteMBytesPS += rsyncWriteMBytesPS;

    // Averages the latency weighted by IOPS, reading the old IOPS before raising it: 100 IOPS at
    // latency 2 plus 50 IOPS at latency 5 gives (200 + 250) / 150 = 3, and IOPS becomes 150.
    if (this.writeIOPS > 0) {
      this.writeLatency = (this.writeLatency * this.writeIOPS + writeLatency * writeIOPS) / (this.writeIOPS + writeIOPS);
      this.writeIOPS += writeIOPS;
    } else {
      // With no prior write IOPS, the sample replaces the values outright, so the average never
      // divides by a zero total.
      this.writeIOPS = writeIOPS;
      this.writeLatency = writeLatency;
    }

    // Rsync writes follow the same weighted-average rule, kept apart from the plain write figures.
    if (this.rsyncWriteIOPS > 0) {
      this.rsyncWriteLatency = (this.rsyncWriteLatency * this.rsyncWriteIOPS + rsyncWriteLatency * rsyncWriteIOPS) / (this.rsyncWriteIOPS + rsyncWriteIOPS);
      this.rsyncWriteIOPS += rsyncWriteIOPS;
    } else {
      this.rsyncWriteIOPS = rsyncWriteIOPS;
      this.rsyncWriteLatency = rsyncWriteLatency;
    }
  }

  public Double getWriteMBytesPS() {
    return writeMBytesPS;
  }

  public void setWriteMBytesPS(Double writeMBytesPS) {
    this.writeMBytesPS = writeMBytesPS;
  }

  public Double getRsyncWriteMBytesPS() {
    return rsyncWriteMBytesPS;
  }

  public void setRsyncWriteMBytesPS(Double rsyncWriteMBytesPS) {
    this.rsyncWriteMBytesPS = rsyncWriteMBytesPS;
  }

  public Double getWriteIOPS() {
    return writeIOPS;
  }

  public void setWriteIOPS(Double writeIOPS) {
    this.writeIOPS = writeIOPS;
  }

  public Double getRsyncWriteIOPS() {
    return rsyncWriteIOPS;
  }

  public void setRsyncWriteIOPS(Double rsyncWriteIOPS) {
    this.rsyncWriteIOPS = rsyncWriteIOPS;
  }

  public Double getWriteLatency() {
    return writeLatency;
  }

  public void setWriteLatency(Double writeLatency) {
    this.writeLatency = writeLatency;
  }

  public Double getRsyncWriteLatency() {
    return rsyncWriteLatency;
  }

  public void setRsyncWriteLatency(Double rsyncWriteLatency) {
    this.rsyncWriteLatency = rsyncWriteLatency;
  }

  @Override
  public String toString() {
    return "SyncRepMonitoredEntityStats{" +
        "writeMBytesPS=" + writeMBytesPS +
        ", rsyncWriteMBytesPS=" + rsyncWriteMBytesPS +
        ", writeIOPS=" + writeIOPS +
        ", rsyncWriteIOPS=" + rsyncWriteIOPS +
        ", writeLatency=" + writeLatency +
        ", rsyncWriteLatency=" + rsyncWriteLatency +
        '}';
  }
}
