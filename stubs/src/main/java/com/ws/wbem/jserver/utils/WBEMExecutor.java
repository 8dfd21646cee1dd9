// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.utils;

import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs provider calls that fill one iterator, in parallel on the provider pool as far as it has
 * threads (the rest on this thread), and marks the iterator done when all have returned.
 */
public class WBEMExecutor implements Runnable {
    private final ExecutorService mExecutor;
    private final List<Callable<Boolean>> mCalls;
    private final CloseableAddableIterator<?> mIterator;

    public WBEMExecutor(ExecutorService executor, List<Callable<Boolean>> calls, CloseableAddableIterator<?> iterator) {
        mExecutor = executor;
        mCalls = calls;
        mIterator = iterator;
    }

    public void run() {
        List<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
        try {
            for (Callable<Boolean> call : mCalls) {
                FutureTask<Boolean> task = new FutureTask<Boolean>(call);
                try {
                    mExecutor.execute(task);
                } catch (RejectedExecutionException e) {
                    task.run();
                }
                futures.add(task);
            }
            for (Future<Boolean> f : futures) {
                f.get();
            }
        } catch (Exception e) {
            Logger.getLogger("com.ws.wbem.jserver").log(Level.WARNING, "Provider call failed", e);
        } finally {
            mIterator.done();
        }
    }
}
