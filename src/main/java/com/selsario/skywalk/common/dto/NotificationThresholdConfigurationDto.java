/*
 * Identifies one threshold setting by event code, target, threshold property and scope. It can be
 * built empty, or copied from a NotificationConfigurationDto, where the property comes from
 * getThreshold. It can also be built from explicit values, with a numeric threshold stored as its
 * decimal text.
 */
package com.selsario.skywalk.common.dto;

public class NotificationThresholdConfigurationDto extends BaseDomain {

  private static final long serialVersionUID = 1L;

  private String eventCode;
  /**
   * The "*" default survives only the no-argument constructor; both other constructors overwrite
   * it with whatever value they are given, including null.
   */
  private String eventTarget = "*";
  private String thresholdProperty;
  private String eventScope;

  public NotificationThresholdConfigurationDto() {

  }

  public NotificationThresholdConfigurationDto(
      NotificationConfigurationDto notificationConfigurationDto) {
    this.eventCode = notificationConfigurationDto.getEventCode();
    this.eventTarget = notificationConfigurationDto.getEventTarget();
    this.thresholdProperty = notificationConfigurationDto.getThreshold();
    this.eventScope = notificationConfigurationDto.getEventScope();
  }

  public NotificationThresholdConfigurationDto(String eventCode, String eventTarget,
      Integer thresholdValue, String eventScope) {
    this.eventCode = eventCode;
    this.eventTarget = eventTarget;
    // A threshold of 80, for example, is stored as "80"; a null thresholdValue throws
    // NullPointerException here.
    this.thresholdProperty = thresholdValue.toString();
    this.eventScope = eventScope;
  }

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

  public String getEventScope() {
    return eventScope;
  }

  public void setEventScope(String eventScope) {
    this.eventScope = eventScope;
  }


}
