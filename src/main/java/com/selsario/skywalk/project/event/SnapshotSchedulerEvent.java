/*
 * Wraps a Project or a SubProject as the source of a typed snapshot scheduler event, and both
 * kinds print with the same prefix.
 */
package com.selsario.skywalk.project.event;

import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.event.ServiceEventType;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;

public class SnapshotSchedulerEvent extends ServiceEvent {

	public SnapshotSchedulerEvent(Object object, ServiceEventType type) {
		super(object, type);
	}

    @Override
	public String toString() {

        // The source must be a Project or a SubProject, because any other type reaches the
        // SubProject cast below and throws ClassCastException.
        if(getSource() instanceof Project) {
            return "SnapshotScheduler Project[name:" + ((Project)getSource()).getProjectName() + " type:" + eventType.name() + "]";
        }

		return "SnapshotScheduler Project[name:" + ((SubProject)getSource()).getProjectName() + " type:" + eventType.name() + "]";
	}
}
