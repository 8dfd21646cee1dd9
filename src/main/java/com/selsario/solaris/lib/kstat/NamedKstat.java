package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.kstat.jna.zbks_named_stat_t;

/**
 * One named statistic of a kstat instance, copied from the native struct.
 */
public class NamedKstat {
    /** KSTAT_DATA_STRING: the value is a string, not a number */
    private static final int KSTAT_DATA_STRING = 9;

    private final String name;
    private final int type;
    private final long longValue;
    private final String stringValue;

    public NamedKstat(zbks_named_stat_t stat) {
        this.name = StringUtil.nullTermStr(stat.zns_name);
        this.type = stat.zns_type;
        this.longValue = stat.zns_intvalue;
        this.stringValue = (type == KSTAT_DATA_STRING && stat.zns_strvalue != null) ? stat.zns_strvalue.getString(0) : null;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public long getLongValue() {
        return longValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
