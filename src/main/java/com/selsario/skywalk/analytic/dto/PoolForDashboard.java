package com.selsario.skywalk.analytic.dto;

import java.io.Serializable;

/**
 * A pool as the dashboard lists it: its name and its kind (a PoolLayout.PoolType name).
 */
public class PoolForDashboard implements Serializable {
	private static final long serialVersionUID = 1L;
	private String poolName;
	private String poolType;

	public PoolForDashboard(String poolName, String poolType) {
		this.poolName = poolName;
		this.poolType = poolType;
	}

	public String getPoolName() {
		return poolName;
	}

	public String getPoolType() {
		return poolType;
	}
}
