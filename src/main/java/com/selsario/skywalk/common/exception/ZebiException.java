/*
 * Defines a runtime exception that carries a ZebiErrorCode, an HTTP status, optional details and a
 * string map of extended data. Constructors set the message and cause first, then the code and
 * details. processCause then fills in the code and extended data from a ZFS, STMF or nested
 * ZebiException cause. The code starts as EZEBI_GENERAL and the status as 400.
 */
package com.selsario.skywalk.common.exception;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selsario.skywalk.common.spring.FlexException;
import com.selsario.solaris.lib.stmf.StmfError;
import com.selsario.solaris.lib.stmf.StmfException;

import java.util.HashMap;
import java.util.Map;

import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.ZFSException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ZebiException extends RuntimeException implements FlexException {

	private static final long serialVersionUID = 3630942322747944650L;

	/**
	 * setCode raises this to 404 for EZEBI_RESOURCE_NOT_FOUND, but only while it is still 400.
	 */
	private int httpStatus = 400;

	private ZebiErrorCode code = ZebiErrorCode.EZEBI_GENERAL;

	private String details = null;

	private Map<String, String> extendedData = new HashMap<String, String>();

	/**
	 * Keys that processCause writes into extendedData.
	 */
	public static String EX_CAUSE_CODE_NAME = "EX_CAUSE_CODE_NAME";
	public static String EX_CAUSE_CODE_NUMBER = "EX_CAUSE_CODE_NUMBER";
	public static String EX_CAUSE_MESSAGE = "EX_CAUSE_MESSAGE";
	public static String EX_CAUSE_OWNERMACHINE = "EX_CAUSE_OWNERMACHINE";
	public static String EX_CAUSE_FINALSNAPHSOT = "EX_CAUSE_FINALSNAPHSOT";

	public ZebiException() {
		super();
	}

	public ZebiException(String message) {
		super(message);
	}

	public ZebiException(Throwable cause) {
		// The cause's message becomes this exception's message, or null when there is no cause.
		super(cause == null ? null : cause.getMessage(), cause);
		processCause(cause);
	}

	public ZebiException(String message, Throwable cause) {
		super(message, cause);
		processCause(cause);
	}

	/**
	 * For use in domain exceptions...so that the generated message from this
	 * exception is always in a safe state, the details are empty. The error code
	 * will be spat back to FX clients and web based clients and others as a zebi
	 * error code.
	 *
	 * @param message The error message safe to be returned to the client
	 * @param c       The zebi error code
	 */
	public ZebiException(String message, ZebiErrorCode c) {
		super(message);
		setCode(c);
	}

	public ZebiException(String message, ZebiErrorCode c, Throwable cause) {
		super(message, cause);
		setCode(c);
		processCause(cause);
	}

	public ZebiException(String message, ZebiErrorCode c, String details) {
		super(message);
		setCode(c);
		setDetails(details);
	}

	public ZebiException(String message, ZebiErrorCode c, String details, Throwable cause) {
		super(message, cause);
		setCode(c);
		setDetails(details);
		processCause(cause);
	}

	public ZebiException(String message, ZebiErrorCode c, String details, Throwable cause,
			Map<String, String> extendedData) {
		super(message, cause);
		setCode(c);
		setDetails(details);
		// The map is replaced before processCause runs, so the cause entries are added to the
		// caller's map.
		setExtendedData(extendedData);
		processCause(cause);
	}

	public ZebiException(ZebiErrorCode c) {
		// The message comes from the code's own error details.
		super(c.getErrorDetails().getErrorMessage());
		setCode(c);
	}
	
	public ZebiException(String message, ZebiErrorCode c, int httpStatus) {
		super(message);
		// The status is set before setCode. An explicit 500 with RESOURCE_NOT_FOUND stays 500,
		// while an explicit 400 becomes 404.
		setHttpStatus(httpStatus);
		setCode(c);
	}
	
	public ZebiException(String message, ZebiErrorCode c, Throwable cause, int httpStatus) {
		super(message, cause);
		setHttpStatus(httpStatus);
		setCode(c);
		processCause(cause);
	}

	private void processCause(Throwable cause) {
		if (cause == null) {
			return;
		}
		if (cause instanceof ZFSException) {
			ZFSException ze = (ZFSException) cause;
			// Only the default code is mapped, because constructors call setCode before
			// processCause. The mapped code is assigned directly, not through setCode, so a
			// ZFSException EZFS_NOENT passed to (String, Throwable) gives RESOURCE_NOT_FOUND with
			// a status that stays 400.
			if (code == ZebiErrorCode.EZEBI_GENERAL) {
				ErrorCode zfsCode = ze.getCode();
				if (zfsCode == ErrorCode.EZFS_NOENT)
					code = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND;
			}

			extendedData.put(EX_CAUSE_CODE_NAME, ze.getCode().name());
			extendedData.put(EX_CAUSE_CODE_NUMBER, String.valueOf(ze.getCode().code()));
		} else if (cause instanceof StmfException) {
			StmfException se = (StmfException) cause;
			if (code == ZebiErrorCode.EZEBI_GENERAL) {
				int stmfCode = se.getCode();
				if (stmfCode == StmfError.STMF_ERROR_NOT_FOUND.getCode())
					code = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND;
			}

			// For STMF causes the name entry is the exception's toString.
			extendedData.put(EX_CAUSE_CODE_NAME, se.toString());
			extendedData.put(EX_CAUSE_CODE_NUMBER, String.valueOf(se.getCode()));
		} else if (cause instanceof ZebiException) {
			ZebiException ze = (ZebiException) cause;
			if (code == ZebiErrorCode.EZEBI_GENERAL) {
				code = ze.getZebiErrorCode();
			}

			extendedData.put(EX_CAUSE_CODE_NAME, ze.getCode());
		}

		// Added for every non-null cause, including types not handled above.
		extendedData.put(EX_CAUSE_MESSAGE, cause.getMessage());
	}

	@Override
	@JsonProperty
	public String getMessage() {
		return super.getMessage();
	}

	@Override
	@JsonProperty
	public String getCode() {
		return code.toString();
	}

	public ZebiErrorCode getZebiErrorCode() {
		return code;
	}

	public void setCode(ZebiErrorCode code) {
		this.code = code;
		if(this.httpStatus == 400 && code == ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND) {
			this.httpStatus = 404;
		}
	}

	@Override
	@JsonProperty
	public String getDetails() {
		// Explicit details win. Otherwise the cause's message is used, and "" is returned when
		// there is no cause.
		return null != details ? details : (null == getCause() ? "" : getCause().getMessage());
	}

	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	@JsonProperty
	public Map<String, String> getExtendedData() {
		return extendedData;
	}

	public void setExtendedData(Map<String, String> extendedData) {
		this.extendedData = extendedData;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public int getHttpStatus() {
		return this.httpStatus;
	}
}
