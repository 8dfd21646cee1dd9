package com.selsario.skywalk.monitoring.dto.results;

import com.selsario.skywalk.monitoring.collectors.DataCollector;
import com.selsario.skywalk.monitoring.dto.query.UserDataAnalyticsEntity;

import java.io.Serializable;

/**
 * Per-entity I/O stats at one timestamp. The read and write figures are primary. The total fields
 * and averageLatency are derived, and they are only current after computeAverages runs.
 */
public class SingleTimestampResult implements Serializable {

  private UserDataAnalyticsEntity entity;

  private double writeMBps;
  private double readMBps;
  private double writeOps;
  private double readOps;
  private double writeLatency;
  private double readLatency;

  private double totalMBps;
  private double totalOps;
  private double averageLatency;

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
   * Returns the number of read megabytes per second for the entity.
   *
   * @return double
   */
  public double getReadMBps() {
    return readMBps;
  }

  /**
   * Sets the number of read megabytes per second for the entity.
   *
   * @param readMBps - double
   */
  public void setReadMBps(double readMBps) {
    this.readMBps = readMBps;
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
   * Returns the number of read operations per second for the entity.
   *
   * @return double
   */
  public double getReadOps() {
    return readOps;
  }

  /**
   * Sets the number of read operations per second for the entity.
   *
   * @param readOps - double
   */
  public void setReadOps(double readOps) {
    this.readOps = readOps;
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
   * Returns the average time per read operation for the entity.
   *
   * @return double
   */
  public double getReadLatency() {
    return readLatency;
  }

  /**
   * Sets the average time per read operation for the entity.
   *
   * @param readLatency - double
   */
  public void setReadLatency(double readLatency) {
    this.readLatency = readLatency;
  }

  /**
   * Returns the total number of megabytes per second for the entity.
   *
   * @return double
   */
  public double getTotalMBps() {
    return totalMBps;
  }

  /**
   * Sets the total number of megabytes per second for the entity.
   *
   * @param totalMBps - double
   */
  public void setTotalMBps(double totalMBps) {
    this.totalMBps = totalMBps;
  }

  /**
   * Returns the total number of operations per second for the entity.
   *
   * @return double
   */
  public double getTotalOps() {
    return totalOps;
  }

  /**
   * Sets the total number of operations per second for the entity.
   *
   * @param totalOps - double
   */
  public void setTotalOps(double totalOps) {
    this.totalOps = totalOps;
  }

  /**
   * Returns the average amount of time per operation for the entity.
   *
   * @return double
   */
  public double getAverageLatency() {
    return averageLatency;
  }

  /**
   * Sets the average amount of time per operation for the entity.
   *
   * @param averageLatency - double
   */
  public void setAverageLatency(double averageLatency) {
    this.averageLatency = averageLatency;
  }

  /**
   * Recomputes the derived fields from the read and write figures. Average latency is weighted by
   * op count: 10 read ops at 2.0 and 30 write ops at 4.0 give (20 + 120) / 40 = 3.5. With no ops
   * the average is set to 0, so there is no division by zero.
   */
  public void computeAverages() {
    this.totalMBps = this.readMBps + this.writeMBps;

    this.totalOps = this.readOps + this.writeOps;

    if (this.totalOps > 0.0d) {
      this.averageLatency = (this.readLatency * this.readOps + this.writeLatency * this.writeOps) / this.totalOps;
    } else {
      this.averageLatency = 0.0d;
    }
  }

  /**
   * Updates the entity object with new stats values.
   *
   * @param writeMBps    - double number of write megabytes per second for the entity
   * @param readMBps     - double number of read megabytes per second for the entity
   * @param writeOps     - double number of write operations per second for the entity
   * @param readOps      - double number of read operations per second for the entity
   * @param writeLatency - double average time per write operation for the entity
   * @param readLatency  - double average time per read operation for the entity
   */
  public void accumulate(double writeMBps, double readMBps, double writeOps, double readOps, double writeLatency, double readLatency) {
    // This method does not touch the totals or averageLatency, so call computeAverages afterwards.
    // Throughput simply adds, but latency needs a weighted merge.
    this.writeMBps += writeMBps;
    this.readMBps += readMBps;

    // Latency is an ops-weighted mean: 100 ops at 2.0 plus 300 at 4.0 give (200 + 1200) / 400 =
    // 3.5. The latency must be updated before the op count because it reads the old count.
    if (this.readOps > 0) {
      this.readLatency = (this.readLatency * this.readOps + readLatency * readOps) / (this.readOps + readOps);
      this.readOps += readOps;
    } else {
      // With no prior ops the stored latency carries no weight, so the incoming sample replaces it
      // outright.
      this.readOps = readOps;
      this.readLatency = readLatency;
    }

    // Writes use the same weighted merge as reads, again updating latency before the count.
    if (this.writeOps > 0) {
      this.writeLatency = (this.writeLatency * this.writeOps + writeLatency * writeOps) / (this.writeOps + writeOps);
      this.writeOps += writeOps;
    } else {
      this.writeOps = writeOps;
      this.writeLatency = writeLatency;
    }
  }

  /**
   * Rounds every field, including the derived ones, via DataCollector.roundDecimal. If
   * computeAverages runs after this, it derives the totals from rounded parts and leaves them
   * unrounded.
   */
  public void roundDecimals() {
    this.writeMBps = DataCollector.roundDecimal(this.writeMBps);
    this.readMBps = DataCollector.roundDecimal(this.readMBps);
    this.writeOps = DataCollector.roundDecimal(this.writeOps);
    this.readOps = DataCollector.roundDecimal(this.readOps);
    this.writeLatency = DataCollector.roundDecimal(this.writeLatency);
    this.readLatency = DataCollector.roundDecimal(this.readLatency);
    this.totalMBps = DataCollector.roundDecimal(this.totalMBps);
    this.totalOps = DataCollector.roundDecimal(this.totalOps);
    this.averageLatency = DataCollector.roundDecimal(this.averageLatency);
  }

  @Override
  public String toString() {
    return "SingleTimestampResult{" +
        "entity=" + entity +
        ", writeMBps=" + writeMBps +
        ", readMBps=" + readMBps +
        ", writeOps=" + writeOps +
        ", readOps=" + readOps +
        ", writeLatency=" + writeLatency +
        ", readLatency=" + readLatency +
        ", totalMBps=" + totalMBps +
        ", totalOps=" + totalOps +
        ", averageLatency=" + averageLatency +
        '}';
  }
}
