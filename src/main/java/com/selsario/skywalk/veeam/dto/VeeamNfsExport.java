/*
 * NFS export of a snapshot share: the IP addresses it is served on and the share path. Both are
 * final, set only by the constructor, and the list reference is kept as passed.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamNfsExport implements Serializable {
	private static final long serialVersionUID = -7172298060713324390L;
	
	private final List<String> ipAddresses;
	private final String snapshotSharePath;

	public VeeamNfsExport(List<String> ipAddresses, String snapshotSharePath) {
		this.ipAddresses = ipAddresses;
		this.snapshotSharePath = snapshotSharePath;
	}
	
    public List<String> getIpAddresses() {
		return ipAddresses;
	}
    
    public String getSnapshotSharePath() {
		return snapshotSharePath;
	}
}
