package com.selsario.skywalk.extServers.vmware;

import java.util.HashSet;
import java.util.Set;

/**
 * UUIDs of the VMs whose snapshot operation is queued or running, so that one VM gets one snapshot
 * operation at a time. The snapshot helper removes a UUID when its operation ends.
 */
public class VMWareVMSnapshotQueueTracker {

	private static final Set<String> vmsInQueue = new HashSet<String>();

	/**
	 * Adds the VM when it is not in the queue yet.
	 *
	 * @return true if the caller may start an operation on the VM
	 */
	public static synchronized boolean checkAndAdd(String uuid) {
		return vmsInQueue.add(uuid);
	}

	public static synchronized boolean isVMCurrentlyInSnapshotQueue(String uuid) {
		return vmsInQueue.contains(uuid);
	}

	public static synchronized void remove(String uuid) {
		vmsInQueue.remove(uuid);
	}
}
