/*
 * Runs a periodic background poll for one statistic type: start launches a worker thread that
 * calls updateStat immediately and then once per interval, and subclasses fill dataMap from each
 * sample. start, stopRefresh and dispose share workerThread and enabled under the instance lock.
 * start stops any running worker before creating a new one, so an older worker leaves its loop at
 * its next check.
 */
package com.selsario.solaris.lib.nasstat.util;

import com.selsario.solaris.lib.nasstat.NasData;
import com.selsario.solaris.lib.nasstat.NasStatType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNasStat {	
	protected int interval = 1;
	protected final NasStatType primaryType;
	protected static final int DEFAULT_REFRESH=1;
	
	protected Map<String, NasData> dataMap;
	protected static final Set<NasStatType> activeUpdateSet = new HashSet<NasStatType>();
	private boolean enabled = true;
	private volatile Thread workerThread;
	protected final Logger logger = LoggerFactory.getLogger(BaseNasStat.class);
	
	public BaseNasStat(NasStatType t,int i) {
		this.interval = i;
		this.primaryType = t;
		dataMap = new HashMap<String, NasData>();
	}
	
	public abstract void setPathInfo(List<String> pathList);
	
	public void updateStat() {
		updateStat(DEFAULT_REFRESH);
	}
	
	public abstract void updateStat(int tryCount);
	public abstract Map<String, NasData> getStatData();

	public synchronized void start(){
		start(interval);
	}

	public synchronized void start(int in){
		// stopRefresh clears workerThread, so this loop runs at most once.
		while(workerThread!=null){
			logger.warn("{} workerThread is still running. Trying to stop it....", primaryType);
			stopRefresh();
		}
		this.interval = in;
		startRefresh();
	}

	protected void startRefresh(){
		if(interval < 1){
			interval = DEFAULT_REFRESH;
		}
		// Converts seconds to the milliseconds Thread.sleep takes: an interval of 5 sleeps 5000
		// ms, and 0 or a negative value falls back to 1 second.
		final int in = interval * 1000;
		enabled = true;
		logger.info("Starting stat {} with interval {} seconds ....",primaryType,interval);
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(primaryType.name());
				boolean firstTime = true;
				// Comparing with workerThread makes a stopped or replaced worker exit even if a
				// later start sets enabled back to true.
				while (enabled && workerThread == Thread.currentThread()) {
					try {
						if(!firstTime){
							Thread.sleep(in);
						}
						firstTime = false;
						updateStat();
					} catch (InterruptedException ie){
						logger.info("Thread {} interrupted.",primaryType);
					} catch (Exception e) {
						logger.error("Error in BaseNasStat",e);
					}
				}
			}
		});
		workerThread.start();
	}
	protected void stopRefresh(){
		logger.info("Stopping stat {} ....",primaryType);
		enabled = false;
		workerThread.interrupt();
		workerThread = null;
	}

	synchronized public void dispose(){
		if(workerThread!=null){
			stopRefresh();
		}
	}
}
