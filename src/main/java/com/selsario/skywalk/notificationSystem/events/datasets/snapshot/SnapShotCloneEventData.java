/*
 * Holds a snapshot name, a clone name and an optional list of child clone names, and turns them
 * into labelled rows of event details.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.snapshot;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class SnapShotCloneEventData implements IEventSpecificDataIF {

	/**
	 * Stores the list reference as given, so later changes the caller makes to that list show up
	 * in the details.
	 */
	public SnapShotCloneEventData(String snapshotName, String cloneName, List<String> childCloneNameList){
		this.snapshotName = snapshotName;
		this.cloneName = cloneName;
		this.childCloneNameList = childCloneNameList;
	}	
	
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData()
			throws Exception {
		// Rows come out in a fixed order: snapshot, clone, then child clones. Every row's third
		// element is true, and null names go into the rows unchanged.
		List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
		details.add(new Triplet<String, String, Boolean>("Snapshot Name", snapshotName, true ) );			
		details.add(new Triplet<String, String, Boolean>("Clone Name", cloneName, true ) );
		// A null list adds no row, while an empty list still adds one. The list is rendered with
		// its toString(), e.g. "[c1, c2]" for an ArrayList.
		if(childCloneNameList != null){
			details.add(new Triplet<String, String, Boolean>("Child Clone Names", childCloneNameList.toString(), true ) );
		}
		
		return details;
	}
	
	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public String getCloneName() {
		return cloneName;
	}

	public void setCloneName(String cloneName) {
		this.cloneName = cloneName;
	}
	
	public List<String> getChildCloneNameList() {
		return childCloneNameList;
	}

	public void setChildCloneNameList(List<String> childCloneNameList) {
		this.childCloneNameList = childCloneNameList;
	}

	/////////////////////////////////////////////////////////////////////////////member variables
	private String snapshotName;
	private String cloneName;
	private List<String> childCloneNameList;
}
