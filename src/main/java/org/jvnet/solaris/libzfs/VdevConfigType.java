package org.jvnet.solaris.libzfs;

/**
 * Role of a vdev inside its pool.
 */
public enum VdevConfigType {
    DATA,
    LOG,
    META,
    CACHE,
    SPARE
}
