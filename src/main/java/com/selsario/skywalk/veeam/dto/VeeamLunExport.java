/*
 * Pairs a LUN's SCSI unique ID with the list of export details through which it is reachable. The
 * type parameter is left open, so one wrapper can carry any detail type. The list is stored as
 * given and exposed directly through the getter.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamLunExport<T>  implements Serializable {
	private static final long serialVersionUID = 1789093937334407017L;
	
	private final List<T> exports;
	private final String scsiUniqueId;
	
	public VeeamLunExport(List<T> exports, String scsiUniqueId) {
		this.exports = exports;
		this.scsiUniqueId = scsiUniqueId;
	}

	public List<T> getExports() {
		return exports;
	}

	public String getScsiUniqueId() {
		return scsiUniqueId;
	}
}
