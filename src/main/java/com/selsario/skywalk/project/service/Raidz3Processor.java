/*
 * Sets up triple-parity allocation settings for a pool. Each constructor records whether the pool
 * is new, then loadConfig reads properties files through PoolService and fills the inherited
 * parity, width and vdev config fields according to the pool's disk media. The SSD, HDD and NVMe
 * dual-pool files are read on every call. The data file, and for pools that are neither all SSD
 * nor all NVMe an extra SSD file for the flash vdevs, depend on the media checks.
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
 * Raidz3 Config Processor for Auto Allocation of Pools
 * 
 *
 */
public class Raidz3Processor extends RaidProcessor {

	/**
	 * Raidz3 Processor Constructor
	 * 
	 * @param pool
	 * @param dataDiskList
	 * @param spareDiskList
	 * @param metaDiskList
	 * @param rwDiskList
	 * @param poolservice
	 */
	public Raidz3Processor(Pool pool, List<Disk> dataDiskList,
			List<Disk> spareDiskList, List<Disk> metaDiskList,
			List<Disk> rwDiskList, PoolService poolservice) {
		super(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList);
		// A null guid marks a pool that does not exist yet. This must be set before loadConfig,
		// which reads it for the expansion flag and the error text.
		create = (pool.getGuid() == null);
		loadConfig(poolservice);
	}

	/**
	 * Raidz3 Processor Constructor
	 * @param pool
	 * @param poolservice
	 */
	public Raidz3Processor(Pool pool, PoolService poolservice) {
		super(pool);
		create = (pool.getGuid() == null);
		loadConfig(poolservice);
	}

	/**
	 * Overridden method loadConfig
	 */
	@Override
	public void loadConfig(PoolService poolservice) {
		try {
			Resource ssdresource = null;
			Resource hddresource = null;
			Resource nvmeresource = null;
			Resource res2PoolSSD = poolservice.getCustomConfig(
					"raidz3-dual-pool-SSD.conf", true);
			Resource res2PoolHDD = poolservice.getCustomConfig(
					"raidz3-dual-pool-HDD.conf", true);
			Resource res2PoolNVMe = poolservice.getCustomConfig(
					"raidz3-dual-pool-NVMe.conf", true);
			dualPoolSSDConfig = PropertiesLoaderUtils.loadProperties(res2PoolSSD);
			dualPoolHDDConfig = PropertiesLoaderUtils.loadProperties(res2PoolHDD);
			dualPoolNVMeConfig =  PropertiesLoaderUtils.loadProperties(res2PoolNVMe);
			
			// The same tag is also stored on the pool, so the pool carries its redundancy type
			// once loading starts.
			RedundancyType = "raidz3-d";
			pool.setRedundancyType(RedundancyType);

			PARITY = 3;
			// The SSD test comes first, so a pool reporting both all-SSD and all-NVMe takes this
			// branch; neither this branch nor the NVMe one sets meta group widths or
			// iflashVdevConfig.
			if (pool.isAllSSDPool()) {
				ssdresource = poolservice.getCustomConfig(
						"raidz3-SSD.conf", true);
				MAXIMUM_DATA_GROUP_WIDTH = poolservice.maximumssdGroupWidthRaidz3;
				MINIMUM_DATA_GROUP_WIDTH = poolservice.minimumssdGroupWidthRaidz3;

				dataVdevConfig = PropertiesLoaderUtils.loadProperties(ssdresource);

			} else if (pool.isAllNVMe()) {
				nvmeresource = poolservice.getCustomConfig(
						"raidz3-NVMe.conf", true);
				MAXIMUM_DATA_GROUP_WIDTH = poolservice.maximumNvmeGroupWidthRaidz3;
				MINIMUM_DATA_GROUP_WIDTH = poolservice.minimumNvmeGroupWidthRaidz3;

				dataVdevConfig = PropertiesLoaderUtils
						.loadProperties(nvmeresource);
				
			} else {
				// Any other pool gets its data vdevs from the HDD file with HDD width limits,
				// while the SSD file and SSD limits go to the meta and flash vdevs.
				hddresource = poolservice.getCustomConfig(
						"raidz3-HDD.conf", true);
				ssdresource = poolservice.getCustomConfig(
						"raidz3-SSD.conf", true);

				MAXIMUM_DATA_GROUP_WIDTH = poolservice.maximumhddGroupWidthRaidz3;
				MINIMUM_DATA_GROUP_WIDTH = poolservice.minimumhddGroupWidthRaidz3;
				MAXIMUM_META_GROUP_WIDTH = poolservice.maximumssdGroupWidthRaidz3;
				MINIMUM_META_GROUP_WIDTH = poolservice.minimumssdGroupWidthRaidz3;

				dataVdevConfig = PropertiesLoaderUtils.loadProperties(hddresource);

				iflashVdevConfig = PropertiesLoaderUtils.loadProperties(ssdresource);
		} 
			// Only a new pool clears isExpansionMatchVdev; for an existing pool the current value
			// is left unchanged.
			if(create)
				isExpansionMatchVdev = false;
			
		} catch (IOException e) {
			// A failure to read any config file is rethrown as ZebiException, worded for create or
			// expand from the create flag, with the IOException kept as cause.
			throw new ZebiException("Unable to get Triple-Parity RAID disk allocation configuration to "
					+ (create?"create":"expand")+ " pool.", e);
		}
	}
}
