/*
 * JNA mapping of a native record of eight 64-bit dedup-table counters, laid out in the order
 * getFieldOrder lists.
 */
package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ddt_stat_t extends Structure {
    public long dds_blocks;		/* blocks				*/
    public long dds_lsize;		/* logical size				*/
    public long dds_psize;		/* physical size			*/
    public long dds_dsize;		/* deflated allocated size		*/
    public long dds_ref_blocks;	/* referenced blocks			*/
    public long dds_ref_lsize;	/* referenced lsize * refcnt		*/
    public long dds_ref_psize;	/* referenced psize * refcnt		*/
    public long dds_ref_dsize;	/* referenced dsize * refcnt		*/
    /**
     * JNA lays out fields by this list, so it must follow the native struct's order; reordering it
     * shifts every value read.
     */
    @Override
    protected List getFieldOrder() {
        return Arrays.asList (
                "dds_blocks",
                "dds_lsize",
                "dds_psize",
                "dds_dsize",
                "dds_ref_blocks",
                "dds_ref_lsize",
                "dds_ref_psize",
                "dds_ref_dsize");
    }

    /**
     * Wraps existing native memory and reads it at once, so the fields are filled on return.
     */
    public ddt_stat_t(Pointer p) {
        super(p);

        read();
    }

    public ddt_stat_t() {
        super();
    }

    /**
     * Shares rather than copies the other struct's native memory and reads it again, so both
     * objects map the same bytes.
     */
    public ddt_stat_t(ddt_stat_t struct) {
        this(struct.getPointer());
    }
}
