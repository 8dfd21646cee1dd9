/*
 * Describes how often notifications are sent for one event code, separately for email and
 * call-home, each as a policy name with an optional numeric constraint. Target and threshold
 * property default to "*", and both policies default to the name of
 * NotificationOccurrencePolicy.ALWAYS. A freshly built instance therefore applies that policy to
 * every target and property until the setters narrow it.
 */
package com.selsario.skywalk.common.dto;

import com.selsario.skywalk.notificationSystem.common.NotificationOccurrencePolicy;

public class NotificationOccurrenceDto extends BaseDomain {

  private String eventCode;
  private String eventTarget = "*";
  private String thresholdProperty = "*";
  private String emailOccurrencePolicy = NotificationOccurrencePolicy.ALWAYS.getName();
  /**
   * Left null by default and only given a value once setEmailOccurrenceConstraint is called; the
   * call-home constraint below behaves the same way.
   */
  private Double emailOccurrenceConstraint;
  private String callHomeOccurrencePolicy = NotificationOccurrencePolicy.ALWAYS.getName();
  private Double callHomeOccurrenceConstraint;

  public String getEventCode() {
    return eventCode;
  }

  public void setEventCode(String eventCode) {
    this.eventCode = eventCode;
  }

  public String getEventTarget() {
    return eventTarget;
  }

  public void setEventTarget(String eventTarget) {
    this.eventTarget = eventTarget;
  }

  public String getThresholdProperty() {
    return thresholdProperty;
  }

  public void setThresholdProperty(String thresholdProperty) {
    this.thresholdProperty = thresholdProperty;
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

}
