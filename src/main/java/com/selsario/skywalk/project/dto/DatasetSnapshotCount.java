/*
 * A serializable record of one dataset's snapshot statistics: its name, how many snapshots it has,
 * the space they use and a date value. The two-argument constructor fills only the name and count.
 * The four-argument one also sets size and date.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class DatasetSnapshotCount extends BaseDomain {

	private static final long serialVersionUID = 1L;

	String datasetName;

	int snapshotCount;

	/**
	 * Stays 0 when the two-argument constructor is used.
	 */
	long usedSize = 0;

	/**
	 * Boxed, so the four-argument constructor can store null and getDate then returns null. It
	 * starts at 0L when the two-argument constructor is used.
	 */
	Long date = 0L;

	public DatasetSnapshotCount(final String datasetName, final int snapshotCount) {
		super();
		this.datasetName = datasetName;
		this.snapshotCount = snapshotCount;
	}

	public DatasetSnapshotCount(final String datasetName, final int snapshotCount, final long usedSize, final Long date) {
		super();
		this.datasetName = datasetName;
		this.snapshotCount = snapshotCount;
		this.usedSize = usedSize;
		this.date = date;
	}

	public String getDatasetName() {
		return this.datasetName;
	}

	public void setDatasetName(final String datasetName) {
		this.datasetName = datasetName;
	}

	public int getSnapshotCount() {
		return this.snapshotCount;
	}

	public void setSnapshotCount(final int snapshotCount) {
		this.snapshotCount = snapshotCount;
	}


	public long getUsedSize() {
		return this.usedSize;
	}

	public void setUsedSize(final long usedSize) {
		this.usedSize = usedSize;
	}

	public Long getDate() {
		return this.date;
	}

	/**
	 * Takes a primitive, which is autoboxed, so this setter can never store null.
	 */
	public void setDate(final long date) {
		this.date = date;
	}

}
