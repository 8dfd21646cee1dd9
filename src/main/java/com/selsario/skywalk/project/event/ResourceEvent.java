/*
 * Wraps a Resource as the source of a typed service event; toString casts the source back to
 * Resource to print its resource name and event type.
 */
package com.selsario.skywalk.project.event;

import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.ha.dto.Resource;

public class ResourceEvent extends ServiceEvent {

	public ResourceEvent(Resource res, ServiceEventType type) {
		super(res, type);
	}

    @Override
	public String toString() {
		return "ResourceEvent[name:" + ((Resource)getSource()).getResourceName() + " type:" + eventType.name() + "]";
	}
}
