/*
 * Defines the fault-management event types, each bundling a mnemonic, an EventTypeData descriptor
 * and an EventListenerData setting, all fixed at enum construction and exposed read-only through
 * the IEventTypeIF getters. Each descriptor ties its type to the FAULT_MANAGEMENT originator, an
 * FMEventCategoryIF category, a result, a priority, a state and message text.
 */
package com.selsario.skywalk.notificationSystem.events.fm;

import com.selsario.skywalk.monitoring.collectors.fm.FMErrorCode;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum FMEventTypeIF implements IEventTypeIF {
  /**
   * Only MEMORY_FAILURE passes FMErrorCode.class to EventTypeData; the other constants use the
   * constructor without an error-code class.
   */
  MEMORY_FAILURE(62000, new EventTypeData(EventOriginatorIF.FAULT_MANAGEMENT,
      FMEventCategoryIF.MEMORY_EVENT, EventResultTypeIF.ERROR, EventPriorityIF.MEDIUM,
      EventStateIF.FAILED, "Memory Failure. ", FMErrorCode.class), 
      new EventListenerData(EventListenerData.LOG_IN_DB)),
  /**
   * Both sensor types sit under JBOD_EVENT; SENSOR_FAILURE_EVENT carries a <device> placeholder in
   * its text, while UNKNOWN_SENSOR_EVENT is INFORMATION/COMPLETED rather than ERROR/FAILED.
   */
  SENSOR_FAILURE_EVENT(62001,
      new EventTypeData(EventOriginatorIF.FAULT_MANAGEMENT, FMEventCategoryIF.JBOD_EVENT,
          EventResultTypeIF.ERROR, EventPriorityIF.MEDIUM, EventStateIF.FAILED,
          "<device>  Failure. "), new EventListenerData(EventListenerData.LOG_IN_DB)),
  UNKNOWN_SENSOR_EVENT(62002,
      new EventTypeData(EventOriginatorIF.FAULT_MANAGEMENT, FMEventCategoryIF.JBOD_EVENT,
          EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
          "Unknown sensor event."),
      new EventListenerData(EventListenerData.LOG_IN_DB));

  /**
   * Mnemonics here run from 62000 to 62002, separate from the 6200-range category codes.
   */
  private int eventMnemonic;
  private EventTypeData eventTypeData;
  private EventListenerData eventListenerData;


  private FMEventTypeIF(int eventMnemonic, EventTypeData eventTypeData,
      EventListenerData eventListenerData) {
    this.eventMnemonic = eventMnemonic;
    this.eventTypeData = eventTypeData;
    this.eventListenerData = eventListenerData;
  }

  @Override
  public int getEventTypeMnemonic() {
    return eventMnemonic;
  }

  @Override
  public EventTypeData getEventTypeData() {
    return eventTypeData;
  }

  @Override
  public EventListenerData getEventTypeListenerData() {
    return eventListenerData;
  }
}
