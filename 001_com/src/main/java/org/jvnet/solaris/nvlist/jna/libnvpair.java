package org.jvnet.solaris.nvlist.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * The native libnvpair.
 */
public interface libnvpair extends Library {

    /**
     * Loaded once when the interface initializes; every caller shares this instance.
     */
    public libnvpair LIBNVPAIR = (libnvpair) Native.loadLibrary("nvpair", libnvpair.class);
}
