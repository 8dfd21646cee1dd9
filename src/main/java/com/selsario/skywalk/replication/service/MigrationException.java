/*
 * Defines an unchecked exception that carries a migration error code, whose ErrorDetails supply a
 * fixed label and a numeric code. Every constructor substitutes UNKNOWN for a null code, so the
 * code is always set once construction finishes. getErrorMessage joins the code's label with the
 * exception's own message.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.monitoring.collectors.fm.ErrorDetails;

public class MigrationException extends RuntimeException {
	
	private static final long serialVersionUID = 6748241702063084942L;
	
	/**
	 * Never null after construction, so getErrorMessage can dereference it without a check.
	 */
	private final MigrationErrorCode code;

	/**
	 * Each constant builds its own ErrorDetails from its label and number when the enum is
	 * initialised, and getErrorDetails returns that same instance each time.
	 */
	public static enum MigrationErrorCode implements IErrorCodeIF {

		UNKNOWN ("Unknown Error", 45000),
		AUTH_MISSING ("Authentication Error", 45001),
		NETWORK_ERROR ("Network Error", 45002),
		ZFS_SEND_ERROR ("Create Send Stream Error", 45003),
		ZFS_RECV_ERROR ("Create Receive Stream Error", 45004),
		CONFIG_ERROR ("Configuration Error", 45005),
		TARGET_PROJECT_EXIST("Target Exists Error", 45006),
		MIGRATION_RUNNING("Migration Already Started", 45007),
		MIGRATION_NOT_RUNNING("Migration Not Running", 45008),
		ZFS_DESTROY_ERROR("Destroy Dataset Error", 45009),
		SOURCE_CLEAN_UP_ERROR("Source Clean Up Error",45010),
		TARGET_CLEAN_UP_ERROR("Target Clean Up Error",45011),
		NOT_ABORTABLE("Not Abortable", 45012),
		ABORTING("Aborting", 45013),
		TARGET_NOT_EXIST("Target Snapshot Not Exist", 45014),
		ABANDONING("Abandoning", 45015),
		POOL_OFFLINING("Pool Offlining", 45016),
		TARGET_POOL_VERSION_NOT_COMPATIBLE("Target Pool Version not compatible", 45022),
		ZFS_ERROR("ZFS Error", 45023),
		REPLICATION_VERSION_NOT_COMPATIBLE("Replication Version not Compatible", 45024),
		INVALID_SOURCE_ROLE_MEMBER("Invalid Source Role Member", 45025),
		
		PAUSING("Pausing", 45026),
		CAN_NOT_PAUSE("Can not pause the replication", 45027),
		
		TARGET_IN_WAIT_STATE("Replication is still in receive, waiting state", 45028),
				
		START_SNAPSHOT_MISSING("Missing starting snapshot",45029),
				
		END_SNAPSHOT_MISSING("Missing end snapshot",45030),
		
		REPLICA_SNAPSHOT_MISSING ("missing replica snapshot for the current run.",45031),
		
		REPLICATION_PAUSED ("Replication is paused.",45032),
		
		ABORTED("Aborted", 45033),
		
		RESUMING("Resuming.", 45034),
		
		CANNOT_RESUME("Cannot resume.", 45035),
		
		MANUAL_CUTOVER_ERROR("Manual cutover not allowed.", 45036),
		
		LU_MIG_STATE_INCONSISTENT("Lu mig state are in inconsistant state.", 45037),
		
		CANNOT_PROCEED("Unable to proceed with migration.", 45038),
		
		LU_MIG_DONE_FAILED("Lu mig done failed.", 45039),
		
		LU_MIG_FINISHED_FAILED("Lu mig finished failed.", 45040)
		;
		private ErrorDetails	errorDetails;

		private MigrationErrorCode(String errorMessage, int code) {
			this.errorDetails = new ErrorDetails(errorMessage, code);
		}

		@Override
		public IErrorDetails getErrorDetails() {
			return errorDetails;
		}
	}

	public MigrationException(MigrationErrorCode code, Throwable cause) {
		// The message is taken from the cause, so a null cause leaves the message null and
		// getErrorMessage then returns only the label.
		super(cause == null ? null : cause.getMessage(), cause);
		this.code = null == code ? MigrationErrorCode.UNKNOWN : code;
	}

	public MigrationException(MigrationErrorCode code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = null == code ? MigrationErrorCode.UNKNOWN : code;
	}

	public MigrationException(MigrationErrorCode code, String msg) {
		super(msg);
		this.code = null == code ? MigrationErrorCode.UNKNOWN : code;
	}

	public MigrationErrorCode getErrorCode() {
		return code;
	}
	
	public String getErrorMessage() {
		// For example, NETWORK_ERROR with the message "timeout" yields "Network Error:timeout",
		// and the same code with no message yields "Network Error".
		String message = code.getErrorDetails().getErrorMessage();
		// The colon and the detail are appended only when StringUtil reports the exception's
		// message as non-empty.
		if(!StringUtil.isEmpty(getMessage())) {
			message = message + ":" + getMessage();
		}
		return message;
	}
}
