/*
 * Holds per-event notification settings: the event's descriptive fields, whether to send email or
 * call-home, whether acknowledgement is needed, and an occurrence policy and constraint for each
 * channel. It maps to and from NotificationConfigurationDto: that class's exceptions constructor
 * reads these getters, and the constructor here reads the matching getters back, renaming
 * enableEmail and enableCallHome to sendEmail and sendCallHome.
 */
package com.selsario.skywalk.common.dto;

/**
 * DTO Object for capturing configuration details.
 */
public class NotificationExceptionsConfigurationDto extends BaseDomain{

    /* Notification Configuration */
    private String eventCode;

    private String eventDescription;
    private String eventPriority;
    private String eventDetails;
    private String eventCategory;
    private String eventClass;

    /**
     * Boolean objects so each switch can be unset (null) as well as true or false;
     * NotificationConfigurationDto copies these into enableEmail and enableCallHome.
     */
    private Boolean sendEmail;
    private Boolean sendCallHome;
    private Boolean needAcknowledgement;

    /**
     * Double constraint paired with the String policy below; the two channels keep separate pairs,
     * and none of them is validated here.
     */
    private Double emailOccurrenceConstraint;
    private String emailOccurrencePolicy;
    private String callHomeOccurrencePolicy;
    private Double callHomeOccurrenceConstraint;

    /**
     * Leaves all fields null for filling through setters.
     */
    public NotificationExceptionsConfigurationDto() {

    }

    /**
     * Copies event code, description, priority, details and category, the two send flags, the
     * acknowledgement flag and all four occurrence settings from a flattened configuration; the
     * source's profile fields, send priorities, exceptionCount and threshold fields are not
     * carried over. A null argument throws NullPointerException at the first getter.
     */
    public NotificationExceptionsConfigurationDto(NotificationConfigurationDto notificationConfigurationDto) {
        this.eventCode = notificationConfigurationDto.getEventCode();
        this.eventDescription = notificationConfigurationDto.getEventDescription();
        this.eventPriority = notificationConfigurationDto.getEventPriority();
        this.eventDetails = notificationConfigurationDto.getEventDetails();
        this.eventCategory = notificationConfigurationDto.getEventCategory();

        // Renames enableEmail and enableCallHome back to sendEmail and sendCallHome, reversing the
        // mapping in NotificationConfigurationDto.
        this.sendEmail = notificationConfigurationDto.getEnableEmail();
        this.sendCallHome = notificationConfigurationDto.getEnableCallHome();
        // Goes through the setter, which here only assigns, so the effect matches the direct
        // assignments around it.
        this.setNeedAcknowledgement(notificationConfigurationDto.getNeedAcknowledgement());

        this.emailOccurrencePolicy = notificationConfigurationDto.getEmailOccurrencePolicy();
        this.emailOccurrenceConstraint = notificationConfigurationDto.getEmailOccurrenceConstraint();
        this.callHomeOccurrencePolicy = notificationConfigurationDto.getCallHomeOccurrencePolicy();
        this.callHomeOccurrenceConstraint = notificationConfigurationDto.getCallHomeOccurrenceConstraint();
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public String getEventPriority() {
        return eventPriority;
    }

    public void setEventPriority(String eventPriority) {
        this.eventPriority = eventPriority;
    }

    public String getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(String eventDetails) {
        this.eventDetails = eventDetails;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    public void setEventCategory(String eventCategory) {
        this.eventCategory = eventCategory;
    }

    /**
     * Returns the boxed value; null means no source or setter gave a value.
     */
    public Boolean getSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(Boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    public Boolean getSendCallHome() {
        return sendCallHome;
    }

    public void setSendCallHome(Boolean sendCallHome) {
        this.sendCallHome = sendCallHome;
    }

    public Boolean getNeedAcknowledgement() {
        return needAcknowledgement;
    }

    public void setNeedAcknowledgement(Boolean needAcknowledgement) {
        this.needAcknowledgement = needAcknowledgement;
    }

    public Double getEmailOccurrenceConstraint() {
        return emailOccurrenceConstraint;
    }

    public void setEmailOccurrenceConstraint(Double emailOccurrenceConstraint) {
        this.emailOccurrenceConstraint = emailOccurrenceConstraint;
    }

    public String getEmailOccurrencePolicy() {
        return emailOccurrencePolicy;
    }

    public void setEmailOccurrencePolicy(String emailOccurrencePolicy) {
        this.emailOccurrencePolicy = emailOccurrencePolicy;
    }

    public String getCallHomeOccurrencePolicy() {
        return callHomeOccurrencePolicy;
    }

    public void setCallHomeOccurrencePolicy(String callHomeOccurrencePolicy) {
        this.callHomeOccurrencePolicy = callHomeOccurrencePolicy;
    }

    public Double getCallHomeOccurrenceConstraint() {
        return callHomeOccurrenceConstraint;
    }

    public void setCallHomeOccurrenceConstraint(Double callHomeOccurrenceConstraint) {
        this.callHomeOccurrenceConstraint = callHomeOccurrenceConstraint;
    }

    public String getEventClass() {
        return eventClass;
    }

    public void setEventClass(String eventClass) {
        this.eventClass = eventClass;
    }

}
