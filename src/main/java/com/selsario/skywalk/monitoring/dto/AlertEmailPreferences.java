/*
 * Holds alert e-mail settings as a bean: four on/off flags for system errors, usage reports, usage
 * alerts and one-time usage alerts, plus an AlertSchedule and an event priority string. Each
 * accessor stores or returns its value without checks.
 */
package com.selsario.skywalk.monitoring.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.monitoring.AlertSchedule;

public class AlertEmailPreferences extends BaseDomain {
    private static final long serialVersionUID = 1L;   
    
    private boolean emailSystemErrors;
    private boolean emailUsageReports;
    private boolean emailUsageAlerts;
    /**
     * Only a stored flag; nothing in this class enforces one-time sending.
     */
    private boolean sendUsageAlertOnlyOnce;
    /**
     * Exposed as setAlertSchedule and getAlertSchedule, whose names differ from this field's name.
     */
    private AlertSchedule alertCleanerSchedule;
    /**
     * Free text; no setter checks it against a set of allowed priorities.
     */
    private String eventPriority;
    
    /**
     * @return the emailSystemErrors
     */
    public boolean isEmailSystemErrors() {
        return emailSystemErrors;
    }
    /**
     * @param emailSystemErrors the emailSystemErrors to set
     */
    public void setEmailSystemErrors(boolean emailSystemErrors) {
        this.emailSystemErrors = emailSystemErrors;
    }
    /**
     * @return the emailUsageReports
     */
    public boolean isEmailUsageReports() {
        return emailUsageReports;
    }
    /**
     * @param emailUsageReports the emailUsageReports to set
     */
    public void setEmailUsageReports(boolean emailUsageReports) {
        this.emailUsageReports = emailUsageReports;
    }
    /**
     * @return the emailUsageAlerts
     */
    public boolean isEmailUsageAlerts() {
        return emailUsageAlerts;
    }
    /**
     * @param emailUsageAlerts the emailUsageAlerts to set
     */
    public void setEmailUsageAlerts(boolean emailUsageAlerts) {
        this.emailUsageAlerts = emailUsageAlerts;
    }
    /**
     * @return the sendUsageAlertOnlyOnce
     */
    public boolean isSendUsageAlertOnlyOnce() {
        return sendUsageAlertOnlyOnce;
    }
    /**
     * @param sendUsageAlertOnlyOnce the sendUsageAlertOnlyOnce to set
     */
    public void setSendUsageAlertOnlyOnce(boolean sendUsageAlertOnlyOnce) {
        this.sendUsageAlertOnlyOnce = sendUsageAlertOnlyOnce;
    }
    /**
     * Stores the given reference as is, null included.
     */
    public void setAlertSchedule(AlertSchedule alertSchedule) {
        alertCleanerSchedule = alertSchedule;
    }
    public AlertSchedule getAlertSchedule() {
        return alertCleanerSchedule;
    }
    public String getEventPriority() {
        return eventPriority;
    }
    /**
     * Any string, including null, is accepted unchanged.
     */
    public void setEventPriority(String eventPriority) {
        this.eventPriority = eventPriority;
    }
}
