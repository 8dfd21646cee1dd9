/*
 * Wraps one kind of S3 event detail (backup process, restore process, dataset or snapshot) behind
 * a single IEventSpecificDataIF, so a notification can carry any of them. Each one-argument
 * constructor sets exactly one field, and getEventIdentificationData forwards to whichever fields
 * are non-null.
 */
package com.selsario.skywalk.notificationSystem.events.s3;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class S3EventData implements IEventSpecificDataIF {

	/**
	 * Only the backup and restore parts have getters; dataset and snapshot data are reachable only
	 * through the combined identification list.
	 */
	private S3BackupProcessEventData backupProcessEventData;

	private S3RestoreProcessEventData restoreProcessEventData;
	
	private S3DatasetEventData datasetEventData;
	
	private S3SnapshotEventData snapshotEventData;
	
	/**
	 * Leaves every field null, so getEventIdentificationData returns an empty list.
	 */
	public S3EventData() {
	}

	public S3EventData(S3BackupProcessEventData s3BackupProcessEventData) {
		this.backupProcessEventData = s3BackupProcessEventData;
	}
	
	public S3BackupProcessEventData getBackupProcessEventData() {
		return backupProcessEventData;
	}

	public S3EventData(S3RestoreProcessEventData s3RestoreProcessEventData) {
		this.restoreProcessEventData = s3RestoreProcessEventData;
	}
	
	public S3EventData(S3DatasetEventData s3DatasetEventData) {
		this.datasetEventData = s3DatasetEventData;
	}
	
	public S3EventData(S3SnapshotEventData s3SnapshotEventData) {
		this.snapshotEventData = s3SnapshotEventData;
	}

	public S3RestoreProcessEventData getRestoreProcessEventData() {
		return restoreProcessEventData;
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		// Entries are joined in a fixed order (backup, then restore, then dataset, then snapshot),
		// and any exception from a part passes through unchanged.
		List<Triplet<String, String, Boolean>> eventIdentityData = new ArrayList<Triplet<String, String,Boolean>>();

		if (backupProcessEventData != null) {
			eventIdentityData.addAll(backupProcessEventData.getEventIdentificationData());
		}
		if (restoreProcessEventData != null)
			eventIdentityData.addAll(restoreProcessEventData.getEventIdentificationData());
		if (datasetEventData != null)
			eventIdentityData.addAll(datasetEventData.getEventIdentificationData());
		if (snapshotEventData != null)
			eventIdentityData.addAll(snapshotEventData.getEventIdentificationData());
		return eventIdentityData;
	}

}
