/*
 * Describes one candidate data-disk layout: the disk count, the usable capacity it adds, and a
 * list of spare counts. Instances sort by data disk count alone, and the meta and RW cache
 * subclasses inherit that ordering unchanged.
 */
package com.selsario.skywalk.project.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataDisksDistribution implements Serializable, Comparable<DataDisksDistribution> {

	private static final long serialVersionUID = 1L;

	private int dataDisksCount;
	private double expandableDataDisksUsableCapacity;
	/**
	 * Starts as an empty list rather than null, but the setter can replace it with null.
	 */
	private List<Integer> spareDataDisksCountList = new ArrayList<>();

	public DataDisksDistribution() {
	}

	public int getDataDisksCount() {
		return dataDisksCount;
	}

	public void setDataDisksCount(int dataDisksCount) {
		this.dataDisksCount = dataDisksCount;
	}

	public double getExpandableDataDisksUsableCapacity() {
		return expandableDataDisksUsableCapacity;
	}

	public void setExpandableDataDisksUsableCapacity(double expandableDataDisksUsableCapacity) {
		this.expandableDataDisksUsableCapacity = expandableDataDisksUsableCapacity;
	}

	public List<Integer> getSpareDataDisksCountList() {
		return spareDataDisksCountList;
	}

	public void setSpareDataDisksCountList(List<Integer> spareDataDisksCountList) {
		this.spareDataDisksCountList = spareDataDisksCountList;
	}

	@Override
	public int compareTo(DataDisksDistribution o) {
		// Sorts ascending by dataDisksCount only: a count of 4 sorts before 6. Two distributions
		// with count 6 compare as 0 even when their capacity or spares differ, although equals
		// still compares identity.
		return Integer.valueOf(dataDisksCount).compareTo(Integer.valueOf(o.getDataDisksCount()));
	}
}
