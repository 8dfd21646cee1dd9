/*
 * Defines an unchecked sync replication exception that carries an optional SyncRepErrorCode
 * alongside the usual message and cause. Each code wraps an ErrorDetails built once from its text
 * and number. The FlexException accessors read from that ErrorDetails and substitute UNKNOWN
 * whenever no code was set.
 */
package com.selsario.skywalk.syncreplication.service;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.common.spring.FlexException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.collectors.fm.ErrorDetails;

import java.util.Map;

public class SyncRepException  extends RuntimeException implements FlexException {

  private static final long serialVersionUID = 5805298831454330057L;
  /**
   * Stays null when the exception is built by the first four constructors. The code-taking
   * constructors replace a null argument with UNKNOWN, so a null here means no code was given.
   */
  private SyncRepErrorCode code;

  public enum SyncRepErrorCode implements IErrorCodeIF {

    /**
     * Numbers run consecutively from 47000 for UNKNOWN to 47013 for QUORUM_NOT_CONFIGURED,
     * fourteen constants in all.
     */
    UNKNOWN("Unknown error", 47000),
    NETWORK_ERROR("Network error", 47001),
    POOL_OFFLINING("Pool offlining error", 47002),
    CANNOT_PROCEED("Unable to proceed with sync replication.", 47003),
    SYNC_REP_RUNNING("Sync replication already started", 47004),
    PEER_POOL_VERSION_NOT_COMPATIBLE("Peer pool version not compatible",47005),
    ABORTING("Aborting sync replication", 47006),
    ABANDONING("Abandoning sync replication", 47007),
    CONFIG_ERROR("Configuration Error", 47008),
    QUORUM_REQUEST_CONFLICT("Conflict exists in request parameters", 47009),
    QUORUM_REQUEST_INTERNAL_ERROR("Internal Server Error", 47010),
    QUORUM_BAD_REQUEST("Bad request", 47011),
    QUORUM_REQUEST_TIMEOUT("Request timeout", 47012),
    QUORUM_NOT_CONFIGURED("Quorum witness is not configured. Please configure quorum to proceed.", 47013)
    ;

    /**
     * Created once per constant by the enum constructor and shared by every exception that uses
     * that code.
     */
    private ErrorDetails errorDetails;

    private SyncRepErrorCode(String errorMessage, int code) {
      this.errorDetails = new ErrorDetails(errorMessage, code);
    }

    @Override
    public IErrorDetails getErrorDetails() {
      return this.errorDetails;
    }
  }

  public SyncRepException() {
    super();
  }

  public SyncRepException(String msg) {
    super(msg);
  }

  /**
   * A null cause gives a null message instead of failing on cause.getMessage().
   */
  public SyncRepException(Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }

  public SyncRepException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public SyncRepException(SyncRepErrorCode code, Throwable cause) {
    super(cause == null ? null : cause.getMessage(), cause);
    this.code = null == code ? SyncRepErrorCode.UNKNOWN : code;
  }

  public SyncRepException(String msg, SyncRepErrorCode code, Throwable cause) {
    super(msg, cause);
    this.code = null == code ? SyncRepErrorCode.UNKNOWN : code;
  }

  public SyncRepException(String msg, SyncRepErrorCode code) {
    super(msg);
    this.code = null == code ? SyncRepErrorCode.UNKNOWN : code;
  }

  /**
   * Returns the raw field, so it is null for exceptions built without a code, unlike the accessors
   * below, which fall back to UNKNOWN.
   */
  public SyncRepErrorCode getErrorCode() {
    return code;
  }

  /**
   * Joins the code's text and the exception message with a colon. For example, NETWORK_ERROR with
   * message timeout gives Network error:timeout, while an empty message gives just Network error.
   */
  public String getErrorMessage() {
    String message = (null == code ? SyncRepErrorCode.UNKNOWN : code).getErrorDetails().getErrorMessage();
    if (!StringUtil.isEmpty(getMessage()))
      message = message + ":" + getMessage();
    return message;
  }

  @Override
  public String getCode() {
    // Returns the code's descriptive text from ErrorDetails, not its number; with no code set that
    // text is Unknown error.
    return (null == code ? SyncRepErrorCode.UNKNOWN : code).getErrorDetails().getErrorMessage() ;
  }

  @Override
  public String getDetails() {
    // Falls back to fixed text when there is no cause; otherwise it returns the cause's message,
    // which may itself be null.
    return null == getCause() ? "Details not available." :  getCause().getMessage();
  }

  @Override
  public Map getExtendedData() {
    return null;
  }

}
