package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.KstatData;
import com.selsario.solaris.lib.kstat.KstatDataFactory;
import com.selsario.solaris.lib.kstat.KstatException;
import com.selsario.solaris.lib.kstat.KstatType;
import com.selsario.solaris.lib.kstat.LibZebiKstat;
import com.selsario.solaris.lib.kstat.jna.zbks_data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the common code for reading stats based on {@link KstatData} subclasses which are produced by reading
 * {@link KstatType}s from the library.
 *
 */
public abstract class KstatDataStat extends BaseStat
{
    protected Map<KstatType, List<KstatData>> dataMap;
    protected final KstatType[] arrType; // the types of stats to read
    protected final KstatType primaryType; // types[0] is the primary type, typically set by the caller
    protected final Logger logger = LoggerFactory.getLogger(KstatDataStat.class);

    // we keep the most recent instance of zbks_kstat records for each type
    // this is the source for the stats conversion.
    private final Map<KstatType, zbks_data[]> nDataMap;

    public KstatDataStat(KstatType[] types)
    {
        // The default poll interval is 1.
        this(types, 1);
    }

    /**
     * Throws KstatException when no types are given. The first type becomes the primary type and
     * the stat name.
     */
    public KstatDataStat(KstatType[] types, int pollInterval)
    {
        if (types == null || types.length == 0)
            throw new KstatException(KstatException.KstatErr.NO_STAT_TYPE);

        arrType = types;
        interval = pollInterval;
        primaryType = arrType[0];
        statName = primaryType.name();
        dataMap = new HashMap<KstatType, List<KstatData>>();
        nDataMap = new HashMap<KstatType, zbks_data[]>();
    }

    /**
     * Gets the kstat library used to read data.
     */
    @Override
    public LibZebiKstat getLibrary()
    {
        return library;
    }

    /**
     * Reads the kstats specified by the type. This function will update the map with the latest kstat data using the
     * delta (if possible). It is up to the subclass to later convert the data when it is requested through getStatData.
     */
    @Override
    public void updateStat(int tryCount)
    {
        // Each type is retried up to tryCount times. A tryCount of 0 or less never reads, so every
        // type is treated as failed.
        for (KstatType type : arrType)
        {
            zbks_data[] oldData = nDataMap.get(type);
            zbks_data[] newData = null;

            // just keep trying until the library is able to return data
            for (int i = 0; i < tryCount; i++)
            {
                try
                {
                    newData = library.readData(type);
                } catch (KstatException ke)
                {
                    logger.warn("kernel stats read failed. {}", ke.getMessage());
                }
                if (newData != null)
                    break;
            }

            if (newData == null)
                dataMap.put(type, null); // don't change nDataMap.get(type)
            else
            {
                nDataMap.put(type, newData);
                // if old data and new data have different lengths (possible
                // though rare) then we "invalidate" oldData
                if (oldData != null && oldData.length != newData.length)
                    oldData = null;

                // process the new raw data and add it to the list
                List<KstatData> ksData = new ArrayList<KstatData>();
                for (int i = 0; i < newData.length; i++)
                {
                    zbks_data zbksd = newData[i];
                    KstatData ksd = KstatDataFactory.getKstatData(type, zbksd);
                    // process fills in all the necessary fields.
                    // this is where we convert the raw data to usable stats
                    ksd.process(oldData == null ? null : oldData[i]);
                    ksData.add(ksd);
                }
                dataMap.put(type, ksData);
            }
        }
    }

    /**
     * This method should return a list appropriate for the {@link KstatData} subclass associated with
     * {@link #primaryType}.
     */
    protected List<? extends KstatData> getStatData()
    {
        return getStatData(primaryType);
    }

    /**
     * This method should return a list appropriate for the {@link KstatData} subclass based on the type. Subclasses are
     * free to implement this in whatever way makes sense.
     */
    protected abstract List<? extends KstatData> getStatData(KstatType type);
}
