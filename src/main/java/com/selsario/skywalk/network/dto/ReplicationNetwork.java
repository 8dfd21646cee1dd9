package com.selsario.skywalk.network.dto;

import java.io.Serializable;

/**
 * An address of a replication target and what kind of address it is. Sent from the target to the
 * source over JMX.
 */
public class ReplicationNetwork implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * SERVICE: a floating (HA service) IP of the pool; LOCAL: the controller's own address;
     * ARRAY_MANAGEMENT: the management address, not used for replication data.
     */
    public enum IpType {
        SERVICE, LOCAL, ARRAY_MANAGEMENT
    }

    private String ipAddress;
    private IpType type;

    public ReplicationNetwork() {
    }

    public ReplicationNetwork(String ipAddress, IpType type) {
        this.ipAddress = ipAddress;
        this.type = type;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public IpType getType() {
        return type;
    }

    public void setType(IpType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ReplicationNetwork [ipAddress=" + ipAddress + ", type=" + type + "]";
    }
}
