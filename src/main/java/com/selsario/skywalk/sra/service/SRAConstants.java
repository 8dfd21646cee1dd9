/*
 * Holds the shared literals used to build SRA messages: the byte encoding, the namespace, identity
 * strings, a date-time format and the names of message parts. Being interface fields, every one is
 * implicitly public static final and is read directly by importers or implementers; the interface
 * declares no methods, and the single TIME_FORMAT instance is shared by every user.
 */
package com.selsario.skywalk.sra.service;

import java.text.SimpleDateFormat;

/**
 * Constants used in building SRA message.
 */
public interface SRAConstants {
    /**
     * Byte encoding for XML message.
     */
    String           ENCODING                        = "UTF-8";

    /**
     * Document namespace.
     */
    String           NS_URI                          = "http://www.vmware.com/srm/sra/v2";

    /**
     * Identity data.
     */
    String           ZEBI_VENDOR                     = "Selsario System, Inc.";

    /**
     * Identity data.
     */
    String           ZEBI_MODEL                      = "IntelliFlash";

    /**
     * Identity data reported for the replication software name, paired with
     * ZEBI_REP_SOFTWARE_VERSION below.
     */
    String           ZEBI_REP_SOFTWARE               = "IntelliFlash Replication v3";

    /**
     * Version text that goes with ZEBI_REP_SOFTWARE; kept as a String so it is emitted exactly as
     * written.
     */
    String           ZEBI_REP_SOFTWARE_VERSION       = "3.0";

    /**
     * Name used for the response part of a message.
     */
    String           RESPONSE                        = "Response";

    /**
     * Time format for SRA specification.
     */
    SimpleDateFormat TIME_FORMAT                     = new SimpleDateFormat(
                                                             "yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * Warning code to describe potentially faulted replication because another
     * replication is in progress.
     */
    int              WARN_CODE_REPLICATION_IN_PROGRESS = 500;

    /**
     * ID and STRING_ID hold the same value "id", so either one produces identical output.
     */
    String           ID                              = "id";

    String           STRING_ID                       = "id";

    String           KEY                             = "key";

    /**
     * NFS, FC and ISCSI are the three protocol names defined here; the exact casing of each value
     * is what appears in the message.
     */
    String           NFS                             = "NFS";

    String           FC                              = "FC";

    String           ISCSI                           = "iSCSI";

    /**
     * CODE is lowercase like ID and KEY, while SUCCESS, WARNINGS, WARNING, ERROR, DESCRIPTION and
     * FIX_HINT are capitalised; each value must be used exactly as written.
     */
    String           CODE                            = "code";

    String           SUCCESS                         = "Success";

    String           WARNINGS                        = "Warnings";

    String           WARNING                         = "Warning";

    String           ERROR                           = "Error";

    String           DESCRIPTION                     = "Description";

    String           FIX_HINT                        = "FixHint";

    String           RECOVERY_POINT                  = "RecoveryPoint";

    /**
     * The names in this run come in plural and singular pairs, such as ConsistencyGroups with
     * ConsistencyGroup and TargetGroups with TargetGroup; the plural form names the collection.
     */
    String           CONSISTENCY_GROUPS              = "ConsistencyGroups";

    String           CONSISTENCY_GROUP               = "ConsistencyGroup";

    String           TARGET_GROUPS                   = "TargetGroups";

    String           TARGET_GROUP                    = "TargetGroup";

    String           SOURCE_DEVICES                  = "SourceDevices";

    String           SOURCE_DEVICE                   = "SourceDevice";

    String           TARGET_DEVICES                  = "TargetDevices";

    String           TARGET_DEVICE                   = "TargetDevice";

    String           DEVICES                         = "Devices";

    String           DEVICE                          = "Device";

    String           ARRAYS                          = "Arrays";

    String           ARRAY                           = "Array";

    /**
     * NAME, MODEL, VENDOR, REPLICATION_SOFTWARE and VERSION are the names paired with the identity
     * values defined above.
     */
    String           NAME                            = "Name";

    String           MODEL                           = "Model";

    String           VENDOR                          = "Vendor";

    String           REPLICATION_SOFTWARE            = "ReplicationSoftware";

    String           VERSION                         = "Version";

    String           PEER_ARRAYS                     = "PeerArrays";

    String           PEER_ARRAY                      = "PeerArray";

    /**
     * The value is "ReplicatedDevices", which differs from the constant name, so search by value
     * when matching message text.
     */
    String           REPLICATION_DEVICES             = "ReplicatedDevices";

    String           INITIATOR_GROUPS                = "InitiatorGroups";

    String           INITIATOR_GROUP                 = "InitiatorGroup";

    String           INITIATOR                       = "Initiator";

    String           STORAGE_PORTS                   = "StoragePorts";

    String           STORAGE_PORT                    = "StoragePort";

    String           IDENTITY                        = "Identity";

    String           WWN                             = "Wwn";

    String           LUN                             = "Lun";

    String           NFS_NAME                        = "NfsName";

    /**
     * TARGET, INITIATOR_GROUP_ID, TYPE and STATE are written in lower camel case, unlike the
     * capitalised names around them.
     */
    String           TARGET                          = "target";

    String           INITIATOR_GROUP_ID              = "initiatorGroupId";

    String           TYPE                            = "type";

    String           STATE                           = "state";

    /**
     * STATE_RW and STATE_RO are the two literal values defined for STATE.
     */
    String           STATE_RW                        = "read-write";

    String           STATE_RO                        = "read-only";

    String           REPLICATION_SETTINGS            = "ReplicationSettings";

    /**
     * From here on, each constant ending in RESULTS names the result part for one operation, and
     * its value ends in "Results".
     */
    String           QUERY_RECOVERY_POINTS_RESULTS   = "QueryRecoveryPointsResults";

    String           RECOVERY_POINTS                 = "RecoveryPoints";

    String           VM_IMAGE_CONSISTENCY_ENABLED    = "VmImageConsistencyEnabled";

    String           TIME                            = "Time";

    String           CHECK_TEST_FAILOVER_START_RESULTS = "CheckTestFailoverStartResults";

    String           CHECK_FAILOVER_RESULTS          = "CheckFailoverResults";

    String           TEST_FAILOVER_START_RESULTS     = "TestFailoverStartResults";

    String           SNAPSHOT                        = "Snapshot";

    String           FAILOVER_RESULTS                = "FailoverResults";

    String           TEST_FAILOVER_STOP_RESULTS      = "TestFailoverStopResults";

    String           PREPARE_FAILOVER_RESULTS        = "PrepareFailoverResults";

    /**
     * The constant names keep the spelling REVERVSE, while the values read "Reverse", so code must
     * refer to the names as spelled.
     */
    String           PREPARE_REVERVSE_REPLICATION_RESULTS = "PrepareReverseReplicationResults";

    String           REVERVSE_REPLICATION_RESULTS    = "ReverseReplicationResults";

    String           RESTORE_REPLICATION_RESULTS     = "RestoreReplicationResults";

    String           PREPARE_RESTORE_REPLICATION_RESULTS = "PrepareRestoreReplicationResults";

    String           SYNC_ONCE_RESULTS               = "SyncOnceResults";

    String           QUERY_SYNC_STATUS_RESULTS       = "QuerySyncStatusResults";

    String           DEVICE_SYNC                     = "DeviceSync";

    String           REMAINING_TIME_ESTIMATE         = "RemainingTimeEstimate";

    String           PROGRESS                        = "Progress";

    /**
     * STATUS is lowercase and is followed by the two values IN_PROGRESS and COMPLETE, both also
     * lowercase.
     */
    String           STATUS                          = "status";

    String           IN_PROGRESS                     = "inProgress";

    String           COMPLETE                        = "complete";

    /**
     * The value is "Replication"; the constant name is spelled REPLICATIOIN, and references must
     * use it as spelled.
     */
    String           REPLICATIOIN                    = "Replication";
}
