package com.selsario.skywalk.api.v1;

import com.fasterxml.jackson.annotation.JsonValue;
import com.selsario.skywalk.common.validation.CheckShareOptions;
import com.selsario.skywalk.common.validation.CheckSharePermissions;
import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.StringType;
import com.selsario.skywalk.tdps.dto.TDPSInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This extends the 1.0 interface, so an implementation must supply all of its methods as well as
 * these. Classes nested in an interface are implicitly public and static, so they can be built
 * without an API instance.
 */
public interface IPublicAPI_V1_2 extends IPublicAPI_V1_0{

    /**
     * userList starts null, not empty, until a caller assigns it.
     */
    class LocalGroup_V1_2 {
        public String groupName;
        public int groupId;
        public List<String> userList;
    }

    class LocalUser_V1_2 {
        public String userName;
        public String groupName;
        public int userId;
        public int groupId;
    }

    class Project_V1_2{
        public String poolName;
        public String name;
        public boolean local;
    }

    /**
     * Configuration details for Replication.
     *
     **/
    public class ReplicationConfig_V1_2 {

        public enum Replication_Scope_Option {
            FULL(0),
            INCLUDE(1),
            EXCLUDE(2);

            int value;
            Replication_Scope_Option(int type) {
                value = type;
            }

            @JsonValue
            public int value() {return value;}
        }

        public Long id;
        public String projectName;
        public String projectGuid;
        public String poolName;
        public String baseDataSetName;
        /**
         * Object fields, including id and scopeOption, default to null. The two booleans below
         * default to false.
         */
        public Replication_Scope_Option scopeOption;
        public String remoteHost;
        public String lastSnapshotName;
        public String remotePoolName;
        public String remoteProjectName;
        public String remoteBaseDataSetName;

        /** Does GUI User has permission on Source Pool/Project? */
        public boolean sourcePermission;

        /** Is local system an original source of Replication? */
        public boolean sourceRole;
    }

    /**
     * Current status of a Replication operation.
     *
     */
    public class ReplicationStatus_v1_2 {
        /**
         * Codes run 0 to 14 in declaration order, so value() currently equals ordinal(). Keep
         * reading the code through value(), because inserting a constant anywhere but the end
         * would split the two.
         */
        public enum State {
            UNKNOWN(0),
            START(1),
            RESTART(2),
            SENDING(3),
            COMPLETING(4),
            COMPLETED(5),
            ERROR(6),
            ABORTING(7),
            ABORTED(8),
            ABANDONING(9),
            PAUSING(10),
            PAUSED(11),
            SUSPENDED(12),
            SWITCHED(13),
            CONFLICT(14);

            int value;

            State(int value) {
                this.value = value;
            }

            @JsonValue
            public int value() {
                return value;
            }
        }

        /**
         * Defaults to null, not UNKNOWN, when no state has been assigned.
         */
        public State currentStatus;
        public Date startTimestamp;
        public Date completeTimestamp;
        public Date updateTimestamp;
        public long dataSent;
        public long sendSpeed;
        public int taskSize;
        public int completedTask;
    }

    @CheckSharePermissions
    class SharePermissions {

        public static enum Permission_type_enum {
            EVERYONE(0), USER(1), GROUP(2);

            int value;

            Permission_type_enum(int value) {
                this.value = value;
            }

            @JsonValue
            public int value() {
                return value;
            }

            /**
             * This is a linear scan over the three constants. Any code outside 0 to 2 returns null
             * instead of throwing; for example, findValue(3) gives null. Callers must check for
             * null before using the result.
             */
            public static Permission_type_enum findValue(final int valueToFindPerm) {
                for (Permission_type_enum perm : Permission_type_enum.values()) {
                    if (valueToFindPerm == perm.value()) {
                        return perm;
                    }
                }
                return null;
            }
        }

        public static enum Mode_enum {
            ALLOW(0), DENY(1);

            int value;

            Mode_enum(int value) {
                this.value = value;
            }

            @JsonValue
            public int value() {
                return value;
            }

            /**
             * Only 0 and 1 match. findValue(2) or a negative code returns null.
             */
            public static Mode_enum findValue(final int valueToFindMode) {
                for (Mode_enum mode : Mode_enum.values()) {
                    if (valueToFindMode == mode.value()) {
                        return mode;
                    }
                }
                return null;
            }
        }

        /**
         * Both enums and both lists start null. A SharePermissions built without them carries
         * nulls into createShare.
         */
        public Permission_type_enum sharePermissionEnum;
        public Mode_enum sharePermissionMode;

        public List<LocalUser_V1_2> userList;
        public List<LocalGroup_V1_2> groupList;
    }

    @CheckShareOptions
    class ShareOptions {
        public String mountPoint;
        public String blockSize;
        /**
         * quota and reservation read as 0 when a client leaves them out, and mountPoint and
         * blockSize read as null.
         */
        public long quota;
        public long reservation;
    }


    /**
     * Status of the Project Snapshot Operation when the Snapshot
     * is taking from Parent Project with Recursive option as enabled.
     *
     */
    public class SnapshotProgressStatus
    {
        /**
         * SUCCESS is 0 here but 1 in CLONE_PROGRESS_STATUS. When comparing across these status
         * enums, use the constants, not raw numbers.
         */
        public enum SNAPSHOT_PROGRESS_STATUS {
            SUCCESS(0), INPROGRESS(1), ERROR (2);
            int value;

            SNAPSHOT_PROGRESS_STATUS(int value)
            {
                this.value = value;
            }

            @JsonValue
            public int value() {
                return value;
            }
        }
        public SNAPSHOT_PROGRESS_STATUS snapshotProgressStatus;
    }

    /**
     * Deletion status of the Snapshot when the Snapshot
     * is deleting from Parent Project with Recursive option as enabled.
     *
     */
    public class SnapShotDeletionStatus
    {
        public enum SNAPSHOT_DELETION_STATUS {
            SUCCESS(0),     PARTIAL(1), FAILURE (2) ;
            int value;
            SNAPSHOT_DELETION_STATUS(int value)
            {
                this.value = value;
            }

            @JsonValue
            public int value() {
                return value;
            }
        }
        /**
         * Both lists start empty rather than null, so callers can add to them or iterate them
         * without a null check. They are public fields and can still be reassigned, including to
         * null.
         */
        public SnapShotDeletionStatus()
        {
            deletedList = new ArrayList<String>();
            failedToDeleteList = new ArrayList<String>();
        }

        public SNAPSHOT_DELETION_STATUS snapshotDeletionStatus;
        public List<String> deletedList;
        public List<String> failedToDeleteList;
    }

    /**
     * Details of the status of the Project Clone Operation with Status of Sub Projects with as Success or Failure.
     *
     */
    public class ProjectCloneProgressStatus_v1_2
    {
        public enum CLONE_PROGRESS_STATUS {
            /**
             * INPROGRESS is 0 here. The snapshot progress enum instead puts SUCCESS at 0 and
             * INPROGRESS at 1.
             */
            INPROGRESS(0), SUCCESS(1), PARTIAL(2) , FAILURE(3) ;
            int value;
            CLONE_PROGRESS_STATUS(int value)
            {
                this.value = value;
            }

            @JsonValue
            public int value() {
                return value;
            }
        }

        /**
         * These counters are plain fields. Nothing in this class derives projectCloneState from
         * them or keeps failedSubProjects at or below totalSubProjects.
         */
        public int failedSubProjects;
        public int totalSubProjects;
        public CLONE_PROGRESS_STATUS projectCloneState;
    }

    public TDPSInfo getTDPSInstallableVersion(String arrayGUID) ;

    /*
     * Creates a group on NAS array
     * @param groupName group name
     * @param groupId
     * @return 0 if group is created successfully
     *
     */
    public int createGroup(String groupName, int groupId);

    /*
     * Creates a group on NAS array
     * @param groupName group name
     * @return 0 if group created successfully and group_id will be returned
     *
     */
    public int createGroup(String groupName);

    /*
     * Creates a user on NAS array
     * @param userName
     * @param userId
     * @param groupName
     * @param password
     * @return 0 if user is created successfully
     *
     */
    public int createUser(String userName, int userId, String groupName, String password);

    /*
     * Creates a user on NAS array
     * @param userName
     * @param groupName
     * @param password
     * @return 0 if user is created successfully
     *
     */
    public int createUser(String userName, String groupName , String password);

    /*
     * Creates a User and Group on NAS array
     * @param userName
     * @param groupName
     * @param password
     * @return 0 if user and group are created successfully.
     *
     */
    public int createUserAndGroup(String userName, String groupName, String password);

    /*
     * Lists all the user present in the system
     * @return list of user
     */
    public List<LocalUser_V1_2> listUsers();

    /*
     * Lists all the group present in the system
     * @return list of group
     */
    public List<LocalGroup_V1_2> listGroups();

    /*
     * Changes password for the user
     * @param userName
     * @param newPassword
     * @return 0 if password is changed successfully
     * @throws API_InvalidUserFault
     *
     */
    public int changeUserPassword(String userName, String newPassword);

    /*
     * Deletes a user from system
     * @param userName
     * @return 0 if user is deleted successfully
     * @throws API_InvalidUserFault
     */
    public int deleteUser(String userName);

    /*
     * Deletes a group from system
     * @param groupName
     * @return 0 if group is deleted successfully
     * @throws API_InvalidGroupFault
     *
     */
    public int deleteGroup(String groupName);

    /**
     * Fetches the replication information for project as source.
     *
     * @param poolName
     * @param projectName
     * @return List of Replication Configuration Details as Source
     */
    public List< ReplicationConfig_V1_2 > getReplicationConfigList(@CheckString(StringType.POOL_NAME) String poolName,
                                                                   @CheckString(StringType.PROJECT_NAME) String projectName);

    /**
     * Fetches the replication information for project as source and as target.
     *
     * @param poolName
     * @param projectName
     * @param bIgnoreBackupProjects
     * @param <true> { Includes only the Replication configuration as Source to the list  }
     * @param <false> { Includes both the Replication configuration as Source and as Target to the list  }
     * @return List of Replication Configuration Details as Source
     */
    public List< ReplicationConfig_V1_2 > getReplicationConfigList(@CheckString(StringType.POOL_NAME) String poolName,
                                                                   @CheckString(StringType.PROJECT_NAME) String projectName,
                                                                   boolean bIgnoreBackupProjects);

    /**
     * Starts the Replication operation for given configuration.
     *
     * @param config
     **/
    void startReplication(ReplicationConfig_V1_2 config);

    /**
     * Fetches the current status of Replication.
     *
     * @param config
     **/
    ReplicationStatus_v1_2  getReplicationStatus(ReplicationConfig_V1_2 config);

    /*
     * API to create a share on Storage Array .
     * Discards mount location information. Defaults permission to EVERYONEALLOW
     *
     * @param poolName : Name of the Pool to which the share needs to be created.
     * @param share Name : Name of the Share to be created.
     * @param projectName : Name of the Project to which the share belongs.
     * @return Returns 0 if share created successfully.
     * If the resultant mount location exceeds maximum path length on client , an exception is thrown
     * @throws API_InvalidShareFault if authorization fails or other unknown error.
     * @throws API_PermissionFault if the Permission Enum and Fields are not set correctly
     * @throws API_GeneralFault if the Mount Point cannot be set
     *
     * example:
     * 		(poolname = srpl , shareName = trt , projectName = prtt)
     * 		share will be created at /srpl/prtt/trt
     *
     */
    public int createShare(String poolName, String projectName, String shareName, SharePermissions[]  share_Perm_list);

    /*
     * API to create a share on Storage Array.
     *
     * @param poolName : Name of the Pool on which the share needs to be created.
     * @param share Name : Name of the Share to be created.
     * @param projectName : Name of the Project to which the share belongs.
     * @param shareOptions :  optional parameters such as block size and mount point.
     *
     * @return Returns 0 if share created successfully.
     * If the resultant mount location exceeds maximum path length on client , an exception is thrown
     * @throws API_InvalidShareFault if authorization fails or other unknown error.
     * @throws API_PermissionFault if the Permission Enum and Fields are not set correctly
     * @throws API_GeneralFault if the Mount Point cannot be set
     *
     * example:
     * 		(poolname = srpl , shareName = trt , projectName = prtt)
     * 		share will be created at /srpl/prtt/trt
     *
     */
    public int createShare(String poolName, String projectName,String shareName, @CheckShareOptions ShareOptions shareOptions, SharePermissions[] share_Perm_list);


    /*
     * Delete's a Share from the Storage Array.
     *
     * @param SharePath of the Share.
     * @param bSkipSnapshotCheck : Whether this should skip the snapshot checks. If skipped this will internally delete snapshots if user has chose so,
     *                             else an exception will be thrown.
     * @throws com.selsario.zebi.spi.api.common.types.exception.API_ForeignLunCreationFault
     * @throws com.selsario.zebi.spi.api.common.types.exception.API_UnknownFault
     *
     */
    void deleteShare(String SharePath, boolean bSkipSnapshotCheck , boolean force);

    /*
     * Creates a snapshot from project
     *
     * @param project: project to be snap shoted
     * @param snapshotName: name of the snapshot
     * @param bUseParent: use parent project reservation as reservation
     * @throws API_ForeignLunCreationFault
     * @throws API_UnknownFault
     *
     */
    void createProjectSnapshot(Project_V1_2 project, String snapshotName, boolean bUseParent);

    /**
     * Create Snapshot of Share.
     *
     * @param source : Share for which snapshot need to be created.
     * @param snapshotName : Name of snapshot.
     * @param bUseParent :  use parent project reservation as reservation for space
     * @return None
     * @throws API_ForeignLunCreationFault
     * @throws API_UnknownFault
     **/
    void createShareSnapshot(Share_V1_0 source, String snapshotName, boolean bUseParent);

    /**
     * Create Snapshot of LUN.
     *
     * @param source : LUN for which snapshot need to be created.
     * @param snapshotName : Name of snapshot.
     * @param bUseParent : True if parent project is used.
     * @return None
     * @throws API_ForeignSnapCreationFault
     * @throws API_UnknownFault
     *
     **/
    void createVolumeSnapshot(Volume_V1_0 source, String snapshotName, boolean bUseParent);

    /*
    * Returns the progress status of an asynchronous snapshot creation
    * invoked from Parent Project with Recursive option as enabled.
    *
    * @param projectPath
    * @param snapshotName
    * @return progress status of the snapshot creation
    */
    SnapshotProgressStatus getProjectSnapshotCreationStatus(String projectPath, String snapshotName);

    /**
     * Returns the progress status of a share or volume snapshot creation.
     *
     * @param sharePath / volumePath
     * @param snapshotName
     * @return progress status of the snapshot creation
     **/

    SnapshotProgressStatus getShareSnapshotCreationStatus(String sharePath, String snapshotName);
    /**
     * The javadoc above covers this too. This variant takes a volume path where the share variant
     * takes a share path.
     */
    SnapshotProgressStatus getVolumeSnapshotCreationStatus(String volumePath, String snapshotName);

    /**
     * This is an Asynchronous call which invokes the deletion of the snapshots of the Sub Projects.
     * The status of the snapshot which deletions is recorded if the snapOperation is recursive.
     *
     * In case of Recursive operation, the Status to retrieved by the another api call provides the details
     * of the error occurred during this operation for sub-projects if any.
     *
     *
     * @param project / share / volume
     * @param snapshotName : name of the Snapshot.
     * @param bRecursiveOperation
     * @return Status of Snapshot on NAS Array.
     * @throws API_ForeignLunSnapDeletionFault
     * @throws API_InvalidSoapLoadFault
     * @throws API_LunNotPresentFault
     * @throws API_UnknownFault
     */
    @Deprecated
    SnapShotDeletionStatus deleteProjectSnapshot(Project_V1_2 project, String snapshotName, boolean bRecursiveOperation);
    /**
     * Deprecated like the project form above. The path-based deleteShareSnapshot further down
     * returns the same status type and takes a recursive flag.
     */
    @Deprecated
    SnapShotDeletionStatus deleteShareSnapshot(Share_V1_0 share, String snapshotName, boolean bRecursiveOperation);
    /**
     * Deprecated. The path-based deleteVolumeSnapshot further down is the non-deprecated
     * counterpart.
     */
    @Deprecated
    SnapShotDeletionStatus deleteVolumeSnapshot(Volume_V1_0 volume, String snapshotName, boolean bRecursiveOperation);

    /**
     * Each clone kind takes a different set of flags, so the three signatures cannot be merged
     * without changing callers.
     */
    void cloneShareSnapshot(String snapshotPath, String cloneName, boolean inheritProperties);
    void cloneVolumeSnapshot(String snapshotPath, String cloneName, boolean allowPartialSuccessOp, boolean ignoreReserveSpace);
    void cloneProjectSnapshot(@CheckString(StringType.SNAPSHOT_PATH) String snapshotPath,
                              @CheckString(StringType.CLONE_NAME) String cloneName,
                              boolean allowPartialSuccess);

    /**
     * The status query needs both the clone path and the snapshot path the clone came from.
     */
    ProjectCloneProgressStatus_v1_2 getProjectCloneStatus(String clonePath, String snapshotPath);

    /**
     * This is an Asynchronous call which invokes the deletion of the snapshots of the Sub Projects.
     * The status of the snapshot which deletions is recorded if the snapOperation is recursive.
     * <p/>
     * In case of Recursive operation, the Status to retrieved by the another api call provides the details
     * of the error occurred during this operation for sub-projects if any.
     *
     * @param snapshotPath    : path of the Snapshot (poolName/projectName/snapshotName)
     * @param bRecursive      : True if recursive flag needs to considered , else false.
     * @return Status of Snapshot on NAS Array.
     * @throws API_ForeignLunSnapDeletionFault
     * @throws API_InvalidSoapLoadFault
     * @throws API_LunNotPresentFault
     * @throws API_UnknownFault
     */
    SnapShotDeletionStatus deleteProjectSnapshot(String snapshotPath, boolean bRecursive);
    /**
     * Same contract as the path-based deleteProjectSnapshot above, applied to a share snapshot
     * path.
     */
    SnapShotDeletionStatus deleteShareSnapshot(String snapshotPath, boolean bRecursive);
    /**
     * Same contract as the path-based deleteProjectSnapshot above, applied to a volume snapshot
     * path.
     */
    SnapShotDeletionStatus deleteVolumeSnapshot(String snapshotPath, boolean bRecursive);

    /**
     * Roll back a Share to supplied snapshot.
     *
     * @param snapshotPath    : path of the snapshot to rollback to (poolName/projectName/snapshotName)
     * @param destroyMoreRecent : True if destroy more recent snapshots flag needs to be considered
     *                            else false.
     * @return zfs status code result.
     * @throws API_CommandLineFault
     * @throws API_UnknownFault
     * @throws API_ShareNotPresentFault
     */
    int rollBackToShareSnapshot( String snapshotPath,  boolean destroyMoreRecent);

    /**
     * Roll back a Volume to supplied snapshot.
     *
     * @param snapshotPath    : path of the snapshot to rollback to (poolName/projectName/snapshotName)
     * @param destroyMoreRecent : True if destroy more recent snapshots flag needs to considered ,
     *                            else false.
     * @return zfs status code result.
     * @throws API_CommandLineFault
     * @throws API_UnknownFault
     * @throws API_LunNotPresentFault
     */
    int rollBackToVolumeSnapshot(String snapshotPath,  boolean destroyMoreRecent);


    /**
     * Roll back a Project and its children to supplied snapshot.
     * If rollBack on parent fails , then back will not be performed on the chilrdren.
     *
     * @param snapshotPath    : path of the snapshot to rollback to (poolName/projectName/snapshotName)
     * @param destroyMoreRecent : True if destroy more recent snapshots flag needs to be considered
     *                             else false.
     * @return zfs status code result.
     * @throws API_CommandLineFault
     * @throws API_UnknownFault
     * @throws API_ROProjectNotPresentFault
     */
    int rollBackToProjectSnapshot(String snapshotPath,  boolean destroyMoreRecent);


    /**
     * Take Over the Source Role of the Replication operation for given Project.
     *
     * @param project
     * @return NONE
     **/
    void takeOverSourceRole( Project_V1_2 project );

    /**
     * Fail back the Source Role of the Replication operation for given Replication Target.
     *
     * @param config
     * @return NONE
     **/
    void failbackProject( ReplicationConfig_V1_2 config );

    /**
     * Waive the Source Role of the Replication operation for given Replication Target.
     *
     * @param project
     * @return NONE
     **/
    void waiveSourceRole(Project_V1_2 project);


}
