/*
 * Declares persistence for backup configurations: the base DAO operations plus deletion and lookup
 * by guid.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.s3.dto.S3BackupConfig;

public interface S3BackupConfigDao extends BaseDao<S3BackupConfig> {
    @Override
    S3BackupConfig insert(S3BackupConfig entity);

    void deleteByGuid(String guid);

    S3BackupConfig getConfigByGuid(String guid);
}
