/*
 * Immutable holder for VMware server connection details and a quiesce flag, all set once in the
 * constructor.
 */
package com.selsario.skywalk.notificationSystem.events.vm;

/**
 * Does not implement IEventSpecificDataIF, so it cannot contribute identification entries on its
 * own.
 */
public class VMWareServerEventData {

    /**
     * These fields are package-private, so other classes in this package can read them directly
     * without the getters.
     */
    String hostname;
    String port;
    String dnsNewServerName;
    String ipNewServerName;
    boolean quiesceEnabled;

    public VMWareServerEventData(String hostname, String port, String dnsNewServerName, String ipNewServerName, boolean quiesceEnabled) {
        this.hostname = hostname;
        this.port = port;
        this.dnsNewServerName = dnsNewServerName;
        this.ipNewServerName = ipNewServerName;
        this.quiesceEnabled = quiesceEnabled;
    }

    public String getHostname() {
        return hostname;
    }

    public String getPort() {
        return port;
    }

    public String getDnsNewServerName() {
        return dnsNewServerName;
    }

    public String getIpNewServerName() {
        return ipNewServerName;
    }

    public boolean isQuiesceEnabled() {
        return quiesceEnabled;
    }
}
