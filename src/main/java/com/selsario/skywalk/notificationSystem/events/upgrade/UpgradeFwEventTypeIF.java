/*
 * Lists the firmware-upgrade events, each binding a mnemonic from 84000 to 84005 to an
 * EventTypeData descriptor and an EventListenerData flag set that the getters return through
 * IEventTypeIF. Every descriptor names EventOriginatorIF.UPGRADE and the COMPLETED state, and its
 * message template keeps the <fw-upgrade-target> placeholder unfilled. The outcome decides the
 * rest: success events are INFORMATION with MEDIUM priority, while the failures and the unknown
 * event are ERROR with CRITICAL priority.
 */
package com.selsario.skywalk.notificationSystem.events.upgrade;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * List of all the events supported by the UpgradeFW module.
 *
 * <DL>
 * <DT>Unknown UpgradeFW events</DT>
 * <DD>UPGRADE_FIRMWARE_UNKNOWN_EVENT</DD>
 * <DT>Upgrade fw success events</DT>
 * <DD>UPGRADE_FIRMWARE_DISK_SUCCESS</DD>
 * <DD>UPGRADE_FIRMWARE_POOL_SUCCESS</DD>
 * <DT>Upgrade fw failure events</DT>
 * <DD>UPGRADE_FIRMWARE_DISK_FAILURE</DD>
 * <DD>UPGRADE_FIRMWARE_POOL_FAILURE</DD>
 * <DD>UPGRADE_FIRMWARE_PROCESS_FAILURE</DD>
 * </DL>
 *
 */
public enum UpgradeFwEventTypeIF implements IEventTypeIF
{
    /**
     * The unknown event takes the 84000 base mnemonic, matching category code 8400, and its
     * template names a disk as the target.
     */
    UPGRADE_FIRMWARE_UNKNOWN_EVENT(84000, new EventTypeData(EventOriginatorIF.UPGRADE, UpgradeFwEventCategoryIF.UPGRADE_FIRMWARE_UNKNOWN_EVENT,
            EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL,
            EventStateIF.COMPLETED, "Unknown upgrade firmware event for the disk <fw-upgrade-target>"),
            new EventListenerData(EventListenerData.ALL)),
    /**
     * Success events use LOG_IN_DB | LOG_AUDIT, a bitwise OR of two listener flags, whereas every
     * failure and the unknown event use ALL.
     */
    UPGRADE_FIRMWARE_DISK_SUCCESS(84001, new EventTypeData(EventOriginatorIF.UPGRADE, UpgradeFwEventCategoryIF.UPGRADE_FIRMWARE_DISK,
            EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM,
            EventStateIF.COMPLETED, "Firmware upgrade success for the disk <fw-upgrade-target>."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
    UPGRADE_FIRMWARE_DISK_FAILURE(84002, new EventTypeData(EventOriginatorIF.UPGRADE, UpgradeFwEventCategoryIF.UPGRADE_FIRMWARE_DISK,
            EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL,
            EventStateIF.COMPLETED, "Firmware upgrade failed for the disk <fw-upgrade-target>."),
            new EventListenerData(EventListenerData.ALL)),
    UPGRADE_FIRMWARE_POOL_SUCCESS(84003, new EventTypeData(EventOriginatorIF.UPGRADE, UpgradeFwEventCategoryIF.UPGRADE_FIRMWARE_POOL,
            EventResultTypeIF.INFORMATION, EventPriorityIF.MEDIUM,
            EventStateIF.COMPLETED, "Firmware upgrade success for the pool <fw-upgrade-target>."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
    UPGRADE_FIRMWARE_POOL_FAILURE(84004, new EventTypeData(EventOriginatorIF.UPGRADE, UpgradeFwEventCategoryIF.UPGRADE_FIRMWARE_POOL,
            EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL,
            EventStateIF.COMPLETED, "Firmware upgrade failed for the pool <fw-upgrade-target>."),
            new EventListenerData(EventListenerData.ALL)),
    /**
     * This is the only event in the PROCESS category, and its template names an array rather than
     * a disk or pool as the target.
     */
    UPGRADE_FIRMWARE_PROCESS_FAILURE(84005, new EventTypeData(EventOriginatorIF.UPGRADE, UpgradeFwEventCategoryIF.UPGRADE_FIRMWARE_PROCESS,
            EventResultTypeIF.ERROR, EventPriorityIF.CRITICAL,
            EventStateIF.COMPLETED, "Firmware upgrade process failed on the array <fw-upgrade-target>."),
            new EventListenerData(EventListenerData.ALL));

    /**
     * Held as a primitive int, unboxed from the Integer argument; each constant passes a literal,
     * so the unboxing never meets a null.
     */
    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;

    UpgradeFwEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData)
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
