package com.selsario.skywalk.veeam.adapter;

import com.selsario.skywalk.veeam.dto.VeeamSnapshot;

import java.security.NoSuchAlgorithmException;
import java.util.List;

// methods to get veeam tracked by parsing information available on snapshot. 
public interface IVeeamSnapshotAdapter {

	VeeamSnapshot getSnapshot(String snapshotName);

	List<VeeamSnapshot> listSnapshots(String subprojectName, boolean includeSubsubprojects);
	
	public VeeamSnapshot createSnapshot(String volumeName, String expectedSnapshotName, String description);

	void deleteSnapshot(String snapshotName);

	public String createVolumeSnapshotClone(String volumeName, String cloneName);

	// return error message if NOT. else null
	String snapshotNameIsValid(String snapshotName, String expectedSetName);

	/**
	 * NoSuchAlgorithmException is a checked exception, so every caller must catch or declare it.
	 */
	public String getCloneName(String snapshotAdavancedParams, String veeamAuxParams,  boolean useMaxLliteWorkAround) throws NoSuchAlgorithmException;

}
