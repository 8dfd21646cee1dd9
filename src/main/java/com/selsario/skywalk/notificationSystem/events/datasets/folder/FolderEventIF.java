/*
 * Casts the superclass's event-specific data to FolderEventDataIF; stored data of any other type
 * fails with ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.folder;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class FolderEventIF extends NotificationEventIF {

    @Override
    public FolderEventDataIF getEventSpecificDataIF() {
        return (FolderEventDataIF) super.getEventSpecificDataIF();
    }
}
