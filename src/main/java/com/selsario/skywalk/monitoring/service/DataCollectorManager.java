/*
 * Starts and stops the performance-data collectors around the Spring bean lifecycle. After
 * initialization it points the default RRD4J NIO backend at its own sync thread pool, sizes one
 * fixed executor to both collector maps, and starts collectors on it. On destruction it stops
 * collectors, their worker pools, the executor, the shared write-cache worker and the sync pool,
 * in that order. Both maps must be injected through the setters before either lifecycle method
 * runs.
 */
package com.selsario.skywalk.monitoring.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.monitoring.collectors.RRDStoreDataCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdNioBackendFactory;
import org.rrd4j.core.RrdSyncThreadPool;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DataCollectorManager {
	@Logging
	protected Logger								logger;

	/**
	 * When false, startService returns early, so collectorExecutors and rctp stay null;
	 * stopService guards only those two.
	 */
	@Value("${analytics.data.collection.enabled}")
	private boolean									analyticsEnabled;

	private ExecutorService							collectorExecutors;
	private Map<String, IRRDDataCollectorInterface>	rrdCollectorMap;
	//revisit this if you have other collectors
	private Map<String, ITransientDataCollectorInterface>	transientCollectorMap;

	/**
	 * Created only when analytics is enabled.
	 */
	private RrdSyncThreadPool rctp = null;

	/**
	 * @param collectorMap
	 *            the collectorMap to set
	 */
	public void setRrdCollectorMap(Map<String, IRRDDataCollectorInterface> collectorMap) {
		this.rrdCollectorMap = collectorMap;
	}

	public void setTransientCollectorMap(Map<String, ITransientDataCollectorInterface> transientCollectorMap) {
		this.transientCollectorMap = transientCollectorMap;
	}

	/**
	 * Starts the Data collector instances for collecting performance data.
	 */
	@PostInitialize
	public void startService() {
		if (!analyticsEnabled) {
			logger.info("Analytics data collection is disabled. Hence not intializing any collector" + " threads.");
			return;
		}

		// The cast assumes the default backend factory is the NIO one; any other factory throws
		// ClassCastException here.
		RrdNioBackendFactory rnbf = (RrdNioBackendFactory) RrdBackendFactory.getDefaultFactory();
		rctp = new RrdSyncThreadPool();
		rnbf.setSyncThreadPool(rctp);
		logger.info("Using NIO for RRD backend.");

		// One thread per configured collector, since each runs as a long-lived Runnable: 3 RRD
		// plus 2 transient collectors give 5 threads. If both maps are empty the count is 0 and
		// newFixedThreadPool throws IllegalArgumentException.
		int numCollectorThreads = rrdCollectorMap.size() + transientCollectorMap.size();
		collectorExecutors = Executors.newFixedThreadPool(numCollectorThreads, new SelsarioThreadFactory("DCM"));
		logger.info("Initialized the collector threadpool with {} threads", numCollectorThreads);

		for (String key : rrdCollectorMap.keySet()) {
			IRRDDataCollectorInterface collector = getRRDCollectorInstance(key);
			if (!collector.enabled()) {
				// start is called before the collector is handed to a pool thread.
				collector.start();
				// Each collector must also implement Runnable, or this cast throws
				// ClassCastException.
				collectorExecutors.execute((Runnable) collector);
			}
		}
		for (String key : transientCollectorMap.keySet()) {
			ITransientDataCollectorInterface collector = getTransientCollectorInstance(key);
			if (!collector.enabled()) {
				collector.start();
				collectorExecutors.execute((Runnable) collector);
			}
		}
	}

	/**
	 * Builds a new list on each call, in the rrd map's key iteration order.
	 */
	public List<IRRDDataCollectorInterface> getAllRRDCollectorInstances() {
		List<IRRDDataCollectorInterface> dcList = new ArrayList<IRRDDataCollectorInterface>();
		for (String key : rrdCollectorMap.keySet()) {
			IRRDDataCollectorInterface collector = getRRDCollectorInstance(key);
			dcList.add(collector);
		}
		return dcList;
	}

	/**
	 * Only enabled RRD collectors receive the pool name; transient collectors are not told.
	 */
	public void stopMonitoringSpecificPool(String poolName) {
		for (String key : rrdCollectorMap.keySet()) {
			IRRDDataCollectorInterface collector = getRRDCollectorInstance(key);
			if (collector.enabled()) {
				collector.stopMonitoringSpecificPool(poolName);
			}
		}
	}

	@PreDestroy
	public void stopService() {
		// Stopping the collectors.
		for (String collectorName : rrdCollectorMap.keySet()) {
			IRRDDataCollectorInterface collector = getRRDCollectorInstance(collectorName);
			if (collector.enabled()) {
				collector.stop();
			}
		}

		for (String key : transientCollectorMap.keySet()) {
			ITransientDataCollectorInterface collector = getTransientCollectorInstance(key);
			if (collector.enabled()) {
				collector.stop();
			}
		}

		// Stopping the worker pool
		for (String collectorName : rrdCollectorMap.keySet()) {
			// Worker pools are shut down for every RRD collector, enabled or not, and only after
			// all stop calls.
			IRRDDataCollectorInterface collector = getRRDCollectorInstance(collectorName);
			collector.shutdownWorkerThreadPool();
		}


		// Stopping the manager workerpool
		if (collectorExecutors != null) {
			// shutdownNow interrupts collector threads still running; clearing the field makes a
			// repeated call skip this step.
			collectorExecutors.shutdownNow();
			collectorExecutors = null;
		}
		RRDStoreDataCollector.shutdownWriteCacheWorker();
		if (rctp != null) {
			rctp.shutdown();
		}
		logger.info("Shutting down RRD internal sync pool..");
	}

	/**
	 * Returns the instance of the RRDDataCollectorInterface for the given id.
	 * @param id
	 *            String
	 * @return IRRDDataCollectorInterface
	 */
	public IRRDDataCollectorInterface getRRDCollectorInstance(String id) {
		// Returns null for an unknown id, which the loops above would dereference.
		return rrdCollectorMap.get(id);
	}

	public ITransientDataCollectorInterface getTransientCollectorInstance(String id) {
		return transientCollectorMap.get(id);
	}
}
