/*
 * Maps each target-group event type to three things: a numeric mnemonic, an EventTypeData and an
 * EventListenerData. The EventTypeData ties the type to the TARGET_GROUP originator, one of the
 * TargetGroupEventCategoryIF categories, a result, a priority, a state and a message. Every
 * constant is a successful, low-priority, completed event whose listener data carries only the
 * LOG_IN_DB flag. The getters just hand back what each constant was built with.
 */
package com.selsario.skywalk.notificationSystem.events.san.target_group;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Defines the Target Group event types.
 */
public enum TargetGroupEventTypeIF implements IEventTypeIF {
    /**
     * Mnemonics run from 50000 upward, one per constant, apart from the 5000-range category codes.
     * The message keeps the <target_group_name> placeholder as literal text, and nothing in this
     * enum fills it in.
     */
    TARGET_GROUP_CREATE_COMPLETED(
        50000, 
        new EventTypeData(
            EventOriginatorIF.TARGET_GROUP,
            TargetGroupEventCategoryIF.TARGET_GROUP_CREATE,
            EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
            EventStateIF.COMPLETED, "Target group <target_group_name> created successfully."),
        new EventListenerData(EventListenerData.LOG_IN_DB)),
    
    /**
     * Names both the target and the group, matching the Target Name and Target Group Name pair
     * that TargetGroupEventData reports.
     */
    TARGET_GROUP_MEMBER_ADDED(
        50001,
        new EventTypeData(
            EventOriginatorIF.TARGET_GROUP,
            TargetGroupEventCategoryIF.TARGET_GROUP_MEMBER_ADDED,
            EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
            EventStateIF.COMPLETED, "Added the target <target_name> to the target group <target_group_name> successfully."),
        new EventListenerData(EventListenerData.LOG_IN_DB)),

    TARGET_GROUP_MEMBER_REMOVED(
        50002,
        new EventTypeData(
            EventOriginatorIF.TARGET_GROUP,
            TargetGroupEventCategoryIF.TARGET_GROUP_MEMBER_REMOVED,
            EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
            EventStateIF.COMPLETED, "Removed target <target_name> from target group <target_group_name> successfully."),
        new EventListenerData(EventListenerData.LOG_IN_DB)),
    
    TARGET_GROUP_DELETE_COMPLETED(
        50003,
        new EventTypeData(
            EventOriginatorIF.TARGET_GROUP,
            TargetGroupEventCategoryIF.TARGET_GROUP_DELETE,
            EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
            EventStateIF.COMPLETED, "Target group <target_group_name> deleted successfully."),
        new EventListenerData(EventListenerData.LOG_IN_DB));
    
    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;
    
    private TargetGroupEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
        EventListenerData eventListenerData) {
        // The Integer argument is unboxed into the int field; each constant passes a literal, so
        // no null reaches it.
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
