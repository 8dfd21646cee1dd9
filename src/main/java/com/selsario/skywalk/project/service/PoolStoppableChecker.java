/*
 * Stop callback for a libzfs iteration, ending the walk once the pool enters its cooling-off
 * period. The library calls isStopped repeatedly, a counter limits the pool check to every
 * frequency-th call, and reset clears the counter for reuse.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.project.dto.PoolResource;

import org.jvnet.solaris.libzfs.ZFSContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolStoppableChecker implements ZFSContainer.StoppableCallback {
    private static final Logger logger = LoggerFactory.getLogger(PoolStoppableChecker.class);

    int i = 0;
    int frequency = 200;
    PoolResource poolResource;

    public PoolStoppableChecker(PoolResource poolResource, int frequency) {
        this.poolResource = poolResource;
        this.frequency = frequency;
    }

    // it checks the pool every 200 iterations by default
    public PoolStoppableChecker(PoolResource poolResource) {
        this.poolResource = poolResource;
    }

    public void reset() {
        i = 0;
    }

    @Override
    public boolean isStopped() {
        i++;
        // A frequency below 1 checks on every call and avoids a modulo by zero; with 200, checks
        // run on calls 200, 400 and so on.
        if (frequency < 1 || i % frequency == 0) {
            if(poolResource != null && poolResource.isCoolingOffPeriod()) {
                logger.info("zfs.iter in {} stopped by PoolStoppableChecker at count {}", 
                        poolResource.getPoolName(), i);
                return true;
            }
        }
        return false;
    }
}
