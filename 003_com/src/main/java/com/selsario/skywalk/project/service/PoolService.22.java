package com.selsario.skywalk.project.service;

import com.selsario.skywalk.api.controller.annotations.PublicWebMethod;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskValidationService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationUserInput;
import com.selsario.skywalk.project.dto.PoolExpansionUserInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

    @Autowired
    private ClusterService clusterService;
    @Autowired
    private EventCreatorIF eventCreatorIF;
    @Autowired
    private DiskValidationService diskValidationService;
    @Autowired
    private ProjectService projectService;


    @Value("${pool.config.meta.raid}")
    public String raidMeta;

    @Value("${disk.validation.stage}")
    public String diskValidationStage;

    @Value("${min.iflash.ssd.count}")
    public int minIflashssdCount;

    @Value("${min.iflash.spare.count}")
    public int minIflashSpareCount;

    /**
     * The same cached pool runs both the creation jobs and the nested validation tasks, so a
     * waiting job never blocks the task it waits for.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Like the overload below, but a not-possible result is copied to the meta disk config's
     * warning when one exists and then thrown as ZebiException.
     */
    private PoolCreationPossibilityStatus sufficientMetaAvailable(Pool pool, List<Disk> metaDisks, List<Disk> unusedMetaDisks,
                                                          List<Disk> unusedSpareMetaDisks, List<Disk> unusedRWDisks, List<Disk> unusedDataDisks, boolean poolCreate, PoolConfigProcessor processor, PoolExpansionUserInput data) {
        PoolCreationPossibilityStatus status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE, "");
        status = sufficientMetaAvailable(pool, metaDisks, unusedMetaDisks, unusedSpareMetaDisks, unusedRWDisks, unusedDataDisks, poolCreate, processor);
        if(status.getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE){
            if(data.getMetaDisksConfig()!=null){
                data.getMetaDisksConfig().setWarningMessage(status.getMessage());
            }
            throw new ZebiException(status.getMessage());
        }
        return status;
    }

    private PoolCreationPossibilityStatus sufficientMetaAvailable(Pool pool, List<Disk> metaDisks, List<Disk> unusedMetaDisks,
                                                          List<Disk> unusedSpareMetaDisks, List<Disk> unusedRWDisks, List<Disk> unusedDataDisks, boolean poolCreate, PoolConfigProcessor processor) {
        PoolCreationPossibilityStatus status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE, "");
        // The minimum SSD count is enforced only when creating a pool, not when expanding.
        if(poolCreate && metaDisks.size() < minIflashssdCount) {
            status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, "Available SSD disks are not sufficient to create pool - Require minimum " + minIflashssdCount + " SSDs for iFlash disk group(s).");
            return status;
        }else if(!distributeUnusedSSDs(metaDisks, unusedMetaDisks, unusedRWDisks, unusedDataDisks, pool, processor)) {
            status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, "Available NVMe disks are not sufficient to create pool of type: "+pool.getFlags()+" and redundancy: "+pool.getSimplePoolType().name()+" for the number of data disks ("+unusedDataDisks.size()+") selected.");
            logger.info("Available NVMe disks are not sufficient to create pool of type: "+pool.getFlags()+" and redundancy: "+pool.getSimplePoolType().name()+" for the number of data disks ("+unusedDataDisks.size()+") selected.");
            return status;
        }else if(!poolCreate){
            return status;
        }
        // The iFlash RAID type is chosen from the total meta disk count, while the minimum is
        // compared against the unused ones.
        String raid = getSuitableIflashType(metaDisks.size(), raidMeta, pool, processor);
        if(unusedMetaDisks.size() < getMinimumIflashSSDcount(raid, processor)) {
            status = new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, "Available NVMe disks count: " + unusedMetaDisks.size() + " are not sufficient to create pool of type: " + pool.getFlags() + " and redundancy: "+raid+" for the number of data disks ("+unusedDataDisks.size()+") selected.");
            return status;
        }else if(unusedMetaDisks.size() >= getMinimumIflashSSDcount(raid, processor) && raid.equalsIgnoreCase(Pool.RedundancyType.IFLASH.getIflashValue())) {
            // Needs at least minIflashSpareCount disks in unusedMetaDisks, since the tail is
            // removed one by one.
            List<Disk> tempMetaDisks = new ArrayList<>(unusedMetaDisks);
            for(int i=0; i< minIflashSpareCount; i++){
                tempMetaDisks.remove(tempMetaDisks.size()-1);
            }
            List<Disk> tempUnusedMetaDisks = new ArrayList<>();
            // Trial distribution on a copy that leaves out the last minIflashSpareCount disks;
            // e.g. 8 unused and a spare count of 2 tries with 6, and the 2 tail disks become
            // spares only if the trial succeeds and fills the trial list with all 6.
            if(distributeUnusedSSDs(tempMetaDisks, tempUnusedMetaDisks, unusedRWDisks, unusedDataDisks, pool) && tempUnusedMetaDisks.size() == tempMetaDisks.size()) {
                for(int i=0; i< minIflashSpareCount; i++){
                    Disk forSpareMeta = unusedMetaDisks.remove(unusedMetaDisks.size()-1);
                    unusedSpareMetaDisks.add(forSpareMeta);
                }
            }
        }else {
            List<Disk> tempMetaDisks = new ArrayList<>(unusedMetaDisks);
            for(int i=0; i< processor.getMetaSpareCount(); i++){
                tempMetaDisks.remove(tempMetaDisks.size()-1);
            }
            List<Disk> tempUnusedMetaDisks = new ArrayList<>();
            // Same spare reservation as the iFlash branch, but the count comes from the processor;
            // if the trial fails, no spares are reserved and creation still counts as possible.
            if(distributeUnusedSSDs(tempMetaDisks, tempUnusedMetaDisks, unusedRWDisks, unusedDataDisks, pool) && tempUnusedMetaDisks.size() == tempMetaDisks.size()) {
                for(int i=0; i< processor.getMetaSpareCount(); i++){
                    Disk forSpareMeta = unusedMetaDisks.remove(unusedMetaDisks.size()-1);
                    unusedSpareMetaDisks.add(forSpareMeta);
                }
            }
        }
        return status;
    }

     /**
     * This method is used to create pools from the config in ICW in the background.
     *
     * @param poolAData PoolCreationUserInput object for the first pool.
     * @param poolBData PoolCreationUserInput object for the second pool.
     * @return id of the pool creation job.
     */
    @PublicWebMethod
    @RemotingInclude
    @Secured("method#data#create")
    public synchronized String createPoolsFromICW(PoolCreationUserInput poolAData, PoolCreationUserInput poolBData) {
        List<PoolCreationUserInput> dataList = new ArrayList<>();
        // An entry is dropped when it is null or lacks a name or disk config id; if both are
        // dropped, a job id is still returned and the job does nothing.
        if (poolAData != null && !StringUtil.isEmpty(poolAData.getPoolName()) && !StringUtil.isEmpty(poolAData.getDiskConfigUniqueId())) {
            dataList.add(poolAData);
        }
        if (poolBData != null && !StringUtil.isEmpty(poolBData.getPoolName()) && !StringUtil.isEmpty(poolBData.getDiskConfigUniqueId())) {
            dataList.add(poolBData);
        }
        return createPools(dataList);
    }

    /**
     * This method is used to create pool from the pre-configured disk configuration.
     *
     * @param data PoolCreationUserInput object.
     * @return id of the pool creation job.
     */
    @PublicWebMethod
    @RemotingInclude
    @Secured("method#data#create")
    public synchronized String createNewPool(PoolCreationUserInput data) throws ZebiException {
        List<PoolCreationUserInput> dataList =  new ArrayList<>();
        dataList.add(data);
        return createPools(dataList);
    }

    /**
     * Synchronization covers only building and submitting the job; the pools themselves are
     * created later on the executor, so two calls can still create pools concurrently.
     */
    private synchronized String createPools(final List<PoolCreationUserInput> dataList) throws ZebiException {
        // The id is returned at once; progress and outcome are reported only through events keyed
        // by pool name plus this id.
        final String jobId = UUID.randomUUID().toString();
        // The security context is thread-bound, so the caller's authentication is captured here
        // and installed on each worker thread; without it the pool work would run unauthenticated.
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("pool-create");
                    SecurityContextHolder.getContext().setAuthentication(auth);
                    // Pools are created one after another; each iteration catches its own
                    // failures, so one failed pool does not stop the next.
                    for (PoolCreationUserInput data : dataList) {
                        String poolName = data.getPoolName();
                        String jobIdWithPoolName = poolName + "_" + jobId;
                        String diskLabelClearMsg = "";
                        PoolEventDataIF poolEventDataIF = new PoolEventDataIF(poolName);
                        // The resource group is looked up only for a named pool; a null name is
                        // rejected inside the try below.
                        if (poolName != null)
                            poolEventDataIF.setResourceGroupName(clusterService.getResourceGroupLabelByPool(poolName));
                        Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
                        eventDescriptionParameters.put("<pool_name>", poolName);
                        EventGeneralData eventGeneralData = new EventGeneralData(jobIdWithPoolName, poolName, "Pool-Service", eventDescriptionParameters);
                        PoolEventTypeIF poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_STARTED;
                        Boolean diskValidationErrorDetected = false;
                        try {
                            /* Notify GUI that pool creation is started. */
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            if(poolName == null){
                                throw new ZebiException("Pool name is invalid.");
                            }else if(projectService.checkIfDatasetExists(poolName)) {
                                throw new ZebiException("A pool with the same name already exists.");
                            }
                            Pool pool = new Pool();
                            pool.setPoolName(poolName);
                            eventDescriptionParameters.put("<progress_message>", "Configuring pool disks..");
                            poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_IN_PROGRESS;
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            configurePoolToCreate(pool, data);
                            eventDescriptionParameters.put("<progress_message>", "Configuring disks completed.");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            List<Pool> poolList = new ArrayList<Pool>();
                            poolList.add(pool);

                            eventDescriptionParameters.put("<progress_message>", "Clearing disk labels if any...");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            isKeyImportRequired(pool, "");
                            // The set drops duplicate disk names before labels are cleared.
                            Set<String> diskNames = new HashSet<>(thisPoolOnlyDiskNames(pool));
                            Pair<String, String> result = clearDiskLabels(diskNames);
                            diskLabelClearMsg = "Successfully cleared: "+result.getFirst() + " Failed to clear: "+result.getSecond();

                            // Validation runs only when the input asks for it and the configured
                            // stage is "create", compared case-insensitively.
                            if (data.isDisksValidation() && diskValidationStage.equalsIgnoreCase("create")) {
                                eventDescriptionParameters.put("<progress_message>", "Validating disks...");
                                eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                                // Validation runs on its own executor thread so this thread can
                                // poll and push progress events; the authentication is installed
                                // there too.
                                Callable<Boolean> diskValidationWorker = new Callable<Boolean>() {
                                    @Override
                                    public Boolean call() {
                                        SecurityContextHolder.getContext().setAuthentication(auth);
                                        validatePoolDisks(poolList, false);
                                        return true;
                                    }
                                };
                                Future<Boolean> future = executorService.submit(diskValidationWorker);
                                // Polls once a second, sending the validation service's current
                                // progress text each time until the task finishes.
                                while (!future.isDone()) {
                                    Thread.sleep(1000);
                                    eventDescriptionParameters.put("<progress_message>", diskValidationService.getInProgressMessage());
                                    eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                                }
                                // An ExecutionException marks the failure as a validation error,
                                // so the catch below reports the cause's message as the disk
                                // validation report instead of a failure message.
                                try {
                                    future.get();
                                } catch (ExecutionException err) {
                                    diskValidationErrorDetected = true;
                                    throw err;
                                }
                                eventDescriptionParameters.put("<progress_message>", "Disks validation completed.");
                                eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            }
                            eventDescriptionParameters.put("<progress_message>", "Creating pool..");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            createPool(pool, false, "", "", "", false);
                            notifyPoolCreation(pool, jobIdWithPoolName, diskLabelClearMsg);
                            // Existence is checked again because createPool can return without the
                            // dataset appearing; this sends a failure event but throws nothing, so
                            // the loop moves on to the next pool.
                            if (!projectService.checkIfDatasetExists(poolName)) {
                                logger.error("Failed to create pool : {}.", poolName);
                                poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_FAILED;
                                String failureMessage = "Internal error : failed to create pool.";
                                poolEventDataIF.setFailureMessage(failureMessage);
                                eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            }
                            logger.debug("Pool :" + poolName + " created successfully.");
                        } catch (NullPointerException ex) {
                            String errorMessage = "Internal error : Could be the corruption in stored disk config. Retry after requesting latest pool configuration.";
                            eventGeneralData.setErrorMessage(errorMessage);
                            logger.error("Failed to create pool : {}. {}", new Object[]{poolName, errorMessage, ex});
                            poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_FAILED;
                            poolEventDataIF.setFailureMessage(errorMessage);
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                        } catch (Exception ex) {
                            String failureMessage = null;
                            // The cause's message is used only for validation failures, where the
                            // real error is wrapped in the ExecutionException.
                            if (ex.getCause() != null && diskValidationErrorDetected) {
                                failureMessage = ex.getCause().getMessage();
                            } else if (ex.getMessage() != null) {
                                failureMessage = ex.getMessage();
                            }
                            // With no message available, the failure event is still sent, just
                            // without detail.
                            if (failureMessage != null) {
                                eventGeneralData.setErrorMessage(failureMessage);
                                if (diskValidationErrorDetected) {
                                    poolEventDataIF.setDiskValidationReport(failureMessage);
                                } else {
                                    poolEventDataIF.setFailureMessage(failureMessage);
                                }
                            }
                            logger.error("Failed to create pool : " + poolName + ". ", ex);
                            poolEventTypeIF = PoolEventTypeIF.POOL_CREATION_FAILED;
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                        }
                    }
                }finally {
                    // Cleared so the pooled thread does not keep this caller's authentication for
                    // later tasks.
                    SecurityContextHolder.getContext().setAuthentication(null);
                }
            }
        };
        executorService.submit(worker);
        return jobId;
    }

}
