/*
 * Summarises one candidate disk layout by counts rather than Disk objects. It holds the usable
 * capacity of data and meta disks, how many disks fill each role, an identifier for the layout and
 * a status for whether a pool can be built from it. Candidates are ordered by a single numeric
 * score. That lets a sorted set such as the one in DisksInfo keep them in ascending order.
 */
package com.selsario.skywalk.project.dto;

public class DisksDistribution implements Comparable<DisksDistribution> {

	/**
	 * Identifies which disk layout these counts describe. It plays no part in ordering.
	 */
	private String diskConfigUniqueId;
	private double dataDiskUsableCapacity;
	/**
	 * Not part of the ordering score in compareTo, unlike the data-disk capacity.
	 */
	private double metaDiskUsableCapacity;
	private int dataDisksCount;
	private int spareDataDisksCount;
	private int metaDisksCount;
	private int spareMetaDisksCount;
	/**
	 * Both unused counts are left out of compareTo, so two layouts differing only in unused disks
	 * rank the same.
	 */
	private int unusedMetaDisksCount;
	private int unusedDataDisksCount;
	private PoolCreationPossibilityStatus poolCreationPossibilityStatus;

	public int getUnusedMetaDisksCount() {
		return unusedMetaDisksCount;
	}

	public void setUnusedMetaDisksCount(int unusedMetaDisksCount) {
		this.unusedMetaDisksCount = unusedMetaDisksCount;
	}

	public int getUnusedDataDisksCount() {
		return unusedDataDisksCount;
	}

	public void setUnusedDataDisksCount(int unusedDataDisksCount) {
		this.unusedDataDisksCount = unusedDataDisksCount;
	}

	public String getDiskConfigUniqueId() {
		return diskConfigUniqueId;
	}
	public void setDiskConfigUniqueId(String diskConfigUniqueId) {
		this.diskConfigUniqueId = diskConfigUniqueId;
	}
	public int getDataDisksCount() {
		return dataDisksCount;
	}
	public void setDataDisksCount(int dataDisksCount) {
		this.dataDisksCount = dataDisksCount;
	}
	public int getSpareDataDisksCount() {
		return spareDataDisksCount;
	}
	public void setSpareDataDisksCount(int spareDataDisksCount) {
		this.spareDataDisksCount = spareDataDisksCount;
	}
	public int getMetaDisksCount() {
		return metaDisksCount;
	}
	public void setMetaDisksCount(int metaDisksCount) {
		this.metaDisksCount = metaDisksCount;
	}
	public int getSpareMetaDisksCount() {
		return spareMetaDisksCount;
	}
	public void setSpareMetaDisksCount(int spareMetaDisksCount) {
		this.spareMetaDisksCount = spareMetaDisksCount;
	}
	public PoolCreationPossibilityStatus getPoolCreationPossibilityStatus() {
		return poolCreationPossibilityStatus;
	}
	public void setPoolCreationPossibilityStatus(
			PoolCreationPossibilityStatus poolCreationPossibilityStatus) {
		this.poolCreationPossibilityStatus = poolCreationPossibilityStatus;
	}
	public double getDataDiskUsableCapacity() {
		return dataDiskUsableCapacity;
	}

	public void setDataDiskUsableCapacity(double dataDiskUsableCapacity) {
		this.dataDiskUsableCapacity = dataDiskUsableCapacity;
	}

	public double getMetaDiskUsableCapacity() {
		return metaDiskUsableCapacity;
	}

	public void setMetaDiskUsableCapacity(double metaDiskUsableCapacity) {
		this.metaDiskUsableCapacity = metaDiskUsableCapacity;
	}

	/**
	 * The score adds the data-disk usable capacity to the data, spare-data, meta and spare-meta
	 * counts. Meta capacity, unused counts and the id are ignored. For example, capacity 100.0
	 * with counts 4, 1, 2, 0 scores 107.0. Capacity 105.0 with counts 2, 0, 0, 0 also scores
	 * 107.0, so this returns 0 and the two are treated as equal. Returns negative, zero or
	 * positive as this score is below, equal to or above the other's.
	 */
	@Override
	public int compareTo(DisksDistribution o) {
		return Double.valueOf(dataDiskUsableCapacity + dataDisksCount + spareDataDisksCount + metaDisksCount + spareMetaDisksCount).compareTo(Double.valueOf(o.getDataDiskUsableCapacity() + o.getDataDisksCount() + o.getSpareDataDisksCount() + o.getMetaDisksCount() + o.getSpareMetaDisksCount()));
	}

}
