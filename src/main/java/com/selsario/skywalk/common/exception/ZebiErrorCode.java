/*
 * Enumerates the application's fixed status and error codes, each pairing a numeric code with a
 * user-facing message. The constructor wraps every pair in one ErrorDetails object when the enum
 * class initializes, and getErrorDetails hands that same object to every caller through the
 * IErrorCodeIF contract. Codes fall into bands: 10000 to 10034 for command, snapshot and general
 * resource results, 20002 to 20007 for name and path input, and 30000 upward for dataset
 * configuration and replication checks. Not every entry is a failure, since some report success.
 */
package com.selsario.skywalk.common.exception;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.monitoring.collectors.fm.ErrorDetails;
import com.selsario.skywalk.project.service.ProjectTemplateConstants;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Zebi's predefined error codes.
 */
public enum ZebiErrorCode implements IErrorCodeIF {
      
  /**
   * The first four codes report command outcomes, so a lookup can yield success as well as
   * failure; the entries from 10004 to 10012 cover Volume Shadow Copy and dataset selection.
   */
  COMMAND_SUCCEED(10000, "TDPA Command Successful."),
  COMMAND_NOT_ATTEMPTED(10001, "TDPA command is not attempted."),
  COMMAND_FAILED(10002, "TDPA command failed."),
  COMMAND_NOT_SUPPORTED(10003, "TDPA command not supported."),
  E_TDPA_VSSTIMEOUT(10004, "Volume Shadow Copy Operation timed out."),
  E_TDPA_OPERATIONCANCELED(10005, "Volume Shadow Copy Requester Operation was canceled."), 
  /**
   * Adjacent string literals joined with + form a constant expression, so this long message is
   * assembled once at compile time, not on each lookup.
   */
  E_TDPA_REQUESTEDLUN_NOTFOUND(10006, "Failed to find the requested Selsario dataset(s) " +
  		"(i.e. LUNs or shares). They were not currently formatted, mounted, surfaced, " +
  		"owned, connected or configured for Selsario snapshots on the current Windows host."),
  E_TDPA_DIFFSYSTEMLUN(10007, "Dataset (i.e. LUN or share) is from a different a different " +
  		"storage system than the one that is being processed."),
  E_TDPA_NONTEGILE_LUN(10008, "Dataset (i.e. LUN or share) requested was not a recognized Selsario " +
  		"make or model. If you think think this is not the case try upgrading the host or storage array software."),
  E_TDPA_NOREQUESTEDLUNS_FOUND(10009, "None of the datasets (i.e. LUNs or shares) requested for " +
  		"snapshot were present on the current Windows system."),
  E_TDPA_INVALIDEMPTYREQUEST(10010, "Invalid empty list of items to process was passed to the agent." +
  		" Please try again."),
  E_TDPA_VSSWRITERSTATE(10011, "Volume Shadow copy writer is in an unstable state. Please retry the backup."),
  E_TDPA_DUPLICATEID(10012, "Duplicate ID requested for processing."),
  
  /**
   * Codes continue without a gap from the block above, 10013 through 10034; the quiesce entries
   * 10029 to 10033 cover each quiesce result, including success.
   */
  EZEBI_GENERAL(10013, "General Error."),
  EZEBI_INVALID_ARGUMENT(10014, "Invalid Argument Exception."),
  EZEBI_PERMISSION_DENIED(10015, "Permission Denied Exception."),
  EZEBI_NOMEMORY(10016, "Out of Memory Exception."),
  EZEBI_NOSPACE(10017, "Drive Out of Space Exception"),
  EZEBI_RESOURCE_SUSPENDED(10018, "Resource operation is suspended."),
  EZEBI_RESOURCE_BUSY(10019, "Resource busy, try again later."),
  EZEBI_RESOURCE_INUSE(10020, "Resource required is used by others."),
  EZEBI_RESOURCE_EXIST(10021, "Resource already exists."),
  EZEBI_RESOURCE_CORRUPTED(10022, "Resource is corrupted."), 
  EZEBI_RESOURCE_NOT_FOUND(10023, "Resource is not found."),
  EZEBI_REQUEST_EXIST(10024, "Request is in progress already."),
  EZEBI_REQUEST_INTERRUPTED(10025, "Request is interrupted."),
  EZEBI_REQUEST_TIMEOUT(10026, "Request is timed out."),
  EZEBI_HOST_UNREACHABLE(10027, "Host is unreachable."),
  EZEBI_HOST_UNKNOWN(10028, "Host Unknown."),
  EZEBI_QUIESCE_SUCCEED(10029, "Quiesce Succeed."),
  EZEBI_QUIESCE_SNAPSHOT_RENAME_NEEDED(10030, "Quiesce Snapshot rename needed."),
  EZEBI_QUIESCE_FAILED(10031, "Quiesce Failed."),
  EZEBI_QUIESCE_PARTIAL(10032, "Quiesce Partial."),
  EZEBI_QUIESCE_NONE(10033, "Quiesce None."),
  EZEBI_POOL_OP_NOT_SUPPORTED(10034, "Pool operation not supported."),
  
  /**
   * The enum only carries this text and checks no paths itself, so the limits it states, 1 to 256
   * characters and no listed special characters, are descriptive only.
   */
  EZEBI_INVALID_MOUNT_POINT(20002, "Please enter a valid absolute path after FORWARD slash, have at least 1 character and at most 256 characters, " + 
                                  "no special characters like *,#,\\,!,@,~,(,),[,],{,},=,% except forward slash /. " +
                                  "Example: /export/ExampleProject"),

  EZEBI_INVALID_WINDOWS_DISPLAY_NAME(20004, "Please enter a display name with at most 80 characters, having no special characters " +
                                            "like *,#,\\,!,@,~,(,),[,],{,},=,%. The display name can end with a $ to make the share hidden on windows."),
  EZEBI_INVALID_INHERITABLE_PROPERTY_FROM_PROJECT(20007, "Supported Inheritable Properties includes:  " + 
                                                         "CompressionClass, Compression, Dedup, Copies, " +
                                                         "PrimaryCache, SecondaryCache, Readonly, Logbias, Sync, " + 
                                                         " CompressedLog, ProjectSnapshotSettings, MountPoint, Sharenfs, Sharesmb, AclInherit, Views."),
  
  /**
   * Dataset configuration codes start at 30000, but their order in the source does not follow the
   * numbers, as 30111 and 30034 show, so ordinal() and the numeric code must not be treated as
   * related.
   */
  EZEBI_INVALID_DATASET_TYPE(30000, "Supported Dataset Type should be either Share or Volume."),
  /**
   * This is the only message computed at runtime: it joins the mapped names of every Compression
   * constant with commas and no spaces, so values mapped to x and y give "values: x,y Note
   * that...". It runs once during enum class initialization, so an exception from Compression or
   * its mapper surfaces as ExceptionInInitializerError and leaves every constant of this enum
   * unusable.
   */
  EZEBI_INVALID_COMPRESSION_ALGORITHM(30001, "Invalid Compression Algorithm, Set one of the following valid values: " + 
                                              Stream.of(ProjectTemplateConstants.Compression.values())
                                              .map(ProjectTemplateConstants.Compression.mapper).collect(Collectors.joining(",")) +
                                              " Note that the compression algorithm property will be deprecated in a subsequent release.  We recommend to use the compression class property instead."),
  EZEBI_INVALID_NUMBER_VALUE_GENERAL(30002, "Please specify a non-negative number!"),
  EZEBI_INVALID_SPACE_METRIC_UNIT(30003, "Please supply a valid  metric unit, should be MB, GB or TB."),
  EZEBI_INVALID_TOGGLE_VALUE(30004, "Configuration value should be On or Off"),  
  EZEBI_INVALID_COPY_VALUE(30005, "Supported Copies config value includes: 1, 2, 3."),
  EZEBI_INVALID_CACHE_TYPE(30006, "Supported Primary Cache config value includes: All, None, Metadata"),
  EZEBI_INVALID_LOG_BIAS_TYPE(30007, "Supported Log-Bias config value includes: Latency, Throughput"),
  EZEBI_INVALID_SYNC_TYPE(30008, "Supported Data Sync Preference includes: Standard, Always."),
  EZEBI_INVALID_COMPRESSION_LOG_VALUE(30009, "Log Compression config value should be lz4 or Off"),
  EZEBI_INVALID_BLOCK_SIZE_VALUE_GENERAL(30010, "Supported Block size includes:4K[i]B, 8K[i]B, 16K[i]B, 32K[i]B, 64K[i]B and 128K[i]B"),
  EZEBI_INVALID_SAN_PROTOCOL(30011, "Supported Protocol includes FC, iSCSI"),
  /**
   * 30111 sits beside the 30011 protocol entry rather than after the highest code; the shown codes
   * are all distinct, but the enum does not check this, so a new entry must be compared against
   * every existing number by hand.
   */
  EZEBI_INVALID_PROJECT_PROTOCOL(30111, "Supported Intended Protocol suite includes: FC, iSCSI, NFS, SMB"),
  EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL(30012, "Please supply non-Readonly property!"),
  EZEBI_INVALID_ACL_API_PARAM_GENERAL(30013, "Please refer to ACL related APIs to update ACL."),
  EZEBI_INVALID_SMB_API_PARAM_GENERAL(30014, "Please refer to SMB related APIs to update SMB settings."),
  /**
   * 1MB here means 1048576 bytes, that is 1024 * 1024; zero is the separate no-limit case, so the
   * message allows either 0 or at least 1048576.
   */
  EZEBI_INVALID_QUOTA_RESERVATION_VALUE(30015, "Please set quotaInByte, reservationInByte to configure quota/reservation feature. quotaInByte/reservationInByte value should be at least 1MB(1048576), or set to 0 for no limit."),
  EZEBI_INVALID_DEFAULT_VOLUME_SIZE(30016, "Please set defaultVolumeSizeInByte to configure default volume size. defaultVolumeSizeInByte must be greater than or equal to 1MB(1048576)."), 
  EZEBI_OPERATION_NOT_ALLOWED(30017, "Project protocol does not support this operation."),
  EZEBI_INVALID_COMPRESSION_CLASS(30018, "Invalid Compression Class, disable compression by passing in 'Off' or enable compression by using one of the following: 'Optimal Performance' or 'High Compression'"),
  EZEBI_SMB3_NFS_SHARE_NOT_ALLOWED(30019, "SMB3 server does not allow NFS co-sharing"),
  EZEBI_INVALID_SCHEDULE(30020, "Invalid schedule. Please change the scheduling rules."),
  EZEBI_INVALID_VOLUME_SIZE_VALUE(30021, "volSize (in bytes) value should be at least 1MiB(1048576)."),
  EZEBI_REPLICA_PROJECT_CREATION_NOT_ALLOWED(30022, "Not allowed to create a replica project."),
  EZEBI_SPACE_USAGE_THRESHOLD_OUT_OF_RANGE(30023, "Space usage threshold is out of range. Expected threshold value must be within 0 - 100 range."),
  EZEBI_SPACE_USAGE_WARNING_THRESHOLD_INVALID(30024, "Warning space usage threshold cannot be greater than critical threshold."),
  EZEBI_SPACE_USAGE_THRESHOLD_PARAMETER_MISSING(30025, "Warning and critical space usage thresholds must be configured together."),
  EZEBI_SPACE_USAGE_OVERRIDE_THRESHOLD_NOT_ALLOWED(30026, "Not allowed to modify overrideSpaceUsageThreshold parameter along with warning and/or critical space usage thresholds values."),
  EZEBI_VCENTER_NOT_REGISTERED(30027, "VCenter requested was not registered with the storage array."),
  EZEBI_MIGRATION_IN_PROGRESS(30028, "Migration in progress for dataset"),
  EZEBI_DATASET_MIGRATED(30029, "Dataset has been migrated."),
  /**
   * Declared ahead of 30030 to 30033, so its ordinal is lower than theirs although its code is
   * higher.
   */
  EZEBI_VOLUME_PURPOSE_DEFAULT_ATRRIBUTES_NOT_ALLOWED(30034, "Invalid request to specify the volume purpose along with its corresponding default attributes settings."),
  //Synchronous replication 
  EZEBI_SYNCREP_IN_TRANSITION(30030, "Synchronous replication state in transition for dataset"),
  EZEBI_SYNCREP_TARGET(30031, "Dataset is synchronous replication target"),
  EZEBI_SYNCREP_IN_PROGRESS(30032, "Synchronous replication is in progress for dataset"),
  /**
   * The semicolon ends the constant list; each constant is constructed once, in declaration order,
   * before any static use of the enum.
   */
  EZEBI_VMWARE_OPERATION_PLUGIN_OWNED(30033, "VMware server operation must be done by plug-in of same edition.");

  /**
   * Enum constructors are implicitly private, so this runs only for the constants above, once
   * each; note the order flips, taking code then message but passing message then code to
   * ErrorDetails.
   */
  ZebiErrorCode(int errorCode, String error) {
    this.errorDetails = new ErrorDetails(error, errorCode);
  }

  /**
   * Returns the stored ErrorDetails directly, so every caller for a given constant shares one
   * object and no copy is made per call.
   */
  @Override
  public IErrorDetails getErrorDetails() {
      return this.errorDetails;
  }

  /**
   * Assigned only in the constructor and never reset, so it is non-null for every constant once
   * class initialization has finished.
   */
  private ErrorDetails errorDetails;
}
