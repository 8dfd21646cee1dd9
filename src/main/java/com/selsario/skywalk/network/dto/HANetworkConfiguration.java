/*
 * Describes HA network settings as pairs of local and peer values, namely cluster mode, host, IP
 * interface and default route, along with private network address, netmask and subnet prefix.
 * Apart from getters and setters, the only behavior is cloneToPeer, which produces the same
 * configuration as seen from the peer host.
 */
package com.selsario.skywalk.network.dto;

import java.io.Serializable;

/**
 * HA network configuration include local, peer and other HA properties 
 *
 */
public class HANetworkConfiguration implements Serializable {
    /**
     * Unlike the other classes in this package it does not extend BaseDomain. It is serializable
     * through this field and the Serializable interface alone.
     */
    private static final long serialVersionUID = -2321161524374920130L;

    //From Cluster
    private int localClusterMode;
    /**
     * Raw int modes, both defaulting to 0. This class never interprets them.
     */
    private int peerClusterMode;

    private SystemHost localHost;
    private SystemHost peerHost;

    private IPInterface localIpInterface;
    private IPInterface peerIpInterface;

    private Route localDefaultRoute;
    /**
     * Either route may be null, and cloneToPeer swaps them as they are.
     */
    private Route peerDefaultRoute;

    //From DNS
    private String privateSubnetPrefix;
    /**
     * Shared by both hosts, so cloneToPeer copies these three fields without swapping them.
     */
    private String privateNetaddr;
    private String privateNetmask;


    public void setLocalClusterMode(int localClusterMode) {
        this.localClusterMode = localClusterMode;
    }

    public int getLocalClusterMode() {
        return localClusterMode;
    }

    public void setPeerClusterMode(int peerClusterMode) {
        this.peerClusterMode = peerClusterMode;
    }

    public int getPeerClusterMode() {
        return peerClusterMode;
    }

    public void setLocalHost(SystemHost localHost) {
        this.localHost = localHost;
    }

    public SystemHost getLocalHost() {
        return localHost;
    }

    public void setPeerHost(SystemHost peerHost) {
        this.peerHost = peerHost;
    }

    public SystemHost getPeerHost() {
        return peerHost;
    }

    public void setLocalIpInterface(IPInterface localIpInterface) {
        this.localIpInterface = localIpInterface;
    }

    public IPInterface getLocalIpInterface() {
        return localIpInterface;
    }

    public void setPeerIpInterface(IPInterface peerIpInterface) {
        this.peerIpInterface = peerIpInterface;
    }

    public IPInterface getPeerIpInterface() {
        return peerIpInterface;
    }

    public void setLocalDefaultRoute(Route localDefaultRoute) {
        this.localDefaultRoute = localDefaultRoute;
    }

    public Route getLocalDefaultRoute() {
        return localDefaultRoute;
    }

    public void setPeerDefaultRoute(Route peerDefaultRoute) {
        this.peerDefaultRoute = peerDefaultRoute;
    }

    public Route getPeerDefaultRoute() {
        return peerDefaultRoute;
    }

    public void setPrivateSubnetPrefix(String privateSubnetPrefix) {
        this.privateSubnetPrefix = privateSubnetPrefix;
    }

    public String getPrivateSubnetPrefix() {
        return privateSubnetPrefix;
    }

    public void setPrivateNetaddr(String privateNetaddr) {
        this.privateNetaddr = privateNetaddr;
    }

    public String getPrivateNetaddr() {
        return privateNetaddr;
    }

    public void setPrivateNetmask(String privateNetmask) {
        this.privateNetmask = privateNetmask;
    }

    public String getPrivateNetmask() {
        return privateNetmask;
    }

    /**
     * Swaps each local/peer pair, so a config with local mode 1 and peer mode 2 becomes local 2
     * and peer 1, and hosts, IP interfaces and default routes are swapped the same way. The
     * private address, netmask and prefix are copied unchanged. Objects are passed by reference
     * rather than copied, so the clone shares hosts, interfaces and routes with this instance.
     * Calling it twice gives back the original pairing.
     */
    public HANetworkConfiguration cloneToPeer() {
        HANetworkConfiguration config = new HANetworkConfiguration();
        config.setLocalClusterMode(peerClusterMode);
        config.setPeerClusterMode(localClusterMode);

        config.setLocalHost(peerHost);
        config.setPeerHost(localHost);

        config.setLocalIpInterface(peerIpInterface);
        config.setPeerIpInterface(localIpInterface);

        config.setLocalDefaultRoute(peerDefaultRoute);
        config.setPeerDefaultRoute(localDefaultRoute);

        config.setPrivateNetaddr(privateNetaddr);
        config.setPrivateNetmask(privateNetmask);
        config.setPrivateSubnetPrefix(privateSubnetPrefix);

        return config;
    }
}
