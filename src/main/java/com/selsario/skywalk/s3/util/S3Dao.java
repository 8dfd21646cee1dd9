/*
 * Stores and loads typed objects as JSON documents through a bucket facade. Subclasses supply a
 * base path and a per-object sub-path, and insert and delete join them as base/sub to form the
 * key. Queries fetch every object under base/prefix through the facade and deserialize each with
 * Jackson into the configured class.
 */
package com.selsario.skywalk.s3.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.s3.dto.S3ObjectRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class S3Dao<T extends S3BackedObject> {
    protected S3BucketFacade sbf;
    protected ObjectMapper om = new ObjectMapper();
    protected Class<T> objectType;
    /**
     * Set to true when the facade has no pool name; the query overloads without an explicit flag
     * then use it.
     */
    protected boolean haConsistent = false;

    public S3Dao(Class<T> objectType, S3BucketFacade sbf) {
        this.sbf = sbf;
        this.objectType = objectType;
        if (this.sbf.getPoolName() == null) {
            haConsistent = true;
        }
    }

    public String insert(T obj) throws Exception {
        String path = getBasePath() + "/" + getSubPath(obj);
        sbf.putObject(path, om.writeValueAsString(obj));
        return path;
    }

    public void delete(String key) {
        sbf.deleteObject(key);
    }

    public void delete(T obj) {
        String path = getBasePath() + "/" + getSubPath(obj);
        sbf.deleteObject(path);
    }

    public List<T> query(String prefix) throws Exception {
        return query(prefix, haConsistent, null);
    }

    public List<T> query(String prefix, Function<String, Boolean> filterFunc) throws Exception {
        return query(prefix, haConsistent, filterFunc);
    }

    public List<T> query(String prefix, boolean HAConsistency) throws Exception {
        return query(prefix, HAConsistency, null);
    }

    public List<T> query(String prefix, boolean HAConsistency, Function<String, Boolean> filterFunc) throws Exception {
        Map<S3ObjectRecord,String> results = sbf.getAllObjects(getBasePath() + "/" + prefix, HAConsistency, filterFunc);
        List<T> objectList = new ArrayList<>();
        // Order follows the map's iteration, not key order; one malformed document fails the whole
        // query.
        for (String result : results.values()) {
            T obj = om.readValue(result, objectType);
            objectList.add(obj);
        }
        return objectList;
    }

    protected abstract String getBasePath();
    protected abstract String getSubPath(T obj);
}
