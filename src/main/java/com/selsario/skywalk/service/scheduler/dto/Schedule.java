package com.selsario.skywalk.service.scheduler.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.StringUtil;

import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Objects;

/**
 * The Class Schedule.
 */
public class Schedule extends BaseDomain {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1516746006999607632L;

	/** The worker type. */
	private String workerType;

	/** The token. */
	private String token;

	/** The next time. */
	private long nextTime;

	/** The active. */
	private boolean active;

	private int retentionPeriod ;

	private int maxNumberOfSnapshots ;  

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

	/** The group name. */
	private String groupName;

	/** The repeat interval. */
	private int repeatInterval;

	/** The start date. */
	private Timestamp startDate;

	/** The end time. */
	private int endTime;

	private String daysOfWeek;

	/**
	 * Written together with day by setWeekdayOfMonth, except in the "Last" case.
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
	public long getNextTime() {
		return nextTime;
	}

	/**
	 * Sets the next time.
	 *
	 * @param nextTime
	 *            the new next time
	 */
	public void setNextTime(long nextTime) {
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

	public int getMaxNumberOfSnapshots() {
		return maxNumberOfSnapshots;
	}

	public void setMaxNumberOfSnapshots(int maxNumberOfSnapshots) {
		this.maxNumberOfSnapshots = maxNumberOfSnapshots;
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

	/**
	 * Gets the repeat interval.
	 *
	 * @return the repeat interval
	 */
	public int getRepeatInterval() {
		return repeatInterval;
	}

	/**
	 * Sets the repeat interval.
	 *
	 * @param repeatInterval
	 *            the new repeat interval
	 */
	public void setRepeatInterval(int repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	/**
	 * Gets the start date.
	 *
	 * @return the start date
	 */
	public Timestamp getStartDate() {
		return startDate;
	}

	/**
	 * Sets the start date.
	 *
	 * @param startDate
	 *            the new start date
	 */
	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
	}

	/**
	 * Gets the end time.
	 *
	 * @return the end time
	 */
	public int getEndTime() {
		return endTime;
	}

	/**
	 * Sets the end time.
	 *
	 * @param endTime
	 *            the new end time
	 */
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	/**
	 * Gets the days of week.
	 *
	 * @return the days of week
	 */
	public String getDaysOfWeek() {
		return daysOfWeek;
	}

	/**
	 * Sets the days of week.
	 *
	 * @param daysOfWeek
	 *            the new days of week
	 */
	public void setDaysOfWeek(String daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	/**
	 * Gets the group name.
	 *
	 * @return the group name
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Sets the group name.
	 *
	 * @param groupName
	 *            the new group name
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Kept out of JSON output. Returns null when day is unset, and "Last" (any case) as stored.
	 * Otherwise returns "dayOfMonth:index", where index is day's position in the default-locale
	 * weekday array. That array leaves slot 0 empty, so Sunday is 1 and Saturday is 7: dayOfMonth
	 * 2 with day "Monday" gives "2:2".
	 */
	@JsonIgnore
	public String getWeekdayOfMonth() {
		if (null ==getDay())
			return null;
		if (getDay().equalsIgnoreCase("Last"))
			return getDay();
		// The names come from the JVM default locale, so day only matches names in that locale.
		// indexOf is case-sensitive, and an unmatched day yields -1, as in "2:-1".
		String[] namesOfDays = DateFormatSymbols.getInstance().getWeekdays();
		return Integer.toString(getDayOfMonth())+":"+Integer.toString(Arrays.asList(namesOfDays).indexOf(getDay()));
	}

	/**
	 * Inverse of getWeekdayOfMonth. When StringUtil.isWhite reports the input white, nothing
	 * changes. "Last" (any case) is stored in day as given and leaves dayOfMonth untouched.
	 * Otherwise the input must be "n:i": "3:6" sets dayOfMonth 3 and day "Friday" in an English
	 * locale.
	 */
	public void setWeekdayOfMonth(String weekdayOfMonth) {
		if (!StringUtil.isWhite(weekdayOfMonth)) {
			if (weekdayOfMonth.equalsIgnoreCase("Last")) {
				setDay(weekdayOfMonth);
			} else {
				// Input without a colon fails with ArrayIndexOutOfBoundsException at wom[1].
				// Non-numeric parts throw NumberFormatException.
				String [] wom = weekdayOfMonth.split(":");
				String[] namesOfDays = DateFormatSymbols.getInstance().getWeekdays();
				setDayOfMonth(Integer.parseInt(wom[0]));
				// An index of 0 selects the array's empty slot, and one above 7 is out of bounds.
				setDay(namesOfDays[Integer.parseInt(wom[1])]);
			}
		}
	}

	/**
	 * Short form for logs. details() adds id, interval type and repeat interval.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[Schedule]");
		sb.append(" Worker Type:").append(getWorkerType());
		sb.append(" Token:").append(getToken());
		sb.append(" isActive:").append(isActive());
		return sb.toString();
	}

	public String details(){
		StringBuilder sb = new StringBuilder("[Schedule]");
		sb.append(" Id:").append(getId());
		sb.append(" Worker Type:").append(getWorkerType());
		sb.append(" IntervalType:").append(getIntervalType());
		sb.append(" RepeatInterval:").append(getRepeatInterval());
		return sb.toString();
	}
	public int getRetentionPeriod() {
		return retentionPeriod;
	}

	public void setRetentionPeriod(int retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
	}	

	/**
	 * Uses exactly the fields equals compares, so equal schedules hash alike. getId() must not be
	 * null here or this throws.
	 */
	@Override
	public int hashCode() {
		final int prime = 3;
		int hashCode = 1;
		hashCode = prime * hashCode + getId().hashCode();
		hashCode = prime * hashCode + Objects.hashCode(poolName);
		hashCode = prime * hashCode + Objects.hashCode(workerType);
		hashCode = prime * hashCode + Objects.hashCode(token);
		return hashCode;
	}

	/**
	 * Identity is id, worker type, token and pool name only. Timing, retention and interval fields
	 * do not affect equality. A null argument returns false. A null id on this object throws
	 * NullPointerException.
	 */
	@Override
	public boolean equals (Object obj)
	{
		if (!(obj instanceof Schedule))
			return false;
		Schedule sch = (Schedule) obj;
		return (getId().equals(sch.getId())
				&& Objects.equals(workerType, sch.getWorkerType())
				&& Objects.equals (token, sch.getToken())
				&& Objects.equals (poolName, sch.getPoolName()));
	}
}
