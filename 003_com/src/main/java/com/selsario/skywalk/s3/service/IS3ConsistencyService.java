package com.selsario.skywalk.s3.service;

import com.selsario.skywalk.s3.dto.S3ConsistencyRecord;

import java.util.List;

/**
 * Looks up local consistency records by config, dataset and snapshot GUID.
 */
public interface IS3ConsistencyService {

    List<S3ConsistencyRecord> getLocalRecords(String s3ConfigGuid, String datasetGuid, String snapshotGuid);

    S3ConsistencyRecord getLocalMatch(String s3ConfigGuid, String datasetGuid, String snapshotGuid);

}
