/*
 * Turns an FmLogRecord into an IFMEventCreator by switching on the record type, passing each
 * creator the services it uses, and calling initialize() on it before returning it. State is kept
 * across calls: a static count of default resource groups active on the local node, which gates HA
 * creators; a static flag saying whether that count must be rechecked; and an instance disk-name
 * map handed to disk creators. init() seeds the count. resetEventCreatorStrategy() re-arms the HA
 * check and rebuilds the disk map only after a disk or SCSI creator was made since the last
 * rebuild. Null is returned when no creator applies or construction threw.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.dto.ResourceGroup;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FMEventCreatorStrategy implements IFMEventCreatorStrategy {

    @Autowired
    private AuthenticationService authService;
    @Autowired
    private DiskService diskService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private EventCreatorIF eventCreatorIF;
    @Autowired
    private SystemPropertyDao systemDao;
    @Autowired
    private ResourceDao resourceDao;
    @Autowired
    private ClusterService clusterService;
    @Logging
    private Logger logger;
    @Autowired
    private HAService haService;
    @Autowired
    private SubProjectService subProjectService;
	@Autowired
	private SystemInfoService systemInfoService;

    /**
     * Static, so every instance shares it. It is null until init() stores the first count.
     */
    private static Integer activeResourceGroupCount = null;
    /**
     * True means the next HA record must recompute the count. It is cleared once a change is seen
     * and set again by each reset.
     */
    private static boolean checkRequired = true;
    // disk cache info
    private HashMap<String, Disk> diskMap;
    /**
     * Starts true so the first reset builds the map. Later it is raised only by the DISK case and
     * the SCSI disk-retire case.
     */
    private static boolean shouldRefreshDiskCache = true;

    @Override
    public void init() {
        activeResourceGroupCount = getActiveResourceGroupCount();
    }
    
    @Override
    public void resetEventCreatorStrategy() {
    	//reset the resource group check
    	checkRequired = true; 
    	// The service cache is cleared before the map is rebuilt from getApplianceDisks. The flag
    	// is then dropped so later resets skip the rebuild until another disk or SCSI creator is
    	// made.
    	if (shouldRefreshDiskCache) {
            this.diskService.clearDiskCache();
            diskMap = createDiskMap(this.diskService);
        }
        shouldRefreshDiskCache = false;
    }

    private IFMEventCreator createEventCreator(FmLogRecord fmLogRecord) {
        IFMEventCreator fmEventCreator = null;
        // Both lookups run before the try. A null type makes the switch throw inside the try; that
        // is logged and the method returns null.
        FmRecordClass.TYPE type = FmRecordClass.TYPE.fromName(fmLogRecord.getRecordType());
        String eventName = fmLogRecord.getRecordClass();
        FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);
        try {
            switch (type) {
            case DISK:
                fmEventCreator = new FMDiskEventCreator(fmLogRecord, authService, diskService,
                                                        poolService, eventCreatorIF, diskMap);
                shouldRefreshDiskCache = true;
                break;
            case SMB:
                fmEventCreator = new FMSMBEventDataCreator(fmLogRecord, eventCreatorIF);
                break;
            case HA:
                // With the check armed, an HA creator is made only when the recomputed count
                // differs from the stored one. Example: stored 1, current 2 gives a creator,
                // stores 2 and disarms the check, so later HA records get creators without a
                // lookup until the next reset. With stored 1 and current 1, the result is null and
                // the check stays armed for the next HA record.
                if (checkRequired) { // HA Group check does not require for every ereport
                    int currentActiveResourceGroupCount = getActiveResourceGroupCount();

                    if (activeResourceGroupCount != currentActiveResourceGroupCount) {
                        activeResourceGroupCount = currentActiveResourceGroupCount;
                        fmEventCreator = new FMHAEventCreator(fmLogRecord, eventCreatorIF,
                                                              clusterService);
                        checkRequired = false;
                    }
                } else
                    fmEventCreator = new FMHAEventCreator(fmLogRecord, eventCreatorIF,
                                                          clusterService);
                break;
            case NODE_STATUS:
                fmEventCreator = new FMNodeStatusEventCreator(fmLogRecord, eventCreatorIF,
                                                              clusterService);
                break;
            case IPMI:
            	fmEventCreator = new FMIPMIEventCreator(fmLogRecord, eventCreatorIF,
                                                        clusterService,systemInfoService.getArrayOSName());
                break;
            case NETWORK:
                fmEventCreator = new FMNetworkEventCreator(fmLogRecord, eventCreatorIF,
                                                           clusterService, networkService);
                break;
            case SENSOR:
                fmEventCreator = new FMSensorEventCreator(fmLogRecord, eventCreatorIF, diskService);
                break;
            case MEMORY:
                fmEventCreator = new FMMemoryEventCreator(fmLogRecord, eventCreatorIF);
                break;
            case FC:
                fmEventCreator = new FMFCEventCreator(fmLogRecord, eventCreatorIF);
                break;
            case SED:
                fmEventCreator = new FMSEDEventCreator(fmLogRecord, eventCreatorIF,systemInfoService.getArrayOSName());
                break;
            case COMPATIBILITY:
                fmEventCreator = new FMDriveIncompatibilityEventCreator(fmLogRecord,
                                                                        eventCreatorIF,systemInfoService.getArrayOSName());
                break;
            case SCSI:
                // Only disk-retire SCSI records yield a creator; any other SCSI class leaves it
                // null.
                if (recordClass.equals(FmRecordClass.FM_EREPORT_SYS_CLUSTER_DISK_RETIRE)) {
                    fmEventCreator = new FMSCSIEventCreator(fmLogRecord, eventCreatorIF,
                                                            diskService, diskMap);
                    shouldRefreshDiskCache = true;
                }
                break;
            case NVDIMM:
                fmEventCreator = new FMNVDIMMEventCreator(fmLogRecord, eventCreatorIF,
                                                          clusterService);
                break;
            case LUN:
                fmEventCreator = new FMLunEventCreator(fmLogRecord, subProjectService, poolService,
                                                       eventCreatorIF);
                break;
            case POOL:
                fmEventCreator = new FMPoolEventCreator(fmLogRecord, eventCreatorIF, poolService);
                break;

            case SAS:
                fmEventCreator = new FMSasEventCreator(fmLogRecord, eventCreatorIF);
                break;
            case FIRMWARE:
                fmEventCreator = new FMUpgradeFwEventCreator(fmLogRecord, eventCreatorIF,
                                                              clusterService, networkService);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            // Constructor failures and failures of getArrayOSName end up here, leaving the creator
            // null.
            logger.error("Error in creating FM Data Creator. Error: ", e);
        }

        // The cast requires each creator made above to extend AbstractFMEventCreator. initialize()
        // runs outside the try, so an exception there reaches the caller.
        if (fmEventCreator == null)
            return null;

        ((AbstractFMEventCreator)fmEventCreator).initialize();
        return fmEventCreator;
    }

    @Override
    public IFMEventCreator getEventCreator(FmLogRecord fmLogRecord) {
        return createEventCreator(fmLogRecord);
    }

    /**
     * Counts groups whose name starts with "defaultResourceGroup" and whose active node equals the
     * ha_local_node property, ignoring case. Example: defaultResourceGroup1 active locally,
     * defaultResourceGroup2 on the peer and appGroup active locally give 1.
     */
    private int getActiveResourceGroupCount() {
        int activeResourceGroupCount = 0;
        String localNodeName = this.systemDao.getSystemProperty("ha_local_node");
        HashMap<String, ResourceGroup> resourceGroupMap = this.resourceDao.getResourceGroupMap();

        for (ResourceGroup rg : resourceGroupMap.values()) {
            if (rg.getGroupName().startsWith("defaultResourceGroup") &&
                localNodeName.equalsIgnoreCase(rg.getActiveNode()))
                activeResourceGroupCount++;
        }

        return activeResourceGroupCount;
    }

    /**
     * JBOD disk lists are appended onto the list returned by getDiskList, and the whole list is
     * then keyed by name. Null entries are skipped, and when two disks share a name the later one
     * wins.
     */
    private HashMap<String, Disk> createDiskMap(DiskService diskService) {
        HashMap<String, Disk> diskMap = new HashMap<>();

        Appliance appliance = diskService.getApplianceDisks(IncludeType.ALL);

        List<Disk> diskList = appliance.getDiskList();
        for (JBOD jbod : appliance.getJbodList()) {
            diskList.addAll(jbod.getDiskList());
        }

        for (Disk disk : diskList) {
            if (disk != null) {
                String diskName = disk.getName();
                diskMap.put(diskName, disk);
            }
        }

        return diskMap;
    }
}
