/*
 * Lists dataset kinds, each carrying a string equal to its constant name.
 */
package com.selsario.skywalk.monitoring.dto.query.enums;

public enum DatasetType {

    SHARE("SHARE"),
    LUN("LUN"),
    VM("VM");
    public final String datasetType;

    private DatasetType(String datasetType) {
        this.datasetType = datasetType;
    }

}
