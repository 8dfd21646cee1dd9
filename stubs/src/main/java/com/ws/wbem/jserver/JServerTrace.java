// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's trace log, which here is the java.util.logging logger "com.ws.wbem.jserver".
 */
final class JServerTrace {
    private JServerTrace() {
    }

    static void initTrace() {
        Logger.getLogger("com.ws.wbem.jserver").log(Level.FINE, "J WBEM Server trace started");
    }

    static void close() {
        Logger.getLogger("com.ws.wbem.jserver").log(Level.FINE, "J WBEM Server trace closed");
    }
}
