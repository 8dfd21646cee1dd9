/*
 * One titled table of the JSON body: key holds the table title and value its rows, built from the
 * same pairs as the matching HTML table.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import java.util.List;

public class JsonTableEntry {
    private String key;
    private List<RawJsonData> value;

    JsonTableEntry(String key, List<RawJsonData> value) {
        this.key = key;
        this.value = value;
    }

    void setKey(String key) {
        this.key = key;
    }

    void setValue(List<RawJsonData> value) {
        this.value = value;
    }

    String getKey() {
        return key;
    }

    List<RawJsonData> getValue() {
        return value;
    }
}
