/*
 * Bundles a replication pair's settings, a list of per-project replication configs and three
 * connectivity results into one serializable object. Values arrive only through the setters, with
 * no checks or defaults. toString reports just the three connectivity results, so the pair
 * settings and the config list never appear in its output.
 */
package com.selsario.skywalk.syncreplication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.syncreplication.service.SyncReplicationService;

import java.io.Serializable;
import java.util.List;

public class SyncRepOverviewConfig extends BaseDomain implements Serializable {
	private static final long serialVersionUID = -8766490274136588547L;
	
	private SyncRepPairConfig syncRepPairConfig;
	private List<SyncReplicationConfig> syncReplicationConfigList;
	/**
	 * Three reachability results, each a ConnectivityStatus from the replication service: the
	 * local side to quorum, the partner to quorum, and the local side to the partner, in the order
	 * toString labels them.
	 */
	private SyncReplicationService.ConnectivityStatus localQuorumReachable;
	private SyncReplicationService.ConnectivityStatus partnerQuorumReachable;
	private SyncReplicationService.ConnectivityStatus partnerReachable;

	public void SyncRepOverviewConfig() {	;	}
	
	public SyncRepPairConfig getSyncRepPairConfig() {
		return syncRepPairConfig;
	}
	public void setSyncRepPairConfig(SyncRepPairConfig syncRepPairConfig) {
		this.syncRepPairConfig = syncRepPairConfig;
	}
	public List<SyncReplicationConfig> getSyncReplicationConfigList() {
		return syncReplicationConfigList;
	}
	public void setSyncReplicationConfigList(List<SyncReplicationConfig> syncReplicationConfigList) {
		this.syncReplicationConfigList = syncReplicationConfigList;
	}
	public SyncReplicationService.ConnectivityStatus getLocalQuorumReachable() {
		return localQuorumReachable;
	}
	public void setLocalQuorumReachable(SyncReplicationService.ConnectivityStatus localQuorumReachable) {
		this.localQuorumReachable = localQuorumReachable;
	}
	public SyncReplicationService.ConnectivityStatus getPartnerQuorumReachable() {
		return partnerQuorumReachable;
	}
	public void setPartnerQuorumReachable(SyncReplicationService.ConnectivityStatus partnerQuorumReachable) {
		this.partnerQuorumReachable = partnerQuorumReachable;
	}
	public SyncReplicationService.ConnectivityStatus getPartnerReachable() {
		return partnerReachable;
	}
	public void setPartnerReachable(SyncReplicationService.ConnectivityStatus partnerReachable) {
		this.partnerReachable = partnerReachable;
	}

	/**
	 * Builds one line such as "Overview status: local->quorum: X partner->quorum: Y
	 * local->partner: Z". An unset status prints as "null", since StringBuilder.append writes a
	 * null reference that way.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Overview status: local->quorum: ").append(localQuorumReachable);
		sb.append(" partner->quorum: ").append(partnerQuorumReachable);
		sb.append(" local->partner: ").append(partnerReachable);
		return sb.toString();
	}
}
