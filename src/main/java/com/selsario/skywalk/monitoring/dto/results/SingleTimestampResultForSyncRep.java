package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;

import java.io.Serializable;

/**
 * Per-entity sync-replication stats at one timestamp, keeping ordinary writes and rsync writes
 * side by side. Unlike SingleTimestampResult, it has no read fields, no derived totals and no
 * accumulate method.
 */
public class SingleTimestampResultForSyncRep implements Serializable {

  private static final long serialVersionUID = 1L;

  private UserDataAnalyticsEntity entity;

  /**
   * Each metric has a plain write variant and an rsync write variant. Each latency is a
   * per-operation average for its own op count.
   */
  private double writeMBps;
  private double rsyncWriteMBps;
  private double writeOps;
  private double rsyncWriteOps;
  private double writeLatency;
  private double rsyncWriteLatency;

  /**
   * Returns the entity associated with the result.
   *
   * @return UserDataAnalyticsEntity
   */
  public UserDataAnalyticsEntity getEntity() {
    return entity;
  }

  /**
   * Sets the entity associated with the result.
   *
   * @param entity - UserDataAnalyticsEntity
   */
  public void setEntity(UserDataAnalyticsEntity entity) {
    this.entity = entity;
  }

  /**
   * Returns the number of write megabytes per second for the entity.
   *
   * @return double
   */
  public double getWriteMBps() {
    return writeMBps;
  }

  /**
   * Sets the number of write megabytes per second for the entity.
   *
   * @param writeMBps - double
   */
  public void setWriteMBps(double writeMBps) {
    this.writeMBps = writeMBps;
  }

  /**
   * Returns the number of rsync megabytes per second for the entity.
   *
   * @return double
   */
  public double getRsyncWriteMBps() {
    return rsyncWriteMBps;
  }

  /**
   * Sets the number of rsync megabytes per second for the entity.
   *
   * @param rsyncWriteMBps - double
   */
  public void setRsyncWriteMBps(double rsyncWriteMBps) {
    this.rsyncWriteMBps = rsyncWriteMBps;
  }

  /**
   * Returns the number of write operations per second for the entity.
   *
   * @return double
   */
  public double getWriteOps() {
    return writeOps;
  }

  /**
   * Sets the number of write operations per second for the entity.
   *
   * @param writeOps - double
   */
  public void setWriteOps(double writeOps) {
    this.writeOps = writeOps;
  }

  /**
   * Returns the number of rsync operations per second for the entity.
   *
   * @return double
   */
  public double getRsyncWriteOps() {
    return rsyncWriteOps;
  }

  /**
   * Sets the number of rsync operations per second for the entity.
   *
   * @param rsyncWriteOps - double
   */
  public void setRsyncWriteOps(double rsyncWriteOps) {
    this.rsyncWriteOps = rsyncWriteOps;
  }

  /**
   * Returns the average time per write operation for the entity.
   *
   * @return double
   */
  public double getWriteLatency() {
    return writeLatency;
  }

  /**
   * Sets the average time per write operation for the entity.
   *
   * @param writeLatency - double
   */
  public void setWriteLatency(double writeLatency) {
    this.writeLatency = writeLatency;
  }

  /**
   * Returns the average time per rsync operation for the entity.
   *
   * @return double
   */
  public double getRsyncWriteLatency() {
    return rsyncWriteLatency;
  }

  /**
   * Sets the average time per rsync operation for the entity.
   *
   * @param rsyncWriteLatency - double
   */
  public void setRsyncWriteLatency(double rsyncWriteLatency) {
    this.rsyncWriteLatency = rsyncWriteLatency;
  }

  /**
   * Rounds all six stats in place via DataCollector.roundDecimal. No field here is derived from
   * another, so nothing needs recomputing before or after rounding.
   */
  public void roundDecimals() {
    this.writeMBps = DataCollector.roundDecimal(this.writeMBps);
    this.rsyncWriteMBps = DataCollector.roundDecimal(this.rsyncWriteMBps);
    this.writeOps = DataCollector.roundDecimal(this.writeOps);
    this.rsyncWriteOps = DataCollector.roundDecimal(this.rsyncWriteOps);
    this.writeLatency = DataCollector.roundDecimal(this.writeLatency);
    this.rsyncWriteLatency = DataCollector.roundDecimal(this.rsyncWriteLatency);
  }

  @Override
  public String toString() {
    return "SingleTimestampResultForSyncRep{" +
        "entity=" + entity +
        ", writeMBps=" + writeMBps +
        ", rsyncWriteMBps=" + rsyncWriteMBps +
        ", writeOps=" + writeOps +
        ", rsyncWriteOps=" + rsyncWriteOps +
        ", writeLatency=" + writeLatency +
        ", rsyncWriteLatency=" + rsyncWriteLatency +
        '}';
  }
}
