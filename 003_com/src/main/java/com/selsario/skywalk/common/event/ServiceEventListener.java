package com.selsario.skywalk.common.event;

import java.util.EventListener;

/**
 * Marker interface that adds no methods to java.util.EventListener.
 */
public interface ServiceEventListener extends EventListener {

}
