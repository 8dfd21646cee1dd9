/*
 * Exposes the MEM_STAT kstat records that KstatDataStat.updateStat holds in dataMap as
 * MemStatData.
 */
package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatType;
import com.selsario.solaris.lib.kstat.MemStatData;

import java.util.ArrayList;
import java.util.List;

/**
 * Gather memory statistics
 */
public class MemStat extends KstatDataStat {

    public MemStat() {
        super(new KstatType[] { KstatType.MEM_STAT });
    }

    public MemStat(int pollInterval) {
        super(new KstatType[] { KstatType.MEM_STAT }, pollInterval);
    }

    @Override
    public List<MemStatData> getStatData() {
        return getStatData(primaryType);
    }

    @Override
    public List<MemStatData> getStatData(KstatType type) {
        // Returns an empty list, not null, when the last poll read nothing. The cast relies on the
        // factory producing MemStatData for this type.
        List<MemStatData> retData = new ArrayList<MemStatData>();
        List<KstatData> ksdL = dataMap.get(type);
        if (ksdL == null) {
            return retData;
        }
        for (KstatData ksd : ksdL) {
            retData.add((MemStatData) ksd);
        }
        return retData;
    }
}
