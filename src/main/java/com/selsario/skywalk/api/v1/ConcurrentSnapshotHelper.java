/*
 * Runs a batch of fast snapshot creations in parallel on a bounded thread pool and returns a
 * DatasetStatus for each task it collects. startService must run before createSnapshots, because
 * it builds the executor that createSnapshots submits to; stopService shuts that executor down and
 * sets it to null. Each task runs under the caller's Authentication on a worker thread. When
 * asked, it can replace an existing snapshot by renaming it aside, recreating it, then deleting or
 * restoring the renamed copy. Once all results are in, a batch with any failure can have its
 * successful snapshots deleted if cleanupOnError is set.
 */
package com.selsario.skywalk.api.v1;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0.CLEANUP_STATUS;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0.COMMAND_STATUS;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0.DatasetStatus;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_0.OVERWRITE_STATUS;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.ErrorCode;
import org.jvnet.solaris.libzfs.ZFSException;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ConcurrentSnapshotHelper {
	@Autowired
	private SnapshotService snapshotService;

	@Autowired
	private AuthenticationService authService;

	/**
	 * When above zero, createSnapshots sleeps this many seconds just before returning, after any
	 * cleanup has run.
	 */
	@Value("${test.webapi.createsnapshots.delay.seconds}")
	private int createSnapshotsDelay;

	@Value("${min.number.of.fast.snapshot.threads}")
	private int coreSnapshotThreads;

	@Value("${max.number.of.fast.snapshot.threads}")
	private int maxSnapshotThreads;

	@Value("${size.of.fast.snapshot.thread.queue}")
	private int snapshotThreadQueueSize;

	@Logging
	protected Logger logger;

	/**
	 * Usable only between startService and stopService.
	 */
	private ThreadPoolExecutor threadExec;

	@PreDestroy
	public void stopService() {
		threadExec.shutdown();
		threadExec = null;
	}

	@PostInitialize
	public void startService() {
		SelsarioThreadFactory tFactory = new SelsarioThreadFactory("API-SNAPSHOT");
		tFactory.setDaemon(true);
		// Threads beyond coreSnapshotThreads start only when the queue of snapshotThreadQueueSize
		// is full, and idle extra threads end after 30 seconds; with pool and queue both full,
		// submit throws RejectedExecutionException, which createSnapshots catches and logs.
		threadExec = new ThreadPoolExecutor(coreSnapshotThreads,
				maxSnapshotThreads, 30, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(snapshotThreadQueueSize),
				tFactory);
	}

	class CreateSnapshotTask implements Callable<DatasetStatus> {
		private final String snapshotPath;
		private final boolean override;
		private final Authentication auth;

		public CreateSnapshotTask(String snapshotPath, boolean override) {
			this.snapshotPath = snapshotPath;
			this.override = override;
			// Captured on the submitting thread, because SecurityContextHolder keeps its context
			// per thread by default and pool threads would otherwise run without the caller's
			// identity.
			this.auth = SecurityContextHolder.getContext().getAuthentication();
		}

		@Override
		public DatasetStatus call() {
			DatasetStatus snapshotResult = new DatasetStatus();
			snapshotResult.datasetPath = snapshotPath;

			DatasetPath dataset = new DatasetPath(snapshotPath);
			try {
				SecurityContextHolder.getContext().setAuthentication(auth);
				logger.debug("Before creating snapshot {}", snapshotPath);
				snapshotService.createFastSnapshotByPath(dataset.getDatasetPath(),
						dataset.getSnapshotName());
				logger.debug("After creating snapshot {}", snapshotPath);
				snapshotResult.commandStatus = COMMAND_STATUS.COMMAND_SUCCEED;
			} catch (ZFSException e) {
				logger.error("Unable to create snapshot " + snapshotPath, e);
				snapshotResult.commandStatus = COMMAND_STATUS.COMMAND_FAILED;
				snapshotResult.setCommandException(e);
				// Overwrite is tried only when the message matches exactly and override is true;
				// otherwise the result stays COMMAND_FAILED with the exception recorded.
				if ("dataset already exists".equals(e.getMessage()) && override) {
					// Moves the existing snapshot aside under a unique name, e.g. snap becomes
					// snap_ followed by the current milliseconds, so the name is free for the new
					// snapshot.
					String tmpSnapshotPath = snapshotPath + "_"
							+ System.currentTimeMillis();
					try {
						logger.debug("Before renaming snapshot {} to {}",
								snapshotPath, tmpSnapshotPath);
						snapshotService.renameSnapshot(snapshotPath,
								tmpSnapshotPath);
						logger.debug("After renaming snapshot {} to {}",
								snapshotPath, tmpSnapshotPath);
					} catch (Exception re) {
						// We cannot proceed with overriding the snapshot
						logger.error("Unable to rename snapshot "
								+ snapshotPath + " to " + tmpSnapshotPath, re);
						snapshotResult.overwriteStatus = OVERWRITE_STATUS.OVERWRITE_FAILED;
						snapshotResult.setOverwriteException(re);
						// The rename failed, so the original snapshot is untouched; returning here
						// keeps COMMAND_FAILED and skips the recreate and cleanup steps.
						return snapshotResult;
					}

					try {
						logger.debug("Before overriding snapshot {}",
								snapshotPath);
						snapshotService.createFastSnapshotByPath(
								dataset.getDatasetPath(),
								dataset.getSnapshotName());
						logger.debug("After overriding snapshot {}",
								snapshotPath);
						snapshotResult.commandStatus = COMMAND_STATUS.COMMAND_SUCCEED;
						snapshotResult.overwriteStatus = OVERWRITE_STATUS.OVERWRITE_DONE;
					} catch (Exception oe) {
						logger.error("Unable to override snapshot {}", snapshotPath);
						snapshotResult.overwriteStatus = OVERWRITE_STATUS.OVERWRITE_FAILED;
						snapshotResult.setOverwriteException(oe);
					} finally {
						// commandStatus is COMMAND_SUCCEED here only if the recreate worked, so
						// the renamed copy is no longer needed and is deleted; otherwise the copy
						// is renamed back to restore the original.
						if (snapshotResult.commandStatus == COMMAND_STATUS.COMMAND_SUCCEED) {
							try {
								logger.debug(
										"Before deleting snapshot {}",
										tmpSnapshotPath);
								snapshotService
										.deleteSnapshotByName(tmpSnapshotPath, true, false, null);
								logger.debug("After deleting snapshot {}",
										tmpSnapshotPath);
							} catch (Exception ce) {
								logger.error(ce.getMessage(), ce);
								Throwable cause = ce.getCause();
								// EZFS_NOENT means the renamed copy is already gone, which counts
								// as cleaned up.
								if (cause != null
										&& cause instanceof ZFSException
										&& ((ZFSException) cause).getCode() == ErrorCode.EZFS_NOENT) {
									snapshotResult.cleanupStatus = CLEANUP_STATUS.CLEANUP_DONE;
									snapshotResult.setCleanupException(null);
								} else {
									snapshotResult.cleanupStatus = CLEANUP_STATUS.CLEANUP_NEEDED;
									snapshotResult.setCleanupException(ce);
								}
							}
						} else {
							try {
								logger.debug(
										"Before renaming snapshot {} back to {}",
										tmpSnapshotPath, snapshotPath);
								snapshotService.renameSnapshot(tmpSnapshotPath, snapshotPath);
								logger.debug(
										"After renaming snapshot {} back to {}",
										tmpSnapshotPath, snapshotPath);
							} catch (Exception ce) {
								logger.error(ce.getMessage(), ce);
								// The original stays under its temporary name, so the result is
								// marked as needing manual cleanup.
								snapshotResult.cleanupStatus = CLEANUP_STATUS.CLEANUP_NEEDED;
								snapshotResult.setCleanupException(ce);
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("Unable to create snapshot " + snapshotPath, e);
				snapshotResult.commandStatus = COMMAND_STATUS.COMMAND_FAILED;
				snapshotResult.setCommandException(e);
			} finally {
				// Clears the identity so the next task run on this pooled thread does not inherit
				// it.
				SecurityContextHolder.getContext().setAuthentication(null);
			}
			return snapshotResult;
		}
	}

	/**
	 * Submits one task per path and gathers results through the completion service, so the list is
	 * in finish order, not input order. A path whose submission fails is logged and gets no entry
	 * in the list and does not count as an error.
	 */
	public List<DatasetStatus> createSnapshots(String[] snapshotPaths,
			boolean override, boolean cleanupOnError) {
		if (logger.isDebugEnabled()) {
			logger.debug("Begin createSnapshots request for {}",
					Arrays.toString(snapshotPaths));
		}
		List<DatasetStatus> results = new ArrayList<DatasetStatus>(
				snapshotPaths.length);

		CompletionService<DatasetStatus> completionService = new ExecutorCompletionService<DatasetStatus>(
				threadExec);
		int countTask = 0;
		for (int i = 0; i < snapshotPaths.length; i++) {
			CreateSnapshotTask task = new CreateSnapshotTask(snapshotPaths[i],
					override);
			try {
				completionService.submit(task);
				countTask++;
			} catch (Exception e) {
				logger.error("Unable to submit a task for creating snapshot " + snapshotPaths[i], e);
			}
		}

		boolean error = false;
		// Waits for exactly as many futures as were submitted; take blocks until the next task
		// finishes.
		for (int i = 0; i < countTask; i++) {
			try {
				Future<DatasetStatus> fut = completionService.take();
				DatasetStatus response = fut.get();
				if (response != null) {
					results.add(response);
					// Any result that is not COMMAND_SUCCEED marks the batch as failed, which
					// enables the cleanup pass below.
					if (response.commandStatus != COMMAND_STATUS.COMMAND_SUCCEED) {
						// The cleanup below handles this case so not logging here
						error = true;
					}
				} else {
					error = true;
					// We should not reach here ever. Something really went wrong
					// In case of exception, we should have handled it above in the catch
				}
			} catch (ExecutionException ee) {
				error = true;
				logger.error(ee.getCause().getMessage());
			} catch (InterruptedException e1) {
				// Stops waiting; tasks still running keep going, and their results are left out of
				// the returned list.
				error = true;
				// We cannot do much here since we cannot cancel the task which has been submitted
				break;
			}
		}

		// Deletes only snapshots whose command succeeded, leaving failed entries as they are; for
		// an overwritten snapshot the original was already deleted, so cleanup removes it
		// entirely.
		if (error && cleanupOnError) {
			for (DatasetStatus result : results) {
				try {
					if (result.commandStatus == COMMAND_STATUS.COMMAND_SUCCEED) {
						logger.debug("Before cleaning up snapshot {}",
								result.datasetPath);
						snapshotService.deleteSnapshotByName(result.datasetPath,
								true, false, null);
						logger.debug("After cleaning up snapshot {}",
								result.datasetPath);
						result.cleanupStatus = CLEANUP_STATUS.CLEANUP_DONE;
						result.setCleanupException(null);
					}
				} catch (Exception e) {
					logger.error("Unable to clean up snapshot " + result.datasetPath, e);
					// The cause is checked because the service wraps the ZFS error; EZFS_NOENT is
					// treated the same as a successful delete.
					Throwable cause = e.getCause();
					// A snapshot that no longer exists counts as cleaned up
					if (cause != null && cause instanceof ZFSException
							&& ((ZFSException) cause).getCode() == ErrorCode.EZFS_NOENT) {
						result.cleanupStatus = CLEANUP_STATUS.CLEANUP_DONE;
						result.setCleanupException(null);
						continue;
					}

					result.cleanupStatus = CLEANUP_STATUS.CLEANUP_NEEDED;
					result.setCleanupException(e);
				}
			}
		}
		
		if (createSnapshotsDelay > 0) {
			logger.info("createSnapshotsDelay is set to {} seconds",
					createSnapshotsDelay);
			try {
				// The delay is given in seconds and converted to milliseconds; an interrupt ends
				// the sleep early and is only logged.
				Thread.sleep(createSnapshotsDelay * 1000);
			} catch (InterruptedException e) {
				logger.debug(e.getMessage());
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("End createSnapshots request for {}",
					Arrays.toString(snapshotPaths));
		}
		return results;
	}
}
