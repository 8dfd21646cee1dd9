package com.selsario.solaris.lib.kstat.util;

import com.selsario.solaris.lib.kstat.KstatException;
import com.selsario.solaris.lib.kstat.LibZebiKstat;
import com.selsario.solaris.lib.kstat.NamedKstatCollection;
import com.selsario.solaris.lib.kstat.NamedKstatFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the common code for reading kernel stats based on named kstats and
 * {@link NamedKstatFilter} which are produced by reading the library.
 */
public abstract class KstatLookupStat extends BaseStat
{
    protected NamedKstatFilter[] filters;
    protected NamedKstatCollection matches, oldMatches;
    protected final Logger logger = LoggerFactory.getLogger(KstatLookupStat.class);

    public KstatLookupStat(NamedKstatFilter[] filters, String name)
    {
        this(filters, name, 1);
    }

    public KstatLookupStat(NamedKstatFilter[] filters, String name, int pollInterval)
    {
        // At least one filter is required, otherwise KstatException is thrown.
        if (filters == null || filters.length == 0)
        {
            throw new KstatException(KstatException.KstatErr.NO_FILTERS_PROVIDED);
        }

        interval = pollInterval;
        statName = name;
        this.filters = filters;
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
     * This function is called to process the updated stat data.
     */
    abstract protected void process();

    /**
     * Reads the kstats specified by the set filters and then calls {@link #process()} to perform whatever logic the
     * subclass needs to perform.
     */
    @Override
    public void updateStat(int tryCount)
    {
        // Retries up to tryCount times. If no read succeeds, matches and oldMatches stay unchanged
        // and process() is not called.
        NamedKstatCollection newMatches = null;
        if (filters != null && filters.length != 0)
        {
            for (int i = 0; i < tryCount; i++)
            {
                try
                {
                    newMatches = library.getMatchingStats(filters);
                } catch (Exception e)
                {
                    logger.warn("kernel stats read failed.", e);
                }

                if (newMatches != null)
                    break;
            }

            if (newMatches == null)
                return;

            // oldMatches keeps the previous read so process() can compare the two reads.
            oldMatches = matches;
            matches = newMatches;
            process();
        }
    }
}
