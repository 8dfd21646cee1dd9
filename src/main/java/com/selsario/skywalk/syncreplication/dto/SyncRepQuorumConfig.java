/*
 * Holds the quorum host name, pass phrase and description for a replication pairing. toString
 * emits only the host name with a leading space, for example " hostName:q1", so the pass phrase
 * never shows in its output.
 */
package com.selsario.skywalk.syncreplication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.io.Serializable;

public class SyncRepQuorumConfig extends BaseDomain implements Serializable {
	private static final long serialVersionUID = 1L;

	private String hostName;
	private String passPhrase;
	private String description;
	
	public SyncRepQuorumConfig() { ; }
	
	/**
	 * Fills all three fields at once; the no-argument constructor instead leaves them null until
	 * the setters are used.
	 */
	public SyncRepQuorumConfig(String quorum_host_name, String passPhrase, String quorum_desc) { 
		this.hostName = quorum_host_name;
		this.passPhrase = passPhrase;
		this.description = quorum_desc;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getPassPhrase() {
		return passPhrase;
	}
	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}	

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" hostName:").append(this.hostName);
		return sb.toString();		
	}	
}
