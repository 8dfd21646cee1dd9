/*
 * Mutable holder for the proxy settings, moved as a whole and read or written only through its
 * getters and setters; it does no validation and nothing links one field to another, so turning a
 * proxy off does not clear its host or port.
 */
package com.selsario.skywalk.network.proxyconfig.dto;

import java.io.Serializable;

/**
 * The array's proxy settings: the HTTP proxy used for support uploads and downloads, and the SOCKS
 * proxy (version 4 or 5). Host and port are kept as text, as they are stored.
 */
public class ProxyConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean proxyEnabled;
    private String proxyHost;
    private String proxyPort;
    private boolean socksProxyEnabled;
    /**
     * An Integer rather than an int, so it stays null until set instead of defaulting to 0, while
     * the two enabled flags default to false.
     */
    private Integer socksProxyVersion;
    private String socksProxyHost;
    /**
     * Ports are any text here; nothing checks that they are numeric or in range.
     */
    private String socksProxyPort;

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean isSocksProxyEnabled() {
        return socksProxyEnabled;
    }

    public void setSocksProxyEnabled(boolean socksProxyEnabled) {
        this.socksProxyEnabled = socksProxyEnabled;
    }

    public Integer getSocksProxyVersion() {
        return socksProxyVersion;
    }

    public void setSocksProxyVersion(Integer socksProxyVersion) {
        this.socksProxyVersion = socksProxyVersion;
    }

    public String getSocksProxyHost() {
        return socksProxyHost;
    }

    public void setSocksProxyHost(String socksProxyHost) {
        this.socksProxyHost = socksProxyHost;
    }

    public String getSocksProxyPort() {
        return socksProxyPort;
    }

    public void setSocksProxyPort(String socksProxyPort) {
        this.socksProxyPort = socksProxyPort;
    }
}
