package com.selsario.skywalk.service.scheduler.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.sql.Timestamp;

/**
 * The Class SchedulePre3700.
 */
public class SchedulePre3700 extends BaseDomain {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1516746006999607632L;

	/** The worker type. */
	private String workerType;

	/** The token. */
	private String token;

	/** The next time. */
	private Timestamp nextTime;

	/** The active. */
	private boolean active;

	/** The interval type. */
	private String intervalType;

	/** The minutes. */
	private int minutes;

	/** The offset minutes. */
	private int offsetMinutes;

	/** The hh. */
	private int hh;

	/** The mm. */
	private int mm;

	/** The day. */
	private String day;



	/**
	 * Shares its serialVersionUID with Schedule, yet the fields differ. nextTime is a Timestamp
	 * here, not a long. There are no retention, snapshot count, repeat interval, start date, end
	 * time, days-of-week or group fields, and no weekday-of-month helpers.
	 */
	private int dayOfMonth ;
	
	private String poolName;

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	/**
	 * Gets the token.
	 *
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Sets the token.
	 *
	 * @param token
	 *            the new token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Gets the worker type.
	 *
	 * @return the worker type
	 */
	public String getWorkerType() {
		return workerType;
	}

	/**
	 * Sets the worker type.
	 *
	 * @param workerType
	 *            the new worker type
	 */
	public void setWorkerType(String workerType) {
		this.workerType = workerType;
	}

	/**
	 * Gets the next time.
	 *
	 * @return the next time
	 */
	public Timestamp getNextTime() {
		// Returns the stored Timestamp itself, which is mutable, so changing it changes this
		// object.
		return nextTime;
	}

	/**
	 * Sets the next time.
	 *
	 * @param nextTime
	 *            the new next time
	 */
	public void setNextTime(Timestamp nextTime) {
		// Stores the caller's Timestamp reference, so later changes by the caller show through
		// here.
		this.nextTime = nextTime;
	}

	/**
	 * Checks if is active.
	 *
	 * @return true, if is active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sets the active.
	 *
	 * @param active
	 *            the new active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Gets the interval type.
	 *
	 * @return the interval type
	 */
	public String getIntervalType() {
		return intervalType;
	}

	/**
	 * Sets the interval type.
	 *
	 * @param intervalType
	 *            the new interval type
	 */
	public void setIntervalType(String intervalType) {
		this.intervalType = intervalType;
	}

	/**
	 * Gets the minutes.
	 *
	 * @return the minutes
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * Sets the minutes.
	 *
	 * @param minutes
	 *            the new minutes
	 */
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	/**
	 * Gets the offset minutes.
	 *
	 * @return the offset minutes
	 */
	public int getOffsetMinutes() {
		return offsetMinutes;
	}

	/**
	 * Sets the offset minutes.
	 *
	 * @param offsetMinutes
	 *            the new offset minutes
	 */
	public void setOffsetMinutes(int offsetMinutes) {
		this.offsetMinutes = offsetMinutes;
	}

	/**
	 * Gets the hh.
	 *
	 * @return the hh
	 */
	public int getHh() {
		return hh;
	}

	/**
	 * Sets the hh.
	 *
	 * @param hh
	 *            the new hh
	 */
	public void setHh(int hh) {
		this.hh = hh;
	}

	/**
	 * Gets the mm.
	 *
	 * @return the mm
	 */
	public int getMm() {
		return mm;
	}

	/**
	 * Sets the mm.
	 *
	 * @param mm
	 *            the new mm
	 */
	public void setMm(int mm) {
		this.mm = mm;
	}

	/**
	 * Gets the day.
	 *
	 * @return the day
	 */
	public String getDay() {
		return day;
	}

	/**
	 * Sets the day.
	 *
	 * @param day
	 *            the new day
	 */
	public void setDay(String day) {
		this.day = day;
	}
	
	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
}
