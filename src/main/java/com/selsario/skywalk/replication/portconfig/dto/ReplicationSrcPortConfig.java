/*
 * Holds one source-port setting: the raw ports string stored in port_list, an enabled flag and a
 * parsed port set. Equality uses only enabled and portList, so id and the raw string are ignored.
 */
package com.selsario.skywalk.replication.portconfig.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.Set;

public class ReplicationSrcPortConfig extends BaseDomain{

	private static final long serialVersionUID = 1L;
	private String ports;
	private boolean enabled;
	/**
	 * The parsed form of ports; the DAO mapper never sets it, so it stays null unless a caller
	 * fills it.
	 */
	private Set<Integer> portList;
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setPorts(String ports) {
		this.ports = ports;
	}
	public String getPorts() {
		return ports;
	}
	public void setPortList(Set<Integer> portList) {
		this.portList = portList;
	}
	public Set<Integer> getPortList() {
		return portList;
	}
	
	public String toString(){
		return "ReplicationSourcePortConfig : Ports = "+ports+" enabled = "+enabled; 
	}
	
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof ReplicationSrcPortConfig)){
			return false;
		}
		ReplicationSrcPortConfig c = (ReplicationSrcPortConfig)obj;
		// Two objects whose portList is null on both sides are equal whenever their enabled flags
		// match, even if their ports strings differ.
		if(c.isEnabled() == enabled && ((c.getPortList() != null && portList != null && c.getPortList().equals(portList)) || (c.getPortList() == null && portList == null))){
			return true;
		}
		return false;
	}
	
}
