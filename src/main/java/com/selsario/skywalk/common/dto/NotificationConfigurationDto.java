/*
 * Gathers notification settings from three sources into one flat object: a profile-wide global
 * configuration, a per-event exceptions configuration and a threshold configuration, each through
 * its own constructor. Each source constructor fills only the fields it maps and leaves the rest
 * null, so which group of fields is set shows which source built the object.
 * NotificationExceptionsConfigurationDto has a constructor that reads this object back, making the
 * exceptions path a two-way mapping. toString prints only non-null fields, and main builds a
 * sample and prints it.
 */
package com.selsario.skywalk.common.dto;

/**
 * DTO Object for capturing configuration details.
 */
public class NotificationConfigurationDto extends BaseDomain{

    /* Profile-wide Overrides */
    private String profileName;
    /**
     * Boxed types throughout let a field stay null when the source did not supply it; toString
     * relies on that to skip unset values.
     */
    private Boolean profileEnabled;

    /* Event Specific Configuration */
    private String eventCode;
    private String eventClass;
    private String eventDescription;
    private String eventPriority;
    private String eventDetails;
    private String eventCategory;
    /**
     * Filled from getEmailEnabled on a global configuration or from getSendEmail on an exceptions
     * configuration, so the same field holds either source's email switch.
     */
    private Boolean enableEmail;
    /**
     * Same mapping as enableEmail: getCallHomeEnabled from global, getSendCallHome from
     * exceptions.
     */
    private Boolean enableCallHome;
    /**
     * Only the exceptions constructor and the setter fill this; the global and threshold paths
     * leave it null.
     */
    private Boolean needAcknowledgement;

    /* Notification Constraints Configuration */
    private String emailSendPriority;
    /**
     * Copied from the global or exceptions configuration without any check of the text or its
     * paired constraint.
     */
    private String emailOccurrencePolicy;
    /**
     * Double, so a fractional constraint is kept as given, and it is null when no source set it.
     */
    private Double emailOccurrenceConstraint;
    /**
     * callHomePriority and emailSendPriority come only from the global constructors; the
     * exceptions constructor does not set them.
     */
    private String callHomePriority;
    private String callHomeOccurrencePolicy;
    private Double callHomeOccurrenceConstraint;
    /**
     * Set only by the two-argument global constructor or setExceptionCount; the one-argument
     * global constructor leaves it null.
     */
    private Integer exceptionCount;

    /* Notification Threshold Properties Configuration */
    private String eventTarget;
    private String eventScope;
    /**
     * Stores the text from getThresholdProperty of a threshold configuration; no parsing is done
     * here.
     */
    private String threshold;

    /**
     * Leaves every field null, as main relies on before setting three fields.
     */
    public NotificationConfigurationDto() {}

    /**
     * Copies the ten profile-wide fields from a global configuration and stores the given count;
     * eventCode and the other event fields stay null. A null configuration throws
     * NullPointerException at the first getter call.
     */
    public NotificationConfigurationDto(NotificationGlobalConfigurationDto notificationGlobalConfigurationDto,
                                        Integer exceptionCount) {
        this.profileName = notificationGlobalConfigurationDto.getProfileName();
        this.profileEnabled = notificationGlobalConfigurationDto.getProfileEnabled();
        this.enableEmail = notificationGlobalConfigurationDto.getEmailEnabled();
        this.enableCallHome = notificationGlobalConfigurationDto.getCallHomeEnabled();
        this.emailSendPriority = notificationGlobalConfigurationDto.getEmailSendPriority();
        this.emailOccurrenceConstraint = notificationGlobalConfigurationDto.getEmailOccurrenceConstraint();
        this.emailOccurrencePolicy = notificationGlobalConfigurationDto.getEmailOccurrencePolicy();
        this.callHomePriority = notificationGlobalConfigurationDto.getCallHomePriority();
        this.callHomeOccurrencePolicy = notificationGlobalConfigurationDto.getCallHomeOccurrencePolicy();
        this.callHomeOccurrenceConstraint = notificationGlobalConfigurationDto.getCallHomeOccurrenceConstraint();
        // The count is stored as passed, including null, with no range check.
        this.exceptionCount = exceptionCount;
    }

    /**
     * Same ten copies as the two-argument form, but exceptionCount stays null, so toString omits
     * it.
     */
    public NotificationConfigurationDto(NotificationGlobalConfigurationDto notificationGlobalConfigurationDto) {
        this.profileName = notificationGlobalConfigurationDto.getProfileName();
        this.profileEnabled = notificationGlobalConfigurationDto.getProfileEnabled();
        this.enableEmail = notificationGlobalConfigurationDto.getEmailEnabled();
        this.enableCallHome = notificationGlobalConfigurationDto.getCallHomeEnabled();
        this.emailSendPriority = notificationGlobalConfigurationDto.getEmailSendPriority();
        this.emailOccurrenceConstraint = notificationGlobalConfigurationDto.getEmailOccurrenceConstraint();
        this.emailOccurrencePolicy = notificationGlobalConfigurationDto.getEmailOccurrencePolicy();
        this.callHomePriority = notificationGlobalConfigurationDto.getCallHomePriority();
        this.callHomeOccurrencePolicy = notificationGlobalConfigurationDto.getCallHomeOccurrencePolicy();
        this.callHomeOccurrenceConstraint = notificationGlobalConfigurationDto.getCallHomeOccurrenceConstraint();
    }

    /**
     * Copies event identity (code, category, description, details, priority, class), the
     * send-email, send-call-home and acknowledgement flags, and four occurrence settings; profile
     * fields and both priority fields stay null.
     */
    public NotificationConfigurationDto(NotificationExceptionsConfigurationDto notificationExceptionsConfigurationDto) {
        this.eventCode = notificationExceptionsConfigurationDto.getEventCode();
        this.eventCategory = notificationExceptionsConfigurationDto.getEventCategory();
        this.eventDescription = notificationExceptionsConfigurationDto.getEventDescription();
        this.eventDetails = notificationExceptionsConfigurationDto.getEventDetails();
        this.eventPriority = notificationExceptionsConfigurationDto.getEventPriority();
        this.eventClass = notificationExceptionsConfigurationDto.getEventClass();

        // sendEmail and sendCallHome are renamed to enableEmail and enableCallHome here, matching
        // the field names used by the global path.
        this.enableEmail = notificationExceptionsConfigurationDto.getSendEmail();
        this.enableCallHome = notificationExceptionsConfigurationDto.getSendCallHome();
        this.needAcknowledgement = notificationExceptionsConfigurationDto.getNeedAcknowledgement();

        // Occurrence constraint and policy for each channel are copied as a pair so they stay
        // consistent with the source.
        this.emailOccurrenceConstraint = notificationExceptionsConfigurationDto.getEmailOccurrenceConstraint();
        this.emailOccurrencePolicy = notificationExceptionsConfigurationDto.getEmailOccurrencePolicy();
        this.callHomeOccurrencePolicy = notificationExceptionsConfigurationDto.getCallHomeOccurrencePolicy();
        this.callHomeOccurrenceConstraint = notificationExceptionsConfigurationDto.getCallHomeOccurrenceConstraint();
    }

    /**
     * Copies only event code, target, scope and threshold, so every other field remains null.
     */
    public NotificationConfigurationDto(NotificationThresholdConfigurationDto notificationThresholdConfigurationDto) {
        this.eventCode = notificationThresholdConfigurationDto.getEventCode();
        this.eventTarget = notificationThresholdConfigurationDto.getEventTarget();
        this.eventScope  = notificationThresholdConfigurationDto.getEventScope();
        // The source calls it thresholdProperty; here it is stored as threshold.
        this.threshold = notificationThresholdConfigurationDto.getThresholdProperty();
    }

    /**
     * Settable after construction, which lets an object built through a one-argument constructor
     * get a count later.
     */
    public void setExceptionCount(Integer exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

    public Integer getExceptionCount() {
        return exceptionCount;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public Boolean getProfileEnabled() {
        return profileEnabled;
    }

    public void setProfileEnabled(Boolean profileEnabled) {
        this.profileEnabled = profileEnabled;
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    /**
     * Returns null rather than false when no source set the flag, so callers unboxing to boolean
     * must check first.
     */
    public Boolean getEnableEmail() {
        return enableEmail;
    }

    public void setEnableEmail(Boolean enableEmail) {
        this.enableEmail = enableEmail;
    }

    public Boolean getEnableCallHome() {
        return enableCallHome;
    }

    public void setEnableCallHome(Boolean enableCallHome) {
        this.enableCallHome = enableCallHome;
    }

    public String getEmailSendPriority() {
        return emailSendPriority;
    }

    public void setEmailSendPriority(String emailSendPriority) {
        this.emailSendPriority = emailSendPriority;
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

    public String getCallHomePriority() {
        return callHomePriority;
    }

    public void setCallHomePriority(String callHomePriority) {
        this.callHomePriority = callHomePriority;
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

    public Boolean getNeedAcknowledgement() {
        return needAcknowledgement;
    }

    public void setNeedAcknowledgement(Boolean needAcknowledgement) {
        this.needAcknowledgement = needAcknowledgement;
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

    public String getEventTarget() {
        return eventTarget;
    }

    public void setEventTarget(String eventTarget) {
        this.eventTarget = eventTarget;
    }

    public String getEventScope() {
        return eventScope;
    }

    public void setEventScope(String eventScope) {
        this.eventScope = eventScope;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public String getEventClass() {
        return eventClass;
    }

    public void setEventClass(String eventClass) {
        this.eventClass = eventClass;
    }

    /**
     * Builds a single-line description listing only non-null fields in declaration order, each
     * shown as name=value with string values in single quotes.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        // The header is always emitted, so an object with every field null prints 'Notification
        // Configuration' {} with a trailing space.
        stringBuilder.append("'Notification Configuration' {");
        // profileName is the only field appended without a leading ", ", so every other field
        // carries its own separator.
        if(this.profileName != null) {
            stringBuilder.append("profileName='").append(profileName).append('\'');
        }
        if(this.profileEnabled != null) {
            stringBuilder.append(", profileEnabled=").append(profileEnabled);
        }
        if(this.eventCode != null) {
            stringBuilder.append(", eventCode='").append(eventCode).append('\'');
        }
        if(this.eventClass != null) {
            stringBuilder.append(", eventClass='").append(eventClass).append('\'');
        }
        if(this.eventDescription != null) {
            stringBuilder.append(", eventDescription='").append(eventDescription).append('\'');
        }
        if(this.eventPriority != null) {
            stringBuilder.append(", eventPriority='").append(eventPriority).append('\'');
        }
        if(this.eventDetails != null) {
            stringBuilder.append(", eventDetails='").append(eventDetails).append('\'');
        }
        if(this.eventCategory != null) {
            stringBuilder.append(", eventCategory='").append(eventCategory).append('\'');
        }
        if(this.enableEmail != null) {
            stringBuilder.append(", enableEmail=").append(enableEmail);
        }
        if(this.enableCallHome != null) {
            stringBuilder.append(", enableCallHome=").append(enableCallHome);
        }
        if(this.needAcknowledgement != null) {
            stringBuilder.append(", needAcknowledgement=").append(needAcknowledgement);
        }
        if(this.emailSendPriority != null) {
            stringBuilder.append(", emailSendPriority='").append(emailSendPriority).append('\'');
        }
        if(this.emailOccurrencePolicy != null) {
            stringBuilder.append(", emailOccurrencePolicy='").append(emailOccurrencePolicy).append('\'');
        }
        // A Double prints through Double.toString, so a constraint set as 2 appears as 2.0.
        if(this.emailOccurrenceConstraint != null) {
            stringBuilder.append(", emailOccurrenceConstraint=").append(emailOccurrenceConstraint);
        }
        if(this.callHomePriority != null) {
            stringBuilder.append(", callHomePriority='").append(callHomePriority).append('\'');
        }
        if(this.callHomeOccurrencePolicy != null) {
            stringBuilder.append(", callHomeOccurrencePolicy='").append(callHomeOccurrencePolicy).append('\'');
        }
        if(this.callHomeOccurrenceConstraint != null) {
            stringBuilder.append(", callHomeOccurrenceConstraint=").append(callHomeOccurrenceConstraint);
        }
        // An exceptionCount of 10 appends ", exceptionCount=10" without quotes, as numbers and
        // booleans are never quoted.
        if(this.exceptionCount != null) {
            stringBuilder.append(", exceptionCount=").append(exceptionCount);
        }
        if(this.eventTarget != null) {
            stringBuilder.append(", eventTarget='").append(eventTarget).append('\'');
        }
        if(this.eventScope != null) {
            stringBuilder.append(", eventScope='").append(eventScope).append('\'');
        }
        if(this.threshold != null) {
            stringBuilder.append(", threshold='").append(threshold).append('\'');
        }
        // Closes with a brace followed by a space, which is part of the returned text.
        stringBuilder.append("} ");
        return stringBuilder.toString();
    }

    /**
     * Demonstrates toString: with callHomePriority "HIGH", exceptionCount 10 and enableCallHome
     * true it prints 'Notification Configuration' {, enableCallHome=true, callHomePriority='HIGH',
     * exceptionCount=10} because enableCallHome is checked before callHomePriority and all other
     * fields are null.
     */
    public static void main(String[] args) {
        NotificationConfigurationDto notificationConfigurationDto = new NotificationConfigurationDto();

        notificationConfigurationDto.setCallHomePriority("HIGH");
        notificationConfigurationDto.setExceptionCount(10);
        notificationConfigurationDto.setEnableCallHome(true);

        System.out.println(notificationConfigurationDto.toString());
    }

}
