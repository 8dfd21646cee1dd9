/*
 * Reads the NFS version 2, 3 and 4 op kstats in one poll, with version 2 as the primary type. Each
 * per-version getter returns that version's records. The no-argument getStatData merges all three
 * lists and reduces them to a single record whose read and write op counts are totals.
 */
package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.IOStatData;
import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatType;
import com.selsario.solaris.lib.kstat.jna.zbks_io_stat_t;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides stats for all NFS shares.
 */
public class NfsStat extends KstatDataStat
{
    public NfsStat()
    {
        super(new KstatType[] { KstatType.NFS2_OP_STAT, KstatType.NFS3_OP_STAT, KstatType.NFS4_OP_STAT });
    }

    public NfsStat(int pollInterval)
    {
        super(new KstatType[] { KstatType.NFS2_OP_STAT, KstatType.NFS3_OP_STAT, KstatType.NFS4_OP_STAT }, pollInterval);
    }

    public List<IOStatData> getNfs2StatData()
    {
        return getStatData(KstatType.NFS2_OP_STAT);
    }

    public List<IOStatData> getNfs3StatData()
    {
        return getStatData(KstatType.NFS3_OP_STAT);
    }

    public List<IOStatData> getNfs4StatData()
    {
        return getStatData(KstatType.NFS4_OP_STAT);
    }

    /**
     * Returns the sum of all nfs stats. This just uses a IOStatData object to store stats
     */
    public List<IOStatData> getStatData(List<IOStatData> mergedData)
    {
        // Sums rops and wops over every entry: entries with rops 10 and 5 give 15. ctime and stime
        // come from the last entry only. An empty list still yields one record, with every value
        // 0.
        long rops = 0, wops = 0;

        // ctime and stime are taken from the last entry
        long ctime = 0, stime = 0;

        for (IOStatData isd : mergedData)
        {
            rops += isd.getRops();
            wops += isd.getWops();

            stime = isd.getStime();
            ctime = isd.getCtime();
        }

        zbks_io_stat_t zbks = new zbks_io_stat_t();
        zbks.header.name = "all nfs shares".getBytes();
        zbks.header.ctime = ctime;
        zbks.header.stime = stime;
        // rest are not needed

        zbks.rops = 0;
        zbks.wops = 0;
        zbks.rbytes = 0;
        zbks.wbytes = 0;

        // just fake an iostat type since we set fields manually
        IOStatData nfsStat = IOStatData.wrap(zbks, KstatType.NFS_STAT);
        // The totals are set on the wrapper after wrap, in place of the zeroed native fields; the
        // byte counts stay 0.
        nfsStat.setRops(rops);
        nfsStat.setWops(wops);

        List<IOStatData> list = new ArrayList<IOStatData>();
        logger.debug("{}",nfsStat);
        list.add(nfsStat);
        return list;
    }

    @Override
    public List<IOStatData> getStatData()
    {
        // Concatenates the versions in arrType order; a version with no data adds nothing.
        List<IOStatData> mergeData = new ArrayList<IOStatData>();
        for (KstatType t : arrType)
        {
            mergeData.addAll(getStatData(t));
        }
        return getStatData(mergeData);
    }

    @Override
    public List<IOStatData> getStatData(KstatType type)
    {
        // Returns an empty list, not null, when this version has no data; each record is logged at
        // debug level before the cast.
        List<IOStatData> retData = new ArrayList<IOStatData>();
        List<KstatData> ksdL = dataMap.get(type);
        if (ksdL == null)
            return retData;

        for (KstatData ksd : ksdL)
        {
            logger.debug("{}",ksd);
            retData.add((IOStatData) ksd);
        }

        return retData;
    }
}
