/*
 * Vdev roles a disk's I/O stats are tagged with in copied data.
 */
package com.selsario.skywalk.intellicare.dto.org.jvnet.solaris.libzfs;

public enum IC_VdevConfigType {
    DATA,
    LOG,
    SPARE,
    CACHE,
    META
}
