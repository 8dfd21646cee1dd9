package com.selsario.skywalk.common.rrd.dsNameCache.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * One row of rrd_ds_name_mapping: an RRD data source name and the CRC that stands for it in the RRD files.
 */
public class RRDDSNameMapping extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private String name;
	private String crc;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCrc() {
		return crc;
	}

	public void setCrc(String crc) {
		this.crc = crc;
	}

}
