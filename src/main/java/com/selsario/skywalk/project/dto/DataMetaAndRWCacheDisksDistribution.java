/*
 * A data-disk distribution that also lists meta and RW cache disk info, kept in
 * metaAndRWDisksInfo. Ordering stays by data disk count.
 */
package com.selsario.skywalk.project.dto;

import java.util.List;

public class DataMetaAndRWCacheDisksDistribution extends DataDisksDistribution {
	
	private List<MetaAndRWCacheDisksInfo> metaAndRWDisksInfo;

	public List<MetaAndRWCacheDisksInfo> getMetaAndRWDisksInfo() {
		return metaAndRWDisksInfo;
	}

	public void setMetaAndRWDisksInfo(List<MetaAndRWCacheDisksInfo> metaAndRWDisksInfo) {
		this.metaAndRWDisksInfo = metaAndRWDisksInfo;
	}
}
