/*
 * Public subclass of ddt_stat_t whose constructors forward to the superclass, with or without a
 * native pointer.
 */
package org.jvnet.solaris.libzfs;

import com.sun.jna.Pointer;

import org.jvnet.solaris.libzfs.jna.ddt_stat_t;

public class DdtStat extends ddt_stat_t {

    
    public DdtStat(Pointer pointer) {
        super(pointer);
    }
    
    public DdtStat(){}
}
