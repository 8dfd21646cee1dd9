/*
 * Holds a pool's current and previous configuration nvlists and reads the name, state, pool guid
 * and dedup saving from the current one. The inherited nv and oldnv point at each list's
 * "vdev_tree".
 */
package org.jvnet.solaris.libzfs;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

public class ZPoolConfig extends VdevConfig {
    private final nvlist_t config;
    private final nvlist_t oldconf;

    public ZPoolConfig(LibZFS lib, nvlist_t config, nvlist_t oldconf) {
	this.config = config;
	this.oldconf = oldconf;
	this.library = lib;
	// A null config leaves nv null, but the getters below still read config, so they need a
	// non-null one.
	this.nv = config != null ? config.getNVList("vdev_tree") : null;
	this.oldnv = oldconf != null ? oldconf.getNVList("vdev_tree") : null;
    }

    public String getName() {
        return config.getString("name");
    }

    public PoolState getPoolState() {
	return PoolState.fromCode(config.getLong("state").intValue());
    }

    public String getPoolId() {
	return config.getUnsignedLongString("pool_guid");
    }

    public nvlist_t getConfig() {
	return config;
    }

    public nvlist_t getOldConfig() {
        return oldconf;
    }

    /**
     * The saving is referenced size minus stored size; 300 referenced and 100 stored gives 200. It
     * is 0 when the stats are absent or the block count is 0.
     */
    public long getDedupSaving() {
	DdtStat dds = (DdtStat)config.getStructureFromLongArray("ddt_stats", DdtStat.class);
	if ((dds != null) && (dds.dds_blocks > 0)) { 
	    return dds.dds_ref_dsize - dds.dds_dsize;
	} else {
	    return 0;
	}
    }
}
