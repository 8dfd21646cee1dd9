package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.s3.dto.S3ConsistencyRecord;

import java.util.List;

public interface S3ConsistencyRecordDao extends BaseDao<S3ConsistencyRecord> {
    @Override
    S3ConsistencyRecord insert(S3ConsistencyRecord entity);

    /**
     * Removes the records older than the given timestamp.
     */
    void deleteBefore(long timestamp);

    /**
     * Both the bucket name and the key prefix narrow the result.
     */
    List<S3ConsistencyRecord> getRecords(String bucketName, String key);
}
