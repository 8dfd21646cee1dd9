package com.selsario.skywalk.notificationSystem.events.smb;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Interface listing all possible SMB events.
 * We list the eventMnemonic, the description and various types of actors (internal and external) which can be used,
 * along with the list of listeners which need to be notified.
 */

public enum SMBEventTypeIF implements IEventTypeIF
{

    /**
     * The mnemonic is the event's unique ID in the notification system, so a new entry needs a
     * value that no other event type uses. Both socket failures are CRITICAL and go to ALL
     * listeners.
     */
    SMB_SOCKET_FAILURE(
            44000,
            new EventTypeData(EventOriginatorIF.SMB ,
                           SMBEventCategoryIF.SMB_SOCKET_FAILURE,
                           EventResultTypeIF.ERROR,
                           EventPriorityIF.CRITICAL,
                           EventStateIF.FAILED,
                           "SMB socket has failed."),
            new EventListenerData(EventListenerData.ALL)
    ),

    NETBIOS_SOCKET_FAILURE(
            44001,
            new EventTypeData(EventOriginatorIF.SMB,
                    SMBEventCategoryIF.NETBIOS_SOCKET_FAILURE,
                    EventResultTypeIF.ERROR,
                    EventPriorityIF.CRITICAL,
                    EventStateIF.FAILED,
                    "NetBIOS socket has failed."),
                    new EventListenerData(EventListenerData.ALL)
    ),

    /**
     * Login failures are MEDIUM priority and are only logged in the database, not sent to every
     * listener.
     */
    AUTOHOME_LOGIN_FAILURE(
            44002,
            new EventTypeData(EventOriginatorIF.SMB,
                    SMBEventCategoryIF.AUTOHOME_LOGIN_FAILURE,
                    EventResultTypeIF.ERROR,
                    EventPriorityIF.MEDIUM,
                    EventStateIF.FAILED,
                    "Autohome login failed"),
            new EventListenerData(EventListenerData.LOG_IN_DB)
    ),

    /**
     * Catch-all entry with an INFORMATION result and a COMPLETED state, logged in the database
     * only.
     */
    UNKNOWN_SMB_EVENT(
            44003,
            new EventTypeData(EventOriginatorIF.SMB,
                    SMBEventCategoryIF.NETBIOS_SOCKET_FAILURE,
                    EventResultTypeIF.INFORMATION,
                    EventPriorityIF.MEDIUM,
                    EventStateIF.COMPLETED,
                    "Unknown SMB Event has occurred."),
            new EventListenerData(EventListenerData.LOG_IN_DB)
    );

    /**
     * This is the default constructor for the SMB event types. It is private and cannot be accessed directly by the
     * API layer.
     * @param eventMnemonic  The mnemonic for this event type.
     * @param eventTypeData  The information about this event type.
     * @param eventListenerData  A list of listeners who should be notified for this event.
     */
    private SMBEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
                           EventListenerData eventListenerData)
    {
        // The Integer mnemonic is unboxed into an int field. Every constant passes a literal, so
        // this never sees null.
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
    }

    /**
     * The mnemonic for this event type.
     */
    private int eventMnemonic;
    /**
     * The information about this event type.
     */
    private EventTypeData eventTypeData;
    /**
     * A list of the listeners to be notified if this event occurs.
     */
    private EventListenerData eventListenerData;


    /**
     * @return  The event's unique ID/mnemonic in the NotificationSystem.
     */
    @Override
    public int getEventTypeMnemonic() {
        return eventMnemonic;
    }

    /**
     * @return  The information about this event type.
     */
    @Override
    public EventTypeData getEventTypeData() {
        return eventTypeData;
    }

    /**
     * @return which listeners will receive this event.
     */
    @Override
    public EventListenerData getEventTypeListenerData() {
        return eventListenerData;
    }

}
