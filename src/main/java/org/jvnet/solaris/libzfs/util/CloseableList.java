/*
 * A List that is also Closeable; its close() throws no checked IOException.
 */
package org.jvnet.solaris.libzfs.util;

import java.io.Closeable;
import java.util.List;

public interface CloseableList<T extends Closeable> extends List<T>, Closeable {
    void close();
}
