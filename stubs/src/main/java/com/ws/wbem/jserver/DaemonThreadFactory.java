// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads the providers run on, in their own thread group.
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final ThreadGroup mGroup = new ThreadGroup("JServerProviders");
    private final AtomicInteger mCount = new AtomicInteger();

    public Thread newThread(Runnable r) {
        Thread t = new Thread(mGroup, r, "JServerProvider-" + mCount.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
