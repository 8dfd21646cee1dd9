/*
 * JNA structure holding a single 64-bit size field, laid out in the order getFieldOrder returns.
 */
package org.jvnet.solaris.nvlist.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class size_t extends Structure {

    public long size;

    @SuppressWarnings("unchecked")
    @Override
    protected List getFieldOrder() {
        return Arrays.asList(new String[] { "size" });
    }

}
