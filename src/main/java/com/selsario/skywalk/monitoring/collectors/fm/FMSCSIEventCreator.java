/*
 * Turns an FM log record about a SCSI device into a disk notification event. The constructor picks
 * an event type from the record class, and createFMProperties then resolves the reported device in
 * three steps: the cached disk map, then the service's full disk list, then the service's SATADOM
 * list. The match is stored in the disk, diskName and isSATADOM fields.
 * createDescriptionParameters and createRecommendedAction read those fields, so they only give a
 * result after createFMProperties has run. A device that matches nothing is reported by its raw
 * path and ID.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventTypeIF;
import com.selsario.solaris.lib.disk.DiskInfo;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FMSCSIEventCreator extends AbstractFMEventCreator {

    private DiskService diskService;
    /**
     * Set by fillDiskInfo or by the SATADOM branch. It stays null when no device matches, and then
     * no <disk_name> parameter is produced.
     */
    private String diskName = null;
    private boolean isSATADOM = false;
    /**
     * Only the values of this map are searched. The map is supplied by the caller and never
     * modified here.
     */
    private HashMap<String, Disk> cachedDiskMap;
    /**
     * The matched Disk. It stays null for a SATADOM or an unmatched device, and
     * createRecommendedAction then returns an empty string.
     */
    private Disk disk = null;
    /**
     * Computed in the constructor and computed again once a SATADOM match sets isSATADOM.
     */
    private IEventTypeIF eventType = null;

    /**
     * getEventType runs here while isSATADOM is still false, since createFMProperties has not yet
     * run; createFMProperties recomputes the stored value once a SATADOM is resolved.
     */
    protected FMSCSIEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF, DiskService diskService, HashMap<String, Disk> diskMap) {
        super(fmLogRecord, eventCreatorIF);
        this.diskService = diskService;
        this.cachedDiskMap = diskMap;
        this.eventType = getEventType();
    }

    @Override
    protected Map<String, Map<String, String>> createFMProperties() {
        // Starts from the base class properties and adds at most one "Event Information" section.
        Map<String, Map<String, String>> fmProperties = super.createFMProperties();
        Map<String, String> eventProperties = new HashMap<>();
        Map<String, String> fmProps = fmLogRecord.getProperties();
        if (fmProps != null) {
            String devicePath = fmProps.get("DevicePath");
            String deviceId = fmProps.get("DeviceID");
            DiskInfo satadom = null;
            boolean bCheckCache = true;
            // The cached map is tried first; the service is asked for the full disk list only when
            // the cache has no match.
            disk = findDisk(deviceId, devicePath, bCheckCache);
            if (null != disk) {
                eventProperties = fillDiskInfo(disk);
            } else {
                // disk is not found with cached list, re-check with all available disks list
                disk = findDisk(deviceId, devicePath, bCheckCache = false);
                if (null != disk) {
                    eventProperties = fillDiskInfo(disk);
                } else {
                    // check if SATADOM device
                    satadom = findSATADOM(deviceId, devicePath);
                    if (null != satadom) {
                        eventProperties.put("Disk Alias", satadom.getAlias());
                        eventProperties.put("Disk Path", satadom.getPath());
                        eventProperties.put("Disk Name", satadom.getName());
                        eventProperties.put("Disk Type", "SATADOM");
                        this.diskName = satadom.getName();
                        this.isSATADOM = true;
                        this.eventType = getEventType();

                    } else {
                        // For an unmatched device the raw values are reported. Either value may be
                        // null when the record lacks that key.
                        eventProperties.put("Disk Path", devicePath);
                        eventProperties.put("Disk Id", deviceId);
                    }
                }
            }
        }
        // When fmProps is null, eventProperties stays empty and the section is left out.
        if (!eventProperties.isEmpty()) {
            fmProperties.put("Event Information", eventProperties);
        }
        return fmProperties;
    }

    @Override
    protected IErrorCodeIF getErrorCode() {
        String eventName = this.fmLogRecord.getRecordClass();
        FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);
        // Only the cluster disk retire class yields an error code, matched by comparing error
        // names; every other class gives null.
        if (recordClass.getErrorName().equals(FmRecordClass.FM_EREPORT_SYS_CLUSTER_DISK_RETIRE.getErrorName())) {
            return FMDiskError.fromFmRecordClass(recordClass);
        }
        return null;
    }

    @Override
    protected Map<String, String> createDescriptionParameters() {

        Map<String, String> descriptionParameters = new HashMap<>();
        // With diskName null or empty, the returned map is empty.
        if (!StringUtils.isEmpty(diskName)) {
            descriptionParameters.put("<disk_name>", diskName);
        }

        return descriptionParameters;
    }

    @Override
    public IEventTypeIF createEventType() {
        // eventType is null here only if getEventType swallowed an exception earlier; in that case
        // the lookup is tried again.
        if (null == this.eventType) {
            this.eventType = getEventType();
        }
        return this.eventType;
    }

    @Override
    public IEventSpecificDataIF createEventSpecificData() {
        // Wraps the base class's fmProperties field.
        return new FMEventData(this.fmProperties);
    }

    @Override
    public Class<? extends IEventIF> createEventClass() {
        return DiskEventIF.class;
    }

    @Override
    protected String getTargetEntity() {
        String entity = null;
        Map<String, String> fmProps = fmLogRecord.getProperties();
        if (fmProps != null) {
            // Prefers DeviceID, then DevicePath, then the base class value. The result is
            // lowercased, so "SD12" becomes "sd12".
            entity = fmProps.get("DeviceID");
            if (StringUtils.isEmpty(entity)) {
                entity = fmProps.get("DevicePath");
            }
        }
        if (StringUtils.isEmpty(entity)) {
            entity = super.getTargetEntity();
        }
        return entity.toLowerCase();
    }

    @Override
    public String createRecommendedAction() {

        StringBuilder recommendedAction = new StringBuilder();
        // A recommendation is given only for a matched Disk whose event type is DISK_ERROR, and
        // only when its product model is a key of the substitution matrix. The text reads "It's
        // recommended that you replace the disk <vendor> <model> with <substitute>.".
        if ((null != disk) && (DiskEventTypeIF.DISK_ERROR == eventType)) {
            String currentDiskModel = disk.getProduct();
            if (DiskService.substitutionMatrix.containsKey(currentDiskModel)) {
                recommendedAction.append("It's recommended that you replace the disk ").append(disk.getVendor()).append(" ").append(currentDiskModel).append(" with ").append(DiskService.substitutionMatrix.get(currentDiskModel)).append(".");
            }
        }

        return recommendedAction.toString();
    }

    /**
     *
     * @param devicePath of the form /devices/pci@0,0/pci8086,6f01@1
     * /pci8086,3505@0,3/pci1000,72@0/sd@74,0:a Output: /pci@0,0/pci8086,6f01@1
     * /pci8086,3505@0,3/pci1000,72@0/sd@74,0
     */
    private String generateDevicePath(String devicePath) {
        // Drops the leading "/devices" (8 characters) and everything from the last colon on. A
        // path without a colon after that prefix makes substring throw; both callers catch the
        // exception and skip that entry.
        return devicePath.substring("/devices".length(), devicePath.lastIndexOf(":"));
    }

    /**
     * Runs two passes over the chosen list. The first is a case-insensitive name match on
     * deviceId; the second runs only if the first failed, and compares devicePath with each disk's
     * canonical path after trimming it through generateDevicePath. The first hit wins, and null
     * means no match.
     */
    private Disk findDisk(String deviceId, String devicePath, boolean bCheckCachedDiskMap) {

        Disk disk = null;
        List<Disk> diskList = new ArrayList<>();
        boolean found = false;
        if (bCheckCachedDiskMap) {
            diskList.addAll(this.cachedDiskMap.values());
        } else {
            // The service's list replaces the empty list created above.
            diskList = diskService.getDiskList();
        }
        if (!StringUtils.isEmpty(deviceId)) {
            for (Disk dsk : diskList) {
                if (dsk.getName().equalsIgnoreCase(deviceId)) {
                    disk = dsk;
                    found = true;
                    break;
                }
            }
        }
        if (!found && !StringUtils.isEmpty(devicePath)) {
            // iterate over all the disks
            for (Disk dsk : diskList) {
                try {
                    // created canonical file for disk path
                    File file = new File(dsk.getPath()).getCanonicalFile();
                    if (!StringUtils.isEmpty(file.getAbsolutePath()) && devicePath.equalsIgnoreCase(generateDevicePath(file.getAbsolutePath()))) {
                        disk = dsk;
                        break;
                    }
                } catch (Exception ex) {
                    logger.error("Got exception while reading path for : {} : {}", dsk.getPath(), ex.getMessage());
                }
            }
        }
        return disk;
    }

    /**
     * Uses the same two-pass matching as findDisk, but over diskService.getSatadoms() and with no
     * cache.
     */
    private DiskInfo findSATADOM(String deviceId, String devicePath) {
        DiskInfo satadom = null;
        List<DiskInfo> satadomList = diskService.getSatadoms();
        boolean found = false;
        if (!StringUtils.isEmpty(deviceId)) {
            for (DiskInfo dsk : satadomList) {
                if (dsk.getName().equalsIgnoreCase(deviceId)) {
                    satadom = dsk;
                    found = true;
                    break;
                }
            }
        }
        if (!found && !StringUtils.isEmpty(devicePath)) {
            // iterate over all the disks
            for (DiskInfo dsk : satadomList) {
                try {
                    // created canonical file for disk path
                    File file = new File(dsk.getPath()).getCanonicalFile();
                    if (!StringUtils.isEmpty(file.getAbsolutePath()) && devicePath.equalsIgnoreCase(generateDevicePath(file.getAbsolutePath()))) {
                        satadom = dsk;
                        break;
                    }
                } catch (Exception ex) {
                    logger.error("Got exception while reading path for : {} : {}", dsk.getPath(), ex.getMessage());
                }
            }
        }
        return satadom;
    }

    private Map<String, String> fillDiskInfo(Disk disk) {
        Map<String, String> eventProperties = new HashMap<>();
        eventProperties.put("DiskAlias", disk.getAlias());
        // The peer alias is added only when it is non-blank and differs from the alias.
        if (!StringUtil.isWhite(disk.getAliasPeer()) && !disk.getAlias().equals(disk.getAliasPeer())) {
            eventProperties.put("DiskAliasPeer", disk.getAliasPeer());
        }
        // Reads the field rather than the parameter. Both callers assign this.disk to the same
        // object first, so the two refer to one Disk.
        eventProperties.put("DiskSerial", this.disk.getDiskSerial());
        eventProperties.put("Disk Path", disk.getPath());
        eventProperties.put("Disk Name", disk.getName());
        // A pooled disk gets a "Disk Type" of "<useType> SSD" only when its pool is a flash pool;
        // other pooled disks get no type. An unpooled disk reports getDiskType().
        if (disk.getPool() != null) {
            eventProperties.put("Pool Name", disk.getPool().getPoolName());
            if (disk.getPool().isIflashPool()) {
                eventProperties.put("Disk Type", disk.getUseType() + " SSD");
            }
        } else {
            eventProperties.put("Disk Type", disk.getDiskType());
        }
        eventProperties.put("Chassis Serial", disk.getChassisSerial());
        eventProperties.put("Bay Index", String.valueOf(disk.getBayIndex()));
        // Side effect: this sets the name used by createDescriptionParameters.
        diskName = disk.getName();
        return eventProperties;
    }

    private IEventTypeIF getEventType() {
        IEventTypeIF eventTypeIF = null;
        try {
            FmRecordClass fmRecordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
            // Any exception while resolving the record class is swallowed and null is returned;
            // createEventType retries later.
            switch (fmRecordClass) {
                case FM_EREPORT_SCSI_CMD_DISK_SLOW_IO:
                    // Slow IO on a SATADOM is reported as DISK_SLOW_IO; slow IO on any other disk
                    // is reported as DISK_ERROR.
                    if (isSATADOM) {
                        eventTypeIF = DiskEventTypeIF.DISK_SLOW_IO;
                        break;
                    } else {
                        eventTypeIF = DiskEventTypeIF.DISK_ERROR;
                    }
                    break;
                case FM_EREPORT_SYS_CLUSTER_DISK_RETIRE:
                    // A retire record is DISK_ERROR when FMDiskError knows its class, otherwise
                    // UNKNOWN_DISK_EVENT.
                    FMDiskError fmDiskError = FMDiskError.fromFmRecordClass(fmRecordClass);
                    if (fmDiskError == null) {
                        eventTypeIF = DiskEventTypeIF.UNKNOWN_DISK_EVENT;
                        break;
                    } else {
                        eventTypeIF = DiskEventTypeIF.DISK_ERROR;
                        break;
                    }
                default:
                    eventTypeIF = DiskEventTypeIF.UNKNOWN_DISK_EVENT;
                    break;
            }
        } catch (Exception e) {
        }
        return eventTypeIF;
    }

}
