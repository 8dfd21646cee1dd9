/*
 * Holds one SRG heartbeat record: its id, local and remote address lists, and transport type. The
 * lists convert to and from comma-joined strings so the record can be stored as plain string
 * values and rebuilt later.
 */
package com.selsario.solaris.lib.srgm;

import java.util.Arrays;
import java.util.List;

public class SyncRepHeartBeat
{
    /**
     * Unique Id which identifies this SRG.
     */
    private String srgId;
    private List<String> localIPs;
    private List<String> remoteIPs;
    private int transportType;

    /**
     * The partnerIPs argument becomes the remote address list.
     */
    public SyncRepHeartBeat(String srgId, List<String> localIPs, List<String> partnerIPs, int transportType)
    {
        this.srgId = srgId;
        this.localIPs = localIPs;
        this.remoteIPs = partnerIPs;
        this.transportType = transportType;
    }

    /**
     * Empty record that is filled field by field when it is read back from the store.
     */
    public SyncRepHeartBeat() {

    }

    public List<String> getLocalIPs()
    {
        return localIPs;
    }

    public String getLocalIPsString()
    {
        // String.join throws NullPointerException if the list was never set, for example after the
        // no-argument constructor.
        return String.join(",", localIPs);
    }

    public void setLocalIPs(List<String> localIPs)
    {
        this.localIPs = localIPs;
    }

    public void setLocalIPsString(String localIPsString)
    {
        // Splits on commas and trims the whitespace around them, so "a, b" gives [a, b]; the list
        // is fixed-size, so add or remove on it throws.
        this.localIPs = Arrays.asList(localIPsString.split("\\s*,\\s*"));
    }

    public List<String> getRemoteIPs()
    {
        return remoteIPs;
    }

    public String getRemoteIPsString()
    {
        return String.join(",", remoteIPs);
    }

    public void setRemoteIPs(List<String> remoteIPs)
    {
        this.remoteIPs = remoteIPs;
    }

    public void setRemoteIPsString(String remoteIPsString)
    {
        this.remoteIPs = Arrays.asList(remoteIPsString.split("\\s*,\\s*"));
    }

    public int getTransportType()
    {
        return transportType;
    }

    public void setTransportType(int transportType)
    {
        this.transportType = transportType;
    }

    public String getSrgId()
    {
        return srgId;
    }

    public void setSrgId(String srgId)
    {
        this.srgId = srgId;
    }
}
