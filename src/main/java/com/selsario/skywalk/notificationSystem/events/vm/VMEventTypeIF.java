/*
 * Defines the concrete VM event types, each binding a unique mnemonic to its type data and
 * listener settings. The type data gives originator, category, result, priority, state and a
 * message template, while the listener data selects where the event goes. Getters return these
 * values exactly as the constructor stored them.
 */
package com.selsario.skywalk.notificationSystem.events.vm;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum VMEventTypeIF  implements IEventTypeIF {

    /**
     * The mnemonics 64002 and 64003 are separate numbers from the category codes 6402 and 6403
     * they reference. The angle-bracket tokens in the template are left unresolved here.
     */
    VM_WARE_NFS_DATASTORE_CREATED_SUCCESSFULLY(64002, new EventTypeData(EventOriginatorIF.VM_WARE, VMEventCategoryIF.VM_WARE_NFS_DATASTORE_CREATE, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "VM NFS datastore '<datastore_name>' is created on <vmware_esx> host '<esx_host_name>'."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
    VM_WARE_NFS_DATASTORE_DELETED_SUCCESSFULLY(64003, new EventTypeData(EventOriginatorIF.VM_WARE, VMEventCategoryIF.VM_WARE_NFS_DATASTORE_DELETE, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED, "VM NFS datastore '<datastore_name>' is deleted from <vmware_esx> host '<esx_host_name>'."),
            new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT));


    private int eventMnemonic;
    private EventTypeData eventTypeData;
    private EventListenerData eventListenerData;

    /**
     * The boxed mnemonic is unboxed into an int field; every constant passes a literal, so it is
     * never null.
     */
    private VMEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
        this.eventMnemonic = eventMnemonic;
        this.eventTypeData = eventTypeData;
        this.eventListenerData = eventListenerData;
    }

    /**
     * Returns Unique Mnemonic of Event Type
     *
     * @return Mnemonic of Event Type
     */
    public int getEventTypeMnemonic() {
        return eventMnemonic;
    }

    /**
     * Returns All data of Event Type defined at constructor
     *
     * @return All data of Event Type
     */
    public EventTypeData getEventTypeData() {
        return eventTypeData;
    }

    /**
     * Returns Event Listener Data defined at constructor
     *
     * @return Event Listener Data
     */
    public EventListenerData getEventTypeListenerData() {
        return eventListenerData;
    }
}
