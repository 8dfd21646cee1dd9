package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.VDevType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {
	@Value("${mandatory.min.meta.to.data.ratio}")
	public String mandatoryMinMetaToDataRatio;

	@Value("${iflash.pool.create.enabled}")
	public String iflashPoolCreateEnabled;

	@Value("${twowaymirror.pool.sectorsize}")
	public String twoWayMirrorPoolSectorsize;

	@Value("${doubleparity.pool.sectorsize}")
	public String doubleParityPoolSectorsize;

	@Value("${singleparity.pool.sectorsize}")
	public String singleParityPoolSectorsize;

	@Value("${tripleparity.pool.sectorsize}")
	public String tripleParityPoolSectorsize;

	@Value("${min.mirror.groups}")
	public int minMirrorGroups;

	@Value("${pool.config.meta.raid}")
	public String raidMeta;

	private Pool configurePool(Pool pool, List<Disk> unusedHDDDisks, List<Disk> unusedSSDDisks, boolean create) {
		int sparePolicy = 5;

		logger.debug("Total unused SSD disks : " + unusedSSDDisks.size());
		for(Disk disk: unusedSSDDisks) {
			logger.debug(disk.getAlias());
		}

		// Mixed disk size pools are not supported.
		if (!unusedHDDDisks.isEmpty()) {
			long size = unusedHDDDisks.get(0).getSize();
			for (int i = 1; i < unusedHDDDisks.size(); ++i) {
				if (unusedHDDDisks.get(i).getSize() != size) {
					throw new ZebiException(
							"Pool " + (create ? "creation" : "expansion") + " is not supported for mixed sizes of HDD disks.",
							ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
				}
			}
		}

		if (!unusedSSDDisks.isEmpty()) {
			long size = unusedSSDDisks.get(0).getSize();
			for (int i = 1; i < unusedSSDDisks.size(); ++i) {
				if (unusedSSDDisks.get(i).getSize() != size) {
					throw new ZebiException(
							"Pool " + (create ? "creation" : "expansion") + " is not supported for mixed sizes of SSD disks.",
							ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
				}
			}
		}

		if (pool.isAllSSDPool() || pool.isAllNVMe() ) {
			// Both lists have passed their own size checks above. From here on, all-flash pools
			// take their data disks from the SSD list.
			unusedHDDDisks = unusedSSDDisks;
		}
		List<Disk> unusedMetaDisks = new ArrayList<>();
		List<Disk> unusedRWDisks = new ArrayList<>();
		List<Disk> unusedDataDisks = new ArrayList<>();
		List<Disk> unusedSpareDisks = new ArrayList<>();

		PoolConfigProcessor processor = null;
		if (create) {
			int minDataDisks, requiredSpares, requiredDataDisks;
			if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
				minDataDisks = Mirror2Processor.GROUP_WIDTH * minMirrorGroups;
				processor = new Mirror2Processor(pool);

				// Mirrors need an even number of data disks. An even count keeps 2 spares and an
				// odd count keeps 1: 14 disks give 12 data, and 13 disks also give 12 data, as 6
				// pairs.
				requiredSpares = (unusedHDDDisks.size() % 2 == 0) ? 2 : 1;
				requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
				minDataDisks = getMinRequiredDataDisksToCreateDoubleParityPool(pool.getFlags());
				processor = new Raidz2Processor(pool, this);

				Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
				requiredDataDisks = dataAndSpare.getFirst();
				requiredSpares = dataAndSpare.getSecond();
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
				minDataDisks = getMinRequiredDataDisksToCreateTripleParityPool(pool.getFlags());
				processor = new Raidz3Processor(pool, this);

				Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
				requiredDataDisks = dataAndSpare.getFirst();
				requiredSpares = dataAndSpare.getSecond();
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
				minDataDisks = getMinRequiredDataDisksToCreateSingleParityPool(pool.getFlags());
				processor = new RaidzProcessor(pool, this);

				Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
				requiredDataDisks = dataAndSpare.getFirst();
				requiredSpares = dataAndSpare.getSecond();
			} else {
				throw new ZebiException("Simple Pool Type '" + pool.getSimplePoolType() + "' is not supported.");
			}

			// Spares are counted on top of the data minimum, so a pool with just enough data disks
			// but no room for spares is rejected.
			int minHDDs = minDataDisks + requiredSpares;
			if (unusedHDDDisks.size() < minHDDs)
				throw new ZebiException("Available disks are not sufficient to create pool. Require minimum " + minHDDs
						+ " disks for data and spare.");

			distributeUnusedHDDs(unusedHDDDisks, unusedDataDisks, unusedSpareDisks, new ArrayList<Disk>(),
					new ArrayList<Disk>(), requiredSpares, requiredDataDisks, sparePolicy);

			//distribution of HDDs take care of Read/write cache information. RW cache required only in hybrid pool.
			if ((!pool.isAllSSDPool()) && (!pool.isAllNVMe())) {
				// A hybrid pool needs at least one SSD for meta and one for read/write cache.
				if (unusedSSDDisks.size() < 2)
					throw new ZebiException(
							"Available SSD disks are not sufficient to create pool. Require minimum 2 SSDs for meta and read/write.");

				pool.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
				// Distributing SSDs between Meta and RW cache.
				boolean sufficientMetaAvailable = distributeUnusedSSDs(unusedSSDDisks, unusedMetaDisks, unusedRWDisks, unusedDataDisks, pool);
				if (!sufficientMetaAvailable){

					double unusedMetaDisksCapacity = processor.getUsableMetaCapacity(
							unusedMetaDisks,getSuitableIflashType(unusedMetaDisks.size(), raidMeta, pool, processor),this);
					// The ratio is "meta:data", so dividing meta capacity by meta/data gives the
					// largest data capacity it can back. For example, "1:100" with 2 TB of usable
					// meta allows 2 / 0.01 = 200 TB of data.
					double maxCapableDataCapacity = unusedMetaDisksCapacity
							/(Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0]) /
									Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]));
					// The size check runs only after a removal, so this branch always drops at
					// least one data disk. It then keeps dropping from the end until the usable
					// data capacity fits under the meta limit, or the list is empty.
					for(int i = unusedDataDisks.size()-1; i >= 0; i--) {
						unusedDataDisks.remove(i);
						double unusedDataDisksCapacity =
								processor.getUsableDataCapacity(unusedDataDisks);
						if (unusedDataDisksCapacity <= maxCapableDataCapacity)
							break;
					}

					pool.setSufficientMetaAvailable(false);
					// Trimming to fit the meta capacity can leave too few data disks to build the
					// minimum layout.
					if(unusedDataDisks.size() < minDataDisks) {
						throw new ZebiException("Available SSD disks are not sufficient for the available data disks.",
									ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
					}

				}

			}
		} else {
			// Starts at 0 so that the threshold branches below add no spares when the existing
			// spares already meet the minimum.
			int requiredSpares = 0;
			PoolConfig poolConfig = getPoolConfig(pool);

			List<Disk> usedDataDisks = poolConfig.getDisks(VDevType.DATA);
			List<Disk> usedSpareDisks = poolConfig.getDisks(VDevType.SPARE);

			int minDataDisks, requiredDataDisks;
			if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
				minDataDisks = Mirror2Processor.GROUP_WIDTH * minMirrorGroups;
				processor = new Mirror2Processor(pool);

				// With an even count of new disks, a pool that already has spares gets none, so
				// all of them become data. Otherwise 2 are held back. An odd count always gives up
				// 1 spare so the data count stays even.
				if (unusedHDDDisks.size() % 2 == 0) {
					requiredSpares = (usedSpareDisks.size() > 0) ? 0 : 2;
				} else {
					requiredSpares = 1;
				}
				requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {

				processor = new Raidz2Processor(pool, this);
				minDataDisks = ((Raidz2Processor)processor).MINIMUM_DATA_GROUP_WIDTH;

				int additionalSpareThreshold = processor.getAdditionalSpareThreshold();
				// A negative threshold means the processor splits the new disks into data and
				// spares itself, ignoring the existing layout.
				if (additionalSpareThreshold < 0) {
					Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
					requiredDataDisks = dataAndSpare.getFirst();
					requiredSpares = dataAndSpare.getSecond();
				} else {
					int totalHDDs = usedDataDisks.size() + usedSpareDisks.size() + unusedHDDDisks.size();

					// if above threshold, we will require 2 spares, else 1 spare
					int minSpares = totalHDDs > additionalSpareThreshold ? 2 : 1;
					if (minSpares > usedSpareDisks.size())
						requiredSpares = minSpares - usedSpareDisks.size();

					requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
				}
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {

				processor = new Raidz3Processor(pool, this);
				minDataDisks = ((Raidz3Processor)processor).MINIMUM_DATA_GROUP_WIDTH;

				int additionalSpareThreshold = processor.getAdditionalSpareThreshold();
				if (additionalSpareThreshold < 0) {
					Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
					requiredDataDisks = dataAndSpare.getFirst();
					requiredSpares = dataAndSpare.getSecond();
				} else {
					int totalHDDs = usedDataDisks.size() + usedSpareDisks.size() + unusedHDDDisks.size();

					// if above threshold, we will require 2 spares, else 1 spare
					int minSpares = totalHDDs > additionalSpareThreshold ? 2 : 1;
					if (minSpares > usedSpareDisks.size())
						requiredSpares = minSpares - usedSpareDisks.size();

					requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
				}
			} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {

				processor = new RaidzProcessor(pool, this);
				minDataDisks = ((RaidzProcessor)processor).MINIMUM_DATA_GROUP_WIDTH;

				int additionalSpareThreshold = processor.getAdditionalSpareThreshold();
				if (additionalSpareThreshold < 0) {
					Pair<Integer, Integer> dataAndSpare = processor.getDataAndSpareCount(unusedHDDDisks.size());
					requiredDataDisks = dataAndSpare.getFirst();
					requiredSpares = dataAndSpare.getSecond();
				} else {
					int totalHDDs = usedDataDisks.size() + usedSpareDisks.size() + unusedHDDDisks.size();

					// if above threshold, we will require 2 spares, else 1 spare
					int minSpares = totalHDDs > additionalSpareThreshold ? 2 : 1;
					if (minSpares > usedSpareDisks.size())
						requiredSpares = minSpares - usedSpareDisks.size();

					requiredDataDisks = unusedHDDDisks.size() - requiredSpares;
				}
			} else {
				throw new ZebiException("SimplePoolType '" + pool.getSimplePoolType() + "' is not supported.");
			}

			int minHDDs = minDataDisks + requiredSpares;
			if (unusedHDDDisks.size() < minHDDs)
				throw new ZebiException("Available disks are not sufficient to expand pool. Require minimum " + minHDDs
						+ " disks for data" + (requiredSpares > 0 ? " and spare." : "."));

			distributeUnusedHDDs(unusedHDDDisks, unusedDataDisks, unusedSpareDisks, usedDataDisks, usedSpareDisks,
					requiredSpares, requiredDataDisks, sparePolicy);

			//distribution of HDDs take care of Read/write cache
			if ((!pool.isAllSSDPool()) && (!pool.isAllNVMe())) {
				pool.setPoolConfig(poolConfig);
				// Distributing SSDs between Meta and RW cache.
				boolean sufficientMetaAvailable = distributeUnusedSSDs(unusedSSDDisks, unusedMetaDisks, unusedRWDisks, unusedDataDisks, pool);
				if(!sufficientMetaAvailable) {
					if (!pool.isIflashPool()) {
						List<Disk> usedRWDisks = poolConfig.getDisks(VDevType.RW);
						// Expanding hybrid pool without adding new meta and read/write cache.
						// Whichever is available will make the LOG read/write cache.
						// If Log already not configured and no new read/write disk suggested, move last meta disk as log
						if (usedRWDisks.isEmpty() &&
								unusedRWDisks.isEmpty() && !unusedMetaDisks.isEmpty()) {
							// With no existing or suggested read/write disk, the last meta disk is
							// moved over to serve as the log.
							Disk rwDisk = unusedMetaDisks.remove(unusedMetaDisks.size()-1);
							unusedRWDisks.add(rwDisk);
						}
					}

					double usedDataDisksCapacity =
							processor.getUsableDataCapacity(poolConfig.getData());
					double usedMetaDisksCapacity =
							processor.getUsableMetaCapacity(poolConfig.getMeta());
					double unusedMetaDisksCapacity = processor.getUsableMetaCapacity(
							unusedMetaDisks,getSuitableIflashType(unusedMetaDisks.size(), raidMeta, pool, processor),this);
					double totalMetaDisksCapacity =
							usedMetaDisksCapacity + unusedMetaDisksCapacity;
					double maxCapableDataCapacity = totalMetaDisksCapacity/
							(Float.parseFloat(mandatoryMinMetaToDataRatio.split(":")[0])/
							Integer.parseInt(mandatoryMinMetaToDataRatio.split(":")[1]));

					// On expansion the limit covers the whole pool: existing plus new data is
					// compared against existing plus new meta capacity.
					for(int i = unusedDataDisks.size()-1; i >= 0; i--) {
						unusedDataDisks.remove(i);
						double unusedDataDisksCapacity =
								processor.getUsableDataCapacity(unusedDataDisks);
						double totalDataDisksCapacity =
								usedDataDisksCapacity + unusedDataDisksCapacity;
						if (totalDataDisksCapacity <= maxCapableDataCapacity)
							break;
					}

					pool.setSufficientMetaAvailable(false);

					if(unusedDataDisks.size() < minDataDisks) {
						throw new ZebiException("Available SSD disks are not sufficient for the available data disks.",
								ZebiErrorCode.EZEBI_POOL_OP_NOT_SUPPORTED);
					}
				}

			}
		}

		// The processors above were only used for counts and capacities. This builds the final one
		// from the chosen disk lists. Any other pool type has already thrown, so processor is set
		// here.
		if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
			pool.setSectorsize(twoWayMirrorPoolSectorsize);
			processor = new Mirror2Processor(pool, unusedDataDisks, unusedSpareDisks, unusedMetaDisks, unusedRWDisks);
		} else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
			pool.setSectorsize(doubleParityPoolSectorsize);
			processor = new Raidz2Processor(pool, unusedDataDisks, unusedSpareDisks, unusedMetaDisks, unusedRWDisks,
					this);
		} else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
			pool.setSectorsize(tripleParityPoolSectorsize);
			processor = new Raidz3Processor(pool, unusedDataDisks, unusedSpareDisks, unusedMetaDisks, unusedRWDisks,
					this);
		} else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
			pool.setSectorsize(singleParityPoolSectorsize);
			processor = new RaidzProcessor(pool, unusedDataDisks, unusedSpareDisks, unusedMetaDisks, unusedRWDisks,
					this);
		}
		processor.process(getSuitableIflashTypeWhilePoolCreation(unusedMetaDisks.size(), raidMeta, pool, processor),this);

		return pool;
	}

	/**
	 * Returns the smallest disk size across both lists. 0 means unset, so zero-size disks never
	 * lower it and empty lists give 0. For example, sizes 4000, 2000, 4000 give 2000.
	 */
	private long getMinSpareCapacity(List<Disk> usedDataDisks, List<Disk> unusedDataDisks) {
		long result = 0;
		long size = 0;

		for (Disk disk : usedDataDisks) {
			size = disk.getSize();
			if ((size < result) || (result == 0))
				result = size;
		}

		for (Disk disk : unusedDataDisks) {
			size = disk.getSize();
			if ((size < result) || (result == 0))
				result = size;
		}
		return result;
	}

	private void defDistributeUnusedHDDs(List<Disk> unusedHDDDisks, List<Disk> unusedDataDisks,
			List<Disk> unusedSpareDisks, List<Disk> usedSpareDisks, int requiredSpares, int requiredDataDisks,
			long minSpareCapacity) {
		Map<Integer, List<Disk>> unusedHDDsMap;
		Map<Integer, List<Disk>> usedSparesMap;
		unusedHDDsMap = DiskService.arrangeDisksByChassis(unusedHDDDisks);
		usedSparesMap = DiskService.arrangeDisksByChassis(usedSpareDisks);
		// balance both the sets
		for (Integer chassisIndex : unusedHDDsMap.keySet()) {
			if (!usedSparesMap.containsKey(chassisIndex))
				usedSparesMap.put(chassisIndex, new ArrayList<Disk>());
		}
		for (Integer chassisIndex : usedSparesMap.keySet()) {
			if (!unusedHDDsMap.containsKey(chassisIndex))
				unusedHDDsMap.put(chassisIndex, new ArrayList<Disk>());
		}

		/*
		 * The following code distributes the spares evenly across the chassis set
		 */

		Disk spare;
		while (requiredSpares > 0) {
			List<Map.Entry<Integer, List<Disk>>> spareEntryList = new ArrayList<>(usedSparesMap.entrySet());
			// Re-sorted each round because spare counts change. The chassis with the fewest spares
			// comes first; on a tie, the one with more unused HDDs comes first.
			Collections.sort(spareEntryList, new Comparator<Map.Entry<Integer, List<Disk>>>() {
				@Override
				public int compare(Map.Entry<Integer, List<Disk>> entry1, Map.Entry<Integer, List<Disk>> entry2) {
					int result = Integer.valueOf(entry1.getValue().size())
							.compareTo(Integer.valueOf(entry2.getValue().size()));
					if (result == 0) {
						result = Integer.valueOf(unusedHDDsMap.get(entry2.getKey()).size())
								.compareTo(Integer.valueOf((unusedHDDsMap.get(entry1.getKey())).size()));
					}
					return result;
				}
			});

			boolean found = false;
			List<Disk> diskList;
			for (Map.Entry<Integer, List<Disk>> entry : spareEntryList) {
				diskList = unusedHDDsMap.get(entry.getKey());
				if (diskList.isEmpty())
					continue;

				// The candidate is removed even when it is too small, so an undersized disk is
				// used neither as a spare nor as data.
				spare = diskList.remove(0);
				// Skip disk if it is smaller than the minimum spare capacity
				if (spare.getSize() < minSpareCapacity)
					continue;
				unusedSpareDisks.add(spare);
				entry.getValue().add(spare);
				--requiredSpares;
				found = true;
				break;
			}

			// Break if no spare was found
			if (!found)
				break;
		}

		if (requiredSpares > 0) {
			throw new ZebiException(
					"Unable to get required spares with minimum capacity " + formatSize(minSpareCapacity));
		}

		// Fills data disks chassis by chassis in map order and stops at requiredDataDisks. If too
		// few are left, it returns with fewer and does not throw.
		for (List<Disk> diskList : unusedHDDsMap.values()) {
			for (Disk disk : diskList) {
				if (unusedDataDisks.size() == requiredDataDisks) {
					return;
				}
				unusedDataDisks.add(disk);
			}
		}
	}

	private void oneDrivePerChassisDistr(List<Disk> unusedHDDDisks, List<Disk> unusedDataDisks,
			List<Disk> unusedSpareDisks, int requiredDataDisks, long minSpareCapacity, boolean shared) {
		Map<Integer, Disk> sparesMapping = getChassisesSparesMapping();
		Map<Integer, List<Disk>> disksMapping = DiskService.arrangeDisksByChassis(unusedHDDDisks);
		List<Disk> disks = new ArrayList<>();
		for (Integer chassisIndex : disksMapping.keySet()) {
			List<Disk> chassisDisks = disksMapping.get(chassisIndex);
			Disk spare;
			// A shared spare already mapped to this chassis is reused and its disks all stay
			// available for data. Otherwise the chassis's last disk becomes the spare.
			if (shared) {
				if (sparesMapping.containsKey(chassisIndex))
					spare = sparesMapping.get(chassisIndex);
				else
					spare = chassisDisks.remove(chassisDisks.size() - 1);
			} else {
				spare = chassisDisks.remove(chassisDisks.size() - 1);
			}
			if (spare.getSize() < minSpareCapacity)
				throw new ZebiException(
						"Unable to get required spares with minimum capacity " + formatSize(minSpareCapacity));
			unusedSpareDisks.add(spare);
			disks.addAll(chassisDisks);
		}

		int size = disks.size();
		if (size < requiredDataDisks)
			throw new ZebiException("Unable to get required DATA disks");
		// Extra disks beyond requiredDataDisks are left unused, taken from the end.
		if (size > requiredDataDisks) {
			List<Disk> raidDisks = disks.subList(0, requiredDataDisks);
			unusedDataDisks.addAll(raidDisks);
			return;
		}
		unusedDataDisks.addAll(disks);
	}

	private void oneDrivePerPoolDistr(List<Disk> unusedHDDDisks, List<Disk> unusedDataDisks,
			List<Disk> unusedSpareDisks, int requiredDataDisks, long minSpareCapacity, boolean shared) {
		// Captured before the removal below. Needs at least one disk when no existing spare is
		// reused.
		int size = unusedHDDDisks.size();
		List<Disk> disks = new ArrayList<>();
		disks.addAll(unusedHDDDisks);

		Disk spare;
		if (shared) {
			// find out the spares required
			List<Disk> spares = getAllSpares();
			// Only one spare serves the whole pool. An existing spare is reused and the new disks
			// all stay available for data.
			if (spares.size() > 0)
				spare = spares.get(0);
			else
				spare = disks.remove(size - 1);
			// now check to get a spare
			if (spare.getSize() < minSpareCapacity)
				throw new ZebiException(
						"Unable to get required spares with minimum capacity " + formatSize(minSpareCapacity));

			unusedSpareDisks.add(spare);
		} else {
			// find out the spares required
			spare = disks.remove(size - 1);
			// now check to get a spare
			if (spare.getSize() < minSpareCapacity)
				throw new ZebiException(
						"Unable to get required spares with minimum capacity " + formatSize(minSpareCapacity));
			unusedSpareDisks.add(spare);
		}

		size = disks.size();
		if (size < requiredDataDisks)
			throw new ZebiException("Unable to get required DATA disks");
		if (size > requiredDataDisks) {
			List<Disk> raidDisks = disks.subList(0, requiredDataDisks);
			unusedDataDisks.addAll(raidDisks);
			return;
		}
		unusedDataDisks.addAll(disks);
	}

}
