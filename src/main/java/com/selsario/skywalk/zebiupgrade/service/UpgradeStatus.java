/*
 * Holds a mutable snapshot of an upgrade: names for the local and peer side and whether an upgrade
 * is running, read and written through plain getters and setters that do no checks.
 */
package com.selsario.skywalk.zebiupgrade.service;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * Represents the upgrade status.
 */
public class UpgradeStatus extends BaseDomain {

    private static final long serialVersionUID = 1L;

    /**
     * The deprecated host names are stored apart from the controller names, so setting one pair
     * leaves the other unchanged.
     */
    @Deprecated
    private String localHostName;
    @Deprecated
    private String peerHostName;

    private String localControllerName;
    private String peerControllerName;
    /**
     * Stays false after the no-argument constructor until setUpgradeRunning is called.
     */
    private boolean upgradeRunning;

    public UpgradeStatus() {
    }

    public String getLocalHostName() {
        return localHostName;
    }

    public void setLocalHostName( String localHostName ) {
        this.localHostName = localHostName;
    }

    public String getPeerHostName() {
        return peerHostName;
    }

    public void setPeerHostName( String peerHostName ) {
        this.peerHostName = peerHostName;
    }

    public boolean isUpgradeRunning() {
        return upgradeRunning;
    }

    public void setUpgradeRunning( boolean upgradeRunning ) {
        this.upgradeRunning = upgradeRunning;
    }

    public void setLocalControllerName( String localControllerName ) {
        this.localControllerName = localControllerName;
    }

    public String getLocalControllerName() {
        return localControllerName;
    }

    public void setPeerControllerName( String peerControllerName ) {
        this.peerControllerName = peerControllerName;
    }

    public String getPeerControllerName() {
        return peerControllerName;
    }

}
