package com.selsario.smi.service;

import com.selsario.skywalk.project.dto.Pool;

import java.math.BigDecimal;

/**
 * Pool space figures, each returned as a BigDecimal.
 */
public interface ISMISZebiService {

	/**
	 * Get remaining space on the pool
	 * @param pool the pool
	 * @return remaining space in pool
	 */
	BigDecimal getPoolRemainingManagedSpace(Pool pool);
	
	/**
	 * Get all consumed space by sub projects on the pool
	 * @param pool the pool
	 * @return consumed space by sub projects in pool.
	 */
	BigDecimal getPoolConsumedSpaceBySubProject(Pool pool);
}
