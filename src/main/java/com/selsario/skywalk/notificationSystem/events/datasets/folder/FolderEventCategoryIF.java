/*
 * Defines the two folder event categories, each pairing a display name with a numeric code that
 * getEventCode returns. The folder event types shown all refer to FOLDER_DELETE as their category.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.folder;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum FolderEventCategoryIF implements IEventCategoryIF {

	FOLDER_DELETE ("Folder Delete", 2600),  
	
    FOLDER_CREATE ("Folder create", 2601);

    private String eventTypeName;

    private Integer eventCode;

    FolderEventCategoryIF(String eventTypeName, Integer eventCode) {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }

    @Override
    public int getEventCode() {
        return eventCode;
    }

    @Override
    public String getEventCategoryName() {
        return eventTypeName;
    }
}
