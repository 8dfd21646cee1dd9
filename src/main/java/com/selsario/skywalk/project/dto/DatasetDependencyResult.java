/*
 * Gathers what depends on a dataset: a project snapshot count, a total size, and per-share and
 * per-volume snapshot counts and clones, each held as a list of DatasetSnapshotCount. It only
 * holds values, and whoever builds it sets the counts and fills the lists.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.ArrayList;
import java.util.List;

public class DatasetDependencyResult extends BaseDomain {

	private static final long serialVersionUID = 1L;

	/**
	 * Both scalars start at zero. totalSize is a long while the snapshot count is an int.
	 */
	private int projectSnapshotCount;
	private long totalSize;
	/**
	 * All four lists start empty, so a result with nothing recorded gives empty lists rather than
	 * null. Each getter returns the live list, so adding through it changes this result.
	 */
	private List<DatasetSnapshotCount> snapshotCountForShares = new ArrayList<DatasetSnapshotCount>();
	private List<DatasetSnapshotCount> snapshotCountForVolumes = new ArrayList<DatasetSnapshotCount>();
	private List<DatasetSnapshotCount> clonedShares = new ArrayList<DatasetSnapshotCount>();
	private List<DatasetSnapshotCount> clonedVolumes = new ArrayList<DatasetSnapshotCount>();

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public int getProjectSnapshotCount() {
		return projectSnapshotCount;
	}

	public void setProjectSnapshotCount(int projectSnapshotCount) {
		this.projectSnapshotCount = projectSnapshotCount;
	}

	public List<DatasetSnapshotCount> getSnapshotCountForShares() {
		return snapshotCountForShares;
	}

	public void setSnapshotCountForShares(List<DatasetSnapshotCount> snapshotCountForShares) {
		this.snapshotCountForShares = snapshotCountForShares;
	}

	public List<DatasetSnapshotCount> getSnapshotCountForVolumes() {
		return snapshotCountForVolumes;
	}

	public void setSnapshotCountForVolumes(List<DatasetSnapshotCount> snapshotCountForVolumes) {
		this.snapshotCountForVolumes = snapshotCountForVolumes;
	}

	public List<DatasetSnapshotCount> getClonedShares() {
		return clonedShares;
	}

	public void setClonedShares(List<DatasetSnapshotCount> clonedShares) {
		this.clonedShares = clonedShares;
	}

	public List<DatasetSnapshotCount> getClonedVolumes() {
		return clonedVolumes;
	}

	public void setClonedVolumes(List<DatasetSnapshotCount> clonedVolumes) {
		this.clonedVolumes = clonedVolumes;
	}
}
