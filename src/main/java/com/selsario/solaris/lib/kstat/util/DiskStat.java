/*
 * Turns per-disk I/O kstats matched by a single "sd"/"disk" filter into rates, busy percentages
 * and service times for disks that belong to a pool. KstatLookupStat.updateStat stores the
 * matching named kstats in matches and then calls process. process snapshots each disk and
 * compares it with the previous poll's snapshot, so a disk yields data only from its second poll
 * on. Which kstat names count as pool disks comes from diskMap, filled on the first process call
 * and refreshed every five minutes by a background thread; both sides lock diskMap while using it.
 * Results are published by swapping the diskStats list under the object lock, and dispose stops
 * the thread.
 */
package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.disk.DiskInfo;
import com.selsario.solaris.lib.disk.LibZebiDisk;
import com.selsario.solaris.lib.kstat.DiskStatData;
import com.selsario.solaris.lib.kstat.DiskStatSnapshot;
import com.selsario.solaris.lib.kstat.NamedKstat;
import com.selsario.solaris.lib.kstat.NamedKstatFilter;
import com.selsario.solaris.lib.kstat.NamedKstatInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers stats for disks in pools. <p> The DiskInfo map is updated from a background thread. <p> The rate for
 * updating the map is set by MAP_REFRESH_INTERVAL in ms.
 *
 */
public class DiskStat extends KstatLookupStat
{
    /**
     * Stat name handed to KstatLookupStat.
     */
    private static final String DISK_STAT_NAME = "DISK_STAT";

    // update the map every 5 mins
    private static final int MAP_REFRESH_INTERVAL = 300000;
    // used to convert nanos to seconds
    private static final long NANOS = 1000000000L;

    /**
     * Replaced rather than modified on each process call, so a caller keeps the list as it stood
     * when fetched.
     */
    private ArrayList<DiskStatData> diskStats = new ArrayList<DiskStatData>();

    // we must update the mapping of pool disks periodically in case things have changed
    private Map<String, DiskInfo> diskMap;
    /**
     * Set by dispose; the updater loop checks it after each sleep or interruption.
     */
    private boolean shuttingDown = false;
    /**
     * Null until the first process call starts the thread, and set back to null when its loop
     * ends.
     */
    private Thread updater;

    // previous snapshots, keyed by disk kstat name (sd, md, etc)
    private Map<String, DiskStatSnapshot> previousSnaps;

    /**
     * Initialiazes members.
     */
    public DiskStat(int pollInterval)
    {
        super(new NamedKstatFilter[]
        {
            new NamedKstatFilter("sd", "disk", null, null)
        }, DISK_STAT_NAME, pollInterval);
        diskMap = new HashMap<String, DiskInfo>();
        previousSnaps = new HashMap<String, DiskStatSnapshot>();
    }

    public synchronized List<DiskStatData> getDiskStats()
    {
        return diskStats;
    }

    private void refreshDiskMap()
    {
        // Builds the new map before taking the lock, since the disk query can be slow, then swaps
        // the contents under the diskMap lock so process never sees a half-filled map. Keys are
        // kstat names, the same strings process looks up with instance.getName(). Disks without a
        // pool are left out.
        long start = System.currentTimeMillis();
        LibZebiDisk libZebiDisk = new LibZebiDisk();
        Map<String, DiskInfo> newDiskMap = new HashMap<String, DiskInfo>();

        List<DiskInfo> disks = libZebiDisk.getDisks(false, true, false);
        for (DiskInfo disk : disks)
        {
            // only atached disks matter
            if (disk.getPool() == null)
                continue;

            newDiskMap.put(disk.getKstatName(), disk);

        }

        synchronized (diskMap)
        {
            diskMap.clear();
            diskMap.putAll(newDiskMap);
        }
        logger.debug("Refreshing disk map took {}ms", (System.currentTimeMillis() - start));
    }

    /**
     * So that we don't do the expensive disk mapping on the process() thread, this runnable is used to update the map
     * in a background thread.
     */
    private Runnable updateMap = new Runnable()
    {
        // Sleeps before refreshing because process already filled the map before starting this
        // thread. An interrupt from dispose ends the sleep early without a log line, and the loop
        // then sees shuttingDown and exits. Other exceptions are logged and the loop goes on.
        public void run()
        {
            while (!shuttingDown)
            {
                try
                {
                    Thread.sleep(MAP_REFRESH_INTERVAL);
                    refreshDiskMap();
                } catch (Exception e)
                {
                    if (!(e instanceof InterruptedException))
                        logger.warn("Error updating pool disk map: ", e);
                }
            }
            logger.info("DiskMapUpdater shutting down...");
            updater = null;
        }
    };

    private DiskStatSnapshot processKstatInstance(NamedKstatInstance instance)
    {
        // Copies the eight counters it knows, plus the instance name and snap time, into a
        // snapshot. Any other stat is skipped, and a counter the instance lacks stays at the
        // snapshot's default.
        DiskStatSnapshot snap = new DiskStatSnapshot();
        snap.setDiskName(instance.getName());
        snap.setSnapTime(instance.getSnaptime());

        for (NamedKstat stat : instance.getStats())
        {
            switch (stat.getName())
            {
                case "reads":
                        snap.setReads(stat.getLongValue());
                    break;

                case "writes":
                        snap.setWrites(stat.getLongValue());
                    break;

                case "nread":
                        snap.setBytesRead(stat.getLongValue());
                    break;

                case "nwritten":
                        snap.setBytesWritten(stat.getLongValue());
                    break;

                case "wtime":
                        snap.setWaitTime(stat.getLongValue());
                    break;

                case "wlentime":
                        snap.setWaitLenTime(stat.getLongValue());
                    break;

                case "rtime":
                        snap.setRunTime(stat.getLongValue());
                    break;

                case "rlentime":
                        snap.setRunLenTime(stat.getLongValue());
                    break;
                default: // do nothing
                    // Moves on to the next stat, the same effect as break here.
                    continue;
            }
        }

        return snap;
    }

    private double perSecond(double seconds, long current, long previous)
    {
        // Returns 0 when the counter did not grow, including when it went backwards, or when the
        // interval is not positive. For example, 500 reads over 2.0 seconds give 250.0.
        long diff = current - previous;
        if (diff <= 0 || seconds <= 0)
            return 0.0;
        return ((double) diff / seconds);
    }

    private float percentTime(long adelta, long bdelta)
    {
        // Ratio of two deltas as a percentage clamped to 0..100; run time growing 0.3 s over 0.5 s
        // gives 60. The caller only passes a positive bdelta.
        float perc = (((float) adelta / bdelta) * 100);
        if (perc < 0.0f)
            perc = 0.0f;
        if (perc > 100.0f)
            perc = 100.0f;
        return perc;
    }

    /**
     * Calculates the stats for a single disk.
     */
    private DiskStatData processDisk(DiskStatSnapshot prevSnap, DiskStatSnapshot snap, DiskInfo disk)
    {
        // Type precedence: Iflash before Cache (log or L2 cache), Cache before Meta, and
        // everything else is Data.
        DiskStatData diskStat = new DiskStatData();
        diskStat.setDiskName(disk.getAlias());
        diskStat.setPoolName(disk.getPool().getName());
        if (disk.isIflash())
            diskStat.setDiskType("Iflash");
        else if (disk.isLog() || disk.isL2Cache())
            diskStat.setDiskType("Cache");
        else if (disk.isMeta())
            diskStat.setDiskType("Meta");
        else
            diskStat.setDiskType("Data");

        long tDelta = snap.getSnapTime() - prevSnap.getSnapTime();
        // NANOS scales the snap time delta to seconds: 2,000,000,000 becomes 2.0.
        double tSeconds = (double) tDelta / NANOS;
        diskStat.setReadsPerSecond(perSecond(tSeconds, snap.getReads(), prevSnap.getReads()));
        diskStat.setWritesPerSecond(perSecond(tSeconds, snap.getWrites(), prevSnap.getWrites()));
        // Bytes per second divided by 1024: 2,048,000 bytes over 2 seconds give 1000 KB/s.
        diskStat.setReadKBps(perSecond(tSeconds, snap.getBytesRead(), prevSnap.getBytesRead()) / 1024.0);
        diskStat.setWriteKBps(perSecond(tSeconds, snap.getBytesWritten(), prevSnap.getBytesWritten()) / 1024.0);

        long rDelta = snap.getRunTime() - prevSnap.getRunTime();
        long wDelta = snap.getWaitTime() - prevSnap.getWaitTime();
        // When time did not move forward, both percentages stay at DiskStatData's defaults.
        if (tDelta > 0)
        {
            diskStat.setPercentRun(percentTime(rDelta, tDelta));
            diskStat.setPercentWait(percentTime(wDelta, tDelta));
        }

        double totalPerSec = diskStat.getReadsPerSecond() + diskStat.getWritesPerSecond();
        // Service times need operations to divide by; with no reads or writes they stay at their
        // defaults.
        if (tDelta > 0 && totalPerSec > 0)
        {
            // average queue lengths times milliseconds per operation give the service times
            double avgRunning = (snap.getRunLenTime() - prevSnap.getRunLenTime()) / (double) tDelta;
            double avgWaiting = (snap.getWaitLenTime() - prevSnap.getWaitLenTime()) / (double) tDelta;
            
            // Milliseconds per operation: 250 ops per second gives 4 ms, so a queue of 0.5 yields
            // a 2 ms run service time.
            double mtps = 1000.0 / totalPerSec;
            double waitService = avgWaiting * mtps;
            double runService = avgRunning * mtps;
            
            diskStat.setAvgRunServiceTimeMs(runService);
            diskStat.setAvgWaitServiceTimeMs(waitService);
        }

        return diskStat;
    }

    @Override
    protected void process()
    {
        try
        {
            ArrayList<DiskStatData> newDiskStats = new ArrayList<DiskStatData>();
            Map<String, DiskStatSnapshot> newSnaps = new HashMap<String, DiskStatSnapshot>();

            // load up the stats map, then start the updater thread if its not been started yet.
            // we do this here so we don't ever have to wait once we have a map (get rid of startup jitter)
            if (updater == null)
            {
                // Filled synchronously on the first call so the first poll already has a map;
                // after that the thread does the refreshing.
                refreshDiskMap();
                updater = new Thread(updateMap, "Disk-Map-Updater");
                updater.start();
            }

            // Holding the diskMap lock for the whole pass keeps the refresher from swapping
            // contents while instances are looked up.
            synchronized (diskMap)
            {
                for (NamedKstatInstance instance : matches.getInstances())
                {
                    // Instances missing from the map (disks outside pools) and spare disks produce
                    // no data and keep no snapshot.
                    DiskInfo disk = diskMap.get(instance.getName());

                    if (disk != null && !disk.isSpare())
                    {
                        // summarize the current kstat instance
                        DiskStatSnapshot snap = processKstatInstance(instance);
                        // Stored before the previous-snapshot check, so a newly seen disk gets a
                        // baseline now and data on the next poll.
                        newSnaps.put(instance.getName(), snap);

                        // get the previous snapshot for this disk
                        DiskStatSnapshot prevSnap = previousSnaps.get(instance.getName());
                        if (prevSnap == null)
                            continue;

                        DiskStatData diskStat = processDisk(prevSnap, snap, disk);
                        newDiskStats.add(diskStat);

                    }
                }

                // only got to sync here!
                synchronized (this)
                {
                    // Locks this object, matching the synchronized getDiskStats.
                    diskStats = newDiskStats;
                }
                // Replaced whole, so a disk absent in this poll loses its baseline and starts over
                // when it returns.
                previousSnaps = newSnaps;
                logger.debug("Updated disk stat: {} disks", diskStats.size());
            }
        } catch (Exception e)
        {
            // Any exception leaves diskStats and previousSnaps as they were before this call.
            logger.error("Uncaught exception gather disk stat data: ", e);
        }
    }

    @Override
    public synchronized void dispose()
    {
        // Sets the flag, then interrupts so a sleeping updater wakes at once. updater is read into
        // a local because the thread sets the field to null as it exits.
        shuttingDown = true;
        Thread current = updater;
        if (current != null)
            current.interrupt();
        super.dispose();
    }
}
