/*
 * Groups the host-name settings that travel as one unit: a list of Host entries, this system's own
 * SystemHost and a peer system's SystemHost. All three start null and change only through their
 * setters, and no field is derived from another.
 */
package com.selsario.skywalk.network.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

public class HostConfiguration extends BaseDomain {
    private static final long serialVersionUID = 1950409565333377205L;
    private List<Host> hostList;
    private SystemHost systemHost;
    private SystemHost peerSystemHost;
    
    public HostConfiguration() {
    }
    
    public void setSystemHost(SystemHost systemHost) {
        this.systemHost = systemHost;
    }

    public SystemHost getSystemHost() {
        return this.systemHost;
    }	
    
    public void setHostList(List<Host> hostList) {
        this.hostList = hostList;
    }

    public List<Host> getHostList() {
        return this.hostList;
    }

    public void setPeerSystemHost(SystemHost peerSystemHost) {
        this.peerSystemHost = peerSystemHost;
    }

    public SystemHost getPeerSystemHost() {
        return this.peerSystemHost;
    }	    
}
