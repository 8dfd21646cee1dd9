package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;

import java.io.IOException;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Double-parity processor: PARITY 2, and its layouts come from the raidz2 config files.
 */
public class Raidz2Processor extends RaidProcessor {

	/**
	 * Constructor with the disk lists for the pool.
	 * @param pool The pool.
	 * @param dataDiskList The data disk list for the pool.
	 * @param spareDiskList The spare disk list for the pool.
	 * @param metaDiskList The meta disk list for the pool.
	 * @param rwDiskList The readwrite cache disk list for the pool.
	 * @param poolservice The pool service for retrieve resource.
	 */
	public Raidz2Processor(Pool pool, List<Disk> dataDiskList,
			List<Disk> spareDiskList, List<Disk> metaDiskList,
			List<Disk> rwDiskList, PoolService poolservice) {

		super(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList);
		// A pool without a GUID is treated as new, so the layout is created rather than expanded.
		this.create = pool.getGuid() == null;
		loadConfig(poolservice);
	}

	/**
	 * Constructor with the pool only.
	 * @param pool The pool.
	 * @param poolservice The pool service for retrieve resource.
	 */
	public Raidz2Processor(Pool pool, PoolService poolservice) {
		super(pool);
		create = pool.getGuid() == null;
		loadConfig(poolservice);
	}

	/**
	 * Dual-pool tables are loaded for every disk type. Only a pool that is neither all-SSD nor
	 * all-NVMe gets the meta widths and the meta (iflash) config, so other pools keep them at 0
	 * and empty.
	 */
	public void loadConfig(final PoolService poolservice) {
		try {
			Resource ssdresource = null;
			Resource hddresource = null;
			Resource nvmeresource = null;

			Resource res2PoolSSD = poolservice
				.getCustomConfig("raidz2-dual-pool-SSD.conf", true);
			Resource res2PoolHDD = poolservice
				.getCustomConfig("raidz2-dual-pool-HDD.conf", true);
			Resource res2PoolNVMe = poolservice
				.getCustomConfig("raidz2-dual-pool-NVMe.conf", true);
			dualPoolSSDConfig = PropertiesLoaderUtils
				.loadProperties(res2PoolSSD);
			dualPoolHDDConfig = PropertiesLoaderUtils
				.loadProperties(res2PoolHDD);
			dualPoolNVMeConfig = PropertiesLoaderUtils
				.loadProperties(res2PoolNVMe);

			RedundancyType = "raidz2-d";
			pool.setRedundancyType(RedundancyType);

			PARITY = 2;
			// All-SSD is checked before all-NVMe, so a pool reporting both uses the SSD settings.
			if (pool.isAllSSDPool()) {
				ssdresource = poolservice
					.getCustomConfig("raidz2-SSD.conf", true);
				MAXIMUM_DATA_GROUP_WIDTH = poolservice.maximumssdGroupWidthRaidz2;
				MINIMUM_DATA_GROUP_WIDTH = poolservice.minimumssdGroupWidthRaidz2;
				dataVdevConfig = PropertiesLoaderUtils
					.loadProperties(ssdresource);
			} else if (pool.isAllNVMe()) {
				nvmeresource = poolservice
						.getCustomConfig("raidz2-NVMe.conf", true);
				MAXIMUM_DATA_GROUP_WIDTH = poolservice.maximumNvmeGroupWidthRaidz2;
				MINIMUM_DATA_GROUP_WIDTH = poolservice.minimumNvmeGroupWidthRaidz2;
				dataVdevConfig = PropertiesLoaderUtils
						.loadProperties(nvmeresource);

			} else {
				hddresource = poolservice.getCustomConfig("raidz2-HDD.conf",
						true);
				ssdresource = poolservice.getCustomConfig("raidz2-SSD.conf",
						true);
				MAXIMUM_DATA_GROUP_WIDTH = poolservice.maximumhddGroupWidthRaidz2;
				MINIMUM_DATA_GROUP_WIDTH = poolservice.minimumhddGroupWidthRaidz2;
				MAXIMUM_META_GROUP_WIDTH = poolservice.maximumssdGroupWidthRaidz2;
				MINIMUM_META_GROUP_WIDTH = poolservice.minimumssdGroupWidthRaidz2;
				dataVdevConfig = PropertiesLoaderUtils
					.loadProperties(hddresource);
				iflashVdevConfig = PropertiesLoaderUtils
					.loadProperties(ssdresource);
			}

			// On creation the configured scheme always applies, whatever was set for matching.
			if (create) {
				// matching existing groups only applies to expansion
				this.isExpansionMatchVdev = false;
			}

		} catch (IOException e) {
			// I/O failures surface as ZebiException, with a message that names create or expand.
			throw new ZebiException(
			"Unable to get Double-Parity RAID disk allocation configuration to "
			+ (create ? "create" : "expand") + " pool.", e);
		}
	}

}
