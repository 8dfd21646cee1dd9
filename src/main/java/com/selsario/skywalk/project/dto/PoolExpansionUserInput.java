/*
 * Holds a request to expand an existing pool: the pool name, a disk validation flag, and one
 * PoolExpansionDiskConfig each for data, metadata and read-write cache disks. Besides plain
 * accessors, it overrides getSecureId to build a key from the pool name, and JsonIgnore keeps that
 * key out of JSON.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

import java.io.Serializable;

public class PoolExpansionUserInput extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	private String poolName; 
	
	private boolean disksValidation;

	/**
	 * Each of the three disk configs starts null until its setter runs, and no accessor here
	 * checks for null.
	 */
	private PoolExpansionDiskConfig dataDisksConfig;
	
	private PoolExpansionDiskConfig metaDisksConfig;
	
	private PoolExpansionDiskConfig rwCacheDisksConfig;
	
	
	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public boolean isDisksValidation() {
		return disksValidation;
	}

	public void setDisksValidation(boolean disksValidation) {
		this.disksValidation = disksValidation;
	}
	
	public PoolExpansionDiskConfig getDataDisksConfig() {
		return dataDisksConfig;
	}

	public void setDataDisksConfig(PoolExpansionDiskConfig dataDisksConfig) {
		this.dataDisksConfig = dataDisksConfig;
	}

	public PoolExpansionDiskConfig getMetaDisksConfig() {
		return metaDisksConfig;
	}

	public void setMetaDisksConfig(PoolExpansionDiskConfig metaDisksConfig) {
		this.metaDisksConfig = metaDisksConfig;
	}

	public PoolExpansionDiskConfig getRwCacheDisksConfig() {
		return rwCacheDisksConfig;
	}

	public void setRwCacheDisksConfig(PoolExpansionDiskConfig rwCacheDisksConfig) {
		this.rwCacheDisksConfig = rwCacheDisksConfig;
	}

	@JsonIgnore
	@Override
	public String getSecureId() {

		// Concatenates Module.DATA, a divider, the pool name and two more dividers, so the last
		// two segments after the name are empty. A null poolName becomes the text "null" through
		// string concatenation.
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + Module.DIVIDER;
	}
}
