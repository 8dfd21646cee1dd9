package com.selsario.skywalk.project.dto;

import java.io.Serializable;

/**
 * One group of unused disks of the same type and size offered for a pool expansion, and the
 * choice the user made for it.
 */
public class PoolExpansionDiskConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * TRUE: the new disks are grouped like the existing vdevs.
	 */
	public enum MatchVdev {
		TRUE,
		FALSE
	}

	private String type;
	private String size;
	private long sizeInBytes;
	private int count;
	private int minCount;
	private double capacity;
	private MatchVdev matchVdev;
	private String warningMessage;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getMinCount() {
		return minCount;
	}

	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	public double getCapacity() {
		return capacity;
	}

	public void setCapacity(double capacity) {
		this.capacity = capacity;
	}

	public MatchVdev getMatchVdev() {
		return matchVdev;
	}

	public void setMatchVdev(MatchVdev matchVdev) {
		this.matchVdev = matchVdev;
	}

	public String getWarningMessage() {
		return warningMessage;
	}

	public void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}
}
