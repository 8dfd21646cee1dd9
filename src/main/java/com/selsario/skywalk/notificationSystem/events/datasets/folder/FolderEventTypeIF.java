/*
 * Lists the folder deletion event types, each binding a numeric mnemonic to an EventTypeData and
 * an EventListenerData that are built once, when the enum loads. Every constant names originator
 * FOLDER and category FOLDER_DELETE. They differ in result type, priority, state, message text and
 * listener setting. Callers read the three values through the IEventTypeIF getters, which hand
 * back the stored objects themselves, so every caller shares the same instances.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.folder;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum FolderEventTypeIF implements IEventTypeIF {

    /**
     * The started and in-progress types pass 0 to EventListenerData, deleted and failed pass
     * LOG_IN_DB, and marked-for-deletion passes LOG_AUDIT.
     */
    FOLDER_DELETE_STARTED(26000,
            new EventTypeData(EventOriginatorIF.FOLDER,
                    FolderEventCategoryIF.FOLDER_DELETE,
                    EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.STARTED,
                    "Deletion of folder '<folder_name>' has started."),
            new EventListenerData(0)),

	/**
	 * Its message text carries both <folder_name> and <progress_message>, while the other four
	 * messages carry only <folder_name>.
	 */
	FOLDER_DELETE_IN_PROGRESS(26001,
            new EventTypeData(EventOriginatorIF.FOLDER,
                    FolderEventCategoryIF.FOLDER_DELETE,
                    EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.IN_PROGRESS,
                    "Folder '<folder_name>' deletion is in progress. <progress_message>."),
            new EventListenerData(0)),

    FOLDER_DELETED(26002,
            new EventTypeData(EventOriginatorIF.FOLDER,
                    FolderEventCategoryIF.FOLDER_DELETE,
                    EventResultTypeIF.SUCCESS, EventPriorityIF.LOW, EventStateIF.COMPLETED,
                   "Folder '<folder_name>' deleted successfully."),
            new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * This is the only type with HIGH priority and an ERROR result; the four others are LOW.
     */
    FOLDER_DELETION_FAILED(26003,
            new EventTypeData(EventOriginatorIF.FOLDER,
                    FolderEventCategoryIF.FOLDER_DELETE,
                    EventResultTypeIF.ERROR, EventPriorityIF.HIGH, EventStateIF.FAILED,
                   "Failed to delete folder '<folder_name>'."),
            new EventListenerData( EventListenerData.LOG_IN_DB)),

	 /**
	  * Uses state COMPLETED, the same as FOLDER_DELETED, so the two are told apart by mnemonic,
	  * result type, message and listener setting.
	  */
	 FOLDER_MARKED_FOR_DELETION(26004,
	            new EventTypeData(EventOriginatorIF.FOLDER,
	                    FolderEventCategoryIF.FOLDER_DELETE,
	                    EventResultTypeIF.INFORMATION, EventPriorityIF.LOW, EventStateIF.COMPLETED,
	                   "The folder '<folder_name>' is marked for deletion."),
	                   new EventListenerData(
								EventListenerData.LOG_AUDIT));
	 
    private int eventMnemonic;

    private EventTypeData eventTypeData;

    private EventListenerData eventListenerData;

    /**
     * The mnemonic arrives as an Integer and is unboxed into the int field; each constant passes a
     * literal such as 26000.
     */
    FolderEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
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
