/*
 * Builds Java objects from one native match result, in which instances and stats arrive as two
 * flat native arrays. The constructor walks both arrays in step and gives each instance the next
 * zni_nstats entries from the shared stat array. This only works if the stats are grouped by
 * instance, in the same order as the instances. Results are kept in order in a list and also keyed
 * by instance name in a map.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.zbks_named_instance_t;
import com.selsario.solaris.lib.kstat.jna.zbks_named_matches_t;
import com.selsario.solaris.lib.kstat.jna.zbks_named_stat_t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedKstatCollection {
    private List<NamedKstatInstance> instances;
    /**
     * When two instances share a name, the later one replaces the earlier one here, but both stay
     * in the list.
     */
    private Map<String, NamedKstatInstance> map;

    Logger logger = LoggerFactory.getLogger(NamedKstatCollection.class);

    public NamedKstatCollection(zbks_named_matches_t matches) throws KstatException {
        instances = new ArrayList<NamedKstatInstance> ();
        map = new HashMap<String, NamedKstatInstance> ();

        // With no instances, neither native pointer is read and both collections stay empty.
        if (matches.znm_ninstances == 0) {
            return;
        }

        zbks_named_instance_t firstInstance = new zbks_named_instance_t(matches.znm_instances);
        zbks_named_instance_t[] instances = (zbks_named_instance_t[]) firstInstance.toArray(matches.znm_ninstances);

        zbks_named_stat_t firstStat = new zbks_named_stat_t(matches.znm_stats);
        zbks_named_stat_t[] stats = (zbks_named_stat_t[]) firstStat.toArray(matches.znm_nstats);

        // Running position in stats that carries over from one instance to the next. With
        // instances of 2 and 3 stats, the first takes stats[0..1] and the second takes
        // stats[2..4].
        int statidx = 0;

        for (zbks_named_instance_t instance : instances) {
            NamedKstatInstance namedKstatInstance = new NamedKstatInstance(instance);

            for (int i = 0; i < instance.zni_nstats; i++) {
                zbks_named_stat_t stat = stats[statidx];
                NamedKstat namedKstat = new NamedKstat(stat);

                namedKstatInstance.addStat(namedKstat);
                statidx += 1;
            }

            this.instances.add(namedKstatInstance);
            this.map.put(namedKstatInstance.getName(), namedKstatInstance);
        }
    }

    public List<NamedKstatInstance> getInstances() {
        return instances;
    }

    public NamedKstatInstance getInstance(String instanceName) {
        return map.get(instanceName);
    }

    /**
     * Scans in list order and returns the first match on both name and number, or null. This also
     * finds instances that the name-keyed map has overwritten.
     */
    public NamedKstatInstance getInstance(String instanceName, long instanceNumber) {
        for (NamedKstatInstance instance : instances) {
            if (instance.getName().equals(instanceName) &&
                instance.getInstance() == instanceNumber) {
                return instance;
            }
        }
        return null;
    }
}
