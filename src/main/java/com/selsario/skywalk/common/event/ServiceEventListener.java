package com.selsario.skywalk.common.event;

import java.util.EventListener;

/**
 * Listener for the service events a service fires. BaseService.fireEvent calls, by reflection,
 * the onEvent the listener class declares for the event's exact class, so a listener may be
 * typed (ServiceEventListener<PoolEvent>) or raw with its own onEvent(SomeEvent).
 */
public interface ServiceEventListener<E extends ServiceEvent> extends EventListener {

	default void onEvent(E event) {
	}
}
