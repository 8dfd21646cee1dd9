/*
 * Defines the HA event types, each fixing a mnemonic from 28000 to 28004, an EventTypeData
 * descriptor with HA origin, category, result, priority, state and message template, and
 * EventListenerData flags. The getters return these constructor values unchanged, so each type's
 * settings are decided by its declaration here.
 */
package com.selsario.skywalk.notificationSystem.events.ha;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum HAEventTypeIF  implements IEventTypeIF {
  /**
   * Listener flags are combined with bitwise OR, so the takeback and takeover types set both
   * LOG_IN_DB and ACK_REQUIRED; these two are the only HIGH priority SUCCESS types here.
   */
  HA_RESOURCE_GROUP_TAKE_BACK_COMPLETED(28000, new EventTypeData(EventOriginatorIF.HA, HAEventCategoryIF.RESOURCE_GROUP_TAKE_BACK,
      EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH, EventStateIF.COMPLETED, "'<node_name>' HA resources from '<peer_node_name>' are switched to '<node_name>'."),
      new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED)),
  HA_RESOURCE_GROUP_TAKE_OVER_COMPLETED(28001, new EventTypeData(EventOriginatorIF.HA, HAEventCategoryIF.RESOURCE_GROUP_TAKE_OVER,
      EventResultTypeIF.SUCCESS, EventPriorityIF.HIGH, EventStateIF.COMPLETED, "'<peer_node_name>' HA resources from '<peer_node_name>' are switched to '<node_name>'."),
      new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED)),
  /**
   * HA_UNKNOWN sets only LOG_IN_DB.
   */
  HA_UNKNOWN(28002, new EventTypeData(EventOriginatorIF.HA, HAEventCategoryIF.HA_UNKNOWN,
      EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "Unknown HA Event."),
      new EventListenerData(EventListenerData.LOG_IN_DB)),
  /**
   * Resource add and delete share RESOURCE_OPERATION and combine LOG_IN_DB with LOG_AUDIT; their
   * templates hold <resource_type>, <resource_name> and <res_group_name> placeholders.
   */
  HA_RESOURCE_ADDED(28003, new EventTypeData(EventOriginatorIF.HA, HAEventCategoryIF.RESOURCE_OPERATION,
      EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "<resource_type>HA resource '<resource_name>' is added to resource group '<res_group_name>'."),
      new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),  
  HA_RESOURCE_DELETED(28004, new EventTypeData(EventOriginatorIF.HA, HAEventCategoryIF.RESOURCE_OPERATION,
      EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED, "<resource_type>HA resource '<resource_name>' is deleted from resource group '<res_group_name>'."),
      new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT));

  /**
   * Mnemonic returned by getEventTypeMnemonic, e.g. 28004 for HA_RESOURCE_DELETED.
   */
  private int eventMnemonic;
  private EventTypeData eventTypeData;
  private EventListenerData eventListenerData;


  /**
   * Takes the mnemonic as an Integer and unboxes it into the int field; the constants pass int
   * literals, which are boxed for the call.
   */
  private HAEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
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
