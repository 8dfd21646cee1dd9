package org.jvnet.solaris.libzfs.util;

import java.util.ArrayList;
import java.util.Collection;

import org.jvnet.solaris.libzfs.ZFSObject;

/**
 * A convenience List wrapper for ZfsObjects that implements the Closable interface
 */
public class ZFSObjectList<T extends ZFSObject> extends ArrayList<T> implements CloseableList<T> {
        
    /**
     * Copies the element references from coll. The objects themselves are shared.
     */
    public ZFSObjectList(Collection<T> coll) {
        super(coll);
    }

    /**
     * Closes the elements in list order. If one close throws, the later elements stay open. The
     * list is not cleared.
     */
    public void close() {
        //transitively call close() on all ZFSObject elements
        for (T obj: this) {
            obj.close();
        }
    }
    
}
