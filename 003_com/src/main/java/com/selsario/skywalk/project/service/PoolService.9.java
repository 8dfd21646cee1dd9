package com.selsario.skywalk.project.service;

import com.selsario.skywalk.api.controller.annotations.PublicWebMethod;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.UnusedDiskInfo;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.AllFlashPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.DisksConfigForExpand;
import com.selsario.skywalk.project.dto.HDFlashPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.HybridLegacyPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.HybridPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.NVMePoolExpansionWizardData;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;
import com.selsario.skywalk.project.dto.PoolExpansionDiskConfig;
import com.selsario.skywalk.project.dto.PoolExpansionUserInput;
import com.selsario.skywalk.project.dto.PoolExpansionWizardData;
import com.selsario.skywalk.project.dto.VDevice;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * This is main pool management class.
 */
@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

	@Autowired
	DiskService diskService;

	@Value("${appliance.model}")
	public String applianceModel;

	@Value("${disk.validation.stage}")
	public String diskValidationStage;

	// SSD Groups Min Vdevs for Expansion
	@Value("${min.ssd.group.width.raidz}")
	public int minimumssdGroupWidthRaidz;

	@Value("${min.ssd.group.width.raidz2}")
	public int minimumssdGroupWidthRaidz2;

	// HD: Values for Expansion
	@Value("${min.hdd.group.width.raidz2}")
	public int minimumhddGroupWidthRaidz2;

	@Value("${min.ssd.group.width.raidz3}")
	public int minimumssdGroupWidthRaidz3;

	@Value("${min.hdd.group.width.raidz3}")
	public int minimumhddGroupWidthRaidz3;

	//NVMe Group Min Vdevs for Expansion
	@Value("${min.nvme.group.width.raidz}")
	public int minimumNvmeGroupWidthRaidz;

	@Value("${min.nvme.group.width.raidz2}")
	public int minimumNvmeGroupWidthRaidz2;

	@Value("${min.nvme.group.width.raidz3}")
	public int minimumNvmeGroupWidthRaidz3;

	/**
	 * Held on the service instance and carried between calls, so it keeps the last pool's
	 * distribution until the next call overwrites or resets it.
	 */
	private DisksConfigForExpand disksDistributionForPoolExpand = new DisksConfigForExpand();

	// Global vars
	private String configKey = null;


	/**
	 * This method determines the pool type based on the input pool type.
	 */
	PoolCreationWizardData.PoolType getPoolType(Pool pool) {
		// There is no NVMe case here, so an NVMe pool maps to whichever later test it passes.
		PoolCreationWizardData.PoolType poolType = PoolCreationWizardData.PoolType.NONE;

		if (pool.isAllssdHybrid()) {
			poolType = PoolCreationWizardData.PoolType.FLASH_HD;
		} else if (pool.isAllSSDPool()) {
			poolType = PoolCreationWizardData.PoolType.ALL_FLASH;
		} else if (pool.isIflashPool()) {
			poolType = PoolCreationWizardData.PoolType.HYBRID;
		} else {
			poolType = PoolCreationWizardData.PoolType.HYBRID_LEGACY;
		}

		return poolType;
	}

	/**
	 * This method return the empty PoolExpansionWizardData changing it's type
	 * based on the input pool.
	 */
	PoolExpansionWizardData  getPoolExpansionWizardObject(Pool pool) {
		PoolExpansionWizardData wizardData = null;

		// Test order decides the type: HD Flash, then all flash, then NVMe, then hybrid, with
		// legacy hybrid as the fallback.
		if (pool.isAllssdHybrid()) {
			wizardData = new HDFlashPoolExpansionWizardData();
			logger.debug("Pool is detected as HD Flash.");
		} else if (pool.isAllSSDPool()) {
			wizardData = new AllFlashPoolExpansionWizardData();
			logger.debug("Pool is detected as All Flash.");
		} else if (pool.isAllNVMe()) {
			wizardData = new NVMePoolExpansionWizardData();
			logger.debug("Pool is detected as NVMe.");
		} else if (pool.isIflashPool()) {
			wizardData = new HybridPoolExpansionWizardData();
			logger.debug("Pool is detected as Hybrid.");
		} else {
			wizardData = new HybridLegacyPoolExpansionWizardData();
			logger.debug("Pool is detected as legacy Hybrid.");
		}

		return wizardData;
	}

	/**
	 * This method creates hash of unused disks mapping with disk capacity as key
	 * and disk list as a value.
	 * @param allUnusedDiskList List of unused disks
	 * @return sorted map
	 */
	private SortedMap<Long,List<Disk>> getAllUnusedDiskList (List<Disk> allUnusedDiskList) {
		SortedMap <Long,List<Disk>> sortedDiskList = new TreeMap<Long,List<Disk>>();
		for(Disk disk : allUnusedDiskList){
			// Groups disks by exact byte size; the TreeMap orders sizes ascending, e.g. sizes 4T,
			// 8T, 4T give {4T: two disks, 8T: one disk}.
			if(sortedDiskList.get(disk.getSize()) == null){
				List<Disk> unusedDiskList = new ArrayList<Disk>();
				unusedDiskList.add(disk);
				sortedDiskList.put(disk.getSize(),unusedDiskList);
			}else{
				List<Disk> unusedDiskList = sortedDiskList.get(disk.getSize());
				unusedDiskList.add(disk);
			}
		}
		return sortedDiskList;
	}

	/**
	 * This method return the count of unused disks of all types.
	 * @return HD, SSD and NVMe SSD count
	 */
	@PublicWebMethod
	@RemotingInclude
	public int getAllUnusedDiskCount() {
			int unusedDiskListCount = 0;
			UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);
			List<Disk> unusedSSDDisks = getAllDisksFromAppliance( unusedDiskInfo.getUnusedDataSSD());
			List<Disk> unusedHDDDisks = getAllDisksFromAppliance( unusedDiskInfo.getUnusedHDD());
			List<Disk> unusedNVMeDisks = getAllDisksFromAppliance( unusedDiskInfo.getUnusedNVMeSSD());
			// Counts only data SSD, HDD and NVMe lists; generic and meta SSD lists are not added.
			unusedDiskListCount = unusedSSDDisks.size() + unusedHDDDisks.size() + unusedNVMeDisks.size();
			return unusedDiskListCount;
	}

	/**
	 * This method calculates the min count of meta device.
	 * @param pool the pool
	 * @return min count
	 */
	private int getMinMetaCount(Pool pool) {
		// Defaults to 1 when the pool has no meta groups with children.
		int minCount = 1;
		TreeSet<Integer> uniqueSize = new TreeSet<Integer>();
		PoolConfig poolConfig =  pool.getPoolConfig();

		if (poolConfig != null) {
			VDevice metaVdev = poolConfig.getMeta();
			if (metaVdev != null && metaVdev.getChildren() != null
					&& metaVdev.getChildren().get(0) != null ) {
				for (VDevice vdevice: poolConfig.getMeta().getChildren()) {
					if (vdevice.getChildren() != null ) {
						uniqueSize.add(vdevice.getChildren().size());
					}
				}
			}
		}
		if (uniqueSize.size() > 0) {
			// TreeSet keeps sizes ascending, so first() is the narrowest group; meta groups of 3,
			// 3 and 5 disks give 3.
			minCount = uniqueSize.first();
		}

		return minCount;
	}

	/**
	 * This method calculates the min count of data vdev.
	 * @param pool the pool
	 * @return min count
	 */
	private int getMinDataCount(Pool pool) {
		// Starts at 0, unlike the meta count, so a pool with no data groups makes every caller
		// offer a minimum of 0.
		int minCount = 0;
		TreeSet<Integer> uniqueSize = new TreeSet<Integer>();
		PoolConfig poolConfig =  pool.getPoolConfig();

		if (poolConfig != null) {
			VDevice dataVdev = poolConfig.getData();
			if (dataVdev != null && dataVdev.getChildren() != null
					&& dataVdev.getChildren().get(0) != null ) {
				for (VDevice vdevice: poolConfig.getData().getChildren()) {
					uniqueSize.add(vdevice.getChildren().size());
				}
			}
		}
		if (uniqueSize.size() > 0) {
			minCount = uniqueSize.first();
		}

		return minCount;
	}

	/**
	 * This method generates a hash by alias/aliasPeer on working drives:
	 * @param disks
	 * @return Map<String, String>
	 */
	private Map<String, String> getAliasHash(List<Disk> disks) {
		Map<String, String> result = new HashMap<String, String>();

		for (Disk disk : disks) {
			String localAlias = disk.getAlias();
			String peerAlias = disk.getAliasPeer();
			// Key is "alias_peer"; a null alias becomes the text "null" through string
			// concatenation. Only the keys are used, never the "OK" value.
			String key = localAlias + '_' + peerAlias;
			result.put(key, "OK");
		}

		return result;
	}

	/**
	 * This method filters disks list keeping only disks listed in validHash:
	 * @param disks
	 * @param validHash
	 * @return List<Disk>
	 */
	private List<Disk> filterFailedDrives(List<Disk> disks, Map<String, String> validHash) {
		List<Disk> result = new ArrayList<Disk>();

		for (Disk disk : disks) {
			String localAlias = disk.getAlias();
			String peerAlias = disk.getAliasPeer();
			String key = localAlias + '_' + peerAlias;
			// Disks whose alias pair matches none of the keys are dropped, and a disk appears once
			// for each time it occurs in the input.
			if (validHash.containsKey(key)) {
				result.add(disk);
			}
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.selsario.skywalk.project.service.IPoolService#getPoolExpansionWizard(java.lang.String) */
	@Override
	@PublicWebMethod
	@RemotingInclude
	@AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
	@Secured("method#data#read")
	public PoolExpansionWizardData getPoolExpansionWizard(String poolName) throws ZebiException {
		// Always false in this method, so every considerShelfRedundancy call below receives false.
		boolean shelfRedundancy = false;

		if (poolName == null) {
			throw new ZebiException("Pool name is invalid.");
		}

		// With HA support, an offline default resource group stops the wizard before the pool is
		// looked up.
		if (haSupported()) {
			if (isAnyDefaultResourceGroupOffline()) {
				throw new ZebiException("Unable to proceed as one or more default resource group(s) are offline.");
			}
		}

		Pool pool = new Pool();
		try {
			pool.setPoolName(poolName);
			pool = getPool(pool);
		} catch (Exception e) {
			// Any lookup failure is rethrown as ZebiException with the cause text in the message.
			throw new ZebiException("Unable to find Pool " + poolName + ". " + e);
		}

		// Global vars
		configKey = getConfigKey();
		logger.info("applianceModel: {}", applianceModel);
		logger.info("configKey: {}", configKey);

		updateGlobalVars();

		logger.info("disk validation stage: {}", diskValidationStage);

		PoolExpansionWizardData wizardData = getPoolExpansionWizardObject(pool);

		/**
		 * if the same pool is requested again, then reset Data-Distribution
		 */
		if (poolName.equals(disksDistributionForPoolExpand.getPoolName())) {
			disksDistributionForPoolExpand = new DisksConfigForExpand();
		}

		disksDistributionForPoolExpand.setPoolName(poolName);
		disksDistributionForPoolExpand.setSimplePoolType(pool.getSimplePoolType());
		disksDistributionForPoolExpand.setPoolType(PoolCreationWizardData.PoolType.getPoolType(wizardData.getPoolType()));

		int minDataCount = 0;
		int minMetaCount = 0;

		// The distribution object already carries this pool's name and types when the request is
		// rejected here.
		if (pool.getSimplePoolType() == null) {
			throw new ZebiException("Pool expansion is not supported for redundancy type '" + pool.getRedundancyType() + "'.",
					ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
		}

		List<Disk> unusedHDDDisks = new ArrayList<Disk>();
		List<Disk> unusedSSDDisks = new ArrayList<Disk>();
		List<Disk> unusedMetaSSDDisks = new ArrayList<Disk>();
		List<Disk> unusedGenericSSDDisks = new ArrayList<Disk>();
		List<Disk> unusedNVMeSSDDisks = new ArrayList<Disk>();

		//Populate pool type configuration
		try {
			UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo(true);

			// good place to put a warning if there are drive mismatches
			wizardData.setWarningMessage(unusedDiskInfo.getUnusedHDD().getWarning().toString());

			unusedHDDDisks = considerShelfRedundancy(unusedDiskInfo.getUnusedHDD(), shelfRedundancy);
			diskService.checkDriveCompatibility(unusedHDDDisks);

			unusedSSDDisks = considerShelfRedundancy(unusedDiskInfo.getUnusedDataSSD(), shelfRedundancy);
			diskService.checkDriveCompatibility(unusedSSDDisks);

			unusedNVMeSSDDisks = considerShelfRedundancy(unusedDiskInfo.getUnusedNVMeSSD(), shelfRedundancy);
			diskService.checkDriveCompatibility(unusedNVMeSSDDisks);

			// Extra validation runs only when the configured stage is "wizard", compared without
			// case.
			if (diskValidationStage.equalsIgnoreCase("wizard")) {
				wizardStageValidation(unusedHDDDisks, unusedSSDDisks, unusedNVMeSSDDisks);
			}

			// The HD Flash test must come before the all-SSD test, so a pool passing both is
			// expanded as HD Flash.
			if (pool.isAllssdHybrid()) {
				if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz2;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz3;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz;
				} else {
					// A pool type that is none of the three parity kinds needs at least 2 disks.
					minDataCount = 2;
				}
				// Meta starts from the same width as data and is then lowered to the narrowest
				// existing meta group.
				minMetaCount = minDataCount;

				// Checking min data count needed for pool expansion based on current membership
				int minvdevDataCount = getMinDataCount(pool);    // This value is Zfs group width.
				// The offered minimum is the smaller of the configured width and the narrowest
				// existing data group, e.g. a configured raidz2 width of 6 with existing groups of
				// 4 and 6 gives 4.
				if (minvdevDataCount < minDataCount ) {
					minDataCount = minvdevDataCount;
				}

				// Checking minvdev meta count for pool expansion based on current membership
				int minvdevMetaCount = getMinMetaCount(pool);
				if(minvdevMetaCount < minMetaCount){
					minMetaCount = minvdevMetaCount ;
				}

				unusedGenericSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedGenericSSD());
				diskService.checkDriveCompatibility(unusedGenericSSDDisks);

				unusedMetaSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());
				diskService.checkDriveCompatibility(unusedMetaSSDDisks);

				// Filter out any drives that fail validation prior to wizard
				Map<String, String> validSSD = getAliasHash(unusedSSDDisks);

				unusedGenericSSDDisks = filterFailedDrives(unusedGenericSSDDisks, validSSD);
				unusedMetaSSDDisks = filterFailedDrives(unusedMetaSSDDisks, validSSD);

				wizardData.setDataDiskConfigList(fillPoolExpansionDiskConfig(unusedGenericSSDDisks, minDataCount, "SSD"));
				wizardData.setMetaDiskConfigList(fillPoolExpansionDiskConfig(unusedMetaSSDDisks, minMetaCount, "SSD"));
				fillDisksCurrentUsageForExpand(wizardData, pool, unusedGenericSSDDisks, unusedMetaSSDDisks);

			} else if (pool.isAllSSDPool()) { // All flash

				if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz2;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz3;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
					minDataCount = minimumssdGroupWidthRaidz;
				} else {
					minDataCount = 2;
				}

				// Checking min data count needed for pool expansion based on current membership
				int minvdevCount = getMinDataCount(pool);
				if(minvdevCount < minDataCount ){
					minDataCount = minvdevCount ;
				}

				wizardData.setDataDiskConfigList(fillPoolExpansionDiskConfig(unusedSSDDisks,minDataCount, "SSD"));
				fillDisksCurrentUsageForExpand(wizardData, pool, unusedSSDDisks , new ArrayList<Disk>());

			}  else if (pool.isAllNVMe()) { // All NVMe
				if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
					minDataCount = minimumNvmeGroupWidthRaidz2;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
					minDataCount = minimumNvmeGroupWidthRaidz3;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
					minDataCount = minimumNvmeGroupWidthRaidz;
				} else {
					minDataCount = 2;
				}

				// Checking min data count needed for pool expansion based on current membership
				int minvdevCount = getMinDataCount(pool);
				if(minvdevCount < minDataCount ){
					minDataCount = minvdevCount ;
				}

				wizardData.setDataDiskConfigList(fillPoolExpansionDiskConfig(unusedNVMeSSDDisks, minDataCount, "NVMe"));
				fillDisksCurrentUsageForExpand(wizardData, pool, unusedNVMeSSDDisks , new ArrayList<Disk>());

			} else {
				// hybrid or legacy hybrid pool

				if (unusedNVMeSSDDisks.size() > 0) {
					// Unused NVMe drives take priority for meta; SSDs are used only when no NVMe
					// drive is free.
					unusedMetaSSDDisks = unusedNVMeSSDDisks;
				} else {
					unusedMetaSSDDisks = unusedSSDDisks;
				}

				if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
					minDataCount = minimumhddGroupWidthRaidz2;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
					minDataCount = minimumhddGroupWidthRaidz3;
				} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY){
					// Single parity reads the SSD raidz width, as there is no HDD raidz width
					// field.
					minDataCount = minimumssdGroupWidthRaidz;
				} else {
					minDataCount = 2;
				}

				// Checking min data count needed for pool expansion based on current membership
				int minvdevdataCount = getMinDataCount( pool);
				if (minvdevdataCount < minDataCount) {
					minDataCount = minvdevdataCount;
				}

				wizardData.setDataDiskConfigList(fillPoolExpansionDiskConfig(unusedHDDDisks, minDataCount, "HDD"));

				// Min meta count follows the raid type of the first meta vdev; legacy hybrid pools use 2

				String raid = pool.getPoolConfig().getMeta().getChildren().get(0).getDevName();
				// The part before the last '-' is the raid type, e.g. "raidz2-0" gives "raidz2";
				// raidz1 names are first resolved through RaidzProcessor.
				if (raid.startsWith("raidz1")) {
					raid = new RaidzProcessor(pool, this).RedundancyType;
					minMetaCount = getMinimumIflashSSDcountForExpansion(raid.substring(0, raid.lastIndexOf('-')));
				} else if(raid.startsWith(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
					minMetaCount = getMinimumIflashSSDcountForExpansion(raid.substring(0, raid.lastIndexOf('-')));
				} else if (wizardData.getPoolType().equalsIgnoreCase(PoolCreationWizardData.PoolType.HYBRID_LEGACY.name())) {
					minMetaCount = 2;
				} else {
					minMetaCount = 1;
				}

				int minvdevMetaCount = getMinMetaCount(pool);			// get meta devce count which is minimum

				// do not use vdev count if it is not positive
				if ((minvdevMetaCount > 0 ) && (minvdevMetaCount < minMetaCount ))  {
					minMetaCount = minvdevMetaCount;
				}

				wizardData.setMetaDiskConfigList(fillPoolExpansionDiskConfig(unusedMetaSSDDisks, minMetaCount, "SSD"));
				fillDisksCurrentUsageForExpand(wizardData, pool, unusedHDDDisks, unusedMetaSSDDisks);

			}
		} catch (Exception e) {
			// Every failure after the pool lookup is only logged, so the caller still gets the
			// wizard object with whatever was filled in before the error.
			logger.info("Unable to get pool expansion wizard : " + e.getMessage(), e);
		}

		return wizardData;
	}

	/**
	 * This method fills the list of class PoolExpansionDiskConfig based on the input disks,
	 * minCount and the type
	 *
	 * @param unusedDisks
	 * @param minCount
	 * @param diskType
	 * @return one config per distinct disk size
	 */
	private List<PoolExpansionDiskConfig> fillPoolExpansionDiskConfig(List<Disk> unusedDisks,
			int minCount , String diskType) {

		// One config is built per distinct size, in ascending size order; an empty disk list gives
		// an empty result.
		SortedMap <Long,List<Disk>> UnusedDiskListMap = getAllUnusedDiskList(unusedDisks);

		Iterator<Long> keySetItrerator = UnusedDiskListMap.keySet().iterator();

		List<PoolExpansionDiskConfig> poolExpansionDiskConfigList = new ArrayList<PoolExpansionDiskConfig>();

		while(keySetItrerator.hasNext())
		{
			long size  = keySetItrerator.next();
			PoolExpansionDiskConfig poolExpansionDiskConfig = new PoolExpansionDiskConfig();
			// Every size group gets the same minimum and is marked as matching the existing
			// groups.
			poolExpansionDiskConfig.setMinCount(minCount);
			poolExpansionDiskConfig.setSizeInBytes(size);
			poolExpansionDiskConfig.setSize(formatSize(size));
			poolExpansionDiskConfig.setType(diskType);
			// Count is the number of unused disks of exactly this size.
			poolExpansionDiskConfig.setCount( UnusedDiskListMap.get(size).size());
			poolExpansionDiskConfig.setMatchVdev(PoolExpansionDiskConfig.MatchVdev.TRUE);

			poolExpansionDiskConfigList.add(poolExpansionDiskConfig);
		}

		return poolExpansionDiskConfigList;
	}

	@Override
	@PublicWebMethod
	@RemotingInclude
	@AutoForward
	@Secured("method#data#read")
	public PoolExpansionUserInput  reviewExpandPool(PoolExpansionUserInput data) {
		Pool pool = new Pool();
		try {
			pool.setPoolName(data.getPoolName());
			pool = getPool(pool);
		} catch (Exception e) {
			throw new ZebiException("Unable to find Pool " + data.getPoolName() + ". " + e);
		}


		// Returns the input object itself, so whatever configurePoolToExpand sets on it is what
		// the caller receives.
		configurePoolToExpand(pool, data);
		return data;
	}
}
