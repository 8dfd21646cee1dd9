/*
 * Enumerates the IntelliFlash event categories, seventeen constants with consecutive codes 3400 to
 * 3416 and display labels, returned through the category interface getters.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum IntelliFlashEventCategoryIF implements IEventCategoryIF {
  /**
   * Labels do not always echo the constant name, e.g. DNS is labelled DNS Server and TOS is
   * labelled Terms of Service.
   */
  TEST_EVENT("Test Event", 3400),
  MAINTENANCE_MODE("Maintenance Mode", 3401),
  AUTO_SUPPORT("Auto Support", 3402),
  CUSTOMER("Customer", 3403),
  EMAIL("Email", 3404),
  USER_ACCOUNT("User Account", 3405),
  NTP_SERVER("NTP Server", 3406),
  AD_SERVER("AD Server", 3407),
  DNS("DNS Server", 3408),
  USER_SESSION("User Session", 3409),
  ARRAY_MANAGEMENT_INFO("Array Management Info", 3410),
  INTELLISHELL_SESSION("Intellishell Session", 3411),
  TOS("Terms of Service", 3412),
  SYSTEM_OPERATION("System Operations", 3413),
  POST_LOGIN_MESSAGE("Post Login Message", 3414),
  SMTP_CONFIGURATION("SMTP Configuration", 3415),
  CALLHOME_CONFIGURATION("CallHome Configuration", 3416);
  
  private String eventTypeName;
  private Integer eventCode;
  
  private IntelliFlashEventCategoryIF(String eventTypeName, Integer eventCode) {
    this.eventTypeName = eventTypeName;
    this.eventCode = eventCode;
  }

  /**
   * Unboxes the stored Integer code, e.g. 3416 for CALLHOME_CONFIGURATION.
   */
  public int getEventCode() {
    return eventCode;
  }

  public String getEventCategoryName() {
    return eventTypeName;
  }
  
}
