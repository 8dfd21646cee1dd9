/*
 * Base for services that keep a registry of listeners per event class and dispatch events to them,
 * either on the calling thread or through an Executor that carries the caller's Spring Security
 * authentication. Listeners are stored in a lazily created table keyed by the exact event class.
 * Each entry is an ordered list that is locked both while it is edited and while events are
 * dispatched. The class also tags domain objects with a controller letter when a cluster node-id
 * file exists, caching that check in a static flag shared by all instances.
 */
package com.selsario.skywalk.common.service;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.event.ServiceEventListener;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class BaseService {

    @Logging
    protected Logger logger;

    @Value("${appliance.controller.no}")
    private String controllerNo;

    public static final String PROP_VALUE_SEPARATOR = "#";

    public static final String READ_PROP_VALUE_SEPARATOR = "\\\\|";

    public static final String PROP_VALUE_SUB_SEPARATOR = ",";

    /**
     * Cached result of haSupported, shared by every instance: -1 means not yet checked, 1 means
     * the file exists and 0 means it does not.
     */
    private static volatile int haSupportStatus = -1;

    public static String CONTROLLER_A = "0";

    /**
     * Volatile so that the double-checked creation in getEventTable publishes a fully built table
     * to other threads.
     */
    private volatile Hashtable<Class<? extends ServiceEvent>, List<ServiceEventListener>> _eventTable;

    protected Hashtable<Class<? extends ServiceEvent>, List<ServiceEventListener>> getEventTable() {

        // The first check skips locking once the table exists; the second, under the lock, stops
        // two threads from each creating a table and one of them losing its registrations.
        if (_eventTable == null) {
            synchronized (this) {
                if (_eventTable == null) {
                    _eventTable = new Hashtable<Class<? extends ServiceEvent>, List<ServiceEventListener>>();
                }
            }
        }
        return _eventTable;
    }

    protected void clearEventTable() {

        getEventTable().clear();
    }

    protected List<ServiceEventListener> getEventListeners(Class<? extends ServiceEvent> eventClass) {

        return getEventTable().get(eventClass);
    }

    protected List<ServiceEventListener> removeEventListeners(Class<? extends ServiceEvent> eventClass) {

        return getEventTable().remove(eventClass);
    }

    protected List<ServiceEventListener> createEventListeners(Class<? extends ServiceEvent> eventClass) {

        List<ServiceEventListener> listenerList;
        Hashtable<Class<? extends ServiceEvent>, List<ServiceEventListener>> eventTable = getEventTable();

        // Get-and-put runs under the table lock so that two threads registering the same event
        // class share one list instead of one overwriting the other.
        synchronized (eventTable) {
            listenerList = eventTable.get(eventClass);

            if (listenerList == null) {
                listenerList = new ArrayList<ServiceEventListener>();
                eventTable.put(eventClass, listenerList);
            }
        }

        return listenerList;
    }


    public void addListener(Class<? extends ServiceEvent> eventClass,
            ServiceEventListener listener) {

        addListener(eventClass, listener, -1);
    }

    public void addListener(Class<? extends ServiceEvent> eventClass,
            ServiceEventListener listener, int index) {

        if (null == listener || null == eventClass) {
            throw new NullPointerException();
        }

        List<ServiceEventListener> listenerList = createEventListeners(eventClass);
        synchronized (listenerList) {
            // A listener already present (by equals) is not added twice. An index from 0 to the
            // list size inserts at that position; anything else, including the -1 from the
            // two-argument overload, appends. With two listeners, index 0 puts the new one first
            // and index 5 puts it last.
            if (!listenerList.contains(listener)) {
                if (index >= 0 && index <= listenerList.size()) {
                    listenerList.add(index, listener);
                } else {
                    listenerList.add(listener);
                }

            }
        }
    }


    public void removeListener(Class<? extends ServiceEvent> eventClass,
            ServiceEventListener listener) {

        if (null == listener || null == eventClass) {
            throw new NullPointerException();
        }

        List<ServiceEventListener> listenerList = getEventListeners(eventClass);

        if (listenerList != null) {
            synchronized (listenerList) {
                listenerList.remove(listener);
            }
        }
    }

    public void removeListener(Class<? extends ServiceEvent> eventClass) {

        if (null == eventClass) {
            throw new NullPointerException();
        }

        // The list is unmapped first and then emptied under its own lock, so a fireEvent that
        // already fetched it either finishes first or sees it empty.
        List<ServiceEventListener> listenerList = removeEventListeners(eventClass);

        if (listenerList != null) {
            synchronized (listenerList) {
                listenerList.clear();
            }
        }
    }


    public void removeListener() {

        // Drops every mapping but leaves the contents of the old lists untouched.
        clearEventTable();
    }


    public void fireEvent(ServiceEvent event) {

        // Lookup uses the event's exact runtime class, so listeners registered for a superclass of
        // that event are not called.
        List<ServiceEventListener> listenerList = getEventListeners(event.getClass());

        if (listenerList != null) {

            // Dispatch holds the list lock, so adding or removing listeners for this event class
            // from another thread waits until every listener has run.
            synchronized (listenerList) {
                for (ServiceEventListener listener : listenerList) {
                    if (listener != null) {
                        try {
                            // getDeclaredMethod finds only an onEvent declared on the listener's
                            // own class whose parameter type is exactly the event's class. An
                            // inherited or broader-typed method is not found and ends in the
                            // NoSuchMethodException log. Every failure is logged and the loop goes
                            // on to the next listener.
                            Method m = listener.getClass().getDeclaredMethod("onEvent", event.getClass());
                            logger.debug("Calling event listener {} for event {}", listener, event);
                            m.invoke(listener, event);
                            logger.debug("Called event listener {} for event {}", listener, event);
                        } catch (NoSuchMethodException nse) {
                            logger.error("Failed to dispatch event " + event, nse);
                        } catch (IllegalAccessException iae) {
                            logger.error("Failed to dispatch event " + event, iae);
                        } catch (InvocationTargetException ite) {
                            logger.error("Failed to dispatch event " + event, ite);
                        } catch (Exception e) {
                            logger.error("Failed to dispatch event " + event, e);
                        }
                    }
                }
            }
        }
    }

    public void fireEvent(ServiceEvent event, Executor executor) {

        if (executor != null) {
            // The caller's authentication is captured here, on the calling thread, because the
            // executor's thread has its own security context.
            executor.execute(new AsyncEventWorker(event, SecurityContextHolder.getContext().getAuthentication()));
        } else {
            // With no executor the event is still delivered after the error is logged,
            // synchronously on this thread.
            logger.error("Unable to fire event {} asynchronously", event);
            fireEvent(event);
        }
    }

    private class AsyncEventWorker implements Runnable {

        private final ServiceEvent event;
        private final Authentication auth;

        public AsyncEventWorker(ServiceEvent event, Authentication auth) {

            this.event = event;
            this.auth = auth;
        }


        @Override
        public void run() {

            // Installs the captured authentication for the duration of dispatch and clears it in
            // finally so that a pooled thread does not keep it for its next task.
            SecurityContextHolder.getContext().setAuthentication(auth);
            try {
                BaseService.this.fireEvent(event);
            } finally {
                SecurityContextHolder.getContext().setAuthentication(null);
            }
        }
    }


    public void setControllerId(BaseDomain object) {
        // Leaves the object's controller id unchanged when the cluster node-id file is absent;
        // otherwise sets A or B according to isControllerA.
        if (haSupported()) {
            if (isControllerA()) {
                object.setControllerId("A");
            } else {
                object.setControllerId("B");
            }
        }
    }

    public boolean haSupported() {

        // Checks the file only while the flag is -1; later calls reuse the cached answer until
        // resetHASupportStatus sets it back to -1.
        if (haSupportStatus == -1) {
            haSupportStatus = new File("/etc/cluster/nodeid").exists() ? 1 : 0;
        }

        return (haSupportStatus == 1);
    }

    public void resetHASupportStatus() {

        haSupportStatus = -1;
    }

    public boolean isControllerA() {
        // A controller number that StringUtil.isEmpty reports as empty counts as controller A, as
        // does a value equal to CONTROLLER_A.
        return (StringUtil.isEmpty(controllerNo) || CONTROLLER_A.equals(controllerNo));
    }

    public String getControllerNo() {
        return controllerNo;
    }
}
