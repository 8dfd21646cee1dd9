/*
 * Queues vCenter snapshot work on a ten-thread pool, so each public call returns at once while a
 * worker blocks on waitForTask. Creating a snapshot and deleting one by name both end in finish.
 * finish frees the VM's UUID in VMWareVMSnapshotQueueTracker and, when a coordinator is given,
 * records one success or failure and then decrements it. The age-based cleanup only frees the
 * UUID. collect walks the snapshot tree to pick snapshots, and remove deletes them one at a time.
 */
package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.Logging;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Runs VM snapshot operations on vCenter in parallel worker threads. A caller first claims the VM
 * in VMWareVMSnapshotQueueTracker; the worker releases it when the operation ends and reports to
 * the caller's SnapCoordinator (if any).
 */
@Component
public class VMWareParallelSnapshotHelper {

	/**
	 * Marker the array writes into the description of the VM snapshots it takes (see
	 * VMWareConnection); the cleaner removes only snapshots carrying it.
	 */
	private static final String ARRAY_SNAPSHOT_MARKER = "snapshot name: ";

	/**
	 * Caps how many vCenter snapshot tasks run at once; further submissions wait in the fixed
	 * pool's unbounded queue.
	 */
	private static final int WORKER_COUNT = 10;

	@Logging
	private Logger logger;

	private final ExecutorService workers = Executors.newFixedThreadPool(WORKER_COUNT, new SelsarioThreadFactory("VMSnap"));

	@PreDestroy
	public void shutdown() {
		// Interrupts running workers and discards queued tasks, so those tasks never reach finish.
		workers.shutdownNow();
	}

	public void takeSnapshotOfVM(final VirtualMachine vm, final String description, final boolean memory,
			final boolean quiesce, final SnapCoordinator sc, final String snapshotName, final String uuid) {
		workers.submit(new Runnable() {
			@Override
			public void run() {
				// Starts false so an exception before the task result is reported as a failure.
				boolean ok = false;
				try {
					Task task = vm.createSnapshot_Task(snapshotName, description, memory, quiesce);
					// Only the success state counts; an error state is logged with the task's
					// error.
					ok = Task.SUCCESS.equals(task.waitForTask());
					if (!ok) {
						logger.error("Snapshot {} of VM {} failed: {}", snapshotName, uuid, task.getTaskInfo().getError());
					}
				} catch (Exception e) {
					logger.error("Snapshot {} of VM {} failed", snapshotName, uuid, e);
				} finally {
					// Runs on every path out of run, so the UUID is released even when
					// createSnapshot_Task throws.
					finish(vm, sc, uuid, ok);
				}
			}
		});
	}

	public void deleteSnapshotOfVM(final VirtualMachine vm, final String snapshotName, final SnapCoordinator sc,
			final String uuid) {
		workers.submit(new Runnable() {
			@Override
			public void run() {
				// Starts true so a name with no matching snapshot counts as success; the &= keeps
				// false once any removal fails, while the loop still tries the rest.
				boolean ok = true;
				try {
					VirtualMachineSnapshotInfo info = vm.getSnapshot();
					List<VirtualMachineSnapshotTree> found = new ArrayList<VirtualMachineSnapshotTree>();
					if (info != null) {
						// A non-null name selects exact-name matching, so every snapshot in the
						// tree with that name is removed, not only the first.
						collect(info.getRootSnapshotList(), snapshotName, null, found);
					}
					// All matches are gathered before any removal, so the tree is not walked while
					// vCenter changes it.
					for (VirtualMachineSnapshotTree tree : found) {
						ok &= remove(vm, tree);
					}
				} catch (Exception e) {
					logger.error("Deleting snapshot {} of VM {} failed", snapshotName, uuid, e);
					ok = false;
				} finally {
					finish(vm, sc, uuid, ok);
				}
			}
		});
	}

	/**
	 * Removes the array's snapshots of the VM that are older than the given number of hours.
	 */
	public void deleteSnapshotTreeOfVM(final VirtualMachine vm, final int olderThanHours, final String uuid) {
		workers.submit(new Runnable() {
			@Override
			public void run() {
				try {
					VirtualMachineSnapshotInfo info = vm.getSnapshot();
					if (info == null) {
						return;
					}
					Calendar limit = Calendar.getInstance();
					// Example: olderThanHours 24 at 10:00 gives a limit of 10:00 the day before,
					// so a marked snapshot created at 09:00 that day is removed.
					limit.add(Calendar.HOUR_OF_DAY, -olderThanHours);
					List<VirtualMachineSnapshotTree> found = new ArrayList<VirtualMachineSnapshotTree>();
					collect(info.getRootSnapshotList(), null, limit, found);
					for (VirtualMachineSnapshotTree tree : found) {
						// The boolean result is ignored here, since this path has no coordinator
						// to report to.
						remove(vm, tree);
					}
				} catch (Exception e) {
					logger.error("Cleaning snapshots of VM {} failed", uuid, e);
				} finally {
					VMWareVMSnapshotQueueTracker.remove(uuid);
				}
			}
		});
	}

	/**
	 * Collects the snapshots named name, or (name null) the array's snapshots taken before limit.
	 */
	private void collect(VirtualMachineSnapshotTree[] trees, String name, Calendar limit,
			List<VirtualMachineSnapshotTree> found) {
		// A null list ends the recursion, for the root list as well as the child lists.
		if (trees == null) {
			return;
		}
		for (VirtualMachineSnapshotTree tree : trees) {
			if (name != null) {
				if (name.equals(tree.getName())) {
					found.add(tree);
				}
			} else if (tree.getDescription() != null && tree.getDescription().contains(ARRAY_SNAPSHOT_MARKER)
					&& tree.getCreateTime() != null && tree.getCreateTime().before(limit)) {
				found.add(tree);
			}
			// Children are visited whether or not their parent matched, so matches are listed with
			// each parent before its children.
			collect(tree.getChildSnapshotList(), name, limit, found);
		}
	}

	private boolean remove(VirtualMachine vm, VirtualMachineSnapshotTree tree) throws Exception {
		VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(vm.getServerConnection(), tree.getSnapshot());
		// The false argument removes only this snapshot and keeps its children.
		Task task = snapshot.removeSnapshot_Task(false);
		String result = task.waitForTask();
		logger.debug("Removing snapshot {} of VM {}: {}", tree.getName(), vm.getName(), result);
		// A failed removal returns false; only a thrown exception escapes.
		return Task.SUCCESS.equals(result);
	}

	private void finish(VirtualMachine vm, SnapCoordinator sc, String uuid, boolean ok) {
		// The UUID is freed before the coordinator is told, so a new operation on the VM can
		// already be claimed.
		VMWareVMSnapshotQueueTracker.remove(uuid);
		if (sc == null) {
			return;
		}
		if (ok) {
			sc.incrementSucceededTasks();
		} else {
			// Falls back to the UUID when the VM name cannot be read, so the failure is still
			// recorded.
			String vmName = uuid;
			try {
				vmName = vm.getName();
			} catch (Exception e) {
				logger.debug("Failed getting vm name, {}", e.toString());
			}
			sc.incrementFailedTasks(vmName);
		}
		// Reached after exactly one success or failure count whenever a coordinator is given.
		sc.decrement();
	}
}
