// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's services. The event services that pass indications on are the classes named,
 * comma-separated, in the property {@link #EVENT_SERVICES}; there are none by default.
 */
public class JServerServices {
    public static final String EVENT_SERVICES = "com.ws.jserver.eventservices";

    private final List<JServerEventService> mEventServices = new ArrayList<JServerEventService>();

    public void initialize(WBEMServer server, TProviderClient client, Logger logger) {
        for (String name : JServerProperties.get(EVENT_SERVICES, "").split("\\s*,\\s*")) {
            if (name.length() > 0) {
                try {
                    mEventServices.add((JServerEventService) Class.forName(name).newInstance());
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Could not load event service " + name, e);
                }
            }
        }
    }

    public List<JServerEventService> getEventServices() {
        return mEventServices;
    }

    public void close() {
        mEventServices.clear();
    }
}
