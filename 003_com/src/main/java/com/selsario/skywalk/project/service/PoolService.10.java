package com.selsario.skywalk.project.service;

import com.selsario.skywalk.api.controller.annotations.PublicWebMethod;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskValidationService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.DisksConfigForExpand;
import com.selsario.skywalk.project.dto.HybridLegacyPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.HybridPoolExpansionWizardData;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.PoolExpansionUserInput;
import com.selsario.skywalk.project.dto.PoolExpansionWizardData;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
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
import org.springframework.util.StringUtils;

// Pool expansion flow: filling in current disk usage for the expand wizard and running
// the asynchronous expansion job with its progress and failure events.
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

    @Value("${disk.validation.stage}")
    public String diskValidationStage;

    private DisksConfigForExpand disksDistributionForPoolExpand = new DisksConfigForExpand();

    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Sums the pool's current data, meta and cache capacity into the wizard data. Any failure
     * while reading sizes leaves that figure at 0 rather than aborting the wizard.
     */
    private void fillDisksCurrentUsageForExpand(PoolExpansionWizardData wizardData, Pool pool, List<Disk> dataDisks, List<Disk> metaDisks) {
        // Stays null for any pool type other than the four below. The HYBRID_LEGACY lookup then
        // fails inside the try, leaving meta and cache at 0.
        PoolConfigProcessor processor =  null;
        PoolConfig poolConfig = pool.getPoolConfig();
        if (pool.getSimplePoolType() == Pool.SimplePoolType.TWO_WAY_MIRROR) {
            processor = new Mirror2Processor(pool);
        } else if (pool.getSimplePoolType() == Pool.SimplePoolType.DOUBLE_PARITY) {
            processor = new Raidz2Processor(pool, this);
        } else if (pool.getSimplePoolType() == Pool.SimplePoolType.SINGLE_PARITY) {
            processor = new RaidzProcessor(pool, this);
        } else if (pool.getSimplePoolType() == Pool.SimplePoolType.TRIPLE_PARITY) {
            processor = new Raidz3Processor(pool, this);
        }

        double currentDataSize = 0D;
        double currentMetaSize = 0D;
        double currentRwCacheSize = 0D;
        ZfsObjectSpaceInfo info = getPoolSpaceInfo(pool);

        try {
            // Current data size counts free and used space together, e.g. 4.0 available + 6.0 used
            // gives 10.0.
            currentDataSize = info.getAvailableSpace() + info.getUsedSpace();
        } catch (Exception e) {
            logger.error("Unable to get the current Usable data capacity", e);
        }
        try {
            if (wizardData.getPoolType().equals("HYBRID_LEGACY")) {
                currentMetaSize = processor.getUsableMetaCapacity(poolConfig.getMeta());
                currentRwCacheSize = processor.getUsableCacheCapacity(poolConfig.getCache());
            } else {
                // Non-legacy pools report meta size from the space info instead of from the
                // processor, and get no cache size.
                currentMetaSize = SizeUtil.decimalIntegerToDouble(info.getTotalMetaSize());
            }
        } catch (Exception e) {

        }
        // Each cast requires wizardData to be the subclass matching its pool type string.
        switch (wizardData.getPoolType()) {
            case "HYBRID_LEGACY":
                ((HybridLegacyPoolExpansionWizardData)wizardData).setPoolCurrentRWCacheSize(currentRwCacheSize);
                ((HybridLegacyPoolExpansionWizardData)wizardData).setTotalMetaDisksCount(metaDisks.size());
                ((HybridLegacyPoolExpansionWizardData)wizardData).setMetaDiskSize((metaDisks.isEmpty()) ? 0D : metaDisks.get(0).getSize());
                ((HybridLegacyPoolExpansionWizardData)wizardData).setPoolCurrentMetaSize(currentMetaSize);
                wizardData.setDataDiskSize((dataDisks.isEmpty()) ? 0D : dataDisks.get(0).getSize());
                wizardData.setTotalDataDisksCount(dataDisks.size());
                wizardData.setPoolCurrentDataSize(currentDataSize);
                break;
            case "FLASH_HD":
            // No break before ALL_FLASH: hybrid types fall through so the data disk fields are
            // filled for them too.
            case "HYBRID":
                ((HybridPoolExpansionWizardData)wizardData).setTotalMetaDisksCount(metaDisks.size());
                ((HybridPoolExpansionWizardData)wizardData).setMetaDiskSize((metaDisks.isEmpty()) ? 0D : metaDisks.get(0).getSize());
                ((HybridPoolExpansionWizardData)wizardData).setPoolCurrentMetaSize(currentMetaSize);
            case "ALL_FLASH":
            case "NVMe":
                wizardData.setDataDiskSize((dataDisks.isEmpty()) ? 0D : dataDisks.get(0).getSize());
                wizardData.setTotalDataDisksCount(dataDisks.size());
                wizardData.setPoolCurrentDataSize(currentDataSize);
            default:
                break;
        }
    }

    @Override
    @PublicWebMethod
    @RemotingInclude
    @AutoForward(paramType = AutoForward.ForwardType.DATA_PATH, paramIndex = 0)
    @Secured("method#data#update_property")
    public String expandPool(final String poolName, final PoolExpansionUserInput data) {
        // The job id is returned at once and tags every event the worker sends, so callers can
        // follow progress.
        final String jobId = java.util.UUID.randomUUID().toString();
        // Captured on the caller's thread because the security context is thread-local. The worker
        // and validation threads must set it again.
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        //currently running async
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("pool-expand");
                String diskLabelClearMsg = "";
                final PoolEventDataIF poolEventDataIF = new PoolEventDataIF(poolName);
                // A null name skips the resource group lookup and ends in the "No pool with name
                // null" failure below.
                if (poolName != null)
                    poolEventDataIF.setResourceGroupName(clusterService.getResourceGroupLabelByPool(poolName));
                Map<String, String> eventDescriptionParameters = new HashMap<>();
                // The same map is passed to every event, so each "<progress_message>" put changes
                // the text for the next send.
                eventDescriptionParameters.put("<pool_name>", poolName);
                EventGeneralData eventGeneralData = new EventGeneralData(jobId, poolName, "Pool-Service", eventDescriptionParameters);
                PoolEventTypeIF poolEventTypeIF = PoolEventTypeIF.POOL_EXPANSION_STARTED;

                // Set only when the validation future fails. It routes the failure text into the
                // disk validation report instead of the failure message.
                Boolean diskValidationErrorDetected = false;
                try {
                    SecurityContextHolder.getContext().setAuthentication(auth);
                    eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

                    //ensure the pool exists
                    if (poolName != null && projectService.checkIfDatasetExists(poolName)) {
                        Pool pool = new Pool();
                        pool.setPoolName(poolName);
                        //fetch pool details
                        pool = getPool(pool);
                        eventDescriptionParameters.put("<progress_message>", "Configuring pool disks..");
                        poolEventTypeIF = PoolEventTypeIF.POOL_EXPANSION_IN_PROGRESS;
                        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

                        configurePoolToExpand(pool, data);
                        eventDescriptionParameters.put("<progress_message>", "Configuring disks completed.");
                        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

                        List<Pool> poolList = new ArrayList<>();
                        poolList.add(pool);
                        eventDescriptionParameters.put("<progress_message>", "Clearing disk labels...");
                        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                        // The set drops duplicate disk names before labels are cleared.
                        Set<String> diskNames = new HashSet<>(pool.getPoolConfig().getAllPoolDisksNames());
                        Pair<String, String> result = clearDiskLabels(diskNames);
                        // Attached to the event data only after validation, so a validation
                        // failure does not carry this message.
                        diskLabelClearMsg = "Successfully cleared: " + result.getFirst() + " Failed to clear: " + result.getSecond();

                        //validate disks
                        if (data.isDisksValidation() && diskValidationStage.equalsIgnoreCase("create")) {

                            eventDescriptionParameters.put("<progress_message>", "Validating disks...");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            isKeyImportRequired(pool, "");
                            // validation runs in the background while progress events are sent
                            Callable<Boolean> diskValidationWorker = new Callable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    // Pooled threads do not inherit the caller's context, so auth
                                    // is set here as well.
                                    SecurityContextHolder.getContext().setAuthentication(auth);
                                    validatePoolDisks(poolList, false);
                                    return Boolean.TRUE;
                                }
                            };
                            Future<Boolean> future = executorService.submit(diskValidationWorker);
                            // Keeps the job's progress visible while validation runs, sending one
                            // event per second until it finishes.
                            while (!future.isDone()) {
                                Thread.sleep(1000);
                                eventDescriptionParameters.put("<progress_message>", diskValidationService.getInProgressMessage());
                                eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                            }
                            try {
                                // Rethrows the validation failure wrapped in ExecutionException.
                                // The outer catch reads the message from its cause.
                                future.get();
                            } catch (ExecutionException err) {
                                diskValidationErrorDetected = true;
                                throw err;
                            }
                            //If validation succeeded then proceed
                            eventDescriptionParameters.put("<progress_message>", "Disks validation completed.");
                            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                        }

                        poolEventDataIF.setDiskLabelClearStatusMsg(diskLabelClearMsg);
                        eventDescriptionParameters.put("<progress_message>", "expanding pool..");
                        eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);

                        addDisks(pool, true, false, false);

                        StringBuilder warningMessage = new StringBuilder();
                        // Warnings from the user input are carried into the final event, e.g. "
                        // Data Expansion : w1 Meta Expansion : w2".
                        if (data.getDataDisksConfig() != null
                                && !StringUtils.isEmpty(data.getDataDisksConfig().getWarningMessage())) {
                            warningMessage.append(" Data Expansion : ").append(data.getDataDisksConfig().getWarningMessage());
                        }
                        if (data.getMetaDisksConfig() != null
                                && !StringUtils.isEmpty(data.getMetaDisksConfig().getWarningMessage())) {
                            warningMessage.append(" Meta Expansion : ").append(data.getMetaDisksConfig().getWarningMessage());
                        }

                        createAndSendPoolEvent(pool, PoolEventTypeIF.POOL_EXPANDED, jobId, warningMessage);
                        logger.debug("Pool :" + poolName + " expanded successfully." + "Warning : " + warningMessage);
                    } else {
                        //No such pool exist
                        throw new Exception("No pool with name " + poolName + " exists to expand.");
                    }
                } catch (Exception ex) {
                    //show event messages
                    String failureMessage = null;
                    // The cause's message is preferred because wrapped failures, such as
                    // validation errors, hold the text meant for the UI.
                    if (ex.getCause() != null) {
                        //Exception will have error message which we can show in UI
                        failureMessage = ex.getCause().getMessage();
                    } else if (ex.getMessage() != null) {
                        failureMessage = ex.getMessage();
                    }

                    // When neither exception has a message, no error text is set, but the failed
                    // event is still sent.
                    if (failureMessage != null) {
                        eventGeneralData.setErrorMessage(failureMessage);
                        if (diskValidationErrorDetected) {
                            poolEventDataIF.setDiskValidationReport(failureMessage);
                        } else {
                            poolEventDataIF.setFailureMessage(failureMessage);
                        }
                    }
                    logger.error("Failed to expand pool : " + poolName + ". ", ex);
                    poolEventTypeIF = PoolEventTypeIF.POOL_EXPANSION_FAILED;
                    eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventTypeIF, eventGeneralData, poolEventDataIF);
                } finally {
                    // Runs after every job, success or failure. The distribution is a single field
                    // on this service, shared by all jobs.
                    disksDistributionForPoolExpand = new DisksConfigForExpand();
                    // Clears the auth set at the start of run so the reused pool thread does not
                    // keep this caller's identity.
                    SecurityContextHolder.getContext().setAuthentication(null);
                }
            }
        };

        executorService.submit(worker);
        return jobId;
    }
}
