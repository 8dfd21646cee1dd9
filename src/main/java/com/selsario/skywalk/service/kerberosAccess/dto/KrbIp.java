package com.selsario.skywalk.service.kerberosAccess.dto;

import java.io.Serializable;

/**
 * A service IP, the host name it resolves to and whether Kerberos is enabled on it.
 */
public class KrbIp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ipAddress;
    private String hostName;
    private boolean krbStatus;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isKrbStatus() {
        return krbStatus;
    }

    public void setKrbStatus(boolean krbStatus) {
        this.krbStatus = krbStatus;
    }
}
