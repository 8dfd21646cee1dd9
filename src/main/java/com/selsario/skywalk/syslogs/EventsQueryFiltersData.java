/*
 * Holds the filter criteria for querying system event logs: an event code, sets of priorities and
 * states, a viewed flag kept as raw text, a record count and a start/end date range. Callers fill
 * it through the constructors or setters. Equality and hashing use only the code, the priority and
 * state sets and the viewed text. The record count and the dates are ignored, so two filters that
 * differ only in those count as equal.
 */
package com.selsario.skywalk.syslogs;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.sql.Timestamp;
import java.util.Set;

public class EventsQueryFiltersData extends BaseDomain {

    private String eventCode;
    private Set<String> eventPriorities;
    private Set<String> eventStates;
    /**
     * Raw text of the viewed flag; isViewed turns it into a Boolean, so setters take any string
     * unchecked.
     */
    private String viewedString;
    private Integer recordCount;
    private Timestamp endDate = null;
    private Timestamp startDate = null;

    public EventsQueryFiltersData() {
    }

    public EventsQueryFiltersData(EventsQueryFiltersData e) {
        this.eventCode = e.getEventCode();
        // Reads the field directly rather than through the getter, with the same result. The sets
        // are shared by reference, so changing a set through the copy also changes the original.
        this.eventPriorities = e.eventPriorities;
        this.eventStates = e.getEventStates();
        this.viewedString = e.getViewedString();
        this.recordCount = e.getRecordCount();
        this.endDate = e.getEndDate();
        this.startDate = e.getStartDate();
    }

    public EventsQueryFiltersData(Long id) {
        super(id);
    }

    public EventsQueryFiltersData(String eventCode, Set<String> eventPriorities, Set<String> eventStates,
                                  String viewedString, Integer recordCount, Timestamp endDate, Timestamp startDate) {
        this.eventCode = eventCode;
        this.eventPriorities = eventPriorities;
        this.eventStates = eventStates;
        this.viewedString = viewedString;
        this.recordCount = recordCount;
        this.endDate = endDate;
        this.startDate = startDate;
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public Set<String> getEventPriorities() {
        return eventPriorities;
    }

    public void setEventPriorities(Set<String> eventPriorities) {
        this.eventPriorities = eventPriorities;
    }

    public Set<String> getEventStates() {
        return eventStates;
    }

    public void setEventStates(Set<String> eventStates) {
        this.eventStates = eventStates;
    }

    /**
     * Null counts as viewed. Otherwise Boolean.valueOf gives true only for "true" in any letter
     * case, so "TRUE" gives true but "yes" or "1" gives false.
     */
    public Boolean isViewed() {
        if (viewedString == null) {
            return Boolean.TRUE;
        }
        return Boolean.valueOf(viewedString);
    }

    public String getViewedString() {
        return viewedString;
    }

    public void setViewedString(String viewedString) {
        this.viewedString = viewedString;
    }

    /**
     * Same effect as setViewedString; the name matches the isViewed accessor.
     */
    public void setViewed(String viewedString) {
        this.viewedString = viewedString;
    }

    public Integer getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(Integer recordCount) {
        this.recordCount = recordCount;
    }

    public Timestamp getEndDate() {
        return endDate;
    }

    public void setEndDate(Timestamp endDate) {
        this.endDate = endDate;
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public void setStartDate(Timestamp startDate) {
        this.startDate = startDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventsQueryFiltersData that = (EventsQueryFiltersData) o;

        // Null-safe comparison: two nulls are equal, and a null never equals a non-null value.
        if (eventCode != null ? !eventCode.equals(that.eventCode) : that.eventCode != null) return false;
        if (eventPriorities != null ? !eventPriorities.equals(that.eventPriorities) : that.eventPriorities != null)
            return false;
        if (eventStates != null ? !eventStates.equals(that.eventStates) : that.eventStates != null) return false;
        // Stops after viewedString, so recordCount, startDate and endDate never affect equality.
        return viewedString != null ? viewedString.equals(that.viewedString) : that.viewedString == null;

    }

    @Override
    public int hashCode() {
        // Starts from the base class hash, then folds in each compared field with the usual 31
        // multiplier, using 0 for nulls.
        int result = super.hashCode();
        result = 31 * result + (eventCode != null ? eventCode.hashCode() : 0);
        result = 31 * result + (eventPriorities != null ? eventPriorities.hashCode() : 0);
        result = 31 * result + (eventStates != null ? eventStates.hashCode() : 0);
        result = 31 * result + (viewedString != null ? viewedString.hashCode() : 0);
        return result;
    }
}
