/*
 * Base for system-level collectors: all its subclasses share one static pool for writes and one
 * for reads. Every entity maps to the same single pool name, no data sources are ignored, and the
 * collector reports itself as system analytics. Subclasses that need per-controller names override
 * setupDsNames.
 */
package com.selsario.skywalk.monitoring.collectors.system;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.monitoring.collectors.RRDStoreDataCollector;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsWriteCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class SystemAnalyticsCollector extends RRDStoreDataCollector {
	/**
	 * Both pools are static, so every system collector shares them. With an unbounded queue,
	 * ThreadPoolExecutor only starts threads beyond the core size when the queue refuses a task,
	 * so in practice one thread runs and further tasks wait in the queue.
	 */
	private static final ExecutorService writeWorkerThreadPool = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), 
			new SelsarioThreadFactory("RRD-Sys-Write-Worker", true, false));

	private static final ExecutorService readWorkerThreadPool = new ThreadPoolExecutor(1, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), 
			new SelsarioThreadFactory("RRD-Sys-Read-Worker", true, false));

	@Override
	public ExecutorService getWriteWorkerThreadPool() {
		return writeWorkerThreadPool;
	}

	@Override
	public ExecutorService getReadWorkerThreadPool() {
		return readWorkerThreadPool;
	}

	
	@Override
	protected void setupDsNames() {
		//NOOP
	}

	@Override
	public String getPoolNameFromEntityKey(String entity) {
		// The entity argument is ignored; every system series goes to the same pool.
		return "ZebiSystem";
	}

	@Override
	public List<String> getDistinctPoolNames(AnalyticsWriteCache dataToWrite) {
		List<String> poolNames = new ArrayList<String>();
		poolNames.add("ZebiSystem");
		return poolNames;
	}

	@Override
	public Set<String> getIgnoreDatasources() {
		// A new empty set is returned on each call, so callers may change it without affecting
		// later calls.
		return new HashSet<String>();
	}
	
	@Override
	public boolean isSysAnalytics() {
		
		return true;
	}


}
