package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

/**
 * One row of an email table: a field name and its cleaned-up value.
 */
public class RawJsonData {
    private String key;
    private String value;

    RawJsonData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }
}
