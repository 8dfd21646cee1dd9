/*
 * Mutable bean for one deletion policy entry: a priority string, a delete flag and two schedule
 * integers, each with a getter and setter, plus a toString that prints every field. It extends
 * BaseDomain and adds no validation, so every field may be null and setters accept any value.
 */
package com.selsario.skywalk.notificationSystem.events.common.config;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * Dto class to model the properties for alert deletion policy based on priority
 */
public class NotificationDeletionPolicyDto extends BaseDomain {

    private String notificationPriority;
    /**
     * Boxed Boolean, so an unset flag reads as null rather than false; callers that unbox it must
     * check for null first.
     */
    private Boolean deleteNotifications;
    /**
     * Both schedule integers are boxed and default to null; the setters enforce no range.
     */
    private Integer alertScheduleValue;
    private Integer alertScheduleConstraint;

    public String getNotificationPriority() {
        return notificationPriority;
    }

    public void setNotificationPriority(String notificationPriority) {
        this.notificationPriority = notificationPriority;
    }

    public Boolean getDeleteNotifications() {
        return deleteNotifications;
    }

    public void setDeleteNotifications(Boolean deleteNotifications) {
        this.deleteNotifications = deleteNotifications;
    }

    public Integer getAlertScheduleValue() {
        return alertScheduleValue;
    }

    public void setAlertScheduleValue(Integer alertScheduleValue) {
        this.alertScheduleValue = alertScheduleValue;
    }

    public Integer getAlertScheduleConstraint() {
        return alertScheduleConstraint;
    }

    public void setAlertScheduleConstraint(Integer alertScheduleConstraint) {
        this.alertScheduleConstraint = alertScheduleConstraint;
    }

    @Override
    public String toString() {
        // Fields are appended in reverse declaration order, a null prints as the text null, and
        // only the priority is wrapped in quotes.
        final StringBuilder sb = new StringBuilder("NotificationDeletionPolicyDto{");
        sb.append("alertScheduleConstraint=").append(alertScheduleConstraint);
        sb.append(", alertScheduleValue=").append(alertScheduleValue);
        sb.append(", deleteNotifications=").append(deleteNotifications);
        sb.append(", notificationPriority='").append(notificationPriority).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
