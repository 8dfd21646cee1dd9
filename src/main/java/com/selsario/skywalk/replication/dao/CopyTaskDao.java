/*
 * Declares copy-task persistence beyond what BaseDao provides: lookups by task GUID, listing task
 * GUIDs by side, running state and dataset, mapping tasks to source locations, and a forward-only
 * percentage update.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.CopyTask;

import java.util.List;
import java.util.Map;

public interface CopyTaskDao extends BaseDao<CopyTask> {

    CopyTask findByTaskGUID(String uid);

    long getRowID(String uid);

    List<String> getAllCopyOperations(boolean runningOnly, boolean isSource);

    List<String> getAllCopyOperationsByDataset(String poolName, String projectName, String subProjectName, boolean runningOnly, boolean isSource);

    Map<String, String> getCopySourceDatasets(String poolName, String projectName, boolean runningOnly);

    String getPartnerHost(String uid);

    CopyTask updatePercentage(CopyTask copyTask);
}
