/*
 * Wraps a single pool type that the instance initializer sets to UNKNOWN, so new layouts never
 * start null.
 */
package com.selsario.skywalk.analytic.dto;

public class PoolLayout {

	private PoolType poolType;
	{
		poolType = PoolType.UNKNOWN;
	}
	
	public enum PoolType {
		UNKNOWN,
		ALLFLASH_POOL,
		HYBRID_POOL,
		NVME_POOL
	}
	
	public PoolType getPoolType() {
		return poolType;
	}

	public void setPoolType(PoolType poolType) {
		this.poolType = poolType;
	}	
}
