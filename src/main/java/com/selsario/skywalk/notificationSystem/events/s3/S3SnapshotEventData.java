/*
 * Describes a cloud snapshot for snapshot-delete events. The constructor takes the array, project
 * and dataset names from the snapshot, and the target name from the target.
 * getEventIdentificationData emits one labelled row per non-null field, in field order. The two
 * delete counters start null, so their rows appear only after a caller sets them.
 */
package com.selsario.skywalk.notificationSystem.events.s3;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.s3.dto.S3Snapshot;
import com.selsario.skywalk.s3.dto.S3Target;

import java.util.ArrayList;
import java.util.List;

public class S3SnapshotEventData implements IEventSpecificDataIF {
	private String sourceArrayName;
	private String projectName;
	private String datasetName;
	private String targetName;
	private Integer snapsDeleted = null; 
	private Integer snapsToDelete = null;

	/**
	 * Both arguments must be non-null, since each is dereferenced. The dataset path needs at least
	 * three '/'-separated segments: index 2 is the project and index 3, if present, is the
	 * dataset. For example, "a/b/proj" leaves datasetName null, while "a/b/proj/ds" sets it to
	 * "ds".
	 */
	public S3SnapshotEventData(S3Snapshot snap, S3Target target) {
		String paths[];
		paths = snap.getDatasetPath().split("/");
		sourceArrayName = snap.getArrayName();
		projectName = paths[2];
		if (paths.length > 3) {
			datasetName = paths[3];
		}
		this.targetName = target.getName();
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
		ArrayList<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
		if (this.sourceArrayName != null) {
			details.add(new Triplet<String, String, Boolean>("Source Array Name", this.sourceArrayName, true));
		}
		if (this.projectName != null) {
			details.add(new Triplet<String, String, Boolean>("Project Name", this.projectName, true));
		}
		if (this.datasetName != null) {
			details.add(new Triplet<String, String, Boolean>("Dataset Name", this.datasetName, true));
		}
		if (this.targetName != null) {
			details.add(new Triplet<String, String, Boolean>("Target Name", this.targetName, true));
		}
		if (this.snapsDeleted != null) {
			details.add(new Triplet<String, String, Boolean>("Snapshots Deleted", this.snapsDeleted.toString(), true));
		}
		if (this.snapsToDelete != null) {
			details.add(new Triplet<String, String, Boolean>("Total Snapshots to Delete", this.snapsToDelete.toString(), true));
		}

		return details;
	}

	public void setSnapsDeleted(Integer completed) {
		this.snapsDeleted = completed;
	}

	public void setSnapsToDelete(Integer toDelete) {
		this.snapsToDelete = toDelete;
	}
}
