/*
 * Sets up single-parity allocation settings for a pool. Both constructors record whether the pool
 * is new (null guid) and then call loadConfig, which reads properties files through PoolService
 * into the inherited fields. Only the SSD and NVMe dual-pool files are read. The data file is
 * chosen by whether the pool is all NVMe, and every other pool uses the SSD file.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;

import java.io.IOException;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Raidz Config Processor for Auto Allocation of Pools
 * 
 *
 */
public class RaidzProcessor extends RaidProcessor {

	public RaidzProcessor(Pool pool, List<Disk> dataDiskList,
			List<Disk> spareDiskList, List<Disk> metaDiskList,
			List<Disk> rwDiskList, PoolService poolservice) {
		super(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList);
		// Set before loadConfig because that method uses it for the expansion flag and the
		// create/expand error wording.
		create = (pool.getGuid() == null);
		loadConfig(poolservice);
	}

	public RaidzProcessor(Pool pool, PoolService poolservice) {
		super(pool);
		create = (pool.getGuid() == null);
		loadConfig(poolservice);
	}

	@Override
	public void loadConfig(PoolService poolservice) {
		try {
			Resource res2PoolSSD = poolservice.getCustomConfig(
					"raidz-dual-pool-SSD.conf", true);
			Resource res2PoolNVMe = poolservice.getCustomConfig(
					"raidz-dual-pool-NVMe.conf", true);
			dualPoolSSDConfig = PropertiesLoaderUtils.loadProperties(res2PoolSSD);
			dualPoolNVMeConfig = PropertiesLoaderUtils.loadProperties(res2PoolNVMe);
			
			RedundancyType = "raidz-d";
			pool.setRedundancyType(RedundancyType);

			Resource resource = null;

			PARITY = 1;
			// Data and meta groups share one pair of width limits here, so both are bounded by the
			// same minimum and maximum for the chosen media.
			if (pool.isAllNVMe()) {
				resource = poolservice.getCustomConfig(
						"raidz-NVMe.conf", true);

				MAXIMUM_DATA_GROUP_WIDTH = poolservice.maximumNvmeGroupWidthRaidz;
				MINIMUM_DATA_GROUP_WIDTH = poolservice.minimumNvmeGroupWidthRaidz;
				MAXIMUM_META_GROUP_WIDTH = poolservice.maximumNvmeGroupWidthRaidz;
				MINIMUM_META_GROUP_WIDTH = poolservice.minimumNvmeGroupWidthRaidz;
				
				dataVdevConfig = PropertiesLoaderUtils
						.loadProperties(resource);
				
				// iflashVdevConfig refers to the same Properties object as dataVdevConfig, so a
				// change made through either one is seen by both.
				iflashVdevConfig = 	dataVdevConfig;

			} else {
				resource = poolservice.getCustomConfig(
						"raidz-SSD.conf", true);

				MAXIMUM_DATA_GROUP_WIDTH = poolservice.maximumssdGroupWidthRaidz;
				MINIMUM_DATA_GROUP_WIDTH = poolservice.minimumssdGroupWidthRaidz;
				MAXIMUM_META_GROUP_WIDTH = poolservice.maximumssdGroupWidthRaidz;
				MINIMUM_META_GROUP_WIDTH = poolservice.minimumssdGroupWidthRaidz;
				dataVdevConfig = PropertiesLoaderUtils.loadProperties(resource);
				
				iflashVdevConfig = 	dataVdevConfig;
			}
			
			if(create)
				isExpansionMatchVdev = false;
		} catch (IOException e) {
			// An IOException from any file read becomes a ZebiException that says whether the pool
			// was being created or expanded.
			throw new ZebiException("Unable to get Single-Parity RAID disk allocation configuration to "
					+ (create?"create":"expand")+ " pool.", e);
		}
	}

}
