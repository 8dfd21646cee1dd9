/*
 * Records one snapshot as seven strings: path, name, creation time, used and referenced space, and
 * quiesce status and detail. copyContents copies all of them from a Snapshot, and the getters and
 * setters pass values through unchanged.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.snapshots;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;

public class IC_Snapshot implements IntellicareDataObject<Snapshot>
{
    private String path;
    private String snapshotName;
    /**
     * Creation time and both space figures are strings, so no parsing, units or ordering are
     * applied here. Callers get the text exactly as the source produced it.
     */
    private String snapshotCreationTime;
    private String usedSpace;
    private String refSpace;
    private String quiesceStatus;
    private String quiesceDetail;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getSnapshotName() {
		return snapshotName;
	}
	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}
	public String getSnapshotCreationTime() {
		return snapshotCreationTime;
	}
	public void setSnapshotCreationTime(String snapshotCreationTime) {
		this.snapshotCreationTime = snapshotCreationTime;
	}
	public String getUsedSpace() {
		return usedSpace;
	}
	public void setUsedSpace(String usedSpace) {
		this.usedSpace = usedSpace;
	}
	public String getRefSpace() {
		return refSpace;
	}
	public void setRefSpace(String refSpace) {
		this.refSpace = refSpace;
	}
	public void setQuiesceStatus(String quiesceStatus) {
		this.quiesceStatus = quiesceStatus;
	}
	public String getQuiesceStatus() {
		return quiesceStatus;
	}
	public void setQuiesceDetail(String quiesceDetail) {
		this.quiesceDetail = quiesceDetail;
	}
	public String getQuiesceDetail() {
		return quiesceDetail;
	}
	
	/**
	 * Overwrites every field from obj in declaration order, so any field the source returns as
	 * null becomes null here.
	 */
	@Override
    public void copyContents(Snapshot obj)
	{
		this.path = obj.getPath();
		this.snapshotName = obj.getSnapshotName();
		this.snapshotCreationTime = obj.getSnapshotCreationTime();
		this.usedSpace = obj.getUsedSpace();
		this.refSpace = obj.getRefSpace();
		this.quiesceStatus = obj.getQuiesceStatus();
		this.quiesceDetail = obj.getQuiesceDetail();
    }
}
