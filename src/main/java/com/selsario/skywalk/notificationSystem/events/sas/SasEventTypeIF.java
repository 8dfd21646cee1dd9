/*
 * Lists the SAS events as enum constants, each binding an integer mnemonic to an EventTypeData
 * descriptor and an EventListenerData flag set, which the three getters return through
 * IEventTypeIF. Every descriptor names EventOriginatorIF.SAS, one SasEventCategoryIF category, a
 * result type, a priority, the COMPLETED state and a message template. The template's
 * angle-bracket placeholders, such as <chassis-id> and <description>, are stored unfilled. The
 * constants are built once when the enum class loads, so each event type's descriptor objects are
 * shared by every use of that constant.
 */
package com.selsario.skywalk.notificationSystem.events.sas;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * List of all the events supported by the SAS module.
 * <DL>
 * <DT>Unknown SAS events</DT>
 * <DD>SAS_UNKNOWN_EVENT</DD>
 * <DT>SAS Failure events</DT>
 * <DD>SAS_EXPANDER_FAIL</DD>
 * <DT>SAS Offline events</DT>
 * <DD>SAS_EXPANDER_OFFLINE</DD>
 * <DD>SAS_CONNECTOR_OFFLINE</DD>
 * <DD>SAS_PHYLAYER_OFFLINE</DD>
 * <DT>SAS Online events</DT>
 * <DD>SAS_EXPANDER_ONLINE</DD>
 * <DD>SAS_CONNECTOR_ONLINE</DD>
 * <DD>SAS_PHYLAYER_ONLINE</DD>
 * <DT>SAS warning events</DT>
 * <DD>SAS_PHYLAYER_WARNING</DD>
 * </DL>
 *
 */
public enum SasEventTypeIF implements IEventTypeIF
{
    /**
     * Mnemonics run from 83000 to 83008 in declaration order, alongside the 8300-series category
     * codes; SAS_UNKNOWN_EVENT takes 83000 just as its category takes 8300.
     */
    SAS_UNKNOWN_EVENT(83000, new EventTypeData(EventOriginatorIF.SAS,
            SasEventCategoryIF.SAS_UNKNOWN_EVENT, EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL,
            EventStateIF.COMPLETED, "Unknown SAS event at <phy-address>:<phy-identifier> " +
            "in connector <connector> of JBOD <chassis-id>. <description>."),
            new EventListenerData(EventListenerData.ALL)),
    SAS_EXPANDER_FAIL(83001, new EventTypeData(EventOriginatorIF.SAS, SasEventCategoryIF.SAS_FAILURE,
            EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED,
            "SAS JBOD expander <chassis-id> failed. <description>."),
            new EventListenerData(EventListenerData.ALL)),
    SAS_EXPANDER_OFFLINE(83002, new EventTypeData(EventOriginatorIF.SAS, SasEventCategoryIF.SAS_OFFLINE,
            EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL, EventStateIF.COMPLETED,
            "SAS JBOD expander <chassis-id> offline. <description>."),
            new EventListenerData(EventListenerData.ALL)),
    /**
     * Online events are INFORMATION, and the warning event is WARNING, both with MEDIUM priority.
     * They use LOG_IN_DB | LOG_AUDIT, a bitwise OR of two listener flags, instead of ALL. The
     * failure, offline and unknown events all use ALL.
     */
    SAS_EXPANDER_ONLINE(83003, new EventTypeData(EventOriginatorIF.SAS, SasEventCategoryIF.SAS_ONLINE,
            EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
            "SAS JBOD expander <chassis-id> online. <description>."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
    /**
     * Offline priority follows scope: expander offline is CRITICAL, connector offline is HIGH and
     * physical-link offline is MEDIUM. All three still take ALL as their listener flags.
     */
    SAS_CONNECTOR_OFFLINE(83004, new EventTypeData(EventOriginatorIF.SAS, SasEventCategoryIF.SAS_OFFLINE,
            EventResultTypeIF.ERROR, EventPriorityIF.HIGH, EventStateIF.COMPLETED,
            "SAS Connector <connector> of JBOD <chassis-id> is offline. <description>."),
            new EventListenerData(EventListenerData.ALL)),
    SAS_CONNECTOR_ONLINE(83005, new EventTypeData(EventOriginatorIF.SAS, SasEventCategoryIF.SAS_ONLINE,
            EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
            "SAS Connector <connector> of JBOD <chassis-id> is online. <description>."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
    /**
     * SAS_PHYLAYER_WARNING is the only constant in the SAS_WARNING category and the only one whose
     * result type is WARNING.
     */
    SAS_PHYLAYER_WARNING(83006, new EventTypeData(EventOriginatorIF.SAS, SasEventCategoryIF.SAS_WARNING,
            EventResultTypeIF.WARNING, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
            "SAS Physical link <phy-address>:<phy-identifier> in connector <connector> " +
            "of JBOD <chassis-id> has a warning condition. <description>."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
    SAS_PHYLAYER_OFFLINE(83007, new EventTypeData(EventOriginatorIF.SAS, SasEventCategoryIF.SAS_OFFLINE,
            EventResultTypeIF.ERROR, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
            "SAS Physical link <phy-address>:<phy-identifier> in connector <connector> " +
            "of JBOD <chassis-id> is offline. <description>."),
            new EventListenerData(EventListenerData.ALL)),
    SAS_PHYLAYER_ONLINE(83008, new EventTypeData(EventOriginatorIF.SAS, SasEventCategoryIF.SAS_ONLINE,
            EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM, EventStateIF.COMPLETED,
            "SAS Physical link <phy-address>:<phy-identifier> in connector <connector> " +
            "of JBOD <chassis-id> is online. <description>."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT));

    /**
     * Held as a primitive int, so the Integer constructor argument is unboxed on assignment; every
     * constant passes a literal, so no null reaches it.
     */
    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;

    /**
     * Only the constants above can call this constructor; each field is assigned once here and has
     * no setter, so a constant's data stays fixed after class loading.
     */
    SasEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData)
    {
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
    }

    @Override
    public int getEventTypeMnemonic()
    {
        return eventMnemonic;
    }

    @Override
    public EventTypeData getEventTypeData()
    {
        return eventTypeData;
    }

    @Override
    public EventListenerData getEventTypeListenerData()
    {
        return eventListenerData;
    }
}
