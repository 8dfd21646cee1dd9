/*
 * Serializable holder for a snapshot file-change result returned in one response. It carries a
 * session status string, an object count and a list of per-file SnapshotFileChangeResponse
 * entries, each exposed through plain getters and setters.
 */
package com.selsario.skywalk.service.snapshots.dto;

import java.io.Serializable;
import java.util.List;

public class SnapshotFileChangeGUIResponse implements Serializable{

	private static final long serialVersionUID = 242336893164866359L;
	
	private String sessionStatus;
	private int objectCount;
	private List<SnapshotFileChangeResponse> resultSet;
	
	
	public String getSessionStatus() {
		return sessionStatus;
	}
	public void setSessionStatus(String sessionStatus) {
		this.sessionStatus = sessionStatus;
	}
	
	public int getObjectCount() {
		return objectCount;
	}
	public void setObjectCount(int objectCount) {
		this.objectCount = objectCount;
	}
	public List<SnapshotFileChangeResponse> getResultSet() {
		return resultSet;
	}
	public void setResultSet(List<SnapshotFileChangeResponse> resultSet) {
		this.resultSet = resultSet;
	}
	@Override
	public String toString() {
		// The list is rendered through its own toString, so the output grows with resultSet and
		// shows null when it is unset.
		return "SnapshotFileChangeGUIResponse [sessionStatus=" + sessionStatus
				+ ", objectCount=" + objectCount + ", resultSet=" + resultSet
				+ "]";
	}
	
	
	
	
}
