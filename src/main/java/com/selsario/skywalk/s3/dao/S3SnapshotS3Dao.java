/*
 * Stores and reads snapshot records through the shared S3 DAO base, placing each under "snapshots"
 * and a project/dataset/snapshot guid subpath. Reads query by a leading project or project/dataset
 * prefix, stamp the facade's target guid and name onto every result, and sort the results by the
 * snapshot's natural order. The project-wide read then groups them by dataset guid.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.dto.S3Snapshot;
import com.selsario.skywalk.s3.util.S3BucketFacade;
import com.selsario.skywalk.s3.util.S3Dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class S3SnapshotS3Dao extends S3Dao<S3Snapshot> {
	
		
	public S3SnapshotS3Dao(S3BucketFacade sbf) {
		super(S3Snapshot.class, sbf);
	}
	
	@Override
	protected String getBasePath() {
		return "snapshots";
	}
	
	@Override
	protected String getSubPath(S3Snapshot snap) {
		// Project comes first, then dataset, so the queries below can select snapshots by passing
		// only the leading guids.
		return snap.getProjectGuid() + "/" + snap.getDatasetGuid() + "/" + snap.getSnapshotGuid();
	}
	
	public List<S3Snapshot> getSnapshotsByProjectGuidAndDatasetGuid(String projectGuid, String datasetGuid) throws Exception {
		List<S3Snapshot> results = addTargetGuid(query(projectGuid + "/" + datasetGuid));
		results.sort(S3Snapshot::compareTo);
		return results;
	}
	public List<S3Snapshot> getSnapshotsByConfigAndDatasetGuid(S3BackupConfig config, String datasetGuid) throws Exception {
		return getSnapshotsByProjectGuidAndDatasetGuid(config.getProjectGuid(),datasetGuid);
	}
	
	public Map<String,List<S3Snapshot>> getProjectSnapshotMap(String projectGuid) throws Exception {
		Map<String,List<S3Snapshot>> results = new HashMap<String,List<S3Snapshot>>();
		List<S3Snapshot> allConfigSnaps = addTargetGuid(query(projectGuid));
		allConfigSnaps.sort(S3Snapshot::compareTo);
		for (S3Snapshot snapshot : allConfigSnaps) {
			// The list was sorted before grouping, so each dataset's list keeps that order.
			List<S3Snapshot> dsList = results.computeIfAbsent(snapshot.getDatasetGuid(), k -> new ArrayList<S3Snapshot>());
			dsList.add(snapshot);
		}
		return results;
	}
	
	private List<S3Snapshot> addTargetGuid(List<S3Snapshot> snaps) {
		if (snaps != null && !snaps.isEmpty()) {
			for (S3Snapshot snap : snaps) {
				snap.setTargetGuid(sbf.getTargetGuid());
				snap.setTargetName(sbf.getTargetName());
			}
		}
		return snaps;
	}
	
}
