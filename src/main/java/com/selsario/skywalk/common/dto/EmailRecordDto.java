/*
 * A plain bean with no logic: each getter returns what its setter last stored, every field starts
 * null, and the row id and owning controller come from BaseDomain.
 */
package com.selsario.skywalk.common.dto;

import java.sql.Timestamp;

/**
 * One row of email_record: when a notification mail for an event and target went out, and between which addresses.
 */
public class EmailRecordDto extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private Timestamp emailTime;
	private String eventCode;
	private String targetEntity;
	/**
	 * from and to are kept as given; nothing here checks the address format.
	 */
	private String from;
	private String to;

	public Timestamp getEmailTime() {
		return emailTime;
	}

	public void setEmailTime(Timestamp emailTime) {
		this.emailTime = emailTime;
	}

	public String getEventCode() {
		return eventCode;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}

	public String getTargetEntity() {
		return targetEntity;
	}

	public void setTargetEntity(String targetEntity) {
		this.targetEntity = targetEntity;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

}
