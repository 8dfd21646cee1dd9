/*
 * Enumerates high-availability event categories with display names and codes 2800 to 2803,
 * covering takeover, takeback, unknown events and resource operations.
 */
package com.selsario.skywalk.notificationSystem.events.ha;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum HAEventCategoryIF implements IEventCategoryIF {
  RESOURCE_GROUP_TAKE_OVER("Resource Group Take Over", 2800),
  RESOURCE_GROUP_TAKE_BACK("Resource Group Take Back", 2801),
  HA_UNKNOWN("Unknown HA event", 2802),
  RESOURCE_OPERATION("Resource Operation", 2803);
  
  private String eventTypeName;
  private Integer eventCode;
  
  private HAEventCategoryIF(String eventTypeName, Integer eventCode) {
    this.eventTypeName = eventTypeName;
    this.eventCode = eventCode;
  }

  /**
   * Unboxes the stored Integer code, e.g. 2803 for RESOURCE_OPERATION.
   */
  public int getEventCode() {
    return eventCode;
  }

  public String getEventCategoryName() {
    return eventTypeName;
  }
}
