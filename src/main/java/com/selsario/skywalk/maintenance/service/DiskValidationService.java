package com.selsario.skywalk.maintenance.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.monitoring.collectors.cache.AnalyticsKey;
import com.selsario.skywalk.monitoring.collectors.fm.FMDiskError;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;
import com.selsario.solaris.lib.fm.LibZebiFmd;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.ZPoolStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("diskValidationService")
@RemotingDestination
public class DiskValidationService extends BaseZFSService implements IDiskValidationService {
    @Autowired private AuthenticationService authService;
    /**
     * Gives access to the peer controller's instance of this service, which validateDisks uses for
     * the peer's init, request and result calls.
     */
    @Autowired private ServiceManager serviceManager;
    @Autowired private ClusterService clusterService;
    @Autowired private DataCollectorManager dcm;
    @Autowired private PoolService poolService;
    @Autowired private DiskService diskService;
    @Autowired private EventCreatorIF  eventCreatorIF;

    /**
     * Settings are kept as strings and parsed each time they are used, so a non-numeric value
     * fails only when the code reaches it. Boolean.valueOf gives true only for "true" in any
     * letter case, so any other value turns validation off.
     */
    @Value("${disk.validation.enabled}") public String diskValidationEnabled;
    /**
     * Seconds getDiskValidationResult waits for the DiskValidator task before cancelling it with
     * an interrupt.
     */
    @Value("${disk.validator.timeout.sec}") public String diskValidatorTimeout;
    /**
     * Seconds allowed for each worker future; getDiskValidationResult waits on the futures one
     * after another, so the total wait can grow with the number of batches.
     */
    @Value("${disk.validation.worker.timeout.sec}") public String diskValidationWorkerTimeout;
    /**
     * Test buffer size in KiB; with 128 KiB the buffer is 131072 bytes, and a 1024 MiB test file
     * takes 8192 writes of that buffer.
     */
    @Value("${disk.validator.buffersize.kb}") public String diskValidatorBufferSizeKb;
    @Value("${disk.validator.filesize.mb}") public String diskValidatorFileSizeMb;
    @Value("${disk.validator.hdd.min.write.mbps}") public String diskValidatorHddMinWriteMbps;
    @Value("${disk.validator.hdd.min.read.mbps}") public String diskValidatorHddMinReadMbps;
    @Value("${disk.validator.ssd.min.write.mbps}") public String diskValidatorSsdMinWriteMbps;
    @Value("${disk.validator.ssd.min.read.mbps}") public String diskValidatorSsdMinReadMbps;
    /**
     * The reserve for a batch's disk type is added to the current measured read plus write MiB/s,
     * and the batch starts only if the sum does not exceed the total. Example: total 1000, reserve
     * 200, consumed 850 gives 1050 > 1000, so the batch waits 5 s and checks again.
     */
    @Value("${disk.validator.hdd.reserve.bandwidth}") public String diskValidatorHddReserveBandwidth;
    @Value("${disk.validator.ssd.reserve.bandwidth}") public String diskValidatorSsdReserveBandwidth;
    @Value("${disk.validator.total.bandwidth.available}") public String diskValidatorTotalBandwidthAvailable;
    /**
     * A pool destroy is tried up to this value plus one times, with 5 s pauses between attempts;
     * with 2 that is up to 3 attempts and 10 s of sleeping.
     */
    @Value("${disk.validator.pool.destroy.retry.count}") public String diskValidatorPoolDestroyRetryCount;
    
    /**
     * Single thread, so DiskValidator requests run one at a time and a second request queues
     * behind the first.
     */
    private ExecutorService diskValidatorExecutor;
    /**
     * Cached pool, so every batch worker and per-disk retry gets a thread and runs in parallel
     * with the others.
     */
    private ExecutorService diskValidationWorkerExecutor;
    /**
     * Filled once at start-up and only read afterwards; each worker copies it into its own
     * ByteBuffer.
     */
    private byte [] byteArray;
    /**
     * Only the latest request is kept; getDiskValidationResult waits on it, and a new request
     * replaces it.
     */
    private Future<?> diskValidationRequest;
    /**
     * Futures of the batch workers fired by DiskValidator. Copy-on-write lets other threads add
     * entries while a loop walks a snapshot of the list.
     */
    private List<Future<?>> diskValidationFutureList = new CopyOnWriteArrayList<Future<?>>();
    /**
     * Futures of per-disk retests fired from inside batch workers when a multi-disk batch fails.
     */
    private List<Future<?>> diskValidationFutureSubList = new CopyOnWriteArrayList<Future<?>>();
    /**
     * Names of temp pools that were created and not yet destroyed. Workers remove their own pool
     * after destroying it, and getDiskValidationResult destroys whatever is left.
     */
    private List<String> tempPoolList = new CopyOnWriteArrayList<String>();
    /**
     * Keyed by disk alias: "success", a failure text, or "Failed to validate."; a disk with no
     * entry is reported as "Failed to validate.". The map's size also drives the progress
     * percentage.
     */
    private Map<String, String> diskValidationResultMap = new ConcurrentHashMap<String, String>();
    /**
     * Set only by validateDisks; while it is true, initDiskValidation refuses to start another
     * run.
     */
    private boolean validationInProgress;
    private int totalDisksUnderValidation;
    
    /**
     * Pool names are this prefix plus "-alias" for each disk in the batch; disks with aliases a
     * and b give "t_d_v-a-b".
     */
    public static final String POOL_NAME = "t_d_v";
    
    /**
     * The test buffer must exist before any worker runs, and both executors must exist before
     * requestDiskValidation is called.
     */
    @PostInitialize
    public void startService() {
        // init the test buffer
        initByteArray();
        
        // init disk validator executor
        diskValidatorExecutor = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("Disk-Validator"));
        
        // init disk validation worker executor
        diskValidationWorkerExecutor = Executors.newCachedThreadPool(new SelsarioThreadFactory("Disk-Validation-Worker"));
    }
    
    /**
     * shutdownNow interrupts running validator and worker threads. DiskValidator checks the
     * interrupt flag between batches and while waiting for bandwidth.
     */
    @PreDestroy
    public void stopService() {
        if (diskValidatorExecutor != null) {
            diskValidatorExecutor.shutdownNow();
            diskValidatorExecutor = null;
        }
        if (diskValidationWorkerExecutor != null) {
            diskValidationWorkerExecutor.shutdownNow();
            diskValidationWorkerExecutor = null;
        }
    }
    
    private void initByteArray() {
        // Example: a setting of 64 gives a 65536-byte buffer with every byte set to 1.
        int bufferSize = Integer.valueOf(diskValidatorBufferSizeKb) * 1024;
        byteArray = new byte[bufferSize];
        for (int i=0; i<bufferSize; i++) {
            byteArray[i] = 1; 
        }
    }
    
    /**
     * Throws while a run is active. Otherwise it clears futures, results and pool names from the
     * previous run so they cannot leak into this run's waits or report. validateDisks calls it on
     * both controllers.
     */
    @Override
    public void initDiskValidation() {
        if (validationInProgress) {
            throw new ZebiException("Disk validation is already in progress.");
        }
        // clear the data structures
        diskValidationFutureList.clear();
        diskValidationFutureSubList.clear(); 
        diskValidationResultMap.clear();
        tempPoolList.clear();
    }
    
    /**
     * Returns without doing anything when validation is disabled. If any disk has a problem or
     * temp pools could not be removed, it throws an exception carrying a per-controller report;
     * otherwise it returns normally.
     */
    public void validateDisks(List<Disk> diskList) {
        if (!Boolean.valueOf(diskValidationEnabled)) {
            return;
        }

        // Check if ha is supported before init.
        boolean ha = haSupported();
        // Call init for local and remote disk validation service.
        initDiskValidation();
        if (ha) {
            serviceManager.getPeerService(IDiskValidationService.class).initDiskValidation();
        }

        // Set only after initDiskValidation, because init throws while this flag is true.
        validationInProgress = true;
        totalDisksUnderValidation = diskList.size();

        // Split disks into HDDs, SSDs and NVMes
        List<Disk> diskList0 = new ArrayList<Disk>();
        List<Disk> localHddDisks = new ArrayList<Disk>();
        List<Disk> localSsdDisks = new ArrayList<Disk>();
        List<Disk> localNvmeDisks = new ArrayList<Disk>();
        List<Disk> diskList1 = new ArrayList<Disk>();
        List<Disk> diskList2 = new ArrayList<Disk>();
        List<Disk> hddDisks = new ArrayList<Disk>();
        List<Disk> ssdDisks = new ArrayList<Disk>();
        List<Disk> nvmeDisks = new ArrayList<Disk>();
        for (Disk disk : diskList) {
            boolean checkLocal = false;
            if (ha) {
                // In HA mode a disk whose alias differs between the controllers is tested only on
                // this controller. Disks with the same alias on both sides are shared and get
                // split between the controllers.
                if (!disk.getAlias().equals(disk.getAliasPeer())) {
                    checkLocal = true;
                }
            }
            // Anything that is neither HDD nor NVMe is treated as SSD.
            if (disk.getDiskType().equals(Disk.TYPE_HDD)) {
                if (checkLocal) {
                    localHddDisks.add(disk);
                } else {
                    hddDisks.add(disk);
                }
            } else if (disk.getDiskType().equals(Disk.TYPE_NVMe)) {
                if (checkLocal) {
                    localNvmeDisks.add(disk);
                } else {
                    nvmeDisks.add(disk);
                }
            } else {
                if (checkLocal) {
                    localSsdDisks.add(disk);
                } else {
                    ssdDisks.add(disk);
                }
            }
        }
        
        // Disks only validated on the local controller
        diskList0.addAll(localHddDisks);
        diskList0.addAll(localSsdDisks);
        diskList0.addAll(localNvmeDisks);

        // If HA is supported, divide into equal halves so they can be distributed among controllers.
        if (ha) {
            // hdd disks
            diskList1.addAll(hddDisks.subList(0, hddDisks.size() / 2));
            diskList2.addAll(hddDisks.subList(hddDisks.size() / 2, hddDisks.size()));

            // nvme and ssd disks
            diskList1.addAll(nvmeDisks.subList(0, nvmeDisks.size() / 2));
            diskList2.addAll(nvmeDisks.subList(nvmeDisks.size() / 2, nvmeDisks.size()));
            diskList2.addAll(ssdDisks.subList(0, ssdDisks.size() / 2));
            diskList1.addAll(ssdDisks.subList(ssdDisks.size() / 2, ssdDisks.size()));
        } else {
            // Without HA every non-local disk is tested here, and diskList2 stays empty.
            diskList1.addAll(hddDisks);
            diskList1.addAll(ssdDisks);
            diskList1.addAll(nvmeDisks);
        }

        try {
            StringBuilder localReport = new StringBuilder();
            StringBuilder peerReport = new StringBuilder();

            boolean isLocalPoolDestroySuccess = false;
            boolean isPeerPoolDestroySuccess = false;

            if (diskList0.size() > 0) {
                requestDiskValidation(diskList0);
                isLocalPoolDestroySuccess = getDiskValidationResult(diskList0, localReport);
                if(!isLocalPoolDestroySuccess){
                    localReport.append("Internal error during disk validation. Unable to delete temporary pools. \n");
                }
            }

            // Both controllers start their halves before either one waits, so the two halves run
            // at the same time.
            requestDiskValidation(diskList1);

            // Make the peer validation request
            if (ha) {
                serviceManager.getPeerService(IDiskValidationService.class)
                    .requestDiskValidation(diskList2);
            }

            // Overwrites the local-only pass result; that pass's failure note was already added to
            // localReport.
            isLocalPoolDestroySuccess = getDiskValidationResult(diskList1, localReport);

            if (ha) {
                isPeerPoolDestroySuccess = serviceManager.getPeerService(IDiskValidationService.class)
                    .getDiskValidationResult(diskList2, peerReport);

                // The swapped pass, in which each controller tests the other half, runs only when
                // both sides destroyed their temp pools in the first pass.
                if (isLocalPoolDestroySuccess && isPeerPoolDestroySuccess) {
                    // Swap the halves and make local and peer validation requests again
                    requestDiskValidation(diskList2);
                    serviceManager.getPeerService(IDiskValidationService.class)
                        .requestDiskValidation(diskList1);

                    isLocalPoolDestroySuccess = getDiskValidationResult(diskList2, localReport);
                    isPeerPoolDestroySuccess = serviceManager.getPeerService(IDiskValidationService.class)
                        .getDiskValidationResult(diskList1, peerReport);
                }

                if(!isLocalPoolDestroySuccess){
                    localReport.append("Internal error during disk validation. Unable to delete temporary pools. \n");
                }
                if(!isPeerPoolDestroySuccess){
                    peerReport.append("Internal error during disk validation. Unable to delete temporary pools. \n");
                }
            }
            
            // Any report text becomes an exception flagged continueAfterException=false.
            // Controller A's section always comes first, so the report reads the same whichever
            // controller builds it.
            if (localReport.length() > 0 || peerReport.length() > 0) {
                StringBuilder validationReport = new StringBuilder();
                validationReport.append("===== Disk validation report =====\n");

                if (haSupported()) {
                    if (isControllerA()) {
                        if (localReport.length() > 0) {
                            validationReport.append("*** " + clusterService.getLocalHostName() + " ***\n");
                            validationReport.append(localReport.toString());
                        }
                        if (peerReport.length() > 0) {
                            validationReport.append("*** " + clusterService.getPeerHostName() + " ***\n");
                            validationReport.append(peerReport.toString());
                        }
                    } else {
                        if (peerReport.length() > 0) {
                            validationReport.append("*** " + clusterService.getPeerHostName() + " ***\n");
                            validationReport.append(peerReport.toString());
                        }
                        if (localReport.length() > 0) {
                            validationReport.append("*** " + clusterService.getLocalHostName() + " ***\n");
                            validationReport.append(localReport.toString());
                        }
                    }
                } else {
                    validationReport.append(localReport.toString());
                }

                // Create fatal exception with the validation report.
                ZebiException zebiException = new ZebiException(validationReport.toString());
                Map<String, String> extendedData = new HashMap<String, String>();
                extendedData.put("continueAfterException", "false");
                zebiException.setExtendedData(extendedData);
                throw zebiException;
            }
        } finally {
            // Runs even when the report exception is thrown, so a later call can start a new run.
            validationInProgress = false;
        }
    }

    /**
     * Returns at once; the result is collected later by getDiskValidationResult on the same
     * instance.
     */
    @Override
    public void requestDiskValidation(List<Disk> diskList) {
        diskValidationRequest = diskValidatorExecutor.submit(new DiskValidator(diskList));
    }

    /**
     * Waits for the request and all its workers, then destroys any temp pools still listed, then
     * adds lines for failed disks to report. Returns false only if some pool could not be
     * destroyed after all retries. With no request it returns true and adds nothing.
     */
    @Override
    public boolean getDiskValidationResult(List<Disk> diskList, StringBuilder report) {
        LibZFS mylibzfs = new LibZFS();
        ZFSPool zfsPool = null;
        
        // If there is no request, just return success.
        if (diskValidationRequest == null) {
            return true;
        }

        // Wait for diskValidationRequest to complete, if the request times out, force the interrupt.
        try {
            // On timeout or failure the validator is cancelled with an interrupt; batches it
            // already submitted keep running and are waited on below.
            diskValidationRequest.get(Integer.valueOf(diskValidatorTimeout), TimeUnit.SECONDS);
        } catch (Exception e1) {
            diskValidationRequest.cancel(true); // Raise the interrupt
            logger.error("Error while validating disks.", e1);
        }
        
        // wait till all the main tasks complete
        for (Future<?> f : diskValidationFutureList) {
            try {
                f.get(Integer.valueOf(diskValidationWorkerTimeout), TimeUnit.SECONDS);
            } catch (Exception e1) {
                f.cancel(true); // Raise the interrupt
                logger.error("Error while validating disks.", e1);
            }
        }
        // clear the list of futures
        diskValidationFutureList.clear();

        // wait till all the sub tasks complete
        for (Future<?> f : diskValidationFutureSubList) {
            try {
                f.get(Integer.valueOf(diskValidationWorkerTimeout), TimeUnit.SECONDS);
            } catch (Exception e1) {
                f.cancel(true); // Raise the interrupt
                logger.error("Error while validating disk.", e1);
            }
        }
        // clear the list of futures
        diskValidationFutureSubList.clear();
        
        // Destroy temp pools now.
        boolean isPoolDestroySuccess = true;

        // Pools still listed belong to batches whose worker did not destroy them, for example when
        // the worker was cancelled or never submitted after an interrupted bandwidth wait.
        for (String poolName : tempPoolList) {
            int maxRetry = Integer.valueOf(diskValidatorPoolDestroyRetryCount);
            // A missing pool ends the loop at once and a successful destroy reaches the break
            // below. A failed attempt sleeps 5 s and retries until the last attempt, then marks
            // the run as failed. With a retry count of 2 the attempts are 0, 1 and 2.
            for (int retryCount = 0; retryCount <= maxRetry; retryCount++) {
                zfsPool = mylibzfs.getPoolCanFail(poolName);
                if(zfsPool == null){
                    break;
                }
                try {
                    zfsPool.destroy(true);
                } catch (Exception ex) {
                    logger.error("Unable to destroy pool: {}", zfsPool.getName(), ex);
                    if(retryCount != maxRetry){
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }
                        logger.info("Retrying to destroy pool: {}, retry count = {}", zfsPool.getName(), retryCount + 1);
                        continue;
                    }
                    isPoolDestroySuccess = false;
                } finally {
                    // Runs on the continue path too, so each attempt's pool handle is released.
                    zfsPool.dispose();
                }
                break;
            }
        }

        // Cleared even for pools that failed to destroy, so later passes do not try them again.
        tempPoolList.clear();

        mylibzfs.dispose();
        
        // Finally build the result report.
        StringBuilder sb = new StringBuilder();
        // A disk that was never recorded is reported as failed to validate. A multi-disk batch
        // that failed records nothing itself, so its disks show the outcome of their single-disk
        // retests.
        for (Disk disk : diskList) {
            String result = diskValidationResultMap.get(disk.getAlias());
            if(result == null) {
                sb.append(disk.getAlias() + ": Failed to validate." + "\n");
            } else if (!result.equals("success")){
                sb.append(disk.getAlias() + ": " + result + "\n");
            }
        }
        
        report.append(sb);

        return isPoolDestroySuccess;
    }
    
    /** 
     * This method tries to get the total bandwidth consumed by Disk IO.
     */
    private synchronized double getTotalBandwidthConsumed() {
        // Adds the collector's last known read and write MiB/s. Callers on several threads go
        // through this synchronized method one at a time.
        IRRDDataCollectorInterface collector = dcm.getRRDCollectorInstance("zebi-iopattern-monitor");
        HashMap<AnalyticsKey, Double> lastKnownData = collector.getLastKnownValues();
        double totalBandwidthConsumed = lastKnownData.get(new AnalyticsKey("IOP/Read_MBps")) + lastKnownData.get(new AnalyticsKey("IOP/Write_MBps"));
        
        return totalBandwidthConsumed;
    }

    /**
     * For each batch: create the pool, wait for enough bandwidth headroom, then submit a worker.
     * mainTask picks which future list the worker goes into, which decides when
     * getDiskValidationResult waits on it.
     */
    private void fireValidationRequests(List<Disk> disks, boolean hdd, boolean mainTask) {
        double reserveBandwidth;
        
        // determine the bandwidth
        if (hdd) {
            reserveBandwidth = Integer.valueOf(diskValidatorHddReserveBandwidth);
        } else {
            reserveBandwidth = Integer.valueOf(diskValidatorSsdReserveBandwidth);
        }

        Map<String, String> zpool_props = new HashMap<>();
        // With cachefile set to none the temp pool is left out of the system pool cache file.
        zpool_props.put("cachefile", "none");

        // We'll run validation in batches of 3 disks
        for (int i=0; i<disks.size(); i+=3) {
            // Stops between batches once the validator has been cancelled.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            List<Disk> list = new ArrayList<Disk>();
            if (i+3 < disks.size()) {
                list.addAll(disks.subList(i, i+3));
            } else {
                list.addAll(disks.subList(i, disks.size()));
            }
            
            String poolName = POOL_NAME;
            String config;

            // use mirror for more than one disk.
            if (list.size() > 1) {
                config = "mirror";
                zpool_props.put("sectorsize", "4k");
            } else {
                config = "";
            }
            
            // Three disks a, b, c give config "mirror a b c" and pool "t_d_v-a-b-c"; a single disk
            // gives " a".
            for (Disk disk : list) {
                poolName += "-" + disk.getAlias();
                config += " " + disk.getAlias();
            }
            
            try {
                ZFSPool zfsPool = null;
                try {
                    // create the pool
                    zfsPool = libzfs.createPool(poolName, config, zpool_props,
                            true, false);
                    // add this pool to the temp pool list
                    tempPoolList.add(poolName);
                } finally {
                    // Releases only the handle; the pool stays until a worker or the cleanup in
                    // getDiskValidationResult destroys it.
                    if (zfsPool != null) {
                        zfsPool.dispose();
                    }
                }
                
                // Wait till sufficient bandwidth is available to start the validation of these disks
                while (true) {
                    double totalBandwidthConsumed = getTotalBandwidthConsumed();
                    if (!(totalBandwidthConsumed + reserveBandwidth > Integer.valueOf(diskValidatorTotalBandwidthAvailable))) {
                        break;
                    }
                    logger.debug("Sufficient bandwidth is not available to validate disk(s), will retry after 5sec. Total bandwidth consumed: {}MiB/s.", totalBandwidthConsumed);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                
                Future<?> f = diskValidationWorkerExecutor.submit(new DiskValidationWorker(list, hdd, poolName));
                if (mainTask) {
                    diskValidationFutureList.add(f);
                } else {
                    diskValidationFutureSubList.add(f);
                }
            } catch(Exception e) {
                String msg = "Error while validating disk(s):";
                for (Disk disk : list) {
                    msg = msg + " " + disk.getAlias();
                }
                logger.error(msg, e);
                
                ZFSPool zfsPool = libzfs.getPoolCanFail(poolName);
                if (zfsPool != null) {
                    try {
                        zfsPool.destroy(true);
                        tempPoolList.remove(poolName);
                    } catch (Exception e2) {
                        logger.error("Unable to destroy pool: " + poolName, e2);
                    } finally {
                        zfsPool.dispose();
                    }
                }
            }
        }
    }

    /**
     * Runs on the single-thread executor. It groups its disks by type and fires HDD, then SSD,
     * then NVMe batches. Each fire call blocks through its bandwidth waits, so batches start in
     * that order.
     */
    private class DiskValidator implements Runnable {

        private List<Disk> diskList;
        
        public DiskValidator(List<Disk> diskList) {
            this.diskList = diskList;
        }

        @Override
        public void run() {
            authService.grantSystemRole();
            
            List<Disk> hddDisks = new ArrayList<Disk>();
            List<Disk> ssdDisks = new ArrayList<Disk>();
            List<Disk> nvmeDisks = new ArrayList<Disk>();
            
            for (Disk disk: diskList) {
                if (disk.getDiskType().equals(Disk.TYPE_HDD)) {
                    hddDisks.add(disk);
                } else if (disk.getDiskType().equals(Disk.TYPE_NVMe)) {
                    nvmeDisks.add(disk);
                } else {
                    ssdDisks.add(disk);
                }
            }
            boolean mainTask = true;
            fireValidationRequests(hddDisks, true, mainTask);
            fireValidationRequests(ssdDisks, false, mainTask);
            fireValidationRequests(nvmeDisks, false, mainTask);
        }
        
    }
    
    /**
     * Tests one batch in its own pool, records per-disk results and, if needed, fans out
     * single-disk retests. It uses its own LibZFS handle, which process releases at the end.
     */
    private class DiskValidationWorker implements Runnable {

        private List<Disk> diskList;
        private boolean hdd;
        private String poolName;
        
        LibZFS mylibzfs = new LibZFS();

        public DiskValidationWorker(List<Disk> diskList, boolean hdd, String poolName) {
            this.diskList = diskList;
            this.hdd = hdd;
            this.poolName = poolName;
        }

        /**
         * Returns true only when no problem text was collected. Results go into
         * diskValidationResultMap; a failing multi-disk batch writes none itself.
         */
        private boolean process() {
            boolean success = false;
            Date startTime = new Date(System.currentTimeMillis());
            
            try {
                
                // Disable the primary cache so writes are not cached
                ZFSObject zfsObject = mylibzfs.open(poolName);
                zfsObject.setProperty("primarycache", "none");
                zfsObject.dispose();

                // First perform a sequential write of the test buffer entirely to a test file
                ByteBuffer buffer = ByteBuffer.allocate(byteArray.length);
                buffer.put(byteArray);

                String fileName = "/" + poolName + "/test-file.tmp";
                // The loop subtracts one buffer length per write, so the file is rounded up to
                // whole buffers: a 1 MiB file with a 384 KiB buffer takes 3 writes and 1152 KiB.
                long numBytesToWrite = Integer.valueOf(diskValidatorFileSizeMb) * 1024 * 1024l;
                
                long writeStartTime = System.currentTimeMillis(); 
                FileChannel channel = null;
                try {
                    channel = new RandomAccessFile(fileName, "rw").getChannel();
                    while (numBytesToWrite > 0) {
                        buffer.flip(); // swaps limit and position
                        channel.write(buffer);
                        
                        numBytesToWrite -= byteArray.length;
                    }
                } finally {
                    channel.close();
                }
                // Uses the configured size, not the bytes actually written: 1024 MiB in 8.0 s
                // gives 128 MiB/s.
                double writeTimeInSec = (System.currentTimeMillis() - writeStartTime) / (double) 1000;
                double writeMbps = Integer.valueOf(diskValidatorFileSizeMb) / writeTimeInSec;
                
                // Now there are 2 options to clear caches
                // 1. Remount the file system
                // 2. Create a snapshot which would result in clearing the zfs cache 
                // We'll do the second option
                zfsObject = mylibzfs.open(poolName);
                try {
                    ZFSSnapshot snap = zfsObject.createSnapshot("snap");
                    snap.dispose();
                } finally {
                    zfsObject.dispose();
                }
                
                // Now enable reads form cache
                zfsObject = mylibzfs.open(poolName);
                zfsObject.setProperty("primarycache", "all");
                zfsObject.dispose();
                
                // Now read the test-file completely and calculate MBps
                buffer = ByteBuffer.allocate(byteArray.length);
                long readStartTime = System.currentTimeMillis();
                try {
                    channel = new RandomAccessFile(fileName, "rw").getChannel();
                    while (channel.read(buffer) != -1) {
                        buffer.flip(); // swaps limit and position
                    }
                } finally {
                    channel.close();
                }
                double readTimeInSec = (System.currentTimeMillis() - readStartTime) / (double) 1000;
                double readMbps = Integer.valueOf(diskValidatorFileSizeMb) / readTimeInSec;

                double minWriteMbps;
                double minReadMbps;
                
                // determine the correct threshold values
                if (hdd) {
                    minWriteMbps = Double.valueOf(diskValidatorHddMinWriteMbps);
                    minReadMbps = Double.valueOf(diskValidatorHddMinReadMbps);
                } else {
                    minWriteMbps = Double.valueOf(diskValidatorSsdMinWriteMbps);
                    minReadMbps = Double.valueOf(diskValidatorSsdMinReadMbps);
                }
                
                StringBuilder sb = new StringBuilder();
                String diskNames = "";
                for (Disk disk : diskList) {
                    diskNames += " " + disk.getAlias();
                }

                DecimalFormat df = SizeUtil.getDecimalFormat();
                if (writeMbps < minWriteMbps) {
                    sb.append("Low write mbps: " + df.format(writeMbps) + "MiB/s. ");
                    logger.error("Pool {} with disk(s){} has write mbps {}MiB/s which is less than the minimum threshold value {}MiB/s.", poolName, diskNames, writeMbps, minWriteMbps);
                } else {
                    logger.info("Pool {} with disk(s){} has write mbps {}MiB/s.", poolName, diskNames, writeMbps);
                }

                if (readMbps < minReadMbps) {
                    sb.append("Low read mbps: " + df.format(readMbps) + "MiB/s. ");
                    logger.error("Pool {} with disk(s){} has read mbps {}MiB/s which is less than the minimum threshold value {}MiB/s.", poolName, diskNames, readMbps, minReadMbps);
                } else {
                    logger.info("Pool {} with disk(s){} has read mbps {}MiB/s.", poolName, diskNames, readMbps);
                }
                
                // Then get pool status
                ZFSPool zfsPool = mylibzfs.getPoolCanFail(poolName);
                String status = zfsPool.getStatus().status;
                if (!ZPoolStatus.ZPOOL_STATUS_OK.status.equals(status)){
                    sb.append("Pool Status: " + status + " ");
                }
                
                zfsPool.dispose();
                
                // Finally look for fm error for the allocated disks.
                LibZebiFmd libzebiFMD = new LibZebiFmd();
                // Only records logged since this batch started are checked. A DISK record matches
                // a disk when its VdevPath equals "/dev/dsk/" plus the alias.
                List<FmLogRecord> records = libzebiFMD.readFmErrorLogRecords(startTime);
                for(FmLogRecord fmLogRecord : records) {
                    FmRecordClass.TYPE type = FmRecordClass.TYPE.fromName(fmLogRecord.getRecordType());
                    if (FmRecordClass.TYPE.DISK.equals(type)) {
                        Map<String, String> props = fmLogRecord.getProperties();
                        for (Disk disk: diskList) {
                            String vdevPath = "/dev/dsk/" + disk.getAlias();
                            if(vdevPath.equals(props.get("VdevPath"))) {
                                FmRecordClass recordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
                                FMDiskError fmDiskError ;
                                // A spare sysevent, or a record class with no mapped disk error,
                                // is reported as the unknown disk error.
                                if(recordClass.equals(FmRecordClass.FM_RESOURCE_SYSEVENT_ZFS_SPARE)){
                                    fmDiskError = FMDiskError.UNKNOWN_DISK_ERROR;
                                } else {
                                    fmDiskError = FMDiskError.fromFmRecordClass(recordClass);
                                    fmDiskError = (fmDiskError == null) ? FMDiskError.UNKNOWN_DISK_ERROR : fmDiskError;
                                }
                                sb.append("FM error: Disk: ").append(disk.getAlias()).append("has Error'")
                                .append(fmDiskError.getErrorDetails().getErrorMessage())
                                .append("'.");
                                // Stops at the first matching disk, so one record adds at most one
                                // message.
                                break;
                            }
                        }
                    }
                }
                
                // destroy the temp pool
                int maxRetry = Integer.valueOf(diskValidatorPoolDestroyRetryCount);
                for (int retryCount = 0; retryCount <= maxRetry; retryCount++) {
                    zfsPool = mylibzfs.getPoolCanFail(poolName);
                    try {
                        zfsPool.destroy(true);
                        tempPoolList.remove(poolName);
                    } catch (Exception ex) {
                        logger.error("Unable to destroy pool: {}", zfsPool.getName(), ex);
                        if(retryCount != maxRetry){
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                            }
                            logger.info("Retrying to destroy pool: {}, retry count = {}", zfsPool.getName(), retryCount + 1);
                        }
                        continue;
                    } finally {
                        zfsPool.dispose();
                    }
                    break;
                }

                // Create the disk validation result for all batched disks
                success = (sb.length() == 0);

                if (success) {
                    for (Disk disk: diskList) {
                        diskValidationResultMap.put(disk.getAlias(), "success");
                    }
                    return success;
                }

                // if the batch had only 1 disk, then return the specifics.
                if (diskList.size() == 1) {
                    diskValidationResultMap.put(diskList.get(0).getAlias(), sb.toString());
                }
                return success;
            } catch(Exception e) {
                String msg = "Error while validating disks:";
                for (Disk disk : diskList) {
                    msg = msg + " " + disk.getAlias();
                    diskValidationResultMap.put(disk.getAlias(), "Failed to validate.");
                }
                logger.error(msg, e);
                return success;
            }finally {
                // destroy the temp pool
                ZFSPool zfsPool = mylibzfs.getPoolCanFail(poolName);
                if (zfsPool != null) {
                    try {
                        zfsPool.destroy(true);
                        tempPoolList.remove(poolName);
                    } catch (Exception ex) {
                        logger.error("Unable to destroy pool: {}", poolName, ex);
                    } finally {
                        zfsPool.dispose();
                    }
                }

                mylibzfs.dispose();
            }
        }

        /**
         * The system role is granted on this worker thread before any pool calls. Single-disk
         * retests are fired from this thread, including their bandwidth waits, and their futures
         * go into the sub list.
         */
        @Override
        public void run() {
            authService.grantSystemRole();
            boolean success = process();

            // Failed with more than 1 disk, then validate each of the disks separately
            if (!success && diskList.size()>1) {
                for (Disk disk : diskList) {
                    List<Disk> list = new ArrayList<Disk>();
                    list.add(disk);
                    boolean mainTask = false;
                    fireValidationRequests(list, hdd, mainTask);
                }
            }
        }
        
    }

    /**
     * Empty when no run is active. The percentage is recorded disk results over disks in the run,
     * with integer division: 6 of 8 gives 75 and 5 of 8 gives 62.
     */
    @RemotingInclude
    @Secured("auth#")
    public String getInProgressMessage() {
        String msg = "";
        if (validationInProgress) {
            int percentage = (diskValidationResultMap.size() * 100) / totalDisksUnderValidation;
            msg = "Validating disks...\n" + percentage + "% completed.";
        }
        return msg;
    }

}
