/*
 * Holds one notification profile's global settings: whether the profile, email and call-home
 * channels are enabled, each channel's priority and occurrence policy with its numeric constraint,
 * and the acknowledgement-required priority. It is filled either field by field through the
 * setters or in one step from a NotificationConfigurationDto, whose getters supply every value
 * except the acknowledgement priority. The flags are boxed Booleans, so null stands for a value
 * that was never given, which is distinct from false.
 */
package com.selsario.skywalk.common.dto;

public class NotificationGlobalConfigurationDto extends BaseDomain {

  private String profileName;
  private Boolean profileEnabled;
  private Boolean emailEnabled;
  private Boolean callHomeEnabled;
  private String emailSendPriority;
  private String emailOccurrencePolicy;
  private Double emailOccurrenceConstraint;
  private String callHomePriority;
  private String callHomeOccurrencePolicy;
  private Double callHomeOccurrenceConstraint;
  /**
   * Not copied by the NotificationConfigurationDto constructor, so on that path it stays null
   * until setAckRequiredPriority is called.
   */
  private String ackRequiredPriority;

  public NotificationGlobalConfigurationDto() {
  }

  /**
   * Copies the participant's settings, mapping getEnableEmail and getEnableCallHome onto the
   * emailEnabled and callHomeEnabled flags. A null participant throws NullPointerException on the
   * first getter call, and any null value on the source stays null here.
   */
  public NotificationGlobalConfigurationDto(
      NotificationConfigurationDto globalConfigurationParticipant) {

    this.setProfileName(globalConfigurationParticipant
        .getProfileName());
    this.setProfileEnabled(globalConfigurationParticipant.getProfileEnabled());
    this.setEmailEnabled(globalConfigurationParticipant.getEnableEmail());
    this.setCallHomeEnabled(globalConfigurationParticipant.getEnableCallHome());
    // Assigned straight to the field rather than through the setter, as are the call-home fields
    // below; the result is the same because the setters only store the value.
    this.emailSendPriority = globalConfigurationParticipant.getEmailSendPriority();
    this.setEmailOccurrencePolicy(globalConfigurationParticipant.getEmailOccurrencePolicy());
    this.setEmailOccurrenceConstraint(
        globalConfigurationParticipant.getEmailOccurrenceConstraint());
    this.callHomePriority = globalConfigurationParticipant.getCallHomePriority();
    this.callHomeOccurrencePolicy = globalConfigurationParticipant.getCallHomeOccurrencePolicy();
    this.callHomeOccurrenceConstraint = globalConfigurationParticipant
        .getCallHomeOccurrenceConstraint();
  }

  public String getProfileName() {
    return profileName;
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public Boolean getEmailEnabled() {
    return emailEnabled;
  }

  public void setEmailEnabled(Boolean emailEnabled) {
    this.emailEnabled = emailEnabled;
  }

  public Boolean getCallHomeEnabled() {
    return callHomeEnabled;
  }

  public void setCallHomeEnabled(Boolean callHomeEnabled) {
    this.callHomeEnabled = callHomeEnabled;
  }

  public String getEmailSendPriority() {
    return emailSendPriority;
  }

  public void setEmailSendPriority(String emailSendPriority) {
    this.emailSendPriority = emailSendPriority;
  }

  public String getAckRequiredPriority() {
    return ackRequiredPriority;
  }

  public void setAckRequiredPriority(String ackRequiredPriority) {
    this.ackRequiredPriority = ackRequiredPriority;
  }
  /**
   * Returns null when no enabled flag was given and otherwise the stored flag, so callers must
   * check for null before unboxing to a boolean or they get a NullPointerException.
   */
  public Boolean isThisProfileEnabled() {
    if(null == profileEnabled){
      return null;
    }
    return profileEnabled;
  }

  public Boolean getProfileEnabled() {
    return profileEnabled;
  }

  public void setProfileEnabled(Boolean profileEnabled) {
    this.profileEnabled = profileEnabled;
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
}
