package org.jvnet.solaris.libzfs;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

/**
 * One node of a pool's vdev tree (its nvlist "vdev_tree" or a child of it).
 */
public class VdevConfig {
    protected LibZFS library;
    protected nvlist_t nv;
    protected nvlist_t oldnv;
    private VdevConfigType devType;

    protected VdevConfig() {
    }

    VdevConfig(LibZFS library, nvlist_t nv, nvlist_t oldnv) {
        this.library = library;
        this.nv = nv;
        this.oldnv = oldnv;
    }
}
