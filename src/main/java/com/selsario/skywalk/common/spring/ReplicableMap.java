package com.selsario.skywalk.common.spring;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

/**
 * IMPORTANT: methods get, put, remove, etc. can also be overridden
 * =========  by subclasses; we are using the same naming as Map to
 *            prepare for that rather than discriminate the APIs for
 *            clarity of use.
 *
 * This is a replicable HashMap.  You can override this class to make custom
 * replicables.  Just give the replicable a unique name that will not collide.
 */
public abstract class ReplicableMap<K, V extends Serializable>  implements Serializable
{
    public ReplicableMap()
    {
    }

    private final HashMap<K, ChangeSet<V>> data = new HashMap<>();
    protected final ReadWriteLock locker = new ReentrantReadWriteLock();

    /**
     * Grab the data in this guy that corresponds to the key.
     *
     * @param key
     * @return
     */
    public V get(K key)
    {
        this.locker.readLock().lock();
        try {
            ChangeSet<V> result = data.get(key);
            if(null == result) return null;

            return result.data;

        } finally {
            this.locker.readLock().unlock();
        }
    }

    /**
     * Place new data into the replicable.  It will GET replicated.
     *
     * @param key
     * @param val
     */
    public void put(K key, V val)
    {
        this.locker.writeLock().lock();
        try {
            data.put(key, new ChangeSet(val, true, System.currentTimeMillis()));
        } finally {
            this.locker.writeLock().unlock();
        }
    }

    /**
     * Remove the key.  The data will get replicated any time a
     * key is destroyed.
     *
     * @param key
     * @return
     */
    public V remove(K key)
    {
        this.locker.writeLock().lock();
        try {
            ChangeSet<V> result = data.get(key);
            if(null == result) return null;

            data.put(key, new ChangeSet(null, true, System.currentTimeMillis()));
            return result.data;

        } finally {
            this.locker.writeLock().unlock();
        }
    }

    /**
     * Simple empty query to let you know whether or not you have anything in
     * this replicable.
     *
     * @return
     */
    public boolean isEmpty()
    {
        return this.data.isEmpty();
    }

    /**
     * This does not HAVE to be overridden UNLESS they
     * override the data structure as well.  it is here
     * for generic convenience.
     */
    public ReplicableDto<K, V> getDto()
    {
        return new ReplicableDto(this.getId(), this.data);
    }

    /**
     * This will be called by the abstract object that implements this
     * replicable object.  it will be called twice per replication cycle.
     * the first cycle is once per data that must be replicated.  This is
     * an opportunity for the replicable to apply any pre-processing to the
     * data before it is sent to the peer.  Once the data has been received
     * by the peer, then the postReplicate method will be called with whatever
     * data was received by the peer (be careful to nullcheck all data that
     * arrives).
     */
    public void preReplicate()
    {
        this.locker.writeLock().lock();
        try {
            this.calculateRelativeTimeStampsForChanges();
            this.data.values().stream().forEach((cs) -> cs.replicating = true);
        } finally {
            this.locker.writeLock().unlock();
        }
    }

    /**
     * This is the mirror opposite of the preproc and will receive
     * all of the data that has been accepted by the peer.  From this
     * it will need to reconcile all changes and verify them, providing
     * any postprocessing that might also be necessary.  In some replicables,
     * it might be best to verify that the replicable wasn't changed for that
     * key during this cycle.  if it has since changed, then it possibly
     * should not be accepted, and requires replication still.
     */
    public void postReplicate()
    {
        this.locker.writeLock().lock();
        try {

            // Wipe out the deleted data...
            Iterator itr = this.data.entrySet().iterator();
            while(itr.hasNext()) {

                Map.Entry<K, ChangeSet<V>> e = (Map.Entry)itr.next();

                if(null == e.getValue() || (e.getValue().replicating && null == e.getValue().data)) {
                    itr.remove();
                }
            }

            this.data.values().stream().forEach((cs) -> cs.replicating = false);
        } finally {
            this.locker.writeLock().unlock();
        }
    }
    
    /**
     * Calculate the relative timestamps for the changes in the data. This
     * can be used to more accurately determine which changes are most
     * recent in two ChangeSets when synchronizing sessions between peers.
     * 
     * The relative timestamps will be the number of elapsed millis
     * since the timestamp associated with each data entry.
     */
    protected void calculateRelativeTimeStampsForChanges() 
    {
        Long curTime = System.currentTimeMillis();
        data.forEach((key, val) -> val.relativeTimestamp = curTime - val.timestamp);
    }

    /**
     * Removes the entry for the key outright, without recording a removal
     * to replicate.
     *
     * @param key The key of the item to remove.
     */
    protected void destroyEntry(K key)
    {
        this.locker.writeLock().lock();
        try {
            this.data.remove(key);
        } finally {
            this.locker.writeLock().unlock();
        }
        return;
    }

    /**
     * Replaces the change set stored for the key.
     *
     * @param key
     * @param val
     */
    protected void replaceEntry(K key, ChangeSet<V> val)
    {
        this.locker.writeLock().lock();
        try {
            this.data.put(key, val);
        } finally {
            this.locker.writeLock().unlock();
        }
        return;
    }

    /**
     * Applies the changes received from a peer.
     * @param changes
     */
    abstract void acceptChanges(HashMap<K, ChangeSet<V>> changes);

    /** Retrieve the change set for the given key. */
    protected ChangeSet<V> getChangeSet(String key)
    {
        this.locker.readLock().lock();
        try {
            return this.data.get(key);
        } finally {
            this.locker.readLock().unlock();
        }
    }

    /** Retuns a stream of the ChangeSets. */
    protected Stream<ChangeSet<V>> getChangeSets()
    {
        this.locker.readLock().lock();
        try {
            return new ArrayList<>(this.data.values()).stream();
        } finally {
            this.locker.readLock().unlock();
        }
    }


    /**
     * This MUST be a unique identifier.
     *
     * @return  The String identifier of this Replicable. We will match them up across servers using this.
     */
    abstract String getId();
}
