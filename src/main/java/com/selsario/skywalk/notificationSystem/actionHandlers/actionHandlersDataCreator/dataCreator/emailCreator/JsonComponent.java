/*
 * Ordered list of table entries, which EmailDataCreator fills as Event Data, Event Details, then
 * footer before turning it into JSON and plain text.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import java.util.ArrayList;
import java.util.List;

public class JsonComponent {
    private List<JsonTableEntry> content;

    JsonComponent() {
        this.content = new ArrayList<>();
    }

    /**
     * Replaces the list itself, so later addEntry calls add to the list passed in.
     */
    public void setContent(List<JsonTableEntry> content) {
        this.content = content;
    }

    public List<JsonTableEntry> getContent() {
        return content;
    }

    public void addEntry(JsonTableEntry entry) {
        this.content.add(entry);
    }
}
