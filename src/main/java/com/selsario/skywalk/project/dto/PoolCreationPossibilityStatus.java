/*
 * Carries the answer to whether a pool can be created: one of three status values plus a free-text
 * message, set together by the two-argument constructor or separately through setters.
 */
package com.selsario.skywalk.project.dto;

import java.io.Serializable;

public class PoolCreationPossibilityStatus implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public enum PoolCreationStatus {
		CREATION_POSSIBLE,
		CREATION_NOT_POSSIBLE,
		NOT_SUPPORTED
	}

	/**
	 * Both fields stay null after the no-arg constructor until they are set.
	 */
	private PoolCreationStatus poolCreationStatus;
	private String message;
	
	public  PoolCreationPossibilityStatus() {
		
	}

	public PoolCreationPossibilityStatus(PoolCreationStatus poolCreationStatus, String message) {
		this.poolCreationStatus = poolCreationStatus;
		this.message = message;
	}

	public PoolCreationStatus getPoolCreationStatus() {
		return poolCreationStatus;
	}

	public void setPoolCreationStatus(PoolCreationStatus poolCreationStatus) {
		this.poolCreationStatus = poolCreationStatus;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	
}
