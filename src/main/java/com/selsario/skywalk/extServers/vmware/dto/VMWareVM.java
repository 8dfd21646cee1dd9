/*
 * A monitored VM identified by name and host server. Its entity name is built from the pool in its
 * VMInfo plus the server and name. Equality and hashing use only name and server. merge adds
 * another VM's metrics into this one's when both of those match.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import java.util.Objects;

public class VMWareVM extends VMWareEntity {
	private static final long serialVersionUID = 1L;
	private String name;
	private String esxServer;
    private VMInfo vminfo;

    @Override
	public String getEntityName() {
		// Returns null until all three are set; otherwise pool "p1", server "esx1" and name "vm1"
		// give "p1/esx1/vm1".
		if (this.vminfo == null || this.esxServer == null || this.name == null) {
			return null;
		}
		return vminfo.getZebiPoolName() + "/" +  this.esxServer + "/" + this.name;
	}
    public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEsxServer() {
		return esxServer;
	}
	public void setEsxServer(String esxServer) {
		this.esxServer = esxServer;
	}
	public VMInfo getVminfo() {
		return vminfo;
	}
	public void setVminfo(VMInfo vminfo) {
		this.vminfo = vminfo;
	}
	
	@Override
	public String toString() {
		return vminfo.toString();
	}
	
	@Override
	public String getAnalyticId() {
		return "zebi-vmnfs-monitor";
	}
	
	public VMWareVM merge(VMWareVM value) {
		// The argument's name and server must be non-null. Even when they match, the metrics
		// combine only if their timestamps also agree.
		if (value.name.equals(name) && value.esxServer.equals(esxServer)) {
			metrics.merge(value.metrics);
		}
		return this;
	}
	
	/**
	 * Equal when the other object is a VMWareVM with the same name and server. A null
	 * argument gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof VMWareVM)) {
			return false;
		}
		VMWareVM other = (VMWareVM) obj;
		return Objects.equals(name, other.name) && Objects.equals(esxServer, other.esxServer);
	}
    
    @Override
    public int hashCode() {
            final int prime = 31;
            int result = 0;
            // Since result starts at 0, the name term is name.hashCode() % 67108864, which keeps
            // the sign of the hash.
            result = result + ((name != null)?((result * prime + name.hashCode()) % (64*1024*1024)):0);
            result = result + ((esxServer != null)?((result * prime + esxServer.hashCode()) % (64*1024*1024)):0);
            return result;
    }

}
