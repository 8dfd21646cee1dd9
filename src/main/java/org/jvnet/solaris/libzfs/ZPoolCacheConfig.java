/*
 * Pool configuration whose getChildren() asks the inherited lookup for the "l2cache" children.
 */
package org.jvnet.solaris.libzfs;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

public class ZPoolCacheConfig extends ZPoolConfig {

    public ZPoolCacheConfig(LibZFS lib, nvlist_t config, nvlist_t oldconf) {
	    super(lib, config, oldconf);
    }

    public VdevConfig[] getChildren() {
        return getChildren("l2cache");
    }

}
