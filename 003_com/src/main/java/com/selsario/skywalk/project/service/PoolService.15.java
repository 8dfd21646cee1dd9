package com.selsario.skywalk.project.service;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

    private static enum POOL_POSSIBILITY {
        SINGLE,
        HALF,
        SINGLE_DUAL,
        SINGLE_DUAL_CUSTOM
    }

    /**
     * Each call returns a new object, so every wizard entry can get its own pool type and disk
     * counts.
     */
    private PoolCreationWizardData allTypesWizard() {
        return new PoolCreationWizardData(
            isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),
            isMirrorSupported()
        );
    }

    // Helper to add possible meta pool configurations
    private void addHalfMetaPools(List<PoolCreationWizardData> list, List<Disk> unusedHDDDisks, List<Disk> unusedNVMeSSDDisks, boolean noSpare, int sparePolicy) {
        POOL_POSSIBILITY single = POOL_POSSIBILITY.SINGLE;
        POOL_POSSIBILITY half = POOL_POSSIBILITY.HALF;

        // The NVMe drives are split into two groups. The first is paired with the HDDs in a hybrid
        // pool, and the second forms a separate NVMe pool.
        List<List<Disk>> disksSplit = splitDisks(unusedNVMeSSDDisks);
        List<Disk> disks1 = disksSplit.get(0);
        List<Disk> disks2 = disksSplit.get(1);

        Pool pool1 = new Pool();
        pool1.setFlags(0);
        pool1.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));

        PoolCreationWizardData hybrid = allTypesWizard();
        hybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);

        fillWizardDataWithSupportedDiskCounts(hybrid, pool1, unusedHDDDisks, disks1,
            single, true, noSpare, sparePolicy);

        List<Disk> empty = new ArrayList<>();
        // The NVMe pool is tried only when the hybrid pool is possible. Both are added together,
        // NVMe first, and only when both are possible.
        if (anyPossible(hybrid)) {
            Pool pool2 = new Pool();
            pool2.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));
            pool2.setFlags(3);

            PoolCreationWizardData nvme = allTypesWizard();
            nvme.setPoolTypeSupported(PoolCreationWizardData.PoolType.NVMe);

            // The NVMe pool gets no second tier of disks, so an empty list is passed.
            fillWizardDataWithSupportedDiskCounts(nvme, pool2, disks2, empty,
                single, true, noSpare, sparePolicy);

            if (anyPossible(nvme)) {
                list.add(nvme);
                list.add(hybrid);

                Pool pool3 = new Pool();
                pool3.setFlags(0);
                pool3.setIflashPool(Boolean.valueOf(iflashPoolCreateEnabled));

                PoolCreationWizardData halfDrivesHybrid = allTypesWizard();
                halfDrivesHybrid.setPoolTypeSupported(PoolCreationWizardData.PoolType.HYBRID);

                // The half-drive hybrid option uses all unused NVMe drives with the HALF
                // possibility. It is offered only alongside the split pair above.
                fillWizardDataWithSupportedDiskCounts(
                    halfDrivesHybrid,
                    pool3,
                    unusedHDDDisks,
                    unusedNVMeSSDDisks,
                    half,
                    true,
                    noSpare,
                    sparePolicy
                );

                if (anyPossible(halfDrivesHybrid)) {
                    list.add(halfDrivesHybrid);
                }
            }
        }
    }

    // Whether any validation result reports a fatal error
    private boolean fatalValidationError(List<String> results) {
        for (String res : results) {
            // Only the exact string "Error" counts as fatal. "OK" and lists of drive names do not.
            if (res.equals("Error")) {
                return true;
            }
        }
        return false;
    }

    // Retrieve failed drive name from the string with 'regex' pattern
    private String getFailedDriveName(String line, Pattern pattern) {
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    // Build string with all failed drives from list file
    private String handleFailedListFile(String listFile) {
        List<String> names = new ArrayList<>();
        String result = "Error";
        String invalidDiskRegex = "Invalid Drive: (\\w+)";
        Pattern invalidDiskPattern = Pattern.compile(invalidDiskRegex);
        String slowDiskRegex = "Slow Valid Drive: (\\w+)";
        Pattern slowDiskPattern = Pattern.compile(slowDiskRegex);
        String notFoundDiskRegex = "Not found in results: (\\w+)";
        Pattern notFoundDiskPattern = Pattern.compile(notFoundDiskRegex);
        Matcher matcher = null;
        try {
            File f = new File(listFile);
            FileReader fr = new FileReader(f);
            BufferedReader reader = new BufferedReader(fr);
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info("Skipped {}", line);
                // The patterns are tried in order and the first match wins, so each line adds at
                // most one name. Since names match \w+ they contain no spaces, and
                // getFailedDrivesList can split the joined string on " ".
                String name = getFailedDriveName(line, invalidDiskPattern);
                if (name != null) {
                    names.add(name);
                    continue;
                }
                name = getFailedDriveName(line, slowDiskPattern);
                if (name != null) {
                    names.add(name);
                    continue;
                }
                name = getFailedDriveName(line, notFoundDiskPattern);
                if (name != null) {
                    names.add(name);
                }
            }

            // If the file cannot be read, or has no line naming a drive, the result stays "Error".
            // Exit status 6 with nothing parsable is therefore treated as fatal.
            if (names.size() > 0) {
                result = String.join(" ", names);
            }

            // The list file is deleted only after it was read without error.
            f.delete();
        } catch (FileNotFoundException e) {
            logger.error("Failed to read file: {}", e.getMessage());
        } catch (IOException e) {
            logger.error("Failed to read file: {}", e.getMessage());
        }
        return result;
    }

    @Value("${disk.validation.script}")
    public String diskValidationScript;
    // Run validation script for given file list
    private String validateDrives(String listFile, String script, String minReadMbps, String minWriteMbps) {
        try {
            logger.info("Validate Drives List file: {}", listFile);
            logger.info("Validate Drives Min Read: {} MiB/s", minReadMbps);
            logger.info("Validate Drives Min Write: {} MiB/s", minWriteMbps);
            String cmd = listFile + " " + minReadMbps.trim() + " " + minWriteMbps.trim();
            String output = commandExecutor.executeCBCommandString(cmd, script);
            int exitStatus = commandExecutor.getExitStatus();
            if (exitStatus == 0) {
                return "OK";
            } else if (exitStatus == 6) {
                String result = handleFailedListFile(output.replace("\n", ""));
                return result;
            } else {
                logger.error("Failed to validate drives by the script: {}", script);
                return "Error";
            }
        } catch (Exception e) {
            logger.error("Unable to validate drives for the list file {}: {}", listFile, e.getMessage());
            return "Error";
        }
    }

    // Call remote validation service from peer node
    private String validateRemote(final List<String> names, String script, String minReadMbps, String minWriteMbps) {
        // Without HA there is no peer, so the peer side reports no failures.
        if (!haSupported()) {
            return "OK";
        }
        try {
            String result = serviceManager.getPeerService(IPoolService.class).validateLocal(names, script, minReadMbps, minWriteMbps);
            return result;
        }
        catch (Exception e) {
            logger.error("Unable to validate drives on the peer node: {}", e.getMessage());
            return "Error";
        }
    }

    // Create temp file with drive names and run validation
    @Override
    public String validateLocal(final List<String> names, String script, String minReadMbps, String minWriteMbps) {
        if (!isValidationRequest(script, minReadMbps, minWriteMbps)) {
            logger.error("Unsupported drive validation request for the script: {}", script);
            return "Error";
        }
        // The file holds one name per line with a trailing newline. An empty list writes a single
        // "\n".
        String data = String.join("\n", names) + "\n";

        File tempFile = null;
        try {
            tempFile = File.createTempFile("drives_to_validate.", ".tmp");
            BufferedWriter out = new BufferedWriter(new FileWriter(tempFile));
            out.write(data);
            out.close();
        } catch (Exception e) {
            logger.error("Unable to create temp file for drives to validate");
            return "Error";
        }

        String listFile = tempFile.getAbsolutePath();
        String result;
        try {
            result = validateDrives(listFile, script, minReadMbps, minWriteMbps);
        }
        finally {
            // The temp list file is removed even if validation throws.
            tempFile.delete();
        }
        return result;
    }

    private static final Pattern SPEED_VALUE_PATTERN = Pattern.compile("\\d+(\\.\\d+)?");

    // Only the configured validation script with numeric speed limits is run
    private boolean isValidationRequest(String script, String minReadMbps, String minWriteMbps) {
        // Only the configured script is accepted, and speeds must be plain decimals such as "120"
        // or "95.5". Values like "-5", "1e3" or "" are rejected. The same trimmed values are then
        // joined into the command line.
        return script != null && script.equals(diskValidationScript)
            && minReadMbps != null && SPEED_VALUE_PATTERN.matcher(minReadMbps.trim()).matches()
            && minWriteMbps != null && SPEED_VALUE_PATTERN.matcher(minWriteMbps.trim()).matches();
    }

    // Parse output of validation script - extract failed drives
    private List<String> getFailedDrivesList(String res) {
        // Precondition: the caller has already rejected "Error" through fatalValidationError.
        // Otherwise "Error" would be returned here as a drive name.
        List<String> result = new ArrayList<>();
        if (!res.equals("OK")) {
            String[] names = res.split(" ");
            for (String name : names) {
                result.add(name);
            }
        }
        return result;
    }

    // Run local and peer validation simultaneously
    private List<String> validateLocalAndPeer(final List<String> local, final List<String> peer, String minReadMbps, String minWriteMbps) {
        List<String> result = new ArrayList<>();
        final String script = diskValidationScript;
        ExecutorService executorService = Executors.newCachedThreadPool();
        Callable<String> localWorker = new Callable<String>() {
            @Override
            public String call() {
                String result = validateLocal(local, script, minReadMbps, minWriteMbps);
                return result;
            }
        };
        // The Authentication is captured on the calling thread because the worker thread starts
        // without it. It is cleared in finally so the pooled thread does not keep the caller's
        // identity.
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        Callable<String> peerWorker = new Callable<String>() {
            @Override
            public String call() {
                Thread.currentThread().setName("validatePeerDrives");
                SecurityContextHolder.getContext().setAuthentication(auth);
                String result = "Error";
                try {
                    result = validateRemote(peer, script, minReadMbps, minWriteMbps);
                } catch (Exception ex) {
                    logger.error("Unable to validate drives: {}", ex);
                } finally {
                    SecurityContextHolder.getContext().setAuthentication(null);
                }
                return result;
            }
        };
        Future<String> localFuture = executorService.submit(localWorker);
        Future<String> peerFuture = executorService.submit(peerWorker);
        String localRes = "Error";
        String peerRes = "Error";
        try {
            // The result list is always [local, peer], and validateUnused reads it by index in
            // that order. If the local wait fails, the peer result is not awaited and stays
            // "Error". Both tasks run concurrently, so the total wait is at most about 30 minutes.
            localRes = localFuture.get(15, TimeUnit.MINUTES);
            peerRes = peerFuture.get(15, TimeUnit.MINUTES);
        } catch (Exception ex) {
            logger.error("Unable to validate drives: {}", ex);
        } finally {
            // shutdown() does not interrupt a task that has timed out; it only stops new
            // submissions.
            executorService.shutdown();
        }
        result.add(localRes);
        result.add(peerRes);
        return result;
    }

    // Validate drives on both nodes and return the drives that passed
    private List<Disk> validateUnused(List<Disk> disks, String minReadMbps, String minWriteMbps) {
        List<Disk> result = new ArrayList<>();
        if (disks.size() == 0) {
            return result;
        }

        List<String> local = new ArrayList<>();
        List<String> local1 = new ArrayList<>();
        List<String> local2 = new ArrayList<>();
        List<String> peer = new ArrayList<>();
        List<String> peer1 = new ArrayList<>();
        List<String> peer2 = new ArrayList<>();
        List<String> res = new ArrayList<>();

        for (Disk disk : disks) {
            int bay = disk.getBayIndex();
            String localAlias = disk.getAlias();
            String peerAlias = disk.getAliasPeer();
            if (bay % 2 == 0) {
                local1.add(localAlias);
                peer1.add(peerAlias);
            } else {
                local2.add(localAlias);
                peer2.add(peerAlias);
            }
        }
        // Even-bay local aliases are paired with odd-bay peer aliases, and then the reverse. Each
        // node therefore tests a different set of bays in each round, and no bay is tested from
        // both nodes in the same round.
        res = validateLocalAndPeer(local1, peer2, minReadMbps, minWriteMbps);
        // Any "Error" from either node ends validation at once and returns an empty list, so no
        // disk counts as valid.
        if (fatalValidationError(res)) {
            return result;
        }
        local.addAll(getFailedDrivesList(res.get(0)));
        peer.addAll(getFailedDrivesList(res.get(1)));

        res = validateLocalAndPeer(local2, peer1, minReadMbps, minWriteMbps);
        if (fatalValidationError(res)) {
            return result;
        }
        local.addAll(getFailedDrivesList(res.get(0)));
        peer.addAll(getFailedDrivesList(res.get(1)));

        for (Disk disk : disks) {
            String localAlias = disk.getAlias();
            String peerAlias = disk.getAliasPeer();
            // A disk passes only if neither its local alias nor its peer alias was reported as
            // failed in either round.
            if (!local.contains(localAlias) && !peer.contains(peerAlias)) {
                result.add(disk);
            }
        }

        return result;
    }

    // Drive Validation Parameters
    @Value("${disk.validator.hdd.min.write.mbps}")
    public String diskValidatorHddMinWriteMbps;
    @Value("${disk.validator.hdd.min.read.mbps}")
    public String diskValidatorHddMinReadMbps;
    @Value("${disk.validator.ssd.min.write.mbps}")
    public String diskValidatorSsdMinWriteMbps;
    @Value("${disk.validator.ssd.min.read.mbps}")
    public String diskValidatorSsdMinReadMbps;

    // Wizard validation
    private void wizardStageValidation(List<Disk> hdd, List<Disk> ssd, List<Disk> nvme) {
        int hddSize = hdd.size();
        int ssdSize = ssd.size();
        int nvmeSize = nvme.size();
        logger.info("HDD disks to validate: {}", hddSize);
        logger.info("SSD disks to validate: {}", ssdSize);
        logger.info("NVMe disks to validate: {}", nvmeSize);
        // A disabled speed test still runs validation, but with minimum speeds of "0".
        // Boolean.valueOf is true only for "true" in any case, so a null or other value disables
        // the test.
        String hddMinRead = "0";
        String hddMinWrite = "0";
        String ssdMinRead = "0";
        String ssdMinWrite = "0";
        if (Boolean.valueOf(diskValidationHddSpeedTest)) {
            hddMinRead = diskValidatorHddMinReadMbps;
            hddMinWrite = diskValidatorHddMinWriteMbps;
        }
        if (Boolean.valueOf(diskValidationSsdSpeedTest)) {
            ssdMinRead = diskValidatorSsdMinReadMbps;
            ssdMinWrite = diskValidatorSsdMinWriteMbps;
        }
        // Reassigning the parameters leaves the caller's lists unchanged. The filtered lists feed
        // only the counts logged below.
        hdd = validateUnused(hdd, hddMinRead, hddMinWrite);
        ssd = validateUnused(ssd, ssdMinRead, ssdMinWrite);
        // NVMe drives use the SSD speed limits.
        nvme = validateUnused(nvme, ssdMinRead, ssdMinWrite);
        int validHDD = hdd.size();
        int validSSD = ssd.size();
        int validNVMe = nvme.size();
        int invalidHDD = hddSize - validHDD;
        int invalidSSD = ssdSize - validSSD;
        int invalidNVMe = nvmeSize - validNVMe;
        if (invalidHDD > 0) {
            logger.info("Failed validation HDD disks: {}", invalidHDD);
        }
        if (invalidSSD > 0) {
            logger.info("Failed validation SSD disks: {}", invalidSSD);
        }
        if (invalidNVMe > 0) {
            logger.info("Failed validation NVMe disks: {}", invalidNVMe);
        }
        logger.info("Valid HDD disks: {}", validHDD);
        logger.info("Valid SSD disks: {}", validSSD);
        logger.info("Valid NVMe disks: {}", validNVMe);
    }

    private void nvmePoolConfig(Pool pool,
                                PoolCreationWizardData wizardData,
                                List<PoolCreationWizardData> wizardDataList,
                                List<Disk> unusedNVMeSSDDisks,
                                List<Disk> higherCapacityNVMeSSDDisks,
                                boolean noSpare,
                                int sparePolicy) {
        // This sets flags on the caller's Pool object, with the same value used for the NVMe pool
        // in addHalfMetaPools.
        pool.setFlags(3);
        PoolCreationWizardData wizardDataNVMe = new PoolCreationWizardData(
            isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),
            isMirrorSupported());
        wizardDataNVMe.setPoolTypeSupported(PoolCreationWizardData.PoolType.NVMe);
        // A mixed drive array builds the NVMe pool only from the higher-capacity NVMe drives.
        if (wizardData.isMixedDriveArray()) {
            wizardDataNVMe.setMixedDriveArray(true);
            fillWizardDataWithSupportedDiskCounts(wizardDataNVMe, pool, higherCapacityNVMeSSDDisks, new ArrayList<>(),
                POOL_POSSIBILITY.SINGLE, true, noSpare, sparePolicy);
        } else {
            fillWizardDataWithSupportedDiskCounts(wizardDataNVMe, pool, unusedNVMeSSDDisks, new ArrayList<>(),
                POOL_POSSIBILITY.SINGLE, true, noSpare, sparePolicy);
        }
        // The NVMe option is listed only if at least one of the three RAID-Z levels or mirror can
        // be created.
        if (wizardDataNVMe.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE
            || wizardDataNVMe.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE
            || wizardDataNVMe.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE
            || wizardDataNVMe.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            wizardDataList.add(wizardDataNVMe);
        }
    }

    @Autowired
    private ServiceManager serviceManager;

    @Value("${iflash.pool.create.enabled}")
    public String iflashPoolCreateEnabled;

    @Value("${disk.validation.hdd.speed.test}")
    public String diskValidationHddSpeedTest;

    @Value("${disk.validation.ssd.speed.test}")
    public String diskValidationSsdSpeedTest;

}
