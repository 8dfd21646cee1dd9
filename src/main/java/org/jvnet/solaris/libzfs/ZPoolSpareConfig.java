/*
 * Variant of ZPoolConfig whose getChildren passes the key "spares" to the inherited
 * getChildren(String) lookup.
 */
package org.jvnet.solaris.libzfs;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

public class ZPoolSpareConfig extends ZPoolConfig {

    public ZPoolSpareConfig(LibZFS lib, nvlist_t config, nvlist_t oldconf) {
        super(lib, config, oldconf);
    }

    @Override
    public VdevConfig[] getChildren() {
        return getChildren("spares");
    }

}
