// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Last-resort logging for failures that happen while the server's own logging is not available.
 */
public final class FailSafeLog {
    private static final Logger LOG = Logger.getLogger("com.ws.wbem.jserver");

    private FailSafeLog() {
    }

    public static void failSafe(Throwable t) {
        failSafe(String.valueOf(t), t);
    }

    public static void failSafe(String message, Throwable t) {
        LOG.log(Level.SEVERE, message, t);
    }
}
