/*
 * Gathers the disk-layout options offered for one pool, together with an overall possibility
 * status. It holds fixed layouts using all the disks, half of them and the other half, plus a
 * sorted set of custom layouts. The custom layouts are ordered by the DisksDistribution score.
 */
package com.selsario.skywalk.project.dto;

import java.util.Set;
import java.util.TreeSet;

public class DisksInfo {

	private PoolCreationPossibilityStatus poolCreationPossibilityStatus;

	private DisksDistribution disksDistributionForAllDisks;

	private DisksDistribution disksDistributionForHalfDisks;

	private DisksDistribution disksDistributionForOtherHalfDisks;

	/**
	 * A TreeSet keeps layouts in ascending score order and uses compareTo for equality. A layout
	 * whose score equals one already present is not added, even if its counts differ.
	 */
	private Set<DisksDistribution> customDisksDistribution = new TreeSet<>();

	public PoolCreationPossibilityStatus getPoolCreationPossibilityStatus() {
		return poolCreationPossibilityStatus;
	}
	public void setPoolCreationPossibilityStatus(
			PoolCreationPossibilityStatus poolCreationPossibilityStatus) {
		this.poolCreationPossibilityStatus = poolCreationPossibilityStatus;
	}
	public DisksDistribution getDisksDistributionForAllDisks() {
		return disksDistributionForAllDisks;
	}
	public void setDisksDistributionForAllDisks(
			DisksDistribution disksDistributionForAllDisks) {
		this.disksDistributionForAllDisks = disksDistributionForAllDisks;
	}
	public DisksDistribution getDisksDistributionForHalfDisks() {
		return disksDistributionForHalfDisks;
	}
	public void setDisksDistributionForHalfDisks(
			DisksDistribution disksDistributionForHalfDisks) {
		this.disksDistributionForHalfDisks = disksDistributionForHalfDisks;
	}
	public Set<DisksDistribution> getCustomDisksDistribution() {
		return customDisksDistribution;
	}
	/**
	 * Replaces the set outright. From then on, ordering and duplicate handling follow whatever Set
	 * type the caller supplied.
	 */
	public void setCustomDisksDistribution(
			Set<DisksDistribution> customDisksDistribution) {
		this.customDisksDistribution = customDisksDistribution;
	}
	public DisksDistribution getDisksDistributionForOtherHalfDisks() {
		return disksDistributionForOtherHalfDisks;
	}
	public void setDisksDistributionForOtherHalfDisks(
			DisksDistribution disksDistributionForOtherHalfDisks) {
		this.disksDistributionForOtherHalfDisks = disksDistributionForOtherHalfDisks;
	}



}
