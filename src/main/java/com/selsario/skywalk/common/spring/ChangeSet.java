/*
 * A serializable holder pairing a value with its creation timestamp, a dirty flag and a
 * replicating flag. Its fields are public and mutable.
 */
package com.selsario.skywalk.common.spring;

import java.io.Serializable;

public final class ChangeSet<V extends Serializable> implements Serializable {
    public ChangeSet(final V val, final Boolean isDirty, final long createTime) {
        this.data = val;
        this.timestamp = createTime;
        this.dirty = isDirty;
    }

    /**
     * Starts at -1 and is not set by the constructor.
     */
    public long relativeTimestamp = -1;
    public long timestamp;
    public Boolean dirty;
    public Boolean replicating = false;
    public V data;
}
