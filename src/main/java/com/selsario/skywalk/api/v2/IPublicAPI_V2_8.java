package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.StringType;

/**
 * This interface defines this version's operations.
 */
public interface IPublicAPI_V2_8 extends IPublicAPI_V2_7 {

    /**
     * Takes the same flags as deleteVolume. The path is checked as DATASET_PATH, while the
     * snapshot-schedule deletes below require DATASET_PATH_LOCAL. doForce, keepReplication and
     * keepSnapshots are plain booleans with no overload that supplies defaults, so callers must
     * pass every flag. source is not checked.
     */
    int deleteShare(@CheckString(StringType.DATASET_PATH) String dataSetPath, boolean doForce, boolean keepReplication, boolean keepSnapshots, String source);

    /**
     * Delete Volume
     * @param name Name of the volume
     * @param doForce Whether to force delete
     * @param keepReplication Whether to keep replication settings
     * @param keepSnapshots Whether to keep snapshots
     * @param source Source of the request
     * @return Errorcode or an ENOENT (status)
     */
    int deleteVolume(@CheckString(StringType.DATASET_PATH) String name, boolean doForce, boolean keepReplication,
                            boolean keepSnapshots, String source);

    /**
     * Delete Project
     *
     * @param name project name
     * @param dataSetPath dataset path
     * @return
     */
    int deleteProject(@CheckString(StringType.PROJECT_DATASET_PATH) String name, String dataSetPath);

    /**
     * Delete Pool
     *
     * @param poolName
     * @param dataSetPath
     * @return
     */
    int deletePool(@CheckString(StringType.POOL_NAME) String poolName, boolean doForce, String dataSetPath);

    /**
     * Delete all snapshot schedules corresponding to this dataset.
     *
     * @param dataSetPath dataset path
     * @param source
     */
    int deleteSnapshotSchedules(@CheckString(StringType.DATASET_PATH_LOCAL) String dataSetPath, String source);

    /**
     * Delete a snapshot schedule corresponding to this dataset.
     *
     * @param dataSetPath dataset path
     * @param scheduleId
     * @param source
     * @return errorcode + status
     */
    int deleteSnapshotSchedule(@CheckString(StringType.DATASET_PATH_LOCAL) String dataSetPath, long scheduleId, String source);


    /**
     * Deletes the share snapshot corresponding to the subshare
     *
     * @param subshareName Name of the subshare
     * @param snapshotName Name of the snapshot
     * @param doForce If snapshot has any clones, then delete the clones
     * @param deleteChild Recursively delete it's child snapshots
     * @param overrideClonedConfig If dataset is cloned/given pool has cloned config
     */
    void deleteSubshareSnapshot(@CheckString(StringType.DATASET_PATH_LOCAL) String subshareName,
                                       String snapshotName, boolean doForce, boolean deleteChild,
                                       String overrideClonedConfig, String source);
}
