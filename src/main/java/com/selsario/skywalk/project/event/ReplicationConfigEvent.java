/*
 * Wraps a ReplicationConfig as the source of a typed service event; toString casts the source back
 * and labels the event with the config's project name and event type.
 */
package com.selsario.skywalk.project.event;

import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.replication.dto.ReplicationConfig;

public class ReplicationConfigEvent extends ServiceEvent {

	public ReplicationConfigEvent(ReplicationConfig rc, ServiceEventType type) {
		super(rc, type);
	}

    @Override
	public String toString() {
		return "ReplicationConfigEvent[name:" + ((ReplicationConfig)getSource()).getProjectName() + " type:" + eventType.name() + "]";
	}
}
