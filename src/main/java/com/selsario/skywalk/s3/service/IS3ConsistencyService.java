package com.selsario.skywalk.s3.service;

import com.selsario.skywalk.s3.dto.S3ConsistencyRecord;

import java.util.List;

/**
 * Looks up local consistency records by bucket name and key (or key prefix) in the pool databases.
 */
public interface IS3ConsistencyService {

    List<S3ConsistencyRecord> getLocalRecords(String bucketName, String prefix, String poolName);

    S3ConsistencyRecord getLocalMatch(String bucketName, String key, String poolName);

}
