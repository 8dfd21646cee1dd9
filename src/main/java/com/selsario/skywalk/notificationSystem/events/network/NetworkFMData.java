/*
 * Holds network properties as a header-to-key/value nested map, the same shape NetworkEventData
 * accepts, storing and returning the caller's map reference.
 */
package com.selsario.skywalk.notificationSystem.events.network;

import java.util.Map;

public class NetworkFMData {
    private Map<String, Map<String, String>> networkProperties;

    public NetworkFMData(Map<String, Map<String, String>> networkPropertiesPrm) {
        networkProperties = networkPropertiesPrm;
    }

    public Map<String, Map<String, String>> getNetworkProperties() {
        return networkProperties;
    }
}
