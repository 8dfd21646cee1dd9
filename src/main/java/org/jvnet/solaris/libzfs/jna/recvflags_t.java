/*
 * Builds the native receive-options word from nine booleans, each of which sets one bit.
 */
package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The native recvflags_t: one-bit fields packed into a single 32-bit value, in declaration order.
 */
public class recvflags_t extends Structure {
    public int flags;

    /**
     * Bit i is set for the i-th argument, so verbose is bit 0 and syncrep bit 8; for example,
     * verbose and dryrun give 1 | 8 = 9.
     */
    public recvflags_t(boolean verbose, boolean isprefix, boolean istail, boolean dryrun, boolean force,
            boolean canmountoff, boolean byteswap, boolean nomount, boolean syncrep) {
        boolean[] bits = {verbose, isprefix, istail, dryrun, force, canmountoff, byteswap, nomount, syncrep};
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
