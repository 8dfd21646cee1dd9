/*
 * Builds the native send-options word from nine booleans, each of which sets one bit.
 */
package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The native sendflags_t: one-bit fields packed into a single 32-bit value, in declaration order.
 */
public class sendflags_t extends Structure {
    public int flags;

    /**
     * Bit i is set for the i-th argument, so verbose is bit 0 and compress bit 8; for example,
     * verbose and dryrun give 1 | 64 = 65.
     */
    public sendflags_t(boolean verbose, boolean replicate, boolean doall, boolean fromorigin,
            boolean dedup, boolean props, boolean dryrun, boolean parsable, boolean compress) {
        boolean[] bits = {verbose, replicate, doall, fromorigin, dedup, props, dryrun, parsable, compress};
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                flags |= 1 << i;
            }
        }
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("flags");
    }
}
