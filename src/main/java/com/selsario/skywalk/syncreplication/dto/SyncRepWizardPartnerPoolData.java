/*
 * Carries data about one partner pool: the local and partner Pool objects, the partner pool's
 * space usage statistics, a map of string keys to string lists, and default interface lists for
 * each side. It only stores and returns these references. No field is derived from another.
 */
package com.selsario.skywalk.syncreplication.dto;

import com.selsario.skywalk.analytic.dto.PoolSpaceUsageWidgetStat;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.project.dto.Pool;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SyncRepWizardPartnerPoolData extends BaseDomain implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private Pool localPool;
	private Pool partnerPool;
	private PoolSpaceUsageWidgetStat partnerPoolSpaceUsageWidgetStat;
	/**
	 * Stored as given: nothing here checks keys or list contents, so null or empty lists pass
	 * straight through.
	 */
	private Map<String, List<String>> remoteToLocalMap;
	/**
	 * The accessors repeat the lowercase spelling after "default", so callers must use
	 * getDefaultlocalIpInterfaceList and getDefaultpartnerIpInterfaceList exactly.
	 */
	private List<String> defaultlocalIpInterfaceList;
	private List<String> defaultpartnerIpInterfaceList;
	
	public Pool getLocalPool() {
		return localPool;
	}
	public void setLocalPool(Pool localPool) {
		this.localPool = localPool;
	}
	public Pool getPartnerPool() {
		return partnerPool;
	}
	public void setPartnerPool(Pool partnerPool) {
		this.partnerPool = partnerPool;
	}
	public PoolSpaceUsageWidgetStat getPartnerPoolSpaceUsageWidgetStat() {
		return partnerPoolSpaceUsageWidgetStat;
	}
	public void setPartnerPoolSpaceUsageWidgetStat(PoolSpaceUsageWidgetStat partnerPoolSpaceUsageWidgetStat) {
		this.partnerPoolSpaceUsageWidgetStat = partnerPoolSpaceUsageWidgetStat;
	}
	public Map<String, List<String>> getRemoteToLocalMap() {
		return remoteToLocalMap;
	}
	public void setRemoteToLocalMap(Map<String, List<String>> remoteToLocalMap) {
		this.remoteToLocalMap = remoteToLocalMap;
	}
	public List<String> getDefaultlocalIpInterfaceList() {
		return defaultlocalIpInterfaceList;
	}
	public void setDefaultlocalIpInterfaceList(List<String> defaultlocalIpInterfaceList) {
		this.defaultlocalIpInterfaceList = defaultlocalIpInterfaceList;
	}
	public List<String> getDefaultpartnerIpInterfaceList() {
		return defaultpartnerIpInterfaceList;
	}
	public void setDefaultpartnerIpInterfaceList(List<String> defaultpartnerIpInterfaceList) {
		this.defaultpartnerIpInterfaceList = defaultpartnerIpInterfaceList;
	}


}
