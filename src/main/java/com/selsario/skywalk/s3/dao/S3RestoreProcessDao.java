/*
 * Declares persistence for restore processes: the base DAO operations plus lookup by process guid
 * and deletion of a given process.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.s3.dto.S3RestoreProcess;

public interface S3RestoreProcessDao extends BaseDao<S3RestoreProcess> {
    @Override
    S3RestoreProcess insert(S3RestoreProcess process);

    S3RestoreProcess getRestoreProcessByGuid(String restoreProcessGuid);

    void deleteProcess(S3RestoreProcess process) ;

}
