/*
 * Describes a snapshot schedule as a bean: the path to snapshot, a suffix and serial for naming, a
 * maximum count, interval and day settings, and start, end, repeat and retention values.
 * copyContents fills all twenty fields from a SnapshotSchedule in one call. The setters change
 * single fields and no code here checks how the timing fields relate to each other.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.snapshots;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

import java.sql.Timestamp;

public class IC_SnapshotSchedule implements IntellicareDataObject<SnapshotSchedule> {

	/**
	 * id is a primitive long, so an unfilled instance reports 0 rather than null.
	 */
	private long id;
	private String path;
	private String snapshotSuffix;
	private int maxNumberOfSnapshots;
	private String intervalType;
	private int minutes;
	private int offsetMinutes;
	private int hh;
	private int mm;
	private String day;
	/**
	 * projectSnapshot false and quiesce "Off" are only starting values; copyContents replaces both
	 * with whatever the source holds.
	 */
	private boolean projectSnapshot = false;
	private String ruleDisplay;
	private String quiesce = "Off";
	
	private String daysOfWeek;
	/**
	 * startDate is a java.sql.Timestamp while endTime is an int, so the two ends of the schedule
	 * use different types and nothing here relates them.
	 */
	private Timestamp startDate;
	private int endTime;
	private int repeatInterval;
	private int retentionPeriod;
	private boolean deleted;
	/**
	 * suffixSerial is a boxed Long, so unlike id it can be null, and callers that unbox it must
	 * allow for that.
	 */
	private Long suffixSerial;
	
	
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getSnapshotSuffix() {
		return snapshotSuffix;
	}
	public void setSnapshotSuffix(String snapshotSuffix) {
		this.snapshotSuffix = snapshotSuffix;
	}
	public int getMaxNumberOfSnapshots() {
		return maxNumberOfSnapshots;
	}
	public void setMaxNumberOfSnapshots(int maxNumberOfSnapshots) {
		this.maxNumberOfSnapshots = maxNumberOfSnapshots;
	}
	public String getIntervalType() {
		return intervalType;
	}
	public void setIntervalType(String intervalType) {
		this.intervalType = intervalType;
	}
	public int getMinutes() {
		return minutes;
	}
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	public int getOffsetMinutes() {
		return offsetMinutes;
	}
	public void setOffsetMinutes(int offsetMinutes) {
		this.offsetMinutes = offsetMinutes;
	}
	public int getHh() {
		return hh;
	}
	public void setHh(int hh) {
		this.hh = hh;
	}
	public int getMm() {
		return mm;
	}
	public void setMm(int mm) {
		this.mm = mm;
	}
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public boolean isProjectSnapshot() {
		return projectSnapshot;
	}
	public void setProjectSnapshot(boolean projectSnapshot) {
		this.projectSnapshot = projectSnapshot;
	}	
	public String getRuleDisplay() {
		return ruleDisplay;
	}
	public void setRuleDisplay(String ruleDisplay) {
		this.ruleDisplay = ruleDisplay;
	}
	public String getQuiesce() {
		return quiesce;
	}
	public void setQuiesce(String quiesce) {
		this.quiesce = quiesce;
	}
	
	
	public String getDaysOfWeek() {
		return daysOfWeek;
	}
	public void setDaysOfWeek(String daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}
	public Timestamp getStartDate() {
		return startDate;
	}
	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
	}
	public int getEndTime() {
		return endTime;
	}
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
	public int getRepeatInterval() {
		return repeatInterval;
	}
	public void setRepeatInterval(int repeatInterval) {
		this.repeatInterval = repeatInterval;
	}
	public int getRetentionPeriod() {
		return retentionPeriod;
	}
	public void setRetentionPeriod(int retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public Long getSuffixSerial() {
		return suffixSerial;
	}
	public void setSuffixSerial(Long suffixSerial) {
		this.suffixSerial = suffixSerial;
	}
	/**
	 * Copies every field from obj. The Timestamp is stored as the reference the source getter
	 * returns rather than as a new object. A null obj throws NullPointerException before any field
	 * changes.
	 */
	@Override
    public void copyContents(SnapshotSchedule obj)
	{
		this.id = obj.getId();
		// The source exposes this value as getDatasetPath, while this class stores and returns it
		// as path.
		this.path = obj.getDatasetPath();
		this.snapshotSuffix = obj.getSnapshotSuffix();
		this.maxNumberOfSnapshots = obj.getMaxNumberOfSnapshots();
		this.intervalType = obj.getIntervalType();
		this.minutes = obj.getMinutes();
		this.offsetMinutes = obj.getOffsetMinutes();
		this.hh = obj.getHh();
		this.mm = obj.getMm();
		this.day = obj.getDay();
		this.projectSnapshot = obj.isProjectSnapshot();
		
		// The second group of fields is copied in a different order from their declarations; each
		// assignment is independent, so the order has no effect.
		this.ruleDisplay = obj.getRuleDisplay();
		this.quiesce = obj.getQuiesce();
		this.daysOfWeek = obj.getDaysOfWeek();
		this.retentionPeriod = obj.getRetentionPeriod();
		this.repeatInterval = obj.getRepeatInterval();
		this.endTime = obj.getEndTime();
		this.startDate = obj.getStartDate();
		this.deleted = obj.isDeleted();
		this.suffixSerial = obj.getSuffixSerial();
	}
}
