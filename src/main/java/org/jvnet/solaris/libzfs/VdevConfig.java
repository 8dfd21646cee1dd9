package org.jvnet.solaris.libzfs;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

/**
 * One node of a pool's vdev tree (the nvlist "vdev_tree" of a pool config, or a child of it).
 * oldnv is the same node of an earlier config, when there is one.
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

    /**
     * The vdev's display name as libzfs builds it (e.g. "c0t1d0", "raidz2-0").
     */
    public String getName() {
        return library.getZPoolVdevName(null, nv, false);
    }

    /**
     * "root", "mirror", "raidz", "disk", "file", "hole", ...
     */
    public String getType() {
        return nv.getString("type");
    }

    public String getDevId() {
        return nv.getString("devid");
    }

    public VdevConfigType getDevType() {
        return devType;
    }

    public void setDevType(VdevConfigType devType) {
        this.devType = devType;
    }

    public boolean isHole() {
        return "hole".equals(getType());
    }

    public boolean isLog() {
        return isSet("is_log");
    }

    public boolean isMeta() {
        return isSet("is_meta");
    }

    public boolean isNvl() {
        return isSet("is_nvl");
    }

    private boolean isSet(String flag) {
        Long v = nv.getLong(flag);
        return v != null && v.longValue() != 0;
    }

    public VdevStat getVdevStat() {
        return (VdevStat) nv.getStructureFromLongArray("vdev_stats", VdevStat.class);
    }

    /**
     * Null when no scan ever ran.
     */
    public ScanStat getScanStat() {
        return (ScanStat) nv.getStructureFromLongArray("scan_stats", ScanStat.class);
    }

    public VdevConfig[] getChildren() {
        return getChildren("children");
    }

    /**
     * The nodes of the named array ("children", "spares" or "l2cache"), or null when there is
     * none.
     */
    public VdevConfig[] getChildren(String key) {
        nvlist_t[] children = nv.getNVListArray(key);
        if (children == null) {
            return null;
        }
        nvlist_t[] oldChildren = oldnv != null ? oldnv.getNVListArray(key) : null;
        VdevConfig[] r = new VdevConfig[children.length];
        for (int i = 0; i < children.length; i++) {
            nvlist_t old = (oldChildren != null && i < oldChildren.length) ? oldChildren[i] : null;
            r[i] = new VdevConfig(library, children[i], old);
        }
        return r;
    }
}
