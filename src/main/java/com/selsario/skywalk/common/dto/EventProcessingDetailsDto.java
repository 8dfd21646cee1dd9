/*
 * Holds processing state for one event code and target entity: an update time and, for email and
 * call-home separately, a timestamp and a skip counter. The two-argument constructor starts both
 * counters at 1, while the no-argument one leaves every field null. clone yields a copy that
 * shares the same Timestamp objects with the original.
 */
package com.selsario.skywalk.common.dto;

import java.sql.Timestamp;

/**
 * DTO Object for capturing the event processing details.
 */
public class EventProcessingDetailsDto extends BaseDomain implements Cloneable {

    private String eventCode;
    private String targetEntity;
    private Timestamp updateTime;

    //Email processing details
    private Timestamp emailTime;
    /**
     * Integer, so it is null on the no-argument path; unboxing it into an int would then throw
     * NullPointerException.
     */
    private Integer emailSkipCount;

    //CallHome processing details
    private Timestamp callHomeTime;
    private Integer callHomeSkipCount;

    public EventProcessingDetailsDto() {

    }

    public EventProcessingDetailsDto(String eventCode, String targetEntity) {
        this.eventCode = eventCode;
        this.targetEntity = targetEntity;
        this.emailSkipCount = 1;
        this.callHomeSkipCount = 1;
    }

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

    public Integer getEmailSkipCount() {
        return emailSkipCount;
    }

    public void setEmailSkipCount(Integer emailSkipCount) {
        this.emailSkipCount = emailSkipCount;
    }

    public Timestamp getCallHomeTime() {
        return callHomeTime;
    }

    public void setCallHomeTime(Timestamp callHomeTime) {
        this.callHomeTime = callHomeTime;
    }

    public Integer getCallHomeSkipCount() {
        return callHomeSkipCount;
    }

    public void setCallHomeSkipCount(Integer callHomeSkipCount) {
        this.callHomeSkipCount = callHomeSkipCount;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public EventProcessingDetailsDto clone() {
        EventProcessingDetailsDto processingDetailsDto;
        try {
           // Object.clone makes a field-by-field copy, and the setter calls below reassign the
           // same references, so a Timestamp changed through setTime on one object shows in both.
           processingDetailsDto = (EventProcessingDetailsDto) super.clone();
        } catch (CloneNotSupportedException e) {
            // Returns null instead of rethrowing, so callers get no exception and must check for
            // null.
            return null;
        }

        processingDetailsDto.setEventCode(eventCode);
        processingDetailsDto.setTargetEntity(targetEntity);
        processingDetailsDto.setUpdateTime(updateTime);
        processingDetailsDto.setEmailTime(emailTime);
        processingDetailsDto.setEmailSkipCount(emailSkipCount);
        processingDetailsDto.setCallHomeTime(callHomeTime);
        processingDetailsDto.setCallHomeSkipCount(callHomeSkipCount);

        return processingDetailsDto;
    }
}
