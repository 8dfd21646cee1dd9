/*
 * Stores backup configurations as objects through the S3Dao base class, using the base path
 * backup-configs and a subpath of project guid then config guid joined by a slash.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.s3.dto.S3BackupConfig;
import com.selsario.skywalk.s3.util.S3BucketFacade;
import com.selsario.skywalk.s3.util.S3Dao;

public class S3BackupConfigS3Dao extends S3Dao<S3BackupConfig> {

    public S3BackupConfigS3Dao(S3BucketFacade sbf) {
        super(S3BackupConfig.class, sbf);
    }

    @Override
    protected String getBasePath() {
        return "backup-configs";
    }

    @Override
    protected String getSubPath(S3BackupConfig config) {
        return config.getProjectGuid() + "/" + config.getGuid();
    }
}
