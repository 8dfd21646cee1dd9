/*
 * One iSCSI path to a LUN: its LUN number, the IP address to reach it, and the target IQN. All
 * three are set only by the constructor and read through getters.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamIscsiExportDetail implements Serializable
{
	private static final long serialVersionUID = 6973521026495307410L;
	
	private int lunNumber;
	private String ipAddress;
	private String iqn;
	
	public VeeamIscsiExportDetail(int lunNumber, String ipAddress, String iqn) {
		this.lunNumber = lunNumber;
		this.ipAddress = ipAddress;
		this.iqn = iqn;
	}

	public int getLunNumber() {
		return lunNumber;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getIqn() {
		return iqn;
	}
}
