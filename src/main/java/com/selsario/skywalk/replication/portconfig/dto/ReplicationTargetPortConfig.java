/*
 * Holds one target-port setting for a machine: the machine id, the raw ports string from
 * port_list, a parsed port set and an enabled flag. Equality compares enabled, machineId and
 * portList and ignores id and the raw string.
 */
package com.selsario.skywalk.replication.portconfig.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.Set;

public class ReplicationTargetPortConfig extends BaseDomain{

	private static final long serialVersionUID = 1L;
	private String machineId;
	private String ports;
	private Set<Integer> portList;
	private boolean enabled;
	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}
	public String getMachineId() {
		return machineId;
	}
	/**
	 * Although the parameter is named portList, it stores the raw string; the parsed set goes
	 * through setPortList.
	 */
	public void setPorts(String portList) {
		this.ports = portList;
	}
	public String getPorts() {
		return ports;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setPortList(Set<Integer> portList) {
		this.portList = portList;
	}
	public Set<Integer> getPortList() {
		return portList;
	}
	
	@Override
	public String toString(){
		return "ReplicationTargetPortConfig : Ports = "+ports+" enabled = "+enabled;
	}
	
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof ReplicationTargetPortConfig)){
			return false;
		}
		ReplicationTargetPortConfig rtpc = (ReplicationTargetPortConfig)obj;
		// A null machine id or portList matches only another null. When both portList fields are
		// null, differing raw ports strings still compare equal.
		if(rtpc.isEnabled() == this.isEnabled() && ((rtpc.getMachineId() == null && this.machineId == null) || (rtpc.getMachineId() != null && rtpc.getMachineId().equals(this.machineId))) && ((rtpc.getPortList() == null && this.portList == null) || (rtpc.getPortList() != null && rtpc.getPortList().equals(this.portList)))){
			return true;
		}
		return false;
	}
}
