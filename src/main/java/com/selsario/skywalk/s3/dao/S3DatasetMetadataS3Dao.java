/*
 * Reads and writes dataset metadata objects through the S3Dao base class under the base path
 * datasets, each at subpath projectGuid/datasetGuid. Lookups pass a prefix to the inherited query,
 * sometimes with a key filter; an empty prefix covers all metadata.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.dto.S3DatasetMetadata;
import com.selsario.skywalk.s3.util.S3BucketFacade;
import com.selsario.skywalk.s3.util.S3Dao;

import java.util.ArrayList;
import java.util.List;

public class S3DatasetMetadataS3Dao extends S3Dao<S3DatasetMetadata> {

    public S3DatasetMetadataS3Dao(S3BucketFacade sbf) {
        super(S3DatasetMetadata.class, sbf);
    }

    @Override
    protected String getBasePath() {
        return "datasets";
    }

    @Override
    protected String getSubPath(S3DatasetMetadata meta) {
        return meta.getProjectGuid() + "/" + meta.getDatasetGuid();
    }

    public S3DatasetMetadata getMetadataByProjectGuidAndDatasetGuid(String projectGuid, String datasetGuid) throws Exception {
        List<S3DatasetMetadata> results = query(projectGuid + "/" + datasetGuid);
        // No match gives null; otherwise the first result of the prefix query is returned.
        if (results.isEmpty()) {
            return null;
        }

        return results.get(0);
    }

    public List<S3DatasetMetadata> getAllProjectMetadatas() throws Exception {
        // The filter splits each key on slashes and keeps it only when it has at least three
        // segments and the second equals the third, so a/p1/p1 passes while a/p1/d2 is dropped.
        return query("", key -> {
            String[] parts = key.split("/");
            return parts.length >= 3 && parts[1].equals(parts[2]);
        });
    }

    public List<S3DatasetMetadata> getSubProjectsForProjectGuid(String projectGuid) throws Exception {
        List<S3DatasetMetadata> metas = query(projectGuid);
        List<S3DatasetMetadata> subProjects = new ArrayList<>();
        for (S3DatasetMetadata meta : metas) {
            // Keeps only metadata whose dataset path has exactly four segments, so pool/x/proj/sub
            // is kept and pool/x/proj is not.
            if (meta.getDatasetPath().split("/").length == 4) {
                subProjects.add(meta);
            }
        }
        return subProjects;
    }

    public List<S3DatasetMetadata> getAllDatasetsForProject(String projectGuid) throws Exception {
        return query(projectGuid);
    }

    public S3DatasetMetadata getMetadataByConfigAndDatasetGuid(S3BackupConfig config, String datasetGuid) throws Exception {
        return getMetadataByProjectGuidAndDatasetGuid(config.getProjectGuid(), datasetGuid);
    }

    public List<S3DatasetMetadata> getAllDatasetMetadatas() throws Exception {
        return query("");
    }
}
