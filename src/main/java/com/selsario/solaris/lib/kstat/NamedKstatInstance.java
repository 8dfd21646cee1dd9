/*
 * Holds one native named instance as Java values. Name, module, instance number and both times are
 * copied once in the constructor. Stats are added afterwards and kept both in insertion order in a
 * list and by stat name in a map, so they can be listed or looked up.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.kstat.jna.zbks_named_instance_t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedKstatInstance {
    private String name;
    private String module;
    private long instance;
    private long snaptime;
    private long crtime;
    private List<NamedKstat> stats;
    private Map<String, NamedKstat> map;

    protected final Logger logger = LoggerFactory.getLogger(NamedKstatInstance.class);

    public NamedKstatInstance(zbks_named_instance_t instance) {
        // The native name and module fields are converted to Java strings with
        // StringUtil.nullTermStr.
        this.name = StringUtil.nullTermStr(instance.zni_name);
        this.module = StringUtil.nullTermStr(instance.zni_module);
        this.instance = instance.zni_instance;
        this.snaptime = instance.zni_snaptime;
        this.crtime = instance.zni_crtime;

        // Both collections start empty; only addStat fills them.
        this.map = new HashMap<String, NamedKstat>();
        stats = new ArrayList<NamedKstat>();
    }

    public String getName() {
        return name;
    }

    /**
     * Changing the name does not re-key a NamedKstatCollection map that already holds this
     * instance under its old name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public long getInstance() {
        return instance;
    }

    public void setInstance(long instance) {
        this.instance = instance;
    }

    public long getSnaptime() {
        return snaptime;
    }

    public void setSnaptime(long snaptime) {
        this.snaptime = snaptime;
    }

    public long getCrtime() {
        return crtime;
    }

    public void setCrtime(long crtime) {
        this.crtime = crtime;
    }

    /**
     * Returns the live list, so changes made by the caller are seen by this instance.
     */
    public List<NamedKstat> getStats() {
        return stats;
    }

    /**
     * Stats with the same name all stay in the list, but the map keeps only the last one added,
     * and getStat returns that one.
     */
    public void addStat(NamedKstat stat) {
        stats.add(stat);
        map.put(stat.getName(), stat);
    }

    /**
     * Returns null when no stat of that name has been added.
     */
    public NamedKstat getStat(String statName) {
        return map.get(statName);
    }
}
