package com.selsario.skywalk.syncreplication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.syncreplication.service.SyncRepException;

import java.io.Serializable;

/**
 * State, error details and identifiers for one synchronous replication configuration.
 */
public class SyncReplicationStatus extends BaseDomain implements Serializable {
	private static final long serialVersionUID = 1L;

	// Current SyncRep State
	public static enum State {
		SYNCING("Syncing"), INSYNC("In Sync"), OUT_OF_SYNC("Out of Sync"),
	    DOWN("Down"), ERROR("Error"), RESTART("Restart");
		
		private final String message;
		
		private State(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	};

	/**
	 * A new status starts as SYNCING with empty messages and an UNKNOWN code. Getters return null
	 * only after a setter stores null.
	 */
	private State currentState = State.SYNCING; // Current state
	private String errMsg = ""; // Current error message
	private String errMsgForUser = ""; // Current error message for the user
	SyncRepException.SyncRepErrorCode errCode = SyncRepException.SyncRepErrorCode.UNKNOWN; // Current Error Code

	/**
	 * Transient, so Java serialization skips it and a deserialized status has a null process.
	 */
	private transient SyncReplicationProcess process;
	private String configGuid; // Config uuid
	private long parentId; // Parent configuration
	private String baseDataSetName; // The base dataset name

	/**
	 * @return current state of the synchronous replication setup
	 */
	public State getCurrentState() {
		return currentState;
	}

	public void setCurrentState(State state) {
		this.currentState = state;
	}

	/**
	 * @return error message at this time
	 */
	public String getErrMsg() {
		return errMsg;
	}

	/**
	 * Set error message
	 * @param errMsg
	 */
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	/**
	 * @return error message for the user at this time
	 */
	public String getErrMsgForUser() {
		return errMsgForUser;
	}

	/**
	 * Set error message for the user
	 * @param errMsg
	 */
	public void setErrMsgForUser(String errMsg) {
		this.errMsgForUser = errMsg;
	}

	/**
	 * @return the process
	 */
	public SyncReplicationProcess getProcess() {
		return process;
	}

	/**
	 * @param process the process to set
	 */
	public void setProcess(SyncReplicationProcess process) {
		this.process = process;
	}
	
	/**
	 * @return Identifier of the synchronous replication configuration.
	 */
	public String getConfigGuid() {
		return configGuid;
	}
	
	/**
	 * Set identifier of the synchronous replication configuration
	 * @param configGuid
	 */
	public void setConfigGuid(String configGuid) {
		this.configGuid = configGuid;
	}

	/**
	 * @return parent id
	 */
	public long getParentId() {
		return parentId;
	}

	/**
	 * @param parentId
	 */
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	/**
	 * @return base dataset name
	 */
	public String getBaseDataSetName() {
		return baseDataSetName;
	}
	
	/**
	 * Set dataset name
	 * @param baseDataSetName
	 */
	public void setBaseDataSetName(String baseDataSetName) {
		this.baseDataSetName = baseDataSetName;
	}

	public SyncRepException.SyncRepErrorCode getErrCode() {
		return errCode;
	}

	public void setErrCode(SyncRepException.SyncRepErrorCode errCode) {
		this.errCode = errCode;
	}

	/**
	 * Only state and errMsg are printed. errMsgForUser, errCode and the identifiers are not
	 * included.
	 */
	@Override
	public String toString() {
		StringBuilder data = new StringBuilder();
		data.append("[SyncReplicationStatus ");
		data.append("state(" + getCurrentState() + ") ");
		data.append("err(" + getErrMsg() + ")]");
		
		return data.toString();
	}
}
