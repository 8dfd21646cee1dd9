/*
 * Pairs a list of pool configs with a native nvlist that it keeps only so that memory can be freed
 * later. dispose frees the nvlist, and finalize calls dispose as a fallback.
 */
package org.jvnet.solaris.libzfs;

import java.util.List;

import org.jvnet.solaris.nvlist.jna.libnvpair;
import org.jvnet.solaris.nvlist.jna.nvlist_t;

public class ImportablePoolConfig {

    // reference to nvlist to eventually free that memory
    private nvlist_t pools;
    private List<PoolConfigWithStatus> list;

    public ImportablePoolConfig(nvlist_t pools, List<PoolConfigWithStatus> list) {
        this.pools = pools;
        this.list = list;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<PoolConfigWithStatus> getConfigList() {
        return list;
    }

    /**
     * Synchronized and clears the field after freeing, so repeated or concurrent calls, including
     * the call from finalize, free the nvlist only once.
     */
    public synchronized void dispose() {
        if (pools != null) {
            libnvpair.LIBNVPAIR.nvlist_free(pools);
        }
        pools = null;
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }
}
