package com.selsario.skywalk.analytic.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the analytics page needs to set itself up: whether the array is an HA pair and the names
 * of the pools of both controllers.
 */
public class AnalyticsControlInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean ha;
	private ArrayList<String> poolNames;

	public boolean isHa() {
		return ha;
	}

	public void setHa(boolean ha) {
		this.ha = ha;
	}

	public ArrayList<String> getPoolNames() {
		return poolNames;
	}

	public void setPoolNames(ArrayList<String> poolNames) {
		this.poolNames = poolNames;
	}
}
