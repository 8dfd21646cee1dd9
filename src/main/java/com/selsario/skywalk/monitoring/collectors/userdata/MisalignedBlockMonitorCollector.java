/*
 * Runs as a thread that waits 30 seconds and then, every 300 seconds, reads per-dataset read and
 * write histograms of misaligned blocks and saves them as one map. Each bucket is stored under
 * "dataset/Read/bucket" or "dataset/Write/bucket". The same values are summed into every ancestor
 * dataset. Datasets whose histograms are all zero, or that contain any negative value, are left
 * out. Forty-eight entries of history are kept.
 */
package com.selsario.skywalk.monitoring.collectors.userdata;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.monitoring.collectors.TransientDataCollector;
import com.selsario.solaris.lib.kstat.MisalignedBlockStatData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MisalignedBlockMonitorCollector extends TransientDataCollector implements Runnable {
    public static final String ID = "zebi-misaligned-block-monitor";

    protected static Logger logger = LoggerFactory.getLogger(MisalignedBlockMonitorCollector.class);
    @Autowired
    private ServiceStateMaintainer ssm;

    @Override
    public void run() {
        authService.grantSystemRole();

        try {
            // An interrupt during this initial delay is only logged, and collection starts at
            // once.
            Thread.sleep(30000);
        } catch (InterruptedException irex) {
            logger.trace("MisalignedBlockMonitorCollector: InterruptedException {}", irex);
        }
        while (enabled) {
            try {
                Thread.currentThread().setName(getId());
                // Unlike the initial delay, this sleep repeats before every collection.
                Thread.sleep(getDataCollectionIntervalSeconds() * 1000);

                Map<String, Double> statMap = collectMisalignedBlockStatData();
                saveData(System.currentTimeMillis(), statMap);

            } catch (InterruptedException irex) {
                logger.trace("MisalignedBlockMonitorCollector: InterruptedException {}", irex);
            } catch (Exception e) {
                logger.error("MisalignedBlockMonitorCollector: Exception", e);
                logger.error(e.getStackTrace().toString());
            }
        }
        // Reached only after enabled turns false.
        ssm.stopBlocksizeStatRefresh();
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * Returns keys of all the parents for a given dataset
     */
    private List<String> getParentKeys(String dsName) {
        List<String> keys = new ArrayList<String>();
        while (true) {
            int idx = dsName.lastIndexOf("/");
            if (idx < 0) {
                return keys;
            }
            dsName = dsName.substring(0, idx);
            keys.add(dsName);
        }
    }

    /**
     * Returns true on the first value below zero and false for an empty map.
     */
    private boolean anyNegativeValues(Map<String, Double> histo) {
        for (Double val : histo.values()) {
            if (val < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true on the first value above zero, so an empty or all-zero histogram counts as
     * having no data.
     */
    private boolean anyPositiveValues(Map<String, Double> histo) {
        for (Double val : histo.values()) {
            if (val > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one entry per bucket under dsName/Read/bucket and dsName/Write/bucket. With aggregate
     * set, each value is added to whatever the key already holds. For example, tank/a bucket 4096
     * read = 3 and tank/b bucket 4096 read = 2 leave tank/Read/4096 = 5.
     */
    private void collectData(String dsName, HashMap<String, Double> statMap, Map<String, Double> readHisto,
            Map<String, Double> writeHisto, boolean aggregate) {
        for (Map.Entry<String, Double> entry : readHisto.entrySet()) {
            String key = dsName + "/" + "Read" + "/" + entry.getKey();
            Double value = entry.getValue();
            if (value > 0 && logger.isTraceEnabled()) {
                logger.trace("MisalignedBlockStat: {} - {}", key, value);
            }
            if (aggregate) {
                Double existing = statMap.get(key);
                if (existing != null) {
                    value += existing;
                }
            }
            statMap.put(key, value);
        }
        for (Map.Entry<String, Double> entry : writeHisto.entrySet()) {
            String key = dsName + "/" + "Write" + "/" + entry.getKey();
            Double value = entry.getValue();
            if (value > 0 && logger.isTraceEnabled()) {
                logger.trace("MisalignedBlockStat: {} - {}", key, value);
            }
            if (aggregate) {
                Double existing = statMap.get(key);
                if (existing != null) {
                    value += existing;
                }
            }
            statMap.put(key, value);
        }

    }

    private HashMap<String, Double> collectMisalignedBlockStatData() {
        MisalignedBlockStatData statData = ssm.getBlocksizeStat().getMisalignedStatData();
        HashMap<String, Double> statMap = new HashMap<String, Double>();

        for (String dsName : statData.getDatasets()) {
            Map<String, Double> readHistogram = statData.getReadHistogram(dsName);
            Map<String, Double> writeHistogram = statData.getWriteHistogram(dsName);

            // A dataset is skipped only when both histograms lack a positive value.
            if (!anyPositiveValues(readHistogram) && !anyPositiveValues(writeHistogram)) {
                continue; // no data for the dataset
            }
            // A negative value in either histogram drops the whole dataset, including its
            // contribution to parents.
            if (anyNegativeValues(readHistogram) || anyNegativeValues(writeHistogram)) {
                continue;
            }

            // Aggregation is on for the dataset itself, so a dataset that is also a parent of
            // another listed dataset holds the sum of its own buckets and its children's.
            collectData(dsName, statMap, readHistogram, writeHistogram, true /*aggregate*/);

            // Also save aggregated data for all parents
            for (String parentDsName : getParentKeys(dsName)) {
                collectData(parentDsName, statMap, readHistogram, writeHistogram, true);
            }
        }
        return statMap;
    }

    @Override
    public int getDataCollectionIntervalSeconds() {
        // This fixed interval replaces the inherited one and sets the loop's sleep.
        return 300;
    }

    @Override
    public int getDataCollectionHistoryLength() {
        // Fixed at 48 stored collections, which is four hours at the 300-second interval.
        return 48;
    }

}
