package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.LibZebiKstat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseStat {

	public LibZebiKstat getLibrary() {
		return library;
	}

	/**
	 * Static, so one instance is shared by every stat object in the process.
	 */
	protected static final LibZebiKstat library = new LibZebiKstat();

	public void updateStat() {
		// default refresh interval 1 sec
		updateStat(DEFAULT_REFRESH);
	}

	/**
	 * Refresh kstat data Called under worker thread Called manually by users
	 * 
	 * @param interval
	 *            refresh interval
	 */
	public abstract void updateStat(int interval);

	/**
	 * Start refresh 1 Kstat data Used to start the stat
	 */
	public synchronized void start() {
		start(interval);
	}

	/**
	 * Start refresh 1 Kstat data Used to start the stat
	 * 
	 * @param in
	 *            refresh interval
	 */
	public synchronized void start(int in) {
		// stopRefresh clears workerThread, so this loop runs at most once.
		while (workerThread != null) {
			// This should never happen, but log it and retry anyway.
			logger.warn(
					"{} workerThread is still running. Trying to stop it....",
					statName);
			stopRefresh();
		}
		interval = in;
		startRefresh();

	}

	/**
	 * Used to start the worker thread Separated because of cases in which
	 * refresh interval has been changed
	 */
	protected void startRefresh() {
		// check interval
		if (interval < 1) {
			interval = 1;
		}
		// The interval is in seconds; for example, 5 becomes a 5000 ms sleep. Values below 1 have
		// already been raised to 1.
		final int in = interval * 1000;
		// Create and start worker thread
		enabled = true;
		logger.info("Starting stat " + statName + " with interval " + interval
				+ " seconds ....");

		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(statName);
				boolean firstTime = true;
				while (enabled && workerThread == Thread.currentThread()) {
					try {
						// The first pass refreshes at once; every later pass sleeps first.
						if (!firstTime) {
							Thread.sleep(in);
						}
						firstTime = false;
						// The no-argument overload passes DEFAULT_REFRESH, not this worker's
						// interval.
						updateStat();
					} catch (InterruptedException ie) {
						// An interrupt from stopRefresh lands here; the loop then ends because
						// enabled is already false.
						logger.info("Thread {} interrupted.", statName);
					} catch (Exception e) {
						// we need to catch re-try
						logger.warn("Stat {} refresh failed.", statName, e);
					}
				}
			}
		});
		workerThread.start();
	}

	/**
	 * Stops refreshing kstat data The whole thing, for the moment cannot be
	 * paused/continued.
	 */
	protected void stopRefresh() {
		logger.info("Stopping stat {} ....", statName);
		// Clear enabled before interrupting so the woken worker sees it and leaves the loop.
		enabled = false;
		workerThread.interrupt();
		workerThread = null;
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	public synchronized void dispose() {
		if (workerThread != null) {
			stopRefresh();
		}
	}

	protected static final int DEFAULT_REFRESH = 1;

	protected int interval;
	protected String statName;
	private volatile Thread workerThread;
	private volatile boolean enabled = true;
	protected final Logger logger = LoggerFactory.getLogger(BaseStat.class);

}
