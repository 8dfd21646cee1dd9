package org.jvnet.solaris.nvlist.jna;

import com.sun.jna.PointerType;

/**
 * A native name-value list; the accessors call libnvpair on it.
 */
public class nvlist_t extends PointerType {
}
