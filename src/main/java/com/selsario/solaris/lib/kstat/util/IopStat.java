/*
 * Exposes the records of the IOPS_STAT kstat, filled by KstatDataStat.updateStat, as
 * IOPatternData.
 */
package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.IOPatternData;
import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatType;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents stats based on the IOPS_STAT kstat.
 */
public class IopStat extends KstatDataStat
{
    public IopStat()
    {
        super(new KstatType[] { KstatType.IOPS_STAT });
    }

    public IopStat(int pollInterval)
    {
        super(new KstatType[] { KstatType.IOPS_STAT }, pollInterval);
    }

    @Override
    public List<IOPatternData> getStatData()
    {
        return getStatData(primaryType);
    }

    @Override
    public List<IOPatternData> getStatData(KstatType type)
    {
        // Returns an empty list, not null, when nothing was read. Each record is logged at debug
        // level before the cast, which relies on the factory producing IOPatternData for this
        // type.
        List<IOPatternData> retData = new ArrayList<IOPatternData>();
        List<KstatData> ksdL = dataMap.get(type);
        if (ksdL == null)
            return retData;

        for (KstatData ksd : ksdL)
        {
            logger.debug("{}", ksd);
            retData.add((IOPatternData) ksd);
        }

        return retData;
    }
}
