/*
 * Holds one hosts-file style entry: an IP address plus a space-separated string of host names.
 * setParams and toParams read and write it as a single line. The usedHostnames list is kept apart
 * from that line, and neither method touches it; addUsedHostname fills it lazily. createLocalHost
 * builds the loopback entry.
 */
package com.selsario.skywalk.network.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Host implements Serializable {
    private static final long serialVersionUID = 1L;
    protected static final String FIELD_SEPARATOR = " ";
    private String ipAddress;
    private String hostNames;
    private List<String> usedHostnames = null;
    
    public Host() {
    }
	
    public Host(String hostParams) {
        this.setParams(hostParams); 
    }
	
    public void setParams(String hostParams) {
        if (hostParams == null || hostParams.isEmpty()) {
            return;
        }
	int i = hostParams.indexOf(Host.FIELD_SEPARATOR);
	if (i > 0 ) {
            ipAddress = hostParams.substring(0, i);
            hostNames = hostParams.substring(i + 1);
        }
    }
	
    public String toParams() {        
        StringBuffer params = new StringBuffer();
        // A null field is appended as the text "null", so an unset entry still produces a line.
        params.append(this.getIpAddress()).append(Host.FIELD_SEPARATOR);
        params.append(this.getHostNames()) ;
        return params.toString();
	
    }
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }	
	
    public String getIpAddress() {
        return this.ipAddress;
    }
	
    public  void setHostNames(String hostName) {
        this.hostNames = hostName;	
    }
	
    public String getHostNames() {
        return this.hostNames;
    }

    public static Host createLocalHost() {
        Host host = new Host();
        host.setIpAddress("127.0.0.1");
        host.setHostNames("localhost loghost");
        return host;
    }
    public void setUsedHostnames(List<String> usedHostnames) {
        this.usedHostnames = usedHostnames;
    }

    public List<String> getUsedHostnames() {
        return this.usedHostnames;
    }

    public synchronized void addUsedHostname(String name) {
        if (this.usedHostnames == null) {
            this.usedHostnames = new ArrayList<String>();
        }
        this.usedHostnames.add(name);        
    }
}
