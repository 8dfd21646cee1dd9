/*
 * Groups the settings of one replication pairing: the local host name, the partner connection
 * settings, the list of pool-to-pool pairings and the quorum settings. It only stores and returns
 * these references through plain getters and setters, with no checks.
 */
package com.selsario.skywalk.syncreplication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.io.Serializable;
import java.util.List;

public class SyncRepPairConfig extends BaseDomain implements Serializable {
	private static final long serialVersionUID = 3382057582988077911L;
	public static final int VERSION = 1; 
	
	private String localHostName;
	private SyncRepPartnerConfig syncRepPartnerConfig;
	/**
	 * Holds one entry per pool pairing. SyncRepPoolPairConfig equality uses local pool, partner
	 * pool and partner host, so that equality decides what counts as a match when callers search
	 * this list.
	 */
	private List<SyncRepPoolPairConfig> syncRepPoolPairConfig;
	private SyncRepQuorumConfig quorumConfig;
	
	public String getLocalHostName() {
		return localHostName;
	}
	public void setLocalHostName(String localHostName) {
		this.localHostName = localHostName;
	}
	public SyncRepPartnerConfig getSyncRepPartnerConfig() {
		return syncRepPartnerConfig;
	}
	public void setSyncRepPartnerConfig(SyncRepPartnerConfig syncRepPartnerConfig) {
		this.syncRepPartnerConfig = syncRepPartnerConfig;
	}
	public List<SyncRepPoolPairConfig> getSyncRepPoolPairConfig() {
		return syncRepPoolPairConfig;
	}
	public void setSyncRepPoolPairConfig(List<SyncRepPoolPairConfig> syncRepPoolPairConfig) {
		this.syncRepPoolPairConfig = syncRepPoolPairConfig;
	}
	public SyncRepQuorumConfig getQuorumConfig() {
		return quorumConfig;
	}
	public void setQuorumConfig(SyncRepQuorumConfig quorumConfig) {
		this.quorumConfig = quorumConfig;
	}
}
