package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.UnusedDiskInfo;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.VDevType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Builds disk layouts for pools being created or expanded. Unused disks come from DiskService and
 * are split among the pools here before each pool's processor lays out the vdevs.
 */
@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

	@Autowired
	DiskService diskService;

	@Value("${mandatory.min.meta.to.data.ratio}")
	public String mandatoryMinMetaToDataRatio;

	@Value("${iflash.pool.create.enabled}")
	public String iflashPoolCreateEnabled;

	@Value("${infiniflash.raid.group.width}")
	public int infiniflashRaidGroupWidth;

	@Value("${infiniflash.sectorsize}")
	public String infiniflashSectorsize;

	@Value("${max.pools.allowed}")
	public int maxPoolsAllowed;

	@Value("${pool.config.meta.raid}")
	public String raidMeta;

	@Value("${min.raid.groups.double.allflash}")
	public int minRaidGroupsDoubleAllFlash;

	@Override
	@RemotingInclude
	@Secured("object#data#read")
	@AutoForward
	@Deprecated
	public Pool configurePoolToExpand(Pool pool) {
		// Pools without a simple pool type cannot be expanded, so this is rejected before any disk
		// lookup.
		if (pool.getSimplePoolType() == null) {
			throw new ZebiException("Pool expansion is not supported for redundancy type '"
					+ pool.getRedundancyType() + "'.",
					ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
		}

		try {
			if (pool.isAllssdHybrid()) {
				UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();
				List<Disk> unusedGenericSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedGenericSSD());
				List<Disk> unusedMetaSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());

				configureInfiniFlashPool(pool, unusedGenericSSDDisks, unusedMetaSSDDisks, false);
			} else if (pool.isAllSSDPool()) {
				// Existing all-SSD pools take only data SSDs, with no HDD list.
				List<Disk> diskList = getUnusedDisksForAllssdPoolExpansion(pool, false);
				configurePool(pool, new ArrayList<Disk>(), diskList, false);
			} else {
				UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();
				checkUnusedDiskInfoWarning(unusedDiskInfo);

				List<Disk> unusedHDDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
				List<Disk> unusedMetaSSDDisks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedMetaSSD());

				configurePool(pool, unusedHDDDisks, unusedMetaSSDDisks, false);
			}
		} catch (Exception e) {
			throw e;
		}

		return pool;
	}

	@Deprecated
	private List<Disk> getUnusedDisksForAllssdPoolExpansion(Pool pool, boolean excludeExportedPoolDisks) {
		PoolConfig poolConfig = getPoolConfig(pool);

		List<Disk> usedDataDisks = poolConfig.getDisks(VDevType.DATA);

		boolean mixedSSDs = false;
		String diskType = null;

		// Stops at the first data disk whose type differs from the first one. One mismatch is
		// enough to treat the pool as mixed.
		for (Disk disk : usedDataDisks) {
			if (diskType == null) {
				diskType = disk.getDiskType();
			} else {
				if (!diskType.equals(disk.getDiskType())) {
					mixedSSDs = true;
					break;
				}
			}
		}

		List<Disk> diskList = new ArrayList<>();
		List<Disk> unusedDiskList = new ArrayList<>();
		UnusedDiskInfo unusedDiskInfo = diskService
				.getUnusedDiskInfo(excludeExportedPoolDisks);
		checkUnusedDiskInfoWarning(unusedDiskInfo);
		// A pool that already mixes SSD types is offered every unused data SSD, whatever its size.
		if (mixedSSDs) {
			diskList = getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
			return diskList;
		}

		diskList = getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());

		// Otherwise only unused SSDs of the same size as the first existing data disk qualify. The
		// pool must already have a data disk whenever unused SSDs exist.
		for (Disk disk : diskList) {
			if (disk.getSize() == usedDataDisks.get(0).getSize()) {
				unusedDiskList.add(disk);
			}
		}

		return unusedDiskList;
	}

	/**
	 * Alias match ignores case here, while filterDisks matches exactly.
	 */
	private boolean findDiskId(List<Disk> disks, String diskId) {
		for (Disk disk : disks) {
			if (diskId.equalsIgnoreCase(disk.getAlias())) {
				return true;
			}
		}
		return false;
	}

	private List<Disk> filterDisks(List<Disk> disks, HashSet<String> disksToUse) {
		List<Disk> filteredDisks = new ArrayList<>();
		for (Disk disk : disks) {
			// An empty set means no filter, so every disk is kept.
			if (!disksToUse.isEmpty() && !disksToUse.contains(disk.getAlias())) {
				continue;
			}
			filteredDisks.add(disk);
		}
		return filteredDisks;		
	}

	public List<Pool> configurePoolsToCreate(List<Pool> poolList, HashSet<String> disksToUse) {
		// A null or empty list is returned as it was, with no disk lookup.
		if (poolList == null || poolList.isEmpty()) {
			return poolList;
		}

		if (null == disksToUse) {
			disksToUse =  new HashSet<String>();
		}

		// Only the first two pools are configured, but the whole list is checked against the
		// limit.
		int numPools = poolList.size();
		if (numPools > maxPoolsAllowed) {
			throw new ZebiException(
					"Pool creation is supported for maximum of " + maxPoolsAllowed
					+ " pools.");
		}

		List<Disk> disks = new ArrayList<>();
		Pair<List<Disk>, List<Disk>> SSDDiskSplitUp;

		List<Disk> unusedHDDDisks;
		List<Disk> unusedSSDDisks;
		List<Disk> unusedGenericSSDDisks = new ArrayList<>();
		List<Disk> unusedMetaSSDDisks = new ArrayList<>();
		List<Disk> unusedNVMeSSDDisks = new ArrayList<>();

		UnusedDiskInfo unusedDiskInfo = diskService.getUnusedDiskInfo();
		checkUnusedDiskInfoWarning(unusedDiskInfo);

		disks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedHDD());
		unusedHDDDisks = filterDisks(disks, disksToUse);

		disks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedDataSSD());
		unusedSSDDisks = filterDisks(disks, disksToUse);

		disks = getAllDisksFromAppliance(unusedDiskInfo.getUnusedNVMeSSD());
		unusedNVMeSSDDisks = filterDisks(disks, disksToUse);

		SSDDiskSplitUp = splitSSDDisks(unusedSSDDisks);
		// With no split result, the meta and generic SSD lists stay empty.
		if (SSDDiskSplitUp != null) {
			unusedMetaSSDDisks = SSDDiskSplitUp.getSecond();
			unusedGenericSSDDisks = SSDDiskSplitUp.getFirst();
		}
		
		// every requested disk must be among the unused disks
		for (String diskId : disksToUse){
			if (findDiskId(unusedHDDDisks, diskId) || findDiskId(unusedMetaSSDDisks, diskId) || findDiskId(unusedGenericSSDDisks, diskId) || findDiskId(unusedNVMeSSDDisks, diskId)){
				continue;
			}			
			throw new ZebiException(String.format("Failed to find requested disk identifier(%s) in unused disks for pool creation", diskId));
		}

		if (numPools == 1) {
			Pool pool = poolList.get(0);

			if (pool.isAllssdHybrid()) {
				configureInfiniFlashPool(pool, unusedGenericSSDDisks, unusedMetaSSDDisks, true);
			} else if (pool.isAllSSDPool()) {
				// A single all-SSD pool uses generic SSDs when any exist and falls back to meta
				// SSDs only when there are none.
				if (unusedGenericSSDDisks.size() > 0) {
					configurePool(pool, new ArrayList<Disk>(), unusedGenericSSDDisks, true);
				} else {
					configurePool(pool, new ArrayList<Disk>(), unusedMetaSSDDisks, true);
				}
			} else if (pool.isAllNVMe()) {
				configurePool(pool, new ArrayList<Disk>(), unusedNVMeSSDDisks, true);
			} else {
				configurePool(pool, unusedHDDDisks, unusedMetaSSDDisks, true);
			}

		} else {
			Pool pool1 = poolList.get(0);
			Pool pool2 = poolList.get(1);
			// Two hybrid pools share both generic and meta SSDs by alternating between them.
			if ((pool1.isAllssdHybrid() && pool2.isAllssdHybrid())) {
				List<List<Disk>> genericSSDList = splitDisks(unusedGenericSSDDisks);
				List<List<Disk>> metaSSDList = splitDisks(unusedMetaSSDDisks);

				configureInfiniFlashPool(pool1, genericSSDList.get(0), metaSSDList.get(0), true);
				configureInfiniFlashPool(pool2, genericSSDList.get(1), metaSSDList.get(1), true);
			} else {
				List<Disk> hddList_pool1 = new ArrayList<>();
				List<Disk> hddList_pool2 = new ArrayList<>();
				List<Disk> ssdList_pool1 = new ArrayList<>();
				List<Disk> ssdList_pool2 = new ArrayList<>();

				if (pool1.isAllSSDPool() == pool2.isAllSSDPool()) {
					if (pool1.isAllSSDPool()) {
						// Both pools are all-SSD of the same kind, so one SSD list is split
						// between them.
						if (pool1.isAllssdGeneric() == pool2.isAllssdGeneric()) {
							List<List<Disk>> ssdList = new ArrayList<List<Disk>>();

							if (pool1.isAllssdGeneric()) {
								// Both branches pass pool1's generic flag, but the second branch
								// passes pool2 as the processor's pool.
								ssdList = splitDisks(pool1, unusedGenericSSDDisks, pool1.isAllssdGeneric(),
										pool1.getSimplePoolType(), pool2.getSimplePoolType());
							} else {
								ssdList = splitDisks(pool2, unusedMetaSSDDisks, pool1.isAllssdGeneric(),
										pool1.getSimplePoolType(), pool2.getSimplePoolType());
							}

							ssdList_pool1 = ssdList.get(0);
							ssdList_pool2 = ssdList.get(1);


							//code added for satisfying the case where both pools are mirror type
							//but pool widths are different.
							//Here the disk list is configured to always start with the pool which has lesser width.
							//For example for pool1 with 2 disks and pool2 with 4 disks, here ssdlist_pool1 will
							//have 2 disks and ssdlist_pool2 will have 4 disks
							if(pool1.getSimplePoolType() != pool2.getSimplePoolType() 
									&& ((pool1.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) && ssdList_pool1.size() > ssdList_pool2.size())
											|| (pool2.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) && ssdList_pool2.size()> ssdList_pool1.size()))){
								ssdList_pool1 = ssdList.get(1);
								ssdList_pool2 = ssdList.get(0);
							}


							if(pool1.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR)  &&
									pool2.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) &&
									hasExcessiveSparesForSpeedPool(ssdList_pool2.size() )){
								//When both pools are two-way mirrors and the second pool would get an excessive
								// spare, move that disk to the first pool
								ssdList_pool1.add( ssdList_pool2.remove(ssdList_pool2.size() -1));
							}
						} else if (pool1.isAllssdGeneric()) {
							ssdList_pool1 = unusedGenericSSDDisks;
							ssdList_pool2 = unusedMetaSSDDisks;
						} else {
							ssdList_pool1 = unusedMetaSSDDisks;
							ssdList_pool2 = unusedGenericSSDDisks;
						}
					} else {
						// Two non-SSD pools alternate the meta SSDs and share the HDDs according
						// to their redundancy types.
						List<List<Disk>> ssdList = splitDisks(unusedMetaSSDDisks);
						ssdList_pool1 = ssdList.get(0);
						ssdList_pool2 = ssdList.get(1);

						List<List<Disk>> hddList = splitDisks(pool1, unusedHDDDisks, false,
								pool1.getSimplePoolType(), pool2.getSimplePoolType());
						hddList_pool1 = hddList.get(0);
						hddList_pool2 = hddList.get(1);

						//code added for satisfying the case where both pools are mirror type
						//but pool widths are different.
						//Here the disk list is configured to always start with the pool which has lesser width.
						//For example for pool1 with 2 disks and pool2 with 4 disks, here hddlist_pool1 will
						//have 2 disks and hddlist_pool2 will have 4 disks
						if(pool1.getSimplePoolType() != pool2.getSimplePoolType() 
								&& ((pool1.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) && hddList_pool1.size() > hddList_pool2.size())
										|| (pool2.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) && hddList_pool2.size()> hddList_pool1.size()))){
							hddList_pool1 = hddList.get(1);
							hddList_pool2 = hddList.get(0);
						}

						if(pool1.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR)  &&
								pool2.getSimplePoolType().equals(Pool.SimplePoolType.TWO_WAY_MIRROR) &&
								hasExcessiveSparesForSpeedPool(hddList_pool2.size() )){
							//When both pools are two-way mirrors and the second pool would get an excessive
							// spare, move that disk to the first pool
							hddList_pool1.add( hddList_pool2.remove(hddList_pool2.size() -1));
						}
					}
				} else {
					// When only one pool is all-SSD, it takes the generic SSDs. The other takes
					// every HDD and the meta SSDs.
					if (pool1.isAllSSDPool()) {
						ssdList_pool1 = unusedGenericSSDDisks;
						ssdList_pool2 = unusedMetaSSDDisks;
						hddList_pool2 = unusedHDDDisks;
					} else {
						ssdList_pool1 = unusedMetaSSDDisks;
						hddList_pool1 = unusedHDDDisks;
						ssdList_pool2 = unusedGenericSSDDisks;
					}
				}

				configurePool(pool1, hddList_pool1, ssdList_pool1, true);
				configurePool(pool2, hddList_pool2, ssdList_pool2, true);
			}
		}
		return poolList;
	}
	@Override
	@RemotingInclude
	@Secured("method#data#read")	
	public List<Pool> configurePoolsToCreate(List<Pool> poolList) {

		return configurePoolsToCreate( poolList ,new HashSet<String>() );
	}

	/**
	 * Deals disks alternately, so the first list gets the extra one when the count is odd: 5 disks
	 * give 3 and 2.
	 */
	private List<List<Disk>> splitDisks(List<Disk> diskList) {
		List<Disk> diskList1 = new ArrayList<>();
		List<Disk> diskList2 = new ArrayList<>();

		for (Disk disk : diskList) {
			if (diskList1.size() <= diskList2.size()) {
				diskList1.add(disk);
			} else {
				diskList2.add(disk);
			}
		}

		List<List<Disk>> disksList = new ArrayList<>();
		disksList.add(diskList1);
		disksList.add(diskList2);
		return disksList;
	}

	private List<List<Disk>> splitDisks(Pool pool, List<Disk> diskList, boolean iflash,
			Pool.SimplePoolType pool1_type, Pool.SimplePoolType pool2_type) {
		boolean defaultSparePolicy = true;

		// A parity-aware split is used only when both pools have the same parity type. Every other
		// pairing alternates disks.
		if (Pool.SimplePoolType.DOUBLE_PARITY == pool1_type && Pool.SimplePoolType.DOUBLE_PARITY == pool2_type) {
			return new Raidz2Processor(pool, this).splitDisks(diskList, pool.getFlags(), defaultSparePolicy);
		} else if (Pool.SimplePoolType.TRIPLE_PARITY == pool1_type && Pool.SimplePoolType.TRIPLE_PARITY == pool2_type) {
			return new Raidz3Processor(pool, this).splitDisks(diskList, pool.getFlags(), defaultSparePolicy);
		} else if (Pool.SimplePoolType.SINGLE_PARITY == pool1_type && Pool.SimplePoolType.SINGLE_PARITY == pool2_type) {
			return new RaidzProcessor(pool, this).splitDisks(diskList, pool.getFlags(), defaultSparePolicy);
		}

		return splitDisks(diskList);
	}

	private Pool configureInfiniFlashPool(Pool pool, List<Disk> unusedGenericSSDs, List<Disk> unusedMetaSSDs, boolean create) {
		List<Disk> dataDisks = new ArrayList<>();
		List<Disk> spareDisks = new ArrayList<>();

		PoolConfigProcessor processor = new Raidz2Processor(pool, this);

		if (create) {
			// For example, 2 required groups of width 10 need 20 data disks, plus 1 spare, so 21
			// generic SSDs.
			int minRequiredDataDisks = minRaidGroupsDoubleAllFlash * infiniflashRaidGroupWidth;
			int minRequiredSpareDisks = 1;
			int minRequiredGenericSSDs = minRequiredDataDisks + minRequiredSpareDisks;

			if (unusedGenericSSDs.size() < minRequiredGenericSSDs) {
				throw new ZebiException("Available disks are not sufficient to create pool. Require minimum " + minRequiredGenericSSDs + " disks for data and spare.");

			}

			if (unusedMetaSSDs.size() < 3) {
				throw new ZebiException("Available disks are not sufficient to create pool. Require minimum 3 disks for iFlash.");
			}

			// Leave last disk for spare.
			spareDisks.add(unusedGenericSSDs.remove(unusedGenericSSDs.size() - 1));

			double dataDisksCapacity = 0;
			double metaDisksCapacity = processor.getUsableMetaCapacity(unusedMetaSSDs, getSuitableIflashType(unusedMetaSSDs.size(), raidMeta, pool, processor), this);
			// The ratio "a:b" caps data capacity at meta / (a/b). With "2:100" and meta capacity
			// 10, data may reach 500.
			double maxCapableDataCapacity = metaDisksCapacity / (Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0]) / Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]));

			while (unusedGenericSSDs.size() >= infiniflashRaidGroupWidth) {
				// raidDisks is a view of the front of unusedGenericSSDs. It is copied into
				// dataDisks before being removed from the source.
				List<Disk> raidDisks = unusedGenericSSDs.subList(0, infiniflashRaidGroupWidth);
				dataDisksCapacity += processor.getUsableDataCapacity(raidDisks);

				// The group that would pass the meta-backed limit is dropped, and so is everything
				// after it.
				if (dataDisksCapacity > maxCapableDataCapacity) {
					break;
				}

				boolean addSpare = false;
				// Past 30 data disks a second spare is needed. If the remaining disks form exactly
				// one group, none can be kept back as a spare, so that group stays unused.
				if (dataDisks.size() + infiniflashRaidGroupWidth > 30) {
					if (spareDisks.size() < 2) {
						if (unusedGenericSSDs.size() == infiniflashRaidGroupWidth) {
							logger.info("Pool: {} - leaving out {} disks unused, as it requires an additional spare..",
									pool.getPoolName(), unusedGenericSSDs.size());
							break;
						}

						addSpare = true;
					}
				}

				dataDisks.addAll(raidDisks);
				unusedGenericSSDs.removeAll(raidDisks);

				if (addSpare) {
					// The extra spare is taken from the end, after the group has been removed from
					// the front.
					spareDisks.add(unusedGenericSSDs.remove(unusedGenericSSDs.size() - 1));
				}
			}

			// Reached when the meta capacity limit stopped the loop before the required number of
			// groups was added.
			if (dataDisks.size() < minRequiredDataDisks) {
				throw new ZebiException("Available meta disk space is not sufficient for the available data disk space.", 
						ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
			}

			pool.setSectorsize(infiniflashSectorsize);
			pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
		} else {
			// Only pools with Raidz2Processor's redundancy type can be expanded this way.
			if (!new Raidz2Processor(pool, this).RedundancyType.equals(pool.getRedundancyType())) {
				throw new ZebiException("Pool expansion is not supported for redundancy type '" + pool.getRedundancyType() + "'.",
						ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
			}

			PoolConfig poolConfig = getPoolConfig(pool);

			List<Disk> usedDataDisks = poolConfig.getDisks(VDevType.DATA);
			List<Disk> usedSpareDisks = poolConfig.getDisks(VDevType.SPARE);

			// Starts from the pool's existing data capacity, so new groups are checked against the
			// used and unused meta capacity together.
			double dataDisksCapacity = processor.getUsableDataCapacity(poolConfig.getData());
			double usedMetaDisksCapacity = processor.getUsableMetaCapacity(poolConfig.getMeta());
			double unusedMetaDisksCapacity = processor.getUsableMetaCapacity(unusedMetaSSDs, getSuitableIflashType(unusedMetaSSDs.size(), raidMeta, pool, processor), this);
			double totalMetaDisksCapacity = usedMetaDisksCapacity + unusedMetaDisksCapacity;
			double maxCapableDataCapacity = totalMetaDisksCapacity / (Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0]) / Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]));

			while (unusedGenericSSDs.size() >= infiniflashRaidGroupWidth) {
				List<Disk> raidDisks = unusedGenericSSDs.subList(0, infiniflashRaidGroupWidth);
				dataDisksCapacity += processor.getUsableDataCapacity(raidDisks);

				if (dataDisksCapacity > maxCapableDataCapacity) {
					break;
				}

				boolean addSpare = false;
				// The 30-disk and two-spare rules count the disks already in the pool as well as
				// the new ones.
				if (usedDataDisks.size() + dataDisks.size() + infiniflashRaidGroupWidth > 30) {
					if (usedSpareDisks.size() + spareDisks.size() < 2) {
						if (unusedGenericSSDs.size() == infiniflashRaidGroupWidth) {
							logger.info("Pool: {} - leaving out {} disks unused, as it requires an additional spare..",
									pool.getPoolName(), unusedGenericSSDs.size());
							break;
						}

						addSpare = true;
					}
				}

				dataDisks.addAll(raidDisks);
				unusedGenericSSDs.removeAll(raidDisks);

				if (addSpare) {
					spareDisks.add(unusedGenericSSDs.remove(unusedGenericSSDs.size() - 1));
				}
			}

			// An expansion that adds no data disks is still allowed if it adds at least 2 meta
			// SSDs.
			if (dataDisks.isEmpty() && unusedMetaSSDs.size() < 2) {
				throw new ZebiException("Available disks are not sufficient to expand pool.");
			}
		}

		// A new processor is built from the chosen disks. The earlier one was used only for
		// capacity figures.
		processor = new Raidz2Processor(pool, dataDisks, spareDisks, unusedMetaSSDs, new ArrayList<Disk>(), this);
		processor.process(this);

		return pool;
	}
}
