/*
 * Carries an IndicatorType and three free-form strings; instances are built whole through a
 * constructor or filled field by field through setters, and no value is checked.
 */
package com.selsario.skywalk.project.dto;

import java.io.Serializable;

/**
 * A status marker shown beside a project or subproject: a delete in progress or a migration
 * configured to or from it.
 */
public class Indicator implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum IndicatorType {
		DELETE,
		OUTBOUND_MIGRATE,
		INBOUND_MIGRATE
	}

	private IndicatorType type;
	private String status;
	private String message;
	private String displayStatus;

	/**
	 * Leaves every field null until the setters fill it.
	 */
	public Indicator() {
	}

	/**
	 * The display status stays null with this constructor.
	 */
	public Indicator(IndicatorType type, String status, String message) {
		this.type = type;
		this.status = status;
		this.message = message;
	}

	/**
	 * Reuses the three-argument constructor, then adds only the display status.
	 */
	public Indicator(IndicatorType type, String status, String message, String displayStatus) {
		this(type, status, message);
		this.displayStatus = displayStatus;
	}

	public IndicatorType getType() {
		return type;
	}

	public void setType(IndicatorType type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDisplayStatus() {
		return displayStatus;
	}

	public void setDisplayStatus(String displayStatus) {
		this.displayStatus = displayStatus;
	}
}
