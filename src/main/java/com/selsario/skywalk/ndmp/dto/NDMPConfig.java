package com.selsario.skywalk.ndmp.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * The NDMP server settings, one row of ndmp_config. A new object holds the same defaults the
 * schema step seeds: disabled, empty credentials, port 10000, cram-md5.
 */
public class NDMPConfig extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private boolean enabled = false;
    private String serverUsername = "";
    /**
     * Stored encoded; the UI gets a mask in its place.
     */
    private String serverPassword = "";
    private int serverPort = 10000;
    private String authType = "cram-md5";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getServerUsername() {
        return serverUsername;
    }

    public void setServerUsername(String serverUsername) {
        this.serverUsername = serverUsername;
    }

    public String getServerPassword() {
        return serverPassword;
    }

    public void setServerPassword(String serverPassword) {
        this.serverPassword = serverPassword;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
