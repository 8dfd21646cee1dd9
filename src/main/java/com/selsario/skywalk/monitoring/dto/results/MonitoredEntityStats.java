/*
 * Holds scalar disk stats for one monitored entity and merges further sources into them. All six
 * figures start at zero, so the first add takes the incoming IOPS and latency as they are. Later
 * adds sum throughput and IOPS and combine latency as an IOPS-weighted average. The protocol type
 * travels with the object but is marked JsonIgnore, so Jackson leaves it out of JSON.
 */
package com.selsario.skywalk.monitoring.dto.results;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.monitoring.dto.query.enums.ProtocolType;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MonitoredEntityStats implements Serializable {
    private Double readMBytesPS;
    private Double writeMBytesPS;
    private Double readIOPS;
    private Double writeIOPS;
    private Double readLatency;
    private Double writeLatency;
    @JsonIgnore
    private ProtocolType protocolType;

    // Zero starting values let add use += and the > 0 test without null checks on the first call.
    public MonitoredEntityStats() {
        readMBytesPS = 0.0D;
        writeMBytesPS = 0.0D;
        readIOPS = 0.0D;
        writeIOPS = 0.0D;
        readLatency = 0.0D;
        writeLatency = 0.0D;
    }

    // A null readMBytesPS skips the whole source. The other five arguments are unboxed in
    // arithmetic, so a null among them throws NullPointerException.
    public void add(Double readMBytesPS, Double writeMBytesPS,
                    Double readIOPS, Double writeIOPS,
                    Double readLatency, Double writeLatency) {

        if (readMBytesPS == null) {
            return;
        }

        this.readMBytesPS += readMBytesPS;
        this.writeMBytesPS += writeMBytesPS;
        // Example: stored 20 IOPS at latency 5 plus incoming 60 at latency 1 gives (100 + 60) / 80
        // = 2 and 80 IOPS. With stored IOPS at zero, the incoming pair replaces it.
        if (this.readIOPS > 0) {
            this.readLatency = (this.readIOPS * this.readLatency + readIOPS * readLatency) / (this.readIOPS + readIOPS);
            this.readIOPS += readIOPS;

        } else {
            this.readIOPS = readIOPS;
            this.readLatency = readLatency;
        }

        if (this.writeIOPS > 0) {
            this.writeLatency = (this.writeIOPS * this.writeLatency + writeIOPS * writeLatency) / (this.writeIOPS + writeIOPS);
            this.writeIOPS += writeIOPS;
        } else {
            this.writeIOPS = writeIOPS;
            this.writeLatency = writeLatency;
        }
    }

    public Double getReadMBytesPS() {
        return readMBytesPS;
    }

    public void setReadMBytesPS(Double readMBytesPS) {
        this.readMBytesPS = readMBytesPS;
    }

    public Double getWriteMBytesPS() {
        return writeMBytesPS;
    }

    public void setWriteMBytesPS(Double writeMBytesPS) {
        this.writeMBytesPS = writeMBytesPS;
    }

    public Double getReadIOPS() {
        return readIOPS;
    }

    public void setReadIOPS(Double readIOPS) {
        this.readIOPS = readIOPS;
    }

    public Double getWriteIOPS() {
        return writeIOPS;
    }

    public void setWriteIOPS(Double writeIOPS) {
        this.writeIOPS = writeIOPS;
    }

    public Double getReadLatency() {
        return readLatency;
    }

    public void setReadLatency(Double readLatency) {
        this.readLatency = readLatency;
    }

    public Double getWriteLatency() {
        return writeLatency;
    }

    public void setWriteLatency(Double writeLatency) {
        this.writeLatency = writeLatency;
    }

    @JsonIgnore
    public ProtocolType getProtocolType() {
        return protocolType;
    }

    @JsonIgnore
    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    @Override
    public String toString() {
        return "MonitoredEntityStats{" +
                "readMBytesPS=" + readMBytesPS +
                ", writeMBytesPS=" + writeMBytesPS +
                ", readIOPS=" + readIOPS +
                ", writeIOPS=" + writeIOPS +
                ", readLatency=" + readLatency +
                ", writeLatency=" + writeLatency +
                ", protocolType=" + protocolType +
                '}';
    }
}
