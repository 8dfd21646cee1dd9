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
     * Both the config guid and the dataset guid narrow the result.
     */
    List<S3ConsistencyRecord> getRecords(String configGuid, String datasetGuid);
}
