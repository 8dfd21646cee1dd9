/*
 * One Fibre Channel export of a LUN: the node WWN, port WWN and LUN number it is reached through.
 * The fields are set only by the constructor and read through getters, so instances do not change
 * after creation.
 */
package com.selsario.skywalk.veeam.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class VeeamFcExportDetail implements Serializable
{
	private static final long serialVersionUID = 1287647698159072037L;

	private String nodeWWN;
	private String portWWN;
	private int lunNumber;
	
	public VeeamFcExportDetail(String nodeWWN, String portWWN, int lunNumber) {
		this.nodeWWN = nodeWWN;
		this.portWWN = portWWN;
		this.lunNumber = lunNumber;
	}

	public String getNodeWWN() {
		return nodeWWN;
	}

	public String getPortWWN() {
		return portWWN;
	}

	public int getLunNumber() {
		return lunNumber;
	}
}
