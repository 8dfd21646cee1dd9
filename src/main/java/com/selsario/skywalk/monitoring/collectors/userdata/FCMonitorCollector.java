/*
 * Reuses the iSCSI collection loop unchanged, reporting under its own identifier and building its
 * LU-to-volume map from the "FC" variant of the lookup.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import java.util.HashMap;

/**
 * Collects fibre channel related iostat data (pool level).
 */
public class FCMonitorCollector extends ISCSIMonitorCollector {
    public static final String ID = "zebi-fc-monitor";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected HashMap<String, String> getLUIdToVolumeNameMapping() {
        return getLUIdToVolumeNameMapping("FC");
    }
}
