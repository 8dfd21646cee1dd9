/*
 * Keeps named replicable maps in step with a peer node. Each ReplicableMap registers under its id,
 * and a worker thread started by the constructor wakes every 60 seconds. On each pass it takes
 * mergeLock, calls preReplicate on every map, gathers one DTO per map and, when the HA marker file
 * exists, sends them to the peer's receiveChanges; postReplicate runs only after a successful
 * send. Incoming DTOs are applied under the same lock, taken with tryLock, so a node that is
 * mid-pass refuses the merge and the sender backs off by a random delay.
 */
package com.selsario.skywalk.common.spring;

import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.security.service.AuthenticationService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;

/**
 * This class replicates changes to a local cache to the other node.  
 * 
 * A background thread runs every 60 seconds, collects the data of all attached
 * replicables and sends it to the peer when HA is supported.
 * Incoming changes are handed to the matching local replicable.
 */
public class SkywalkSessionReplicator 
        implements ISkywalkSessionReplicator  
{
    
    // -------------------------------------------------------------------------------------
    //
    // private fields
    //
    // -------------------------------------------------------------------------------------
    
    private final ServiceManager serviceManager;
    private final AuthenticationService authenticationService;
    /**
     * Registry keyed by ReplicableMap id; attaching a second map with the same id replaces the
     * first. Attach, detach, each worker pass and receiveChanges touch it only while holding
     * mergeLock.
     */
    private final HashMap<String, ReplicableMap> replicables = new HashMap<String, ReplicableMap>();
    private final Logger logger = LoggerFactory.getLogger(SkywalkSessionReplicator.class);
    private final Thread replicatorThread;
    /**
     * Serializes registry changes, the outgoing pass and incoming merges; receiveChanges uses
     * tryLock so an incoming call never waits for it.
     */
    private final ReentrantLock mergeLock = new ReentrantLock();
    /**
     * -1 means not yet checked, 0 no HA, 1 HA present; static, so one check is shared by every
     * instance in the class loader.
     */
    private static volatile int haSupportStatus = -1;
    /**
     * Wall-clock start of the last pass; starting at -1 makes the first pass see a gap far above
     * one hour and reset session times.
     */
    private static volatile long lastTimestamp = -1L;
    
    /**
     * Rejects null dependencies, then starts the worker immediately, so the first pass runs as
     * soon as the bean is constructed.
     */
    @Autowired
    public SkywalkSessionReplicator(ServiceManager serviceManager, AuthenticationService authenticationService) {
        
        if(serviceManager == null){
            throw new IllegalArgumentException("serviceManager must not be null.");
        }
        
        if(authenticationService == null){
            throw new IllegalArgumentException("authenticationService must not be null.");
        }
        
        this.serviceManager = serviceManager;
        this.authenticationService = authenticationService;
        
        // Start the background replicator thread.
        this.replicatorThread = new Thread(new Replicator());
        this.replicatorThread.start();        
        
    }

    /**
     * If the worker is sleeping it exits at once; otherwise the interrupt flag stays set and the
     * next sleep throws, ending the loop after the current pass.
     */
    @PreDestroy
    public void stopReplicator() {
        replicatorThread.interrupt();
    }

    /**
     * Waits for mergeLock, so it can block while a pass or an incoming merge is running.
     */
    @Override
    public void attachReplicable(ReplicableMap replicable) {
       mergeLock.lock();
       try {
           replicables.put(replicable.getId(), replicable);
       }
       finally {
           mergeLock.unlock();
       }
    }

    /**
     * Removing an id that is not registered leaves the registry unchanged.
     */
    @Override
    public void detachReplicable(String id) {
        mergeLock.lock();
        try {
            replicables.remove(id);        
        }
        finally {
            mergeLock.unlock();
        }
    }
        
    final private class Replicator implements Runnable {

        @Override
        public void run() {
            
            Boolean lastReplicationCallSuccessful = true;
            List<ReplicableDto> lastDtosToReplicate = new ArrayList<ReplicableDto>();
        
            while(true) {
                
                try {

                    // We don't rely on this thread being authenticated.
                    // Grant SYSTEM role privileges
                    logger.trace("Granting system role to replicator thread.");                    
                    // Granted at the start of every pass so calls on this thread run with system
                    // privileges without any user login.
                    authenticationService.grantSystemRole();

                    logger.trace("Session replicator thread, acquiring session mergeLock.");
                    // The lock is held for the whole pass, including the remote call, so while it
                    // runs this node's receiveChanges answers false.
                    mergeLock.lock();
                    
                    try {
                    
                        logger.trace("Begin replication.");
                        final long newTimestamp = System.currentTimeMillis();
                        // abs catches clock jumps in both directions: a normal gap of 61000 ms is
                        // below 3600000 and changes nothing, while a jump of two hours forward or
                        // back triggers the reset.
                        Boolean arrayTimeChanged = Math.abs(newTimestamp - lastTimestamp) >= 3600000L;
                        if (arrayTimeChanged) {
                            logger.warn("Array time change detected! Time when the replicator last ran: {}, current time: {}" + System.lineSeparator()  + " Difference is greater than or equal to an hour, resetting session create and last accessed times to the current time to ensure reasonable timeout.", lastTimestamp, newTimestamp);
                            // The session repository must be attached under this exact id and be a
                            // SkywalkReplicableSessionRepository; otherwise this throws, the pass
                            // is logged and abandoned, and because lastTimestamp is not yet
                            // updated the reset is tried again next pass.
                            SkywalkReplicableSessionRepository repository = (SkywalkReplicableSessionRepository)replicables.get("skywalkMapSessionReplicable");
                            repository.updateAllSessionTimesToNewArrayTime(newTimestamp);
                        }
                        lastTimestamp = newTimestamp;

                        // Every map's preReplicate finishes before any DTO is collected.
                        replicables.forEach((key, value) -> value.preReplicate());

                        // One DTO per attached map, in HashMap iteration order.
                        lastDtosToReplicate = this.getDtosToReplicate();

                        if (logger.isTraceEnabled()) {
                            outputDetailedReplicationLog(lastDtosToReplicate);
                        }

                        if (arrayTimeChanged) {
                        }

                        // Make the replication call to the peer.
                        lastReplicationCallSuccessful = replicate(lastDtosToReplicate);

                        // On failure postReplicate is skipped, so each map is left as it stood
                        // after preReplicate for the next pass.
                        if (lastReplicationCallSuccessful == true) {

                            arrayTimeChanged = false;

                            // Update our last sent objects.
                            replicables.forEach((key, value) -> value.postReplicate());
                        }
                        else {
                            // Sleep for a variable timeframe to decrease the chance we collide with our peer the next time.
                            sleepForVariableTimeFrame();
                        }
                    }
                    finally {
                        mergeLock.unlock();
                        logger.trace("Session replicator thread, unlocking session mergeLock.");
                    }

                }
                catch (InterruptedException interruptEx)
                {
                    logger.warn("Session replicator thread interrupted.");
                    break;
                }
                catch (Exception ex) {
                    logger.warn("Error in session replicator thread, the thread will continue to run and retry replication! Exception: ", ex);
                }

                try
                {
                    logger.trace("Session replicator thread, sleeping for 60s.");
                    Thread.sleep(60000);
                    logger.trace("Session replicator thread, waking up.");
                }
                catch(InterruptedException interruptEx)
                {
                    logger.warn("Session replicator thread interrupted.");
                    break;
                }
            }
            
            logger.warn("Replicator thread terminating.");
        }

        /**
         * Called only inside the pass, while mergeLock is held.
         */
        private List<ReplicableDto> getDtosToReplicate() {
            return replicables.entrySet().stream().map(e -> e.getValue().getDto()).collect(Collectors.toList());
        }

        private void outputDetailedReplicationLog(List<ReplicableDto> lastChangeSetsToReplicate) {
            logger.trace("Replicating the following data sets...");
            lastChangeSetsToReplicate.forEach((cs) -> {
                logger.trace("ReplicableId: {}, CorrelationId: {}, ObjectCount: {}", cs.replicableId, cs.correlationId, cs.changeList != null ? cs.changeList.size() : 0);
            });
        }

        /**
         * Without HA there is no peer, so it reports success and postReplicate still runs locally;
         * with HA the peer's answer is returned, false when its own lock was busy.
         */
        private Boolean replicate(List<ReplicableDto> lastChangeSetsToReplicate) {
            Boolean lastReplicationCallSuccessful;
            if(haSupported()) {
                logger.debug("HA supported making call to replicate data to peer.");
                lastReplicationCallSuccessful = serviceManager.getMachineService(ISkywalkSessionReplicator.class, false).receiveChanges(lastChangeSetsToReplicate);
            }
            else {
                logger.debug("HA not supported continuing to process data locally.");
                lastReplicationCallSuccessful = true;
            }
            return lastReplicationCallSuccessful;
        }

        private void sleepForVariableTimeFrame() throws InterruptedException {
            logger.debug("Session replicator thread, call to peer failed, likely due to lock contention...");
            Random rnd = new Random();
            // nextInt(450) yields 0 to 449, so the delay is between 50 and 499 ms.
            int jitter = rnd.nextInt(450) + 50;
            logger.debug("Sleeping for {}ms to offset the replication timer from the peer.", jitter);
            Thread.sleep(jitter);
        }
    }
    
    /**
     * Secured entry point for the peer; tryLock returns false immediately if this node is mid-pass
     * or mid-merge. DTOs whose id has no local map are logged and skipped, and each changeList,
     * possibly null, is passed unchanged to acceptChanges. Returns true once every DTO has been
     * handled.
     */
    @Override
    @Secured("method#admin#create")
    public Boolean receiveChanges(List<ReplicableDto> incomingReplicables) {
        
        logger.trace("Begin receiving changes.");       
        logger.trace("Attempting to acquire merge to lock in order to receive changes.");
        if(mergeLock.tryLock()){
            
            try {
                logger.trace("Acquired merge lock attempting to receive changes.");                
                incomingReplicables.forEach((r) -> {

                    ReplicableMap myReplicableMap = replicables.get(r.replicableId);
                    
                    if(myReplicableMap != null) {

                        logger.debug("Found receiver for {}, correlationId: {}, objectCount: {}, receiving changes.", r.replicableId, r.correlationId, r.changeList != null ? r.changeList.size() : 0);
                        myReplicableMap.acceptChanges(r.changeList);
                    }
                    else {
                        logger.debug("No receiver found for {}, correlationId: {}", r.replicableId, r.correlationId);
                    }
                    
                });

            }
            finally {
                mergeLock.unlock();
                logger.trace("Finished receiving changes unlocking session merge lock.");                
            }
        }
        else {
            logger.debug("Unable to acquire merge lock, I must also being trying to replicate at this time, returning unsuccessful.");
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks the marker file only on the first call and caches the result in the static field for
     * later calls.
     */
    boolean haSupported() {
        
        if(haSupportStatus == -1) {            
            // this file will indicate that the node on which
            // this process is running has High Availability service installed
            haSupportStatus = new File("/etc/cluster/nodeid").exists() ? 1 : 0;
        }
        
        return (haSupportStatus == 1);
    }



}
