/*
 * Entry point to the native stat library. readData first asks the library how many records of a
 * type exist, then allocates matching records through KstatDataFactory and has the library fill
 * them. getMatchingStats passes name filters to the library and copies the matches into a
 * NamedKstatCollection.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.lib.kstat.jna.libzbks;
import com.selsario.solaris.lib.kstat.jna.zbks_ctl_t;
import com.selsario.solaris.lib.kstat.jna.zbks_data;
import com.selsario.solaris.lib.kstat.jna.zbks_named_filter_t;
import com.selsario.solaris.lib.kstat.jna.zbks_named_matches_t;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibZebiKstat {

    private final Logger logger = LoggerFactory.getLogger(LibZebiKstat.class);

    public zbks_data[] readData(KstatType ksType) {
        zbks_ctl_t handle = new zbks_ctl_t();

        // The control handle selects the record kind; zbks_get_count fills its count field, which
        // is used below.
        handle.type = (byte) ksType.getIndex();

        int retu = libzbks.LIBZBKSTAT.zbks_get_count(handle);
        if (retu < 0) {
            // The message joins the enum constant's name with the native return code, for example
            // "DATA_NOT_AVAILABLE Count Err=-1".
            throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE + " Count Err=" + retu);
        }

        logger.debug("Native: Type {}, Count {}", ksType, handle.count);

        zbks_data[] nData = KstatDataFactory.getNativeArray(ksType, handle.count);

        // Total bytes the native side may write. For example, 4 NFS records of 112 bytes each give
        // 448. With a count of zero, nData is null and the read is skipped, so null is returned.
        int dataSize = handle.count * ksType.getSize();
        if (dataSize > 0) {
            retu = libzbks.LIBZBKSTAT.zbks_get_data(handle, nData, dataSize);

            if (retu < 0) {
                throw new KstatException(KstatException.KstatErr.DATA_NOT_AVAILABLE + " Data Err=" + retu);
            }
        }
        return nData;
    }

    public NamedKstatCollection getMatchingStats(NamedKstatFilter[] namedKstatFilters) throws KstatException {
        long start = System.currentTimeMillis();
        NamedKstatCollection namedKstatCollection = null;

        zbks_named_filter_t.ByReference filter = new zbks_named_filter_t.ByReference();
        zbks_named_filter_t[] filters = (zbks_named_filter_t[]) filter.toArray(namedKstatFilters.length);
        for (int i = 0; i < namedKstatFilters.length; i++) {
            NamedKstatFilter nks = namedKstatFilters[i];
            filters[i].setFilters(nks.getModule(), nks.getStatClass(), nks.getName(), nks.getStat());
        }
        // The native result is copied into the Java collection first and freed only afterwards.
        // Freeing it earlier would leave the constructor reading released memory.
        zbks_named_matches_t matches = libzbks.LIBZBKSTAT.zbks_get_named_matches(filter, filters.length);
        namedKstatCollection = new NamedKstatCollection(matches);

        libzbks.LIBZBKSTAT.zbks_free_named_matches(matches);
        long end = System.currentTimeMillis();
        logger.debug("Native: instances {} took {} ms", namedKstatCollection.getInstances().size(), (end - start));
        return namedKstatCollection;
    }
}
