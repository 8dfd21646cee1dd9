/*
 * Per-pool access target: the pool's service IPs and the dataset names reachable through them.
 * generateTargetInfosForSubProjectType builds one per pool. Both lists are final and held as
 * passed.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamTargetInfo implements Serializable
{    
	private static final long serialVersionUID = -4850887301249355350L;
	
    /**
     * Comes from the per-call pool IP cache, so every entry built from the same pool in one call
     * shares this list instance.
     */
    private final List<String> targetIps;
    private final List<String> volumeIds;

    public VeeamTargetInfo(List<String> targetIps, List<String> volumeIds) {
        this.targetIps = targetIps;
        this.volumeIds = volumeIds;
    }
    
    public List<String> getTargetIps() {
		return targetIps;
	}
    
    public List<String> getVolumeIds() {
		return volumeIds;
	}
}
