/*
 * Copies every field of a scheduler Schedule into a flat object that has only getters, through the
 * IntellicareDataObject hook copyContents. Fields keep their Java defaults until copyContents
 * runs, so a fresh instance reads as id null, nextTime 0 and active false.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.scheduler.dto;

import java.sql.Timestamp;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

/**
 * Flat copy of a scheduler row (Schedule) filled by copyContents.
 */
public class IC_Schedule implements IntellicareDataObject<Schedule> {

	/**
	 * A boxed Long, so it can be null after a copy, unlike the primitive fields below, which
	 * always hold a number.
	 */
	private Long id;
	private String workerType;
	private String token;
	private long nextTime;
	private boolean active;
	private int retentionPeriod;
	private int maxNumberOfSnapshots;
	private String intervalType;
	private int minutes;
	private int offsetMinutes;
	private int hh;
	private int mm;
	private String day;
	private String groupName;
	private int repeatInterval;
	private Timestamp startDate;
	private int endTime;
	private String daysOfWeek;
	private int dayOfMonth;
	private String poolName;

	public Long getId() {
		return id;
	}

	public String getWorkerType() {
		return workerType;
	}

	public String getToken() {
		return token;
	}

	public long getNextTime() {
		return nextTime;
	}

	public boolean isActive() {
		return active;
	}

	public int getRetentionPeriod() {
		return retentionPeriod;
	}

	public int getMaxNumberOfSnapshots() {
		return maxNumberOfSnapshots;
	}

	public String getIntervalType() {
		return intervalType;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getOffsetMinutes() {
		return offsetMinutes;
	}

	public int getHh() {
		return hh;
	}

	public int getMm() {
		return mm;
	}

	public String getDay() {
		return day;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getRepeatInterval() {
		return repeatInterval;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public int getEndTime() {
		return endTime;
	}

	public String getDaysOfWeek() {
		return daysOfWeek;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public String getPoolName() {
		return poolName;
	}

	@Override
	public void copyContents(Schedule obj) {
		this.id = obj.getId();
		this.workerType = obj.getWorkerType();
		this.token = obj.getToken();
		this.nextTime = obj.getNextTime();
		this.active = obj.isActive();
		this.retentionPeriod = obj.getRetentionPeriod();
		this.maxNumberOfSnapshots = obj.getMaxNumberOfSnapshots();
		this.intervalType = obj.getIntervalType();
		this.minutes = obj.getMinutes();
		this.offsetMinutes = obj.getOffsetMinutes();
		this.hh = obj.getHh();
		this.mm = obj.getMm();
		this.day = obj.getDay();
		this.groupName = obj.getGroupName();
		this.repeatInterval = obj.getRepeatInterval();
		// startDate is the only Timestamp field; it is assigned exactly as getStartDate returns
		// it, and this class makes no copy of it.
		this.startDate = obj.getStartDate();
		this.endTime = obj.getEndTime();
		this.daysOfWeek = obj.getDaysOfWeek();
		this.dayOfMonth = obj.getDayOfMonth();
		this.poolName = obj.getPoolName();
	}
}
