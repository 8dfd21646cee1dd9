// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.NoSuchElementException;

import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * An iterator that one thread fills (add, then done) while another reads it. hasNext waits until
 * an element is there, or until the producer called done or someone called close. A producer that
 * fails hands its exception over with setException; the reader finds it in getWBEMException.
 * With a maximum above 0, add waits while that many elements are unread.
 */
public class CloseableAddableIterator<E> implements CloseableIterator<E> {
    private final ArrayDeque<E> mItems;
    private final int mMaxObjects;
    private boolean mDone;
    private boolean mClosed;
    private WBEMException mException;

    public CloseableAddableIterator() {
        this(16, 0);
    }

    public CloseableAddableIterator(int initialCapacity) {
        this(initialCapacity, 0);
    }

    public CloseableAddableIterator(int initialCapacity, int maxObjects) {
        mItems = new ArrayDeque<E>(Math.max(1, initialCapacity));
        mMaxObjects = maxObjects;
    }

    /**
     * An iterator over the given elements, already done.
     */
    public CloseableAddableIterator(Collection<? extends E> items) {
        this(items.size(), 0);
        mItems.addAll(items);
        mDone = true;
    }

    /**
     * Null elements are skipped. Elements added after close are dropped.
     */
    public synchronized void add(E item) {
        while (mMaxObjects > 0 && mItems.size() >= mMaxObjects && !mClosed) {
            waitQuietly();
        }
        if (null != item && !mClosed) {
            mItems.add(item);
            notifyAll();
        }
    }

    /**
     * No more elements: the producer finished, or the reader wants no more.
     */
    public synchronized void done() {
        mDone = true;
        notifyAll();
    }

    public synchronized boolean isDone() {
        return mDone;
    }

    public synchronized void close() {
        mClosed = true;
        mDone = true;
        mItems.clear();
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    public synchronized void setException(WBEMException e) {
        mException = e;
        notifyAll();
    }

    public synchronized WBEMException getWBEMException() {
        return mException;
    }

    public synchronized boolean hasNext() {
        while (mItems.isEmpty() && !mDone) {
            waitQuietly();
        }
        return !mItems.isEmpty();
    }

    public synchronized E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        E item = mItems.poll();
        notifyAll();
        return item;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    private void waitQuietly() {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            close();
        }
    }
}
