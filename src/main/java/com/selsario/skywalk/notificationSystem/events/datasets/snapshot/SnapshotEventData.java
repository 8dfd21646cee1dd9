/*
 * Carries the details of one snapshot event and renders them as labelled rows: where the snapshot
 * lives, its name, the quiesce outcome, how it was created and optional clone data. Each
 * constructor fills a different subset of fields, and any field it skips stays null. One
 * constructor takes the full location and status, one a name and message, two copy values from a
 * Project or SubProject, and one hands a list of other event data to AbstractEventSpecificData.
 * getEventIdentificationData emits the unconditional rows in a fixed order, then the conditional
 * ones, then appends the clone rows and the superclass rows last.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.snapshot;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.AbstractEventSpecificData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SnapshotEventData extends AbstractEventSpecificData {

	/**
	 * Sets every location and status field but leaves message null. There is no setter for
	 * message, so only the two-string constructor supplies one.
	 */
	public SnapshotEventData(
							String poolName
							, String containerName
							, String projectName
							, String datasetType
							, String datasetName
							, String snapshotName
							, String quiesceStatus
							, Boolean createdManually){
		this.poolName = poolName;
		this.containerName = containerName;
		this.projectName = projectName;
		this.snapshotName = snapshotName;
		this.quiesceStatus = quiesceStatus;
		this.datasetType = datasetType;
		this.datasetName = datasetName;
		this.createdManually = createdManually;
	}

	/**
	 * Passes the list to the superclass, whose rows are appended at the end of
	 * getEventIdentificationData. Every field declared in this class stays null.
	 */
	public SnapshotEventData(List<IEventSpecificDataIF> eventSpecificDataIFList){
		super(eventSpecificDataIFList);
	}	
	
	public SnapshotEventData(String snapshotName, String message){
		this.snapshotName = snapshotName;
		this.message = message;
	}	
	
	/**
	 * Copies only the pool, container and project names; dataset type and name stay null, unlike
	 * with the SubProject constructor below.
	 */
	public SnapshotEventData(Project project){
		poolName = project.getPoolName();
		containerName = project.getContainerName();
		projectName = project.getProjectName();
	}
	
	public SnapshotEventData(SubProject subProject){
		poolName = subProject.getPoolName();
		containerName = subProject.getContainerName();
		projectName = subProject.getProjectName();
		datasetType = subProject.getType();
		datasetName = subProject.getName();
	}
	
	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}

	public String getQuiesceStatus() {
		return quiesceStatus;
	}

	public void setQuiesceStatus(String quiesceStatus) {
		this.quiesceStatus = quiesceStatus;
	}

	
	public String getDatasetType() {
		return datasetType;
	}

	public void setDatasetType(String datasetType) {
		this.datasetType = datasetType;
	}

	/**
	 * Unboxes the Boolean field, so the field must be non-null first. It is set either by
	 * setCreatedManually or by the eight-argument constructor when given a non-null value.
	 */
	public boolean isCreatedManually() {
		return createdManually;
	}

	public void setCreatedManually(boolean createdManually) {
		this.createdManually = createdManually;
	}
	

	public String getDatasetName() {
		return datasetName;
	}

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}
	
	public SnapShotCloneEventData getSnapShotCloneEventData() {
		return snapShotCloneEventData;
	}

	public void setSnapShotCloneEventData(SnapShotCloneEventData snapShotCloneEventData) {
		this.snapShotCloneEventData = snapShotCloneEventData;
	}
	
	public String getQuiesceFailedVMList() {
		return quiesceFailedVMList;
	}

	public void setQuiesceFailedVMList(String quiesceFailedVMList) {
		this.quiesceFailedVMList = quiesceFailedVMList;
	}


	/** 
	   * Return the details of the event
	   * @return list of field and value pairs describing the event, followed by
	   *        the clone data and the data of the base class, if any
	   * @throws Exception
	   */
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
		// This row and the other unconditional rows are added even when their value is null. The
		// third element is false here and for the quiesce status and creation rows, and true for
		// the rest.
		details.add(new Triplet<String, String, Boolean>("Message", message, false ) );
		details.add(new Triplet<String, String, Boolean>("Pool Name", poolName, true ) );
		details.add(new Triplet<String, String, Boolean>("Project Name", projectName, true ) );
		details.add(new Triplet<String, String, Boolean>("Container", containerName, true ) );
		
		
		details.add(new Triplet<String, String, Boolean>("Dataset Type", datasetType, true ) );
		details.add(new Triplet<String, String, Boolean>("Dataset Name", datasetName, true ) );
		
		details.add(new Triplet<String, String, Boolean>("Snapshot Name", snapshotName, true ) );
		details.add(new Triplet<String, String, Boolean>("Quiesce Status", quiesceStatus, false ) );
		// The failed-VM row appears only when the status is "partial" in any letter case and the
		// list is neither null nor empty. For example, status "PARTIAL" with list "vm1" adds it,
		// but status "failed" does not.
		if(StringUtils.equalsIgnoreCase("partial", quiesceStatus) 
				&& !StringUtils.isEmpty(quiesceFailedVMList)){
			details.add(new Triplet<String, String, Boolean>("Quiesce Operation Failed On", quiesceFailedVMList, true ) );
		}
		
		// Checks the Boolean directly rather than calling isCreatedManually, so a null value just
		// skips the row. True gives "Manually" and false gives "Automatic".
		if(createdManually != null){
			details.add(new Triplet<String, String, Boolean>("Creation", createdManually ? "Manually" : "Automatic", false ) );			
		}
		// Clone rows follow all the snapshot rows and come before any superclass rows.
		if(snapShotCloneEventData != null){
			details.addAll(snapShotCloneEventData.getEventIdentificationData());
		}
		// The superclass result is null-checked before it is appended, so a null there leaves the
		// rows above unchanged.
		List<Triplet<String, String, Boolean>> eventIdentificationData = super.getEventIdentificationData();
		if (eventIdentificationData != null) {
			details.addAll(eventIdentificationData);
		}
		return details;
	}

	/////////////////////////////////////////////////////////////////////////////member variables	
	private String poolName; // Pool-name that owns this snapshot
	private String containerName; // Pool-name > container-name > project-subproject-name > snapshot
	private String projectName; // Project name
	private String snapshotName; // Snapshot name
	private String quiesceStatus; // quiesce result, e.g. "partial"
	private String datasetType;
	private String datasetName;
	private Boolean createdManually;
	private SnapShotCloneEventData snapShotCloneEventData;
	private String message;	
	private String quiesceFailedVMList; //name of the one or all the vms for which the quiesce failed.
}
