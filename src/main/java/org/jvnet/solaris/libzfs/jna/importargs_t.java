package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class importargs_t extends Structure implements Structure.ByReference {
    public Pointer	path;            /* path(es) to search for devices */
    public int      paths;           /* number of paths to search */
    public String   poolname;        /* name of a pool to find */
    public long     guid;		     /* guid of a pool to find */
    public int      ex_poolname_cnt;
    public int      ex_guid_cnt;
    public Pointer  ex_poolname;
    public Pointer  ex_guid;
    public String   cachefile;       /* cachefile to use for import */
    /**
     * Bits from setFlags: can_be_active is bit 0, unique is bit 1, exists is bit 2.
     */
    public int      flags;           /* flags as follows (shifts) ... */

	// three one-bit fields (can_be_active, unique, exists) packed into a single 32-bit value

	/* bitfield shifts */
    private static final int	CAN_BE_ACTIVE_SHIFT = 0;
    private static final int UNIQUE_SHIFT = 1;
    private static final int EXISTS_SHIFT = 2;


	/**
	 * Replaces all flag bits. For example, can_be_active and exists with unique false give 1|4 =
	 * 5.
	 */
	public void setFlags(boolean can_be_active, boolean unique, boolean exists) {
		flags = (can_be_active?(1<<CAN_BE_ACTIVE_SHIFT):0) |
				(unique?(1<<UNIQUE_SHIFT):0) |
				(exists?(1 << EXISTS_SHIFT):0);
	}
	/**
	 * Parses unsigned decimal, so a guid above Long.MAX_VALUE is stored as a negative long with
	 * the same 64 bits. Non-numeric input throws NumberFormatException.
	 */
	public void setGuid(String poolId) {
		this.guid = Long.parseUnsignedLong(poolId);
	}

	/**
	 * Null or empty input leaves path and paths as they were.
	 */
	public void setPath(String[] pathToSearch) {
        if (pathToSearch != null && pathToSearch.length > 0){
			this.paths = pathToSearch.length;
			this.path = new StringArray(pathToSearch);
		}
    }

	public void setExPoolNames(String[] poolNameToExclude) {
		if (poolNameToExclude != null && poolNameToExclude.length > 0){
			this.ex_poolname_cnt = poolNameToExclude.length;
			this.ex_poolname = new StringArray(poolNameToExclude);
		}
    }

	public void setExPoolIds(String[] poolIdToExclude) {
        if (poolIdToExclude != null && poolIdToExclude.length > 0){
			// The count and memory are assigned before parsing. An id that fails to parse throws
			// with the count already set and later slots unfilled.
			int numPoolId = poolIdToExclude.length;
			/* ordered array of unsigned 64-bit guids, e.g. uint64_t *guids = {1,2,3} */
			this.ex_guid_cnt = numPoolId;
			// One 8-byte slot per guid. For example, three ids take 24 bytes at offsets 0, 8 and
			// 16.
			this.ex_guid = new Memory(numPoolId * Native.getNativeSize(long.class));
			for (int i = 0; i < numPoolId ; i++) {
				long guid = Long.parseUnsignedLong(poolIdToExclude[i]);
				this.ex_guid.setLong(i * Native.getNativeSize(long.class), guid);
			}
		}
    }

    @Override
    protected List getFieldOrder() {
        // Must match the native struct's field order, because JNA computes offsets from this list.
        return Arrays.asList (
                "path",
                "paths",
                "poolname",
                "guid",
                "ex_poolname_cnt",
                "ex_guid_cnt",
                "ex_poolname",
                "ex_guid",
                "cachefile",
                "flags");
    }
}
