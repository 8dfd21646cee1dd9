/*
 * Enumerates fault-management event categories, each pairing a display name with a numeric code
 * that getEventCategoryName and getEventCode return through the shared category interface.
 */
package com.selsario.skywalk.notificationSystem.events.fm;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum FMEventCategoryIF implements IEventCategoryIF {
  MEMORY_EVENT("Memory Event", 6200),
  JBOD_EVENT("JBod Event", 6201);
  
  private String eventTypeName;
  private Integer eventCode;
  
  private FMEventCategoryIF(String eventTypeName, Integer eventCode) {
    this.eventTypeName = eventTypeName;
    this.eventCode = eventCode;
  }

  /**
   * Unboxes the stored Integer code, e.g. 6201 for JBOD_EVENT.
   */
  @Override
  public int getEventCode() {
    return eventCode;
  }

  @Override
  public String getEventCategoryName() {
    return eventTypeName;
  }
}
