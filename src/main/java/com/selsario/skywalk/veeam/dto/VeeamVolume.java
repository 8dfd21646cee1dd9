/*
 * Veeam view of one share or volume, built by convertSubProjectToVeeamVolume. id is the ZFS
 * dataset name, volumeType is "LUN" or "SHARE", and accessorId is the LU name for a LUN or the
 * mount point for a SHARE. All fields are set only by the constructor.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamVolume implements Serializable {
	private static final long serialVersionUID = 2620498625719762638L;
	
	private String name;
    private String id;
    private Long size;
    private String accessorId;
    private List<String> poolIps;
    private String snapshotId;
    private String originId;
    private String volumeType;
    
    public VeeamVolume(String name, String id, Long size, String accessorId, List<String> poolIps,
			String snapshotId, String originId, String volumeType) {
		this.name = name;
		this.id = id;
		this.size = size;
		this.accessorId = accessorId;
		this.poolIps = poolIps;
		this.snapshotId = snapshotId;
		this.originId = originId;
		this.volumeType = volumeType;
	}
    
    public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public Long getSize() {
		return size;
	}

	public String getAccessorId() {
		return accessorId;
	}

	public List<String> getPoolIps() {
		return poolIps;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public String getOriginId() {
		return originId;
	}

	public String getVolumeType() {
		return volumeType;
	}
}
