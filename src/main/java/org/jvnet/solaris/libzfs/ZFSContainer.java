package org.jvnet.solaris.libzfs;

import java.util.List;

/**
 * Something that holds datasets: the library (the pools' root filesystems) or a filesystem.
 */
public interface ZFSContainer {

    /**
     * Polled while datasets are walked; returning true ends the walk early.
     */
    interface StoppableCallback {
        boolean isStopped();
    }

    List<? extends ZFSObject> children();

    <T extends ZFSObject> List<T> children(Class<T> type);

    List<ZFSObject> descendants();

    <T extends ZFSObject> List<T> descendants(Class<T> type, StoppableCallback stoppableChecker);
}
