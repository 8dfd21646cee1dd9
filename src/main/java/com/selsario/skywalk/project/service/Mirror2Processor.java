/*
 * Builds the pool's data layout as two-way mirrors. An odd number of data disks is evened out by
 * moving one disk to the spares, chosen by chassis; the remaining disks are then paired two at a
 * time, and each pair becomes a mirror VDevice under a single "Data" VDevice. Usable capacity
 * counts the smaller disk of each pair and scales the sum by 63/64, either from a disk list or
 * from a built VDevice tree. Layout helpers that do not apply to this pool type throw
 * ZebiException, and the spare counts are fixed.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.VDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Mirror2Processor extends PoolConfigProcessor {

	/**
	 * We assume that the redundancy type for 2-Way mirror is always "mirror2".
	 */
	public static String REDUNDANCY_TYPE = "mirror2";
	
	/**
	 * Mirror group 2 means two disks to form a mirror.
	 */
	public static int GROUP_WIDTH = 2;

	/**
	 * The redundancy type is set after the superclass constructor has run, so whatever the passed
	 * pool carried is overwritten with "mirror2".
	 */
	public Mirror2Processor(Pool poolConfig, List<Disk> dataDiskList, List<Disk> spareDiskList, List<Disk> metaDiskList, List<Disk> rwDiskList) {
		super(poolConfig, dataDiskList, spareDiskList, metaDiskList, rwDiskList);

		// do not give an opportunity to alter the redundancy type.
		poolConfig.setRedundancyType(REDUNDANCY_TYPE);
	}

	public Mirror2Processor(Pool poolConfig) {
		super(poolConfig);
		poolConfig.setRedundancyType(REDUNDANCY_TYPE);
	}

	/**
	 * Works on a copy so the caller's list is left intact. The loop can only end if getDisks takes
	 * the returned pair out of tempDataDisks. An odd leftover disk is not counted.
	 */
	@Override
	protected double getUsableDataCapacity(List<Disk> dataDisks) {
		List<Disk> tempDataDisks = new ArrayList<Disk>(dataDisks);
		double usableCapacity = 0;

		while (tempDataDisks.size() >= 2) {
			List<Disk> mirrorGroup = getDisks(tempDataDisks, 2);
			usableCapacity += Math.min(mirrorGroup.get(0).getSize(), mirrorGroup.get(1).getSize());
		}
		
		// Example: pairs (1000, 1200) and (800, 900) give 1000 + 800 = 1800, and 1800 * 63 / 64 =
		// 1771.875.
		return (usableCapacity * 63/64);
	}

	/**
	 * Only children of type "disk" count. A minCap of 0 means "not set yet", so the first disk
	 * always sets it; a mirror with no disk children adds 0. A null VDevice or one without
	 * children gives 0.
	 */
	@Override
	protected double getUsableDataCapacity(VDevice data) {
		if (data != null && data.getChildren() != null) {
			double usableCapacity = 0;
			for (VDevice mirror : data.getChildren()) {
				double minCap = 0;
				for (VDevice child : mirror.getChildren()) {
					if (child.getType() != null && child.getType().equals("disk")) {
						double diskSize = child.getDisk().getSize();
						if (minCap == 0 || diskSize < minCap) {
							minCap = diskSize;
						}
					}
				}
				usableCapacity += minCap;
			}
			return (usableCapacity * 63/64);
		}
		return 0;
	}

	@Override
	protected void processDataDisks() {
		// an odd data disk count leaves one disk unpaired: move it to the spares,
		// preferring the chassis with the fewest spares and then the most data disks
		if (dataDiskList.size() % 2 != 0) {
		    // Both maps are padded with each other's chassis keys, so every chassis appears in
		    // both and the comparator's dataMap lookups never return null.
		    Map<Integer, List<Disk>> dataMap = DiskService.arrangeDisksByChassis(dataDiskList);
		    Map<Integer, List<Disk>> spareMap = DiskService.arrangeDisksByChassis(spareDiskList);

		    for (Integer chassisIndex : dataMap.keySet()) {
			if (!spareMap.containsKey(chassisIndex)) {
			    spareMap.put(chassisIndex, new ArrayList<Disk>());
			}
		    }
		    for (Integer chassisIndex : spareMap.keySet()) {
			if (!dataMap.containsKey(chassisIndex)) {
			    dataMap.put(chassisIndex, new ArrayList<Disk>());
			}
		    }

		    List<Map.Entry<Integer, List<Disk>>> spareEntryList = new ArrayList<Map.Entry<Integer, List<Disk>>>(spareMap.entrySet());
		    // Orders chassis by fewest spares first, breaking ties by the most data disks.
		    // Example: chassis 0 with 1 spare and 3 data disks, and chassis 1 with 0 spares and 2
		    // data disks, puts chassis 1 first.
		    Collections.sort(spareEntryList, new Comparator<Map.Entry<Integer, List<Disk>>>() {
			@Override
			public int compare(Map.Entry<Integer, List<Disk>> entry1, Map.Entry<Integer, List<Disk>> entry2) {
			    int result = Integer.valueOf(entry1.getValue().size()).compareTo(Integer.valueOf(entry2.getValue().size()));
			    if (result == 0) {
				result = Integer.valueOf(dataMap.get(entry2.getKey()).size()).compareTo(
					Integer.valueOf(dataMap.get(entry1.getKey()).size()));
			    }
			    return result;
			}
		    });

		    // The last data disk of the first chassis in that order that still has data disks
		    // becomes a spare, and only that one disk is moved.
		    for (Map.Entry<Integer, List<Disk>> entry : spareEntryList) {
			List<Disk> diskList = dataMap.get(entry.getKey());
			if (diskList != null && !diskList.isEmpty()) {
			    Disk spare = diskList.get(diskList.size() - 1);
			    spareDiskList.add(spare);

			    // The disk is removed from dataDiskList by matching alias, because the chassis map
			    // holds its own lists.
			    for (int i = 0; i < dataDiskList.size(); i ++) {
				if (dataDiskList.get(i).getAlias().equals(spare.getAlias())) {
				    dataDiskList.remove(i);
				    break;
				}
			    }
			    break;
			}
		    }
		}

		VDevice data = new VDevice();
		data.setDevName("Data");
		data.setDevType(VDevType.DATA);

		// Each iteration takes two disks through getDisks and wraps them as children of one
		// "mirror" VDevice.
		while (dataDiskList.size() >= 2) {
			List<Disk> mirrorGroup = getDisks(dataDiskList, 2);
			Disk disk1 = mirrorGroup.get(0);
			Disk disk2 = mirrorGroup.get(1);

			VDevice mirror = new VDevice();
			mirror.setDevName("mirror");
			mirror.setDevType(VDevType.DATA);
			mirror.addChild(new VDevice(VDevType.DATA, disk1));
			mirror.addChild(new VDevice(VDevType.DATA, disk2));

			data.addChild(mirror);
		}

		poolConfig.setData(data);
	}

	/**
	 * These group-sizing helpers are not used for this pool type; each one throws ZebiException.
	 */
	@Override
	protected List<List<Disk>> splitDisks(List<Disk> diskList, int spares, boolean prioritizeSpares) {
		throw new ZebiException("Unsupported Method for Two Way Mirror type pool.");
	}

	@Override
	public Pair<Integer, Integer> getDataAndSpareCount(int diskCount) {
		throw new ZebiException("Unsupported Method for Two Way Mirror type pool.");
	}

	@Override
	public int getAdditionalSpareThreshold() {
		throw new ZebiException("Unsupported Method for Two Way Mirror type pool.");
	}

	@Override
	protected List<Integer> getVdevGroups(int diskCount, boolean isIflash) {
		throw new ZebiException("Unsupported Method for Two Way Mirror type pool.");
	}

	/**
	 * Fixed at one data spare and no meta spares, whatever the disk count.
	 */
	@Override
	public int getSpareCount() {
		return 1;
	}

	@Override
	public int getMetaSpareCount() {
		return 0;
	}

}
