package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.common.spring.FlexException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.collectors.fm.ErrorDetails;

import java.util.Map;

/**
 * Unchecked, so service methods can throw it without declaring it; FlexException exposes code,
 * details and extended data to the Flex remoting client.
 */
public class ReplicationException extends RuntimeException implements
    FlexException {

  private static final long serialVersionUID = 6748241702063084942L;

  /**
   * Enum of replication error codes
   */
  public enum ReplicationErrorCode implements IErrorCodeIF {

    /** Generic error for use if cause can't be determined */
    UNKNOWN("Unknown Error" , 43000),
    AUTH_MISSING("Authentication Error", 43001),  // 43000 + 1
    NETWORK_ERROR("Network Error", 43002),  // 43000 + 2
    ZFS_SEND_ERROR("Create Send Stream Error", 43003),
    ZFS_RECV_ERROR("Create Receive Stream Error", 43004),
    CONFIG_ERROR("Configuration Error", 43005),
    TARGET_PROJECT_EXIST("Target Exists Error", 43006),
    REPLICATION_RUNNING("Replication Already Started", 43007),
    REPLICATION_NOT_RUNNING("Replication Not Running", 43008),
    ZFS_DESTROY_ERROR("Destroy Dataset Error", 43009),
    SOURCE_CLEAN_UP_ERROR("Source Clean Up Error", 43010),
    TARGET_CLEAN_UP_ERROR("Target Clean Up Error", 43011),
    NOT_ABORTABLE("Not Abortable", 43012),
    ABORTING("Aborting", 43013),
    TARGET_NOT_EXIST("Target Snapshot Not Exist", 43014),
    ABANDONING("Abandoning", 43015),
    POOL_OFFLINING("Pool Offlining", 43016),
    TARGET_POOL_VERSION_NOT_COMPATIBLE("Target Pool Version not compatible", 43022),
    ZFS_ERROR("ZFS Error", 43023),
    REPLICATION_VERSION_NOT_COMPATIBLE("Replication Version not Compatible", 43024),
    INVALID_SOURCE_ROLE_MEMBER("Invalid Source Role Member", 43025), // 43000 + 25
    PAUSING("Pausing", 43026),
    CAN_NOT_PAUSE("Can not pause the replication", 43027),
    TARGET_IN_WAIT_STATE("Replication is still in receive, waiting state", 43028),
    START_SNAPSHOT_MISSING("Missing starting snapshot", 43029),
    END_SNAPSHOT_MISSING("Missing end snapshot", 43030),
    REPLICA_SNAPSHOT_MISSING("missing replica snapshot for the current run.", 43031),
    REPLICATION_PAUSED("Replication is paused.", 43032)
    ;

    private ErrorDetails errorDetails;

    /**
     * Each constant builds one ErrorDetails at class load, shared by every exception raised with
     * that code.
     */
    private ReplicationErrorCode(final String errorMessage,
                                 final int code) {
      this.errorDetails = new ErrorDetails(errorMessage,
        code);
    }

    @Override
    public IErrorDetails getErrorDetails() {
      return errorDetails;
    }
  }

  private final ReplicationErrorCode code;

  /**
   * Constructs an Exception with a single errorCode and cause.
   *
   * @param code replication error code
   * @param cause Cause of the error
   */
  public ReplicationException(final ReplicationErrorCode code, final Throwable cause) {
    // The cause's message becomes this exception's message, so getErrorMessage appends it after
    // the code text; a null cause leaves the message null.
    super((cause == null) ? null : cause.getMessage(), cause);
    // A null code falls back to UNKNOWN, so getErrorMessage and getCode can always dereference
    // code.
    this.code = (null == code) ? ReplicationErrorCode.UNKNOWN : code;
  }

  /**
   * Constructs an Exception with message and errorCode.
   * @param code replication error code
   * @param msg to be displayed
   */
  public ReplicationException(final ReplicationErrorCode code, final String msg,
      final Throwable cause) {
    super(msg, cause);
    this.code = (null == code) ? ReplicationErrorCode.UNKNOWN : code;
  }

  /**
   * Constructs an Exception with message and errorCode.
   *
   * @param code replication error code
   * @param msg a message for the exception
   */
  public ReplicationException(final ReplicationErrorCode code, final String msg) {
    super(msg);
    this.code = (null == code) ? ReplicationErrorCode.UNKNOWN : code;
  }

  public ReplicationErrorCode getErrorCode() {
    return this.code;
  }

  public String getErrorMessage() {
    // For example NETWORK_ERROR with message "timeout" yields "Network Error:timeout"; an empty or
    // null message yields just "Network Error".
    String message = this.code.getErrorDetails().getErrorMessage();
    if (!StringUtil.isEmpty(super.getMessage())) {
      message += ":" + super.getMessage();
    }
    return message;
  }

  @Override
  // This is not returning the code to the flex client
  public String getCode() {
    // Returns the code's message text, such as "Network Error", rather than its number.
    return code.getErrorDetails().getErrorMessage();
  }

  @Override
  public String getDetails() {
    // Falls back to a fixed text when there is no cause.
    return (null == getCause()) ? "Details not available." : getCause().getMessage();
  }

  @Override
  public Map getExtendedData() {
    return null;
  }
}
