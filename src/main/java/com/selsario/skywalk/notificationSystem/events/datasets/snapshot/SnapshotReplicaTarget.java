/*
 * Holds the target project, sub-project and mount point names of a snapshot clone, and exposes
 * them as labelled event identification data. The constructor copies four values from a
 * CloneOption once, and getEventIdentificationData turns them into label, value and flag triplets.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.snapshot;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.service.snapshots.dto.CloneOption;

import java.util.ArrayList;
import java.util.List;

public class SnapshotReplicaTarget implements IEventSpecificDataIF{

	private String targetProjectName;
	private String targetSubProjectName;
	private String targetProjectMountPoint;
	private String targetShareMountPoint;
	
	/**
	 * Each CloneOption getter is read once here. A null cloneOption throws NullPointerException on
	 * the first call.
	 */
	public SnapshotReplicaTarget (CloneOption cloneOption) {
		
		this.targetProjectName = cloneOption.getTargetProjectName();
		this.targetSubProjectName = cloneOption.getTargetSubProjectName();
		this.targetProjectMountPoint = cloneOption.getTargetProjectMountPoint();
		this.targetShareMountPoint = cloneOption.getTargetShareMountPoint();
	}
	
	/**
	 * Builds a new list on every call, with four entries in fixed order, each flagged true. The
	 * share mount point is listed under the label "Target Sub-Project Mount Point", and null
	 * values are added as they are.
	 */
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData () throws Exception{
		
		List<Triplet<String, String, Boolean>> eventIdentificationData = 
				new ArrayList<Triplet<String,String,Boolean>>();
		
		eventIdentificationData.add(
				new Triplet<String, String, Boolean>("Target Project Name", targetProjectName, true));
		
		eventIdentificationData.add(
				new Triplet<String, String, Boolean>("Target Sub-Project Name", targetSubProjectName, true));
		
		eventIdentificationData.add(
				new Triplet<String, String, Boolean>("Target Project Mount Point", targetProjectMountPoint, true));
		
		eventIdentificationData.add(
				new Triplet<String, String, Boolean>("Target Sub-Project Mount Point", targetShareMountPoint, true));
		
		return eventIdentificationData;
	}
}
