/*
 * Wraps a Pool as the source of a typed service event; toString casts the source back to Pool to
 * print its pool name and event type.
 */
package com.selsario.skywalk.project.event;

import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.project.dto.Pool;

public class PoolEvent extends ServiceEvent {

	public PoolEvent(Pool pool, ServiceEventType type) {
		super(pool, type);
	}

    @Override
	public String toString() {
		return "PoolEvent[name:" + ((Pool)getSource()).getPoolName() + " type:" + eventType.name() + "]";
	}
}
