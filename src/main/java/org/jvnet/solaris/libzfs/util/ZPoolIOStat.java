package org.jvnet.solaris.libzfs.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.jna.PtrByReference;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.PoolState;
import org.jvnet.solaris.libzfs.VdevConfig;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZPoolConfig;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects IO statistics of the active zpools in a worker thread that
 * refreshes them periodically. Keeps the list of tracked
 * {@link org.jvnet.solaris.libzfs.ZFSPool} instances up to date.
 *
 * @see org.jvnet.solaris.libzfs.util.PoolIOStatData
 * @see org.jvnet.solaris.libzfs.util.DiskIOStatData
 * @see org.jvnet.solaris.libzfs.ZFSPool
 */
public class ZPoolIOStat {
    /**
     * Pool handles in this list are owned here and are disposed whenever a pool is dropped from
     * it.
     */
    final protected LibZFS library;

    protected List<ZFSPool> pools;

    /**
     * Both maps are keyed by pool name and are synchronized because the worker thread replaces
     * entries while callers read them.
     */
    protected Map<String, PoolIOStatData> poolStatData;
    protected Map<String, Map<String, IOStatAggregator>> diskTypeData;

    /**
     * The worker thread refreshing the IO stat data.
     */
    private Thread workerThread;
    /**
     * Flag to control the {@link #workerThread}.
     */
    private boolean enabled = true;

    public static final int DEFAULT_REFRESH = 5;

    /**
     * The refresh interval in second which cannot be lower than {@link #DEFAULT_REFRESH}.
     */
    protected int interval;

    private final Logger logger = LoggerFactory.getLogger(ZPoolIOStat.class);

    public ZPoolIOStat(LibZFS lib) {
        this(lib, DEFAULT_REFRESH);
    }

    /**
     * Creates the IO stat collector and loads the current pool list.
     *
     * @param lib The ZFS library.
     * @param in  The refresh interval in seconds.
     */
    public ZPoolIOStat(LibZFS lib, int in) {
        library = lib;
        // The interval is not clamped here; startRefresh raises it to DEFAULT_REFRESH.
        interval = in;
        poolStatData = Collections.synchronizedMap(new HashMap<String, PoolIOStatData>());
        diskTypeData = Collections.synchronizedMap(new HashMap<String, Map<String, IOStatAggregator>>());
        pools = library.pools();

        this.logger.info("Initializing ZPoolIOStat finished.");
    }

    /**
     * Returns true if any pool was added or removed. Matching relies on ZFSPool equality, because
     * each library.pools() call returns fresh handles.
     */
    private boolean updatePoolList() {
        boolean result = true;
        List<ZFSPool> nPools = library.pools();
        List<ZFSPool> removed = new ArrayList<ZFSPool>();

        // collect removed pools
        removed.addAll(this.pools);
        if (nPools != null) {
            removed.removeAll(nPools);
        }

        // handle added pools
        List<ZFSPool> added = new ArrayList<ZFSPool>();
        if (nPools != null) {
            added.addAll(nPools);
        }
        added.removeAll(this.pools);

        // release the new handles of pools that are already tracked
        if (nPools != null) {
            // Keeps the already tracked handle, so the duplicate fresh one must be disposed to
            // avoid leaking it.
            for (ZFSPool pool : nPools) {
                if (!added.contains(pool)) {
                    pool.dispose();
                }
            }
        }

        if (removed.size() == 0 && added.size() == 0) {
            result = false;
        } else {

            for (ZFSPool pool : removed) {
                poolStatData.remove(pool.getName());
                diskTypeData.remove(pool.getName());
                pools.remove(pool);
                pool.dispose();
            }
            for (ZFSPool pool : added) {
                ZPoolConfig pc = pool.getConfig(null);
                // A new pool is tracked only if it has a config and is active; otherwise its
                // handle is released right away.
                if (pc != null && pool.getState().equals(PoolState.POOL_STATE_ACTIVE.state)) {
                    pools.add(pool);
                } else {
                    pool.dispose();
                }
            }
        }

        return result;
    }

    public void updateStat(boolean updatePoolList) {
        if (updatePoolList) {
            updatePoolList();
        }
        // The explicit iterator lets failed pools be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<ZFSPool> iter = pools.iterator();

        while (iter.hasNext()) {
            ZFSPool pool = iter.next();
            String poolName = pool.getName();

            ZPoolConfig config = null;
            boolean refreshFailed = true;
            // A nonzero result from refreshStats counts as a failure, like a non-active state or a
            // null config.
            if (pool.refreshStats() == 0 && pool.getState().equals(PoolState.POOL_STATE_ACTIVE.state)) {
                config = pool.getConfig(new PtrByReference<>());
                if (config != null) {
                    refreshFailed = false;
                }
            }
            if (refreshFailed) {
                // pool is gone or no longer active
                this.logger.warn("Next pool config for pool {} is null, set stat to dead", poolName);
                poolStatData.remove(poolName);
                diskTypeData.remove(poolName);
                iter.remove();
                pool.dispose();
            } else {
                boolean iflash = pool.getLongProperty(zpool_prop_t.ZPOOL_PROP_MCOPIES) > 1;
                // A new stat object is built each cycle and replaces the old entry, so readers see
                // either the previous or the new object as a whole.
                PoolIOStatData poolIOStatData = new PoolIOStatData(poolName, iflash);

                // Pool stats use only first-level devices, while the disk type data below uses all
                // devices.
                List<VdevConfig> vDevConfigList = pool.getFirstLevelDevices(config.getOldConfig(), true, false);

                poolIOStatData.generateDiskStat(vDevConfigList);
                poolIOStatData.initData();

                poolStatData.put(poolName, poolIOStatData);

                //finally update DiskType map
                DiskTypeIOStatData dtisd = new DiskTypeIOStatData();

                vDevConfigList = pool.getDevices(config.getOldConfig(), true, false);

                dtisd.initData(vDevConfigList, iflash);

                diskTypeData.put(poolName, dtisd.getDiskTypeMap());
            }
        }
    }

    /**
     * Start the IO stat thread with the current refresh rate {@link #interval}.
     */
    synchronized public void start() {
        start(interval);
    }

    /**
     * Start the IO stat thread with a refresh rate specified by the in parameter
     *
     * @param in The refresh interval in second. If the interval is lower than
     *           {@link #DEFAULT_REFRESH} then the later will be taken into account.
     */
    synchronized public void start(final int in) {
        // make sure no other thread is running
        while (workerThread != null) {
            this.logger.warn("Pool IO stat timer is still running. Trying to stop it....");
            stopRefresh();
        }
        interval = in;
        startRefresh();
    }

    /**
     * Start the refresh thread.
     */
    protected void startRefresh() {
        if (interval < DEFAULT_REFRESH) {
            interval = DEFAULT_REFRESH;
        }
        // Seconds to milliseconds, e.g. the default of 5 gives 5000 ms.
        final int in = interval * 1000;
        this.enabled = true;
        this.logger.debug("Starting pool IO stat with interval {} seconds ....", interval);
        final String name = "zpool-io-stat";

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(name);
                boolean firstTime = true;
                int i = 0;
                while (enabled) {
                    try {
                        // The first update runs at once; every later one waits one interval.
                        if (!firstTime) {
                            Thread.sleep(in);
                        }
                        firstTime = false;
                        // The pool list is reloaded when i is 0. i counts 0 to 11 and then resets,
                        // so this happens every 12th cycle, e.g. every 60 s at the 5 s default.
                        updateStat(i == 0);
                        if (i++ > 10) {
                            i = 0;
                        }
                    } catch (InterruptedException ie) {
                        logger.info("Thread {} interrupted.", name);
                    } catch (Exception e) {
                        // ignored, retried on the next cycle
                    }
                }
            }
        });
        workerThread.start();
    }

    /**
     * Stop the refresh thread. Called from {@link #start(int)} and {@link #dispose()}.
     */
    protected void stopRefresh() {
        this.logger.debug("Stopping pool IO stat ....");
        // The flag is cleared before the interrupt, so the woken thread leaves the loop instead of
        // running another cycle. The thread is then joined, so it has finished before a new one starts.
        this.enabled = false;
        Thread worker = workerThread;
        worker.interrupt();
        try {
            worker.join();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        workerThread = null;
    }

    /**
     * Get a list of {@link PoolIOStatData} instances
     *
     * @return a list of {@link PoolIOStatData} instances.
     */
    public List<PoolIOStatData> getStatData() {
        // This is a copy, so later refreshes do not change the returned list.
        return new ArrayList<PoolIOStatData>(poolStatData.values());
    }

    /**
     * Get a mapping of disk type iostat aggregator associated with zpool. The key is the zpool name.
     *
     * @return a mapping of disk type iostat aggregator associated with zpool.
     */
    public Map<String, Map<String, IOStatAggregator>> getPoolToDiskTypeDataMap() {
        // This returns the live synchronized map; callers iterating it must synchronize on it.
        return diskTypeData;
    }

    /**
     * Get a mapping of disk stat associated with zpool disks. The key is the disk alias.
     *
     * @return a mapping of disk stat.
     */
    public Map<String, DiskIOStatData> getDiskStatDataMap() {
        Map<String, DiskIOStatData> diskStats = new HashMap<String, DiskIOStatData>();
        // Aliases are not scoped by pool, so a duplicate alias keeps whichever entry is put last.
        for (PoolIOStatData psd : getStatData()) {
            for (DiskIOStatData dsd : psd.getDiskStatData()) {
                diskStats.put(dsd.getAlias(), dsd);
            }
        }
        return diskStats;
    }

    /**
     * Gets the number of tracked zpools.
     *
     * @return the number of tracked zpools.
     */
    public int getNPools() {
        return pools.size();
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    synchronized public void dispose() {
        // Stops the worker if one is running and releases the tracked pool handles; it may be called more than once.
        if (workerThread != null) { // refresh is enabled;
            stopRefresh();
        }
        for (ZFSPool pool : pools) {
            pool.dispose();
        }
        pools.clear();
    }
}
