// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;

/**
 * Process-wide run settings: whether the server is embedded in a host (which then brings its own
 * protocol data), and the schema name its classes carry.
 */
public final class JServerSettings {
    private static volatile JWBEMServerProtocolData sEmbeddedData;

    private JServerSettings() {
    }

    /**
     * Set before the server is created to run it embedded, taking its requests from the host.
     */
    public static void setEmbeddedData(JWBEMServerProtocolData data) {
        sEmbeddedData = data;
    }

    public static JWBEMServerProtocolData getEmbeddedData() {
        return sEmbeddedData;
    }

    public static boolean isEmbedded() {
        return null != sEmbeddedData;
    }

    /**
     * "CIM_Identity" becomes "&lt;schema&gt;_Identity"; other names are returned as they are.
     */
    public static String replaceSchemaClassName(String className) {
        if (null != className && className.regionMatches(true, 0, "CIM_", 0, 4)) {
            return JServerProperties.getSchemaName() + className.substring(3);
        }
        return className;
    }
}
