/*
 * Carries one audit event definition: UI id, code, description, category and protocol, plus flags
 * for whether it is a default event and whether it is configured.
 */
package com.selsario.skywalk.nas.audit.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class AuditEvent extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String eventIdUI;
	private String eventCode;
	private String eventDesc;
	/**
	 * Filled from the category column by JdbcAuditEventDao, which also orders query results by
	 * that column.
	 */
	private String categoryDesc;
	private String protocol;
	/**
	 * JdbcAuditEventDao's row mapper sets this true for every default event; otherwise it stays
	 * false until a caller sets it.
	 */
	private boolean isConfigured;
	private boolean defaultEvent;
	
	public String getEventIdUI() {
		return eventIdUI;
	}
	public void setEventIdUI(String eventIdUI) {
		this.eventIdUI = eventIdUI;
	}
	public String getEventCode() {
		return eventCode;
	}
	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}
	public String getEventDesc() {
		return eventDesc;
	}
	public void setEventDesc(String eventDesc) {
		this.eventDesc = eventDesc;
	}
	public String getCategoryDesc() {
		return categoryDesc;
	}
	public void setCategoryDesc(String categoryDesc) {
		this.categoryDesc = categoryDesc;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	/**
	 * @return the isConfigured
	 */
	public boolean isConfigured() {
		return isConfigured;
	}
	/**
	 * @param isConfigured the isConfigured to set
	 */
	public void setConfigured(boolean isConfigured) {
		this.isConfigured = isConfigured;
	}
	public boolean isDefaultEvent() {
		return defaultEvent;
	}
	public void setDefaultEvent(boolean defaultEvent) {
		this.defaultEvent = defaultEvent;
	}
	
	
}
