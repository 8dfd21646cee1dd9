/*
 * Holds the names that describe an S3 dataset, plus optional snapshot deletion counts, and renders
 * whichever of them are set as labeled identification entries. The constructor copies the four
 * names from the dataset once; the two counts stay null unless their setters are called before
 * getEventIdentificationData.
 */
package com.selsario.skywalk.notificationSystem.events.s3;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.s3.dto.S3Dataset;

import java.util.ArrayList;
import java.util.List;

public class S3DatasetEventData implements IEventSpecificDataIF {
	
	private String projectName;
	private String sourceArrayName;
	private String targetName;
	private String datasetName;
	/**
	 * Null means the count was never supplied, and it keeps that entry out of the identification
	 * list.
	 */
	private Integer snapsDeleted = null;
	private Integer snapsToDelete = null;

	public S3DatasetEventData(S3Dataset s3Dataset) {
		datasetName = s3Dataset.getDatasetName();
		projectName = s3Dataset.getProjectName();
		sourceArrayName = s3Dataset.getArrayName();
		targetName = s3Dataset.getTargetName();
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
		List<Triplet<String, String, Boolean>> eventIdentityData = new ArrayList<Triplet<String, String,Boolean>>();
		// Each field adds an entry only when it is non-null, always in this order; for example a
		// dataset with only project and dataset names, plus setSnapsDeleted(2), yields three
		// entries: project, dataset, then "2" for deleted snapshots.
		if(sourceArrayName!=null) eventIdentityData.add(new Triplet<String, String, Boolean>("Source Array Name", sourceArrayName, true));
		if(projectName!=null) eventIdentityData.add(new Triplet<String, String, Boolean>("Project Name", projectName, true));
		if(datasetName!=null) eventIdentityData.add(new Triplet<String, String, Boolean>("Dataset Name", datasetName, true));
		if(targetName!=null) eventIdentityData.add(new Triplet<String, String, Boolean>("Target Name", targetName, true));
		if(snapsDeleted!=null) eventIdentityData.add(new Triplet<String, String, Boolean>("Snapshots Deleted", snapsDeleted.toString(), true));
		if(snapsToDelete!=null) eventIdentityData.add(new Triplet<String, String, Boolean>("Total Snapshots to Delete", snapsToDelete.toString(), true));
		return eventIdentityData;
	}

	public void setSnapsDeleted(Integer snapsDeleted) {
		this.snapsDeleted = snapsDeleted;
	}

	public void setSnapsToDelete(Integer snapsToDelete) {
		this.snapsToDelete = snapsToDelete;
	}



}
