/*
 * Plans RAID groups for a pool from disk counts. Per-level layout tables map a disk count to a
 * comma-separated list of group widths; when expanding with group matching on, widths are instead
 * chosen to match the sizes of groups already in the pool. getRaidGroups is the central planner:
 * processDataDisks turns its widths into a Data vdev tree, and getUsableDataCapacity multiplies
 * each group's smallest disk by its non-parity disk count. splitDisks divides one disk list into
 * two pools using the dual-pool tables. Subclasses must set the width limits, PARITY,
 * RedundancyType and the Properties tables in loadConfig before any planning call.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.VDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class RaidProcessor extends PoolConfigProcessor {

	/** number of parity disks per RAID group */
	public int PARITY;
	/**
	 * Meta group limits apply when iflash is true; getRaidGroups still checks its range against
	 * the data limits even for meta disks.
	 */
	public int MAXIMUM_META_GROUP_WIDTH;
	public int MINIMUM_META_GROUP_WIDTH;
	public int MAXIMUM_DATA_GROUP_WIDTH;
	public int MINIMUM_DATA_GROUP_WIDTH;
	/**
	 * Group vdevs are named with the part before the last hyphen, so "raidz2-d" yields "raidz2"; a
	 * value with no hyphen makes substring(0, -1) throw.
	 */
	public String RedundancyType;

	/** allocation scheme for data disks */
	protected Properties dataVdevConfig = new Properties();

	/** allocation scheme for meta disks */
	protected Properties iflashVdevConfig = new Properties();

	/**
	 * When true (a new pool), getRaidGroups always uses the table lookup and getDataAndSpareCount
	 * reserves spares.
	 */
	protected boolean create;

	/** provide expansion capacity matching with existing capacity */
	public boolean isExpansionMatchVdev;

	/** key of the largest disk count listed in a dual pool allocation scheme */
	protected String PROP_MAX_SIZE = "MAX_SIZE";

	/**
	 * Key in dataVdevConfig giving the spare count reserved at creation.
	 */
	protected String MIN_DATA_SPARE_CREATE = "MIN_DATA_SPARE_CREATE";

	/**
	 * Key in iflashVdevConfig giving the meta spare count.
	 */
	protected String MIN_META_SPARE_CREATE = "MIN_META_SPARE_CREATE";

	/**
	 * Looked up in iflashVdevConfig, not dataVdevConfig.
	 */
	protected String PROP_ADDITIONAL_SPARE_THRESHOLD = "ADDITIONAL_SPARE_THRESHOLD";

	/** allocation scheme for dual pool case */
	protected Properties dualPoolSSDConfig = new Properties();

	/**
	 * splitDisks picks this table for any flag other than 1 or 3.
	 */
	protected Properties dualPoolHDDConfig = new Properties();

	/**
	 * Chosen by splitDisks when flag is 3.
	 */
	protected Properties dualPoolNVMeConfig = new Properties();

	public RaidProcessor(Pool pool, List<Disk> dataDiskList,
			List<Disk> spareDiskList, List<Disk> metaDiskList,
			List<Disk> rwDiskList) {
		super(pool, dataDiskList, spareDiskList, metaDiskList, rwDiskList);

	}

	public RaidProcessor(Pool pool) {
		super(pool);
	}

	/**
	 * Loads the layout tables of this raid level from the pool service's config files.
	 */
	public abstract void loadConfig(PoolService poolservice);

	public boolean isExpansionMatchVdev() {
		return isExpansionMatchVdev;
	}

	public void setExpansionMatchVdev(boolean isExpansionMatchVdev) {
		this.isExpansionMatchVdev = isExpansionMatchVdev;
	}

	@Override
	public List<Integer> getVdevGroups(int numDisks, boolean iflash) {
		return getRaidGroups(numDisks, iflash);
	}

	/**
	 * Returns the candidate split with the fewest leftover disks, or null if no split leaves fewer
	 * than numDisks unused. The passed unusedDisks is only reassigned locally, so the caller's
	 * variable is unchanged. The method adds widths to the caller's set.
	 */
	protected List<Integer> getMatchVdevGroups(SortedSet<Integer> uniqueDisksSize, int numDisks, Integer unusedDisks,
			boolean iflash) {
		List<Integer> result = null;
		unusedDisks = numDisks;
		int maximumDataGroupWidth = 0;
		int minimumDataGroupWidth = 0;
		if (iflash) {
			maximumDataGroupWidth = MAXIMUM_META_GROUP_WIDTH;
			minimumDataGroupWidth = MINIMUM_META_GROUP_WIDTH;
		} else {
			maximumDataGroupWidth = MAXIMUM_DATA_GROUP_WIDTH;
			minimumDataGroupWidth = MINIMUM_DATA_GROUP_WIDTH;
		}

		if (uniqueDisksSize == null || uniqueDisksSize.size() == 0) {
			throw new ZebiException(
					"Disk groups cannot be identified as existing pool disk group information is missing.");
		}

		// If only one kind of vdev, add correctly sized new vdev
		// at max and min
		if (uniqueDisksSize.size() == 1) {
			// With one existing width m, widths m-1 and m+1 are added when the limits allow them,
			// giving findDiskSplit a pair to mix. If neither fits, the array has one entry, no
			// pair is tried and null is returned.
			int m = uniqueDisksSize.first();

			if (minimumDataGroupWidth <= (m - 1)) {
				uniqueDisksSize.add(m - 1);
			}

			if (maximumDataGroupWidth >= (m + 1)) {
				uniqueDisksSize.add(m + 1);
			}
		}

		Integer[] arr = new Integer[uniqueDisksSize.size()];
		uniqueDisksSize.toArray(arr);

		// for each pair of values (m1, m2) such that m1 < m2
		// find a way to split it
		for (int i = arr.length - 1; i > 0; i--) {
			for (int j = i - 1; j >= 0; j--) {
				Pair<Integer, List<Integer>> vdevs = findDiskSplit(numDisks,
						arr[j], arr[i]);
				if (vdevs.getFirst() < unusedDisks) {
					unusedDisks = vdevs.getFirst();
					result = vdevs.getSecond();
					if (unusedDisks == 0) {
						// can't do any better
						return result;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Requires m1 < m2 and returns (leftover count, widths). It compares three packings: mostly
	 * m1, mostly m2, and m1+m2 pairs. If disks < m1, it returns (disks, empty list).
	 */
	private Pair<Integer, List<Integer>> findDiskSplit(
			int disks, int m1, int m2) {

		List<Integer> result = new ArrayList<> ();
		int unused = disks;
		int resM2 = 0;
		int resM1 = disks / m1;
		if (resM1 > 0) {
			int un = (disks % m1);
			// When the remainder is at least the width difference, one m1 group is traded for m2
			// groups. For example, with 17 disks, m1=5 and m2=6, the remainder is 2, which gives
			// [5,5,6] with 1 unused.
			if (un >= (m2 - m1) && un < m1) {
				resM1--;
				resM2 = (un + m1) / m2;
				un = (un + m1) % m2;
			}
			unused = un;
			for (int i = 0; i < resM1; i++) {
				result.add(m1);
			}
			for (int i = 0; i < resM2; i++) {
				result.add(m2);
			}
			resM1 = 0;
			resM2 = disks / m2;
			if (resM2 > 0) {
				int un1 = disks % m2;
				if (un1 >= m1) {
					resM1 = un1 / m1;
					un1 = un1 % m1;
				}
				// Uses <= so a tie favours the m2-heavy packing. For the 17/5/6 case, this gives
				// [5,6,6] with 0 unused.
				if (un1 <= unused) {
					unused = un1;
					result.clear();
					for (int i = 0; i < resM1; i++) {
						result.add(m1);
					}
					for (int i = 0; i < resM2; i++) {
						result.add(m2);
					}
				}
			}
			resM1 = disks / (m1 + m2);
			resM2 = resM1;
			if (resM1 > 0) {
				int un1 = disks % (m1 + m2);
				int un_m1 = un1, un_m2 = un1;
				int res_m1 = 0, res_m2 = 0;
				// The remainder after whole m1+m2 pairs is filled with whichever width leaves
				// fewer disks. This candidate replaces the result only if it is strictly better.
				if (un1 >= m2) {
					res_m2 += un1 / m2;
					un_m2 = un1 % m2;
				}
				if (un1 >= m1) {
					res_m1 += un1 / m1;
					un_m1 = un1 % m1;
				}
				if (un_m1 < un_m2) {
					un1 = un_m1;
					resM1 += res_m1;
				} else {
					un1 = un_m2;
					resM2 += res_m2;
				}
				if (un1 < unused) {
					unused = un1;
					result.clear();
					for (int i = 0; i < resM1; i++) {
						result.add(m1);
					}
					for (int i = 0; i < resM2; i++) {
						result.add(m2);
					}
				}
			}
			return new Pair<> (unused, result);
		}
		return new Pair<> (unused, result);
	}

	public List<Integer> getRaidGroups(int numDisks, boolean iflash) {
		List<Integer> raidGroups = new ArrayList<Integer>();
		String raidGroupsString = null;

		// Uses table-driven widths when creating, or when expanding without matching. During
		// expansion, a count inside the data width range becomes one group of all the disks.
		if (create || !isExpansionMatchVdev) { // use the configured allocation scheme
			if (numDisks > MAXIMUM_DATA_GROUP_WIDTH
					|| numDisks < MINIMUM_DATA_GROUP_WIDTH || create) {
				int sum = 0;
				if (iflash) {
					raidGroupsString = iflashVdevConfig.getProperty(String
						.valueOf(numDisks));
					if (StringUtil.isEmpty(raidGroupsString)) {
						throw new ZebiException(
						"Selected number of (data/meta) disks are not sufficient to create minimum size disk group. "
							+ "Increase the selection to at least "
							+ MINIMUM_META_GROUP_WIDTH
							+ " disks or check match current disk group size(s). "
							+ "1 disk May be chosen as hot spare for the disk groups created from "
							+ "new larger disk size.");
					}
				} else {
					raidGroupsString = dataVdevConfig.getProperty(String
						.valueOf(numDisks));
					if (StringUtil.isEmpty(raidGroupsString)) {
						throw new ZebiException(
						"Selected number of data disks are not sufficient to create minimum size disk group. "
							+ "Increase the selection to at least "
							+ MINIMUM_DATA_GROUP_WIDTH
							+ " disks or check match current disk group size(s). "
							+ "1 disk May be chosen as hot spare for the disk groups created from "
							+ "new larger disk size.");
					}
				}
				// Values come from the table, keyed by the decimal disk count. A non-numeric entry
				// makes parseInt throw NumberFormatException. If key 12 mapped to "6,5", the sum
				// would be 11 and the warning would report 1 unused disk.
				for (String rg : raidGroupsString.split(",")) {
					sum += Integer.parseInt(rg);
					raidGroups.add(Integer.parseInt(rg));
				}
				if (sum != numDisks) {
					warningMessage
						.append(numDisks - sum
						+ " disk(s) will be left unused of the total " + numDisks
						+ " selected disks to provide better performance and pool capacity. ");
				}
			} else {
				// Add one single group.
				raidGroups.add(numDisks);
			}
		} else { // match RAID groups
			// Collects the distinct disk counts of the existing data or meta groups; these are the
			// widths that new groups may use.
			SortedSet<Integer> uniqueDisksSize = new TreeSet<> ();
			PoolConfig poolconfig = pool.getPoolConfig ();
			VDevice vdeviceList;
			if (iflash) {
				vdeviceList = poolconfig.getMeta ();
			} else { // get data vdev
				vdeviceList = poolconfig.getData ();
			}
			Integer unusedDisks = new Integer (0);
			List<VDevice> vdevicediskList = vdeviceList.getChildren ();
			for (VDevice vdisk:vdevicediskList) {
				uniqueDisksSize.add (vdisk.getDiskList ().size ());
			}
			raidGroups = getMatchVdevGroups (uniqueDisksSize, numDisks, unusedDisks, iflash);
			if (raidGroups == null || raidGroups.size () == 0) {
				throw new ZebiException (
					"Selected number of (data/meta) disks are not sufficient to "
						+ "match existing disk groups. Increase the selection to "
						+ "at least " + uniqueDisksSize.first ()
						+ " disks or uncheck match current disk group size(s). "
						+ "1 disk May be chosen as hot spare for the disk groups created from "
						+ "new larger disk size.");
			}

			// disks not placed in any of the matched groups
			unusedDisks = numDisks;
			for (int groupWidth : raidGroups) {
				unusedDisks -= groupWidth;
			}

			// Warns only when some, but not all, selected disks stay out of the matched groups.
			if (unusedDisks > 0 && unusedDisks != numDisks) {
				warningMessage.append (unusedDisks
					+ " disk(s) will be left unused of the total "
					+ numDisks + " selected disks in order to "
					+ "match the disk group size with the existing disk groups. ");
			}
		}

		return raidGroups;
	}

	/**
	 * Sums the smallest disk size times (disks minus PARITY) per group, then keeps 63/64 of the
	 * total. For example, one group of 6 disks with smallest size 4.0 and PARITY 2 gives 16.0 ×
	 * 63/64 = 15.75. Only children typed "disk" with a disk attached are counted.
	 */
	@Override
	protected double getUsableDataCapacity(VDevice data) {

		if (data == null || data.getChildren() == null) {
			return 0;
		}

		double usableCapacity = 0.0;

		for (VDevice raid : data.getChildren()) {
			List<Disk> raidGroup = new ArrayList<Disk>();

			for (VDevice child : raid.getChildren()) {
				if (child.getType() != null && child.getType().equals("disk")) {
					if (child.getDisk() != null) {
						raidGroup.add(child.getDisk());
					}
				}
			}

			double minSize = 0.0;
			for (int i = 0; i < raidGroup.size(); i++) {
				if (minSize == 0 || minSize > raidGroup.get(i).getSize()) {
					minSize = raidGroup.get(i).getSize();
				}
			}

			usableCapacity += minSize * (raidGroup.size() - PARITY);

		}

		return usableCapacity * 63 / 64;

	}


	@Override
	public int getAdditionalSpareThreshold() {
		// Returns -1 when the key is absent or empty.
		String threshold = iflashVdevConfig.getProperty(PROP_ADDITIONAL_SPARE_THRESHOLD);
		return StringUtil.isEmpty(threshold) ? -1
				: Integer.parseInt(threshold);
	}

	/**
	 * At creation, the spare count comes from MIN_DATA_SPARE_CREATE; a missing key makes parseInt
	 * throw NumberFormatException. For example, 10 disks with 2 spares gives 8 data disks. During
	 * expansion, every disk is data. Both paths throw if fewer data disks than
	 * MINIMUM_DATA_GROUP_WIDTH remain.
	 */
	@Override
	public Pair<Integer, Integer> getDataAndSpareCount(int numDisks) {
		int dataCount = 0;
		int spareCount = 0;

		if (create) {
			spareCount = Integer.parseInt(dataVdevConfig.
					getProperty(String.valueOf(MIN_DATA_SPARE_CREATE)));
			dataCount =  numDisks - spareCount;
			if (dataCount < MINIMUM_DATA_GROUP_WIDTH) {
				throw new ZebiException(" RAID groups cannot be create with group size of "
							+ numDisks + " disks.");
			}
		} else {
			spareCount = 0;
			dataCount = numDisks - spareCount;
			if (dataCount < MINIMUM_DATA_GROUP_WIDTH) {
				throw new ZebiException(" RAID groups cannot be expand with group size of "
							+ numDisks + " disks.");
			}
		}

		return new Pair<Integer, Integer>(dataCount, spareCount);
	}

	@Override
	public int getSpareCount() {
		int spareCount = 0;
		// Any failure, including a missing key, yields 0 spares instead of an exception.
		try {
			spareCount =  Integer.parseInt(dataVdevConfig.
					getProperty(String.valueOf(MIN_DATA_SPARE_CREATE)));
		} catch (Throwable e) {}
		return spareCount;
	}

	@Override
	public int getMetaSpareCount() {
		int metaSpareCount = 0;
		// Same fallback as getSpareCount, but read from the meta table.
		try {
			metaSpareCount =  Integer.parseInt(iflashVdevConfig.
					getProperty(String.valueOf(MIN_META_SPARE_CREATE)));
		} catch (Throwable e) {}
		return metaSpareCount;
	}

	@Override
	protected double getUsableDataCapacity(List<Disk> dataDisks) {

		double usableCapacity = 0.0;

		if (dataDisks != null && dataDisks.size() > 0) {
			// Works on a copy, so whatever getDisks does with its list leaves the caller's list
			// untouched. getRaidGroups may append to warningMessage as a side effect.
			List<Disk> tempDataDisks = new ArrayList<Disk>(dataDisks);
			List<Integer> raidGroups = getRaidGroups(dataDisks.size(), false);
			
			for (int groupWidth : raidGroups) {
				List<Disk> raidGroup = getDisks(tempDataDisks, groupWidth);
				double minSize = 0.0;
				for (int i = 0; i < raidGroup.size(); i++) {
					if (minSize == 0 || minSize > raidGroup.get(i).getSize()) {
						minSize = raidGroup.get(i).getSize();
					}
				}

				usableCapacity += minSize * (raidGroup.size() - PARITY);
			}
		}

		return usableCapacity * 63 / 64;
	}

	/**
	 * Builds the Data vdev with one child vdev per planned group, taking disks in order from
	 * dataDiskList. An empty or null list still stores an empty Data vdev.
	 */
	@Override
	protected void processDataDisks() {

		VDevice data = new VDevice();
		data.setDevName("Data");
		data.setDevType(VDevType.DATA);

		if (dataDiskList != null && dataDiskList.size() > 0) {
			List<Integer> raidGroups = getRaidGroups(dataDiskList.size(), false);

			for (int groupWidth : raidGroups) {
				List<Disk> raidGroup = getDisks(dataDiskList, groupWidth);

				VDevice raidVdev = new VDevice();
				raidVdev.setDevName(RedundancyType.substring(0, RedundancyType.lastIndexOf("-")));
				raidVdev.setDevType(VDevType.DATA);

				double minSize = 0.0;
				for (int i = 0; i < raidGroup.size(); i++) {
					raidVdev.addChild(new VDevice(VDevType.DATA, raidGroup
						.get(i)));
					if (minSize == 0 || minSize < raidGroup.get(i).getSize()) {
						minSize = raidGroup.get(i).getSize();
					}
				}

				data.addChild(raidVdev);
			}
		}
		poolConfig.setData(data);
	}

	/**
	 * Flag 1 selects the SSD table, 3 the NVMe table, and anything else the HDD table. The result
	 * lists the second pool first.
	 */
	@Override
	protected List<List<Disk>> splitDisks(List<Disk> diskList,
			int flag, boolean defaultSparePolicy) {

		List<Disk> diskList1 = new ArrayList<Disk>();
		List<Disk> diskList2 = new ArrayList<Disk>();
		int MAXIMUM_GROUP_WIDTH = 0;
		if (PARITY == 1) {
			MAXIMUM_GROUP_WIDTH = MAXIMUM_DATA_GROUP_WIDTH;
		} else if (flag == 1) {
			MAXIMUM_GROUP_WIDTH = MAXIMUM_META_GROUP_WIDTH;
		} else if (flag == 3) {
			MAXIMUM_GROUP_WIDTH = MAXIMUM_META_GROUP_WIDTH;
		} else {
			MAXIMUM_GROUP_WIDTH = MAXIMUM_DATA_GROUP_WIDTH;
		}
		int count = 0;
		int dataSpareCount = 0;

		if (defaultSparePolicy) {
			dataSpareCount = getSpareCount();
		}
		Properties dualPoolConfig;

		if (flag == 1) {
			dualPoolConfig = dualPoolSSDConfig;
		} else if (flag == 3) {
			dualPoolConfig = dualPoolNVMeConfig;
		} else {
			dualPoolConfig = dualPoolHDDConfig;
		}

		// With the default spare policy, each pool keeps getSpareCount spares, so two spare sets
		// are removed before the table lookup.
		int numDisks = diskList.size() - 2 * dataSpareCount;

		String value = dualPoolConfig.getProperty(String.valueOf(numDisks));
		int reservedDisksPerPool = 0;
		if (StringUtil.isEmpty(value)) {
			// A missing MAX_SIZE key makes parseInt throw NumberFormatException. Above MAX_SIZE,
			// one full-width group per pool is reserved for each pass. For example, with MAX_SIZE
			// 40 and width 10, 55 disks become 35, with 10 reserved per pool.
			int maxSize = Integer.parseInt(dualPoolConfig
					.getProperty(PROP_MAX_SIZE));
			if (numDisks > maxSize) {
				while (numDisks > maxSize) {
					// reserve one full-width group in each pool.
					reservedDisksPerPool += MAXIMUM_GROUP_WIDTH;
					numDisks -= 2 * MAXIMUM_GROUP_WIDTH;
				}
				value = dualPoolConfig.getProperty(String.valueOf(numDisks));
			}
		}
		if (StringUtil.isEmpty(value)) {
			String parity = (PARITY == 3) ? "Triple-Parity" : (PARITY == 1 ? "Single-Parity"
						: "Double-Parity");
			// The message reports the count after any reduction, not the original count.
			throw new ZebiException(parity + " RAID groups cannot be created for " + parity + " pools "
						+ "with group size of " + numDisks + " disks.");
		}
		String[] config = value.split(",");

		int diskList1Size = Integer.parseInt(config[0]) + reservedDisksPerPool;
		int diskList2Size = Integer.parseInt(config[1]) + reservedDisksPerPool;

		// The first pool takes its table share plus the reserved disks and its spares from the
		// front of the list. The second pool takes everything after that, including any disks the
		// table leaves over.
		diskList1.addAll(diskList.subList(0, diskList1Size
					+ dataSpareCount));
		diskList2.addAll(diskList.subList(diskList1.size(), diskList.size()));

		List<List<Disk>> disksList = new ArrayList<List<Disk>>();
		disksList.add(diskList2);
		disksList.add(diskList1);
		return disksList;
	}
}
