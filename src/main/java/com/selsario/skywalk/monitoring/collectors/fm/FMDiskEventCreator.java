/*
 * Turns a fault-management log record about a disk into the parts of a disk event: type, error
 * code, description parameters, grouped property tables and a recommended action. The constructor
 * fixes the event type from the record class. initialize() resolves the faulted disk and any
 * replacement spare, first from the appliance disk list and then from the supplied name-keyed map.
 * createFMProperties then builds tables from those disks and the record's properties, moving pool
 * values into an "Event Information" group. Pool state is fetched on a separate thread with a
 * one-minute limit.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventIF;
import com.selsario.skywalk.notificationSystem.events.disk.DiskEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jvnet.solaris.libzfs.jna.vdev_state_t;

public class FMDiskEventCreator extends AbstractFMEventCreator {
    private AuthenticationService authService;
    private DiskService diskService;
    private PoolService poolService;
    /**
     * Fallback disks keyed by disk name. Only consulted when no appliance disk matches a vdev id,
     * and it may be null.
     */
    private HashMap<String, Disk> diskMap;
    /**
     * The faulted disk and the replacement spare stay null until initialize() finds a match, and
     * each builder below has a separate path for null.
     */
    private Disk disk;
    private Disk spareDisk;
    /**
     * Chosen in the constructor. getEventType never returns null, so createEventType normally
     * returns this cached value.
     */
    private IEventTypeIF eventType = null;

    public FMDiskEventCreator(FmLogRecord fmLogRecord, AuthenticationService authService, DiskService diskService,
            PoolService poolService, EventCreatorIF eventCreatorIF, HashMap<String, Disk> diskMap) {
        super(fmLogRecord, eventCreatorIF);
        this.authService = authService;
        this.diskService = diskService;
        this.poolService = poolService;
        this.diskMap = diskMap;
        this.disk = null;
        this.spareDisk = null;
        this.eventType = getEventType();
    }

    @Override
    public void initialize() {
        Map<String, String> fmProps = fmLogRecord.getProperties();
        // Every initialize call fetches the disk list with IncludeType.ALL, and its disks are
        // searched before diskMap.
        Appliance appliance = diskService.getApplianceDisks(IncludeType.ALL);
        String vdevId = fmProps.get("VdevDevId");
        String vdevPath = fmProps.get("VdevPath");
        String spareVdevId = fmProps.get("ReplacedVdevDevId");

        this.disk = getDiskFromVdev(appliance, vdevId, vdevPath);
        if (spareVdevId != null) {
            // The spare is looked up by id only: with a null path the path comparison can never
            // match.
            this.spareDisk = getDiskFromVdev(appliance, spareVdevId, null);
        }
        // The disks are resolved before the base initialize runs, so both fields are already set
        // by then.
        super.initialize();
    }

    @Override
    public IEventTypeIF createEventType() {
        if (null == eventType) {
            eventType = getEventType();
        }
        return eventType;
    }

    @Override
    public IEventSpecificDataIF createEventSpecificData() {
        return new FMEventData(this.fmProperties);
    }

    @Override
    public Class<? extends IEventIF> createEventClass() {
        return DiskEventIF.class;
    }

    @Override
    protected String getTargetEntity() {
        // Returns VdevDevId from the record's properties lowercased, or null when it is absent.
        Map<String, String> fmProps = fmLogRecord.getProperties();
        String vdevDevId = fmProps.get("VdevDevId");
        return vdevDevId == null ? null : vdevDevId.toLowerCase();
    }

    @Override
    protected IErrorCodeIF getErrorCode() {
        // Unknown and spare-replacement records carry no error code. Other classes return null when
        // FMDiskError has no entry for them.
        FmRecordClass recordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
        if (recordClass == null || recordClass.equals(FmRecordClass.FM_RESOURCE_SYSEVENT_ZFS_SPARE)) {
            return null;
        }
        return FMDiskError.fromFmRecordClass(recordClass);
    }

    /**
     * With a resolved disk, its alias and serial fill the name and serial. Otherwise only a name
     * is derived from VdevPath, and a missing or empty path leaves "<disk_name>" unset.
     */
    @Override
    protected Map<String, String> createDescriptionParameters() {
        Map<String, String> fmProps = fmLogRecord.getProperties();
        Map<String, String> descriptionParameters = new HashMap<>();
        if (disk != null) {
            descriptionParameters.put("<disk_name>", disk.getAlias());
            descriptionParameters.put("<disk_serial>", disk.getDiskSerial());
        } else {
            String vdevPath = fmProps.get("VdevPath");
            if (!StringUtils.isEmpty(vdevPath)) {
                if (vdevPath.lastIndexOf("/") < 0) {
                    descriptionParameters.put("<disk_name>", vdevPath);
                } else {
                    // Keeps the text after the last slash, e.g. "/dev/dsk/c1t2d0" gives "c1t2d0".
                    // A path with no slash is used whole.
                    descriptionParameters.put("<disk_name>", vdevPath.substring(vdevPath.lastIndexOf("/") + 1));
                }
            }

        }
        // "<spare_disk_name>" is always set. It is "?" when the record names no replaced vdev or
        // no spare disk matched it.
        String spareVdevId = fmProps.get("ReplacedVdevDevId");
        if (spareVdevId != null) {
            if (spareDisk != null) {
                descriptionParameters.put("<spare_disk_name>", this.spareDisk.getAlias());
            } else {
                descriptionParameters.put("<spare_disk_name>", "?");
            }
        } else {
            descriptionParameters.put("<spare_disk_name>", "?");
        }

        return descriptionParameters;
    }

    /**
     * Edits the map returned by getProperties(): PoolName is taken out, PoolDiskStatus is added,
     * and VdevFru is expanded and removed. The edited map becomes "Extended Information".
     */
    @Override
    public Map<String, Map<String, String>> createFMProperties() {
        Map<String, Map<String, String>> fmProperties = super.createFMProperties();
        Map<String, String> eventProperties = new HashMap<>();
        fmProperties.put("Event Information", eventProperties);
        Map<String, String> fmProps = fmLogRecord.getProperties();

        String poolName = fmProps.get("PoolName");
        // Besides disk facts, this table can hold PoolState, PoolHealth, ActionRequired and
        // PoolDiskStatus, which the steps below move elsewhere.
        Map<String, String> diskProps = populateDiskProperties(disk, false, poolName);

        String spareVdevId = fmProps.get("ReplacedVdevDevId");
        // A spare table is built only when the record names a replaced vdev, even if no spare disk
        // was resolved.
        Map<String, String> spareDiskProps = null;
        if (spareVdevId != null)
            spareDiskProps = populateDiskProperties(spareDisk, true, poolName);

        String key = "PoolName";
        // PoolName is stored even when the record lacks it, with a null value.
        eventProperties.put(key, fmProps.remove(key));
        key = "PoolState";
        String v = diskProps.remove(key);
        // These pool values are absent when the disk is null, the pool is not found, the lookup
        // fails or times out, or the disk is a spare, so each move is guarded.
        if (v != null) {
            eventProperties.put(key, v);
        }
        key = "PoolHealth";
        v = diskProps.remove(key);
        if (v != null) {
            eventProperties.put(key, v);
        }
        key = "ActionRequired";
        v = diskProps.remove(key);
        if (v != null) {
            eventProperties.put(key, v);
        }
        key = "PoolDiskStatus";
        v = diskProps.remove(key);
        if (v != null) {
            // The pool device status goes into the extended properties, not the event information.
            fmProps.put(key, v);
        }
        // Runs before the extended map is stored so the parsed FRU fields appear in it.
        addAdditionalDiskInfo(fmProps);

        fmProperties.put("Event Information", eventProperties);
        if (!diskProps.isEmpty()) {
            fmProperties.put("Fault Disk Information", diskProps);
        }
        if (spareDiskProps != null)
            fmProperties.put("Spare Disk Information", spareDiskProps);
        fmProperties.put("Extended Information", fmProps);
        return fmProperties;
    }

    /**
     * Returns a suggestion only for open-failed or probe-failure records with a resolved disk
     * whose product model is a key in DiskService.substitutionMatrix. Otherwise it returns an
     * empty string.
     */
    @Override
    public String createRecommendedAction() {
        StringBuilder recommendedAction = new StringBuilder();
        String eventName = fmLogRecord.getRecordClass();
        FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);
        if (recordClass != null && null != disk) {
            if (recordClass.equals(FmRecordClass.FM_EREPORT_ZFS_DEVICE_OPEN_FAILED)
                    || recordClass.equals(FmRecordClass.FM_EREPORT_ZFS_PROBE_FAILURE)) {
                String currentDiskModel = disk.getProduct();
                if (DiskService.substitutionMatrix.containsKey(currentDiskModel)) {
                    recommendedAction.append("It's recommended that you replace the disk ").append(disk.getVendor())
                            .append(" ").append(currentDiskModel).append(" with ")
                            .append(DiskService.substitutionMatrix.get(currentDiskModel)).append(".");
                }
            }
        }
        return recommendedAction.toString();
    }

    /**
     * Splits VdevFru on ':' and maps known key prefixes to readable keys: product-id, server-id,
     * chassis-id, serial-id and part (as "Make"). Segments containing ses-enclosure are split
     * again on '/'.
     */
    private void addAdditionalDiskInfo(Map<String, String> fmProps) {
        String vdevFru = fmProps.get("VdevFru");
        if (vdevFru != null) {
            String[] keyValuePair = vdevFru.split(":");
            for (String keyValue : keyValuePair) {
                try {
                    if (keyValue.startsWith("product-id")) {
                        String[] split = keyValue.split("=");
                        // Takes the text between the first and a possible second '='. A segment
                        // without '=' adds nothing.
                        if (split.length > 1) {
                            fmProps.put("Product Id", split[1]);
                        }
                    } else if (keyValue.startsWith("server-id")) {
                        String[] split = keyValue.split("=");
                        if (split.length > 1) {
                            fmProps.put("Server Id", split[1]);
                        }
                    } else if (keyValue.startsWith("chassis-id")) {
                        String[] split = keyValue.split("=");
                        if (split.length > 1) {
                            fmProps.put("Chassis Id", split[1]);
                        }
                    } else if (keyValue.startsWith("product-id")) {
                        String[] split = keyValue.split("=");
                        if (split.length > 1) {
                            fmProps.put("Product Id", split[1]);
                        }
                    } else if (keyValue.startsWith("serial-id")) {
                        String[] split = keyValue.split("=");
                        if (split.length > 1) {
                            fmProps.put("Serial Id", split[1]);
                        }
                    } else if (keyValue.startsWith("part")) {
                        String[] split = keyValue.split("=");
                        if (split.length > 1) {
                            fmProps.put("Make", split[1]);
                        }
                    } else if (keyValue.contains("ses-enclosure")) {
                        // E.g. "ses-enclosure=0/bay=4" gives Type "Head Disk" and Disk Index "4".
                        // Any non-zero enclosure number gives "JBOD".
                        String[] split = keyValue.split("/");
                        for (String s : split) {
                            if (s.startsWith("ses-enclosure")) {
                                String[] sesEnclosureKeyValue = s.split("=");
                                if (sesEnclosureKeyValue.length > 1) {
                                    // A non-numeric enclosure value throws here. The catch below
                                    // logs that segment and the loop moves on to the next one.
                                    Boolean isJBod = Integer.valueOf(sesEnclosureKeyValue[1]) == 0 ? false : true;
                                    String type;
                                    if (isJBod) {
                                        type = "JBOD";
                                    } else {
                                        type = "Head Disk";
                                    }
                                    fmProps.put("Type", type);
                                }
                            } else if (s.startsWith("bay")) {
                                String[] bayKeyValue = s.split("=");
                                if (bayKeyValue.length > 1) {
                                    fmProps.put("Disk Index", bayKeyValue[1]);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error with property: " + keyValue);
                }
            }
            // VdevFru is removed even when some segments failed to parse.
            fmProps.remove("VdevFru");
        }

    }

    /**
     * Returns an insertion-ordered table. Pool values (DiskType, ActionRequired, PoolState,
     * PoolHealth) come first, then PoolDiskStatus for the faulted disk, then the disk's own facts.
     */
    private Map<String, String> populateDiskProperties(final Disk disk, final boolean spare, final String poolName) {
        final Map<String, String> properties = new LinkedHashMap<>();
        // Pool values go into a separate map that is copied only after a timely, successful
        // result.
        final Map<String, String> poolProps = new LinkedHashMap<>();
        if (disk != null) {
            FutureTask<String> callableTask = new FutureTask<>(new Callable<String>() {

                @Override
                public String call() throws Exception {
                    // The system role is granted on the worker thread itself, before the pool
                    // lookup.
                    authService.grantSystemRole();
                    Pool pool = poolService.findPool(poolName);
                    if (pool != null) {
                        String diskType = disk.getDiskType();
                        // Any type containing "SSD" collapses to "SSD", e.g. "SAS SSD". A null
                        // disk type throws inside the task, which ends up as the not-retrievable
                        // status.
                        if (diskType.contains("SSD")) {
                            diskType = "SSD";
                        }
                        poolProps.put("DiskType", disk.getUseType() + " " + diskType);
                        if (!spare) {
                            // ActionRequired is stored only when it is non-blank after trimming.
                            if (pool.getAction() != null && !"".equals(pool.getAction().trim())) {
                                poolProps.put("ActionRequired", pool.getAction());
                            }
                            poolProps.put("PoolState", pool.getState());
                            poolProps.put("PoolHealth", pool.getHealth());
                            // For the faulted disk, the status is the HTML device tree. For a
                            // spare, only DiskType is collected.
                            return populatePoolDeviceStatus(pool);
                        } else {
                            return "N/A";
                        }
                    }
                    // An unknown pool yields "N/A" and no pool values.
                    return "N/A";
                }

            });
            Thread thread = new Thread(callableTask);
            thread.start();
            String pds = null;
            try {
                // Waits at most one minute. A timeout, interruption or exception from the task all
                // land in the catch.
                pds = callableTask.get(1, TimeUnit.MINUTES);
                properties.putAll(poolProps);

            } catch (Exception ex) {
                // Cancels with interruption, and the pool values are then not copied.
                callableTask.cancel(true);
                pds = "Pool state information not retrievable";

            }
            if (!spare) {
                properties.put("PoolDiskStatus", pds);
            }
            properties.put("DiskAlias", disk.getAlias());
            // The peer alias is shown only when it is non-blank and differs from the alias.
            if (!StringUtil.isWhite(disk.getAliasPeer()) && !disk.getAlias().equals(disk.getAliasPeer())) {
                properties.put("DiskAliasPeer", disk.getAliasPeer());
            }
            properties.put("DiskSerial", disk.getDiskSerial());
            properties.put("ChassisSerial", disk.getChassisSerial());
            properties.put("BayIndex", String.valueOf(disk.getBayIndex()));
            properties.put("Vendor", String.valueOf(disk.getVendor()));
            properties.put("Product", disk.getProduct());
            properties.put("Size", disk.getSizeH());
        } else {
            // With no disk the table holds a single "Unavailable" entry keyed by its role, e.g.
            // "Spare Disk Information".
            properties.put((spare ? "Spare" : "Fault") + " Disk Information", "Unavailable");
        }
        return properties;
    }

    /**
     * Returns null when both id and path are empty or nothing matches. The appliance list is
     * checked first, and the name-keyed map only after that.
     */
    private Disk getDiskFromVdev(Appliance appliance, String vdevId, String vdevPath) {
        Disk disk = null;
        boolean found = false;
        String diskName;
        String diskPath;
        if ((StringUtils.isEmpty(vdevId)) && (StringUtils.isEmpty(vdevPath))) {
            logger.debug("no vdev props found: vdevId & vdevPath");
            return null;
        }
        for (Disk diskItr : appliance.getDiskList()) {
            diskName = diskItr.getName();
            // Matches when the lowercased id starts with the lowercased disk name, e.g. a disk
            // named "abc1" matches id "ABC1s0". The first disk in list order to match by name or
            // path wins.
            if ((diskName != null) && (vdevId != null) && (vdevId.toLowerCase().startsWith(diskName.toLowerCase()))) {
                logger.debug("found1: vdevid={}, diskName={}", vdevId, diskName);
                found = true;
                disk = diskItr;
                break;
            }
            diskPath = diskItr.getPath();
            // The path must equal the disk path, ignoring case.
            if ((diskPath != null) && (vdevPath != null) && (diskPath.equalsIgnoreCase(vdevPath.toLowerCase()))) {
                logger.debug("found1: vdevPath={}, diskPath={}", vdevPath, diskPath);
                found = true;
                disk = diskItr;
                break;
            }
        }
        // The fallback uses only the name-prefix rule against the map keys, in the map's iteration
        // order.
        if ((!found) && (diskMap != null)) {
            for (Iterator iterator = diskMap.keySet().iterator(); iterator.hasNext();) {
                diskName = (String) iterator.next();
                if ((diskName != null) && (vdevId != null) && (vdevId.toLowerCase().startsWith(diskName.toLowerCase()))) {
                    logger.debug("found2: vdevid={}, diskName={}", vdevId, diskName);
                    found = true;
                    disk = diskMap.get(diskName);
                    break;
                }
            }
        }
        return disk;
    }

    /**
     * Concatenates one HTML line per vdev, starting each top-level child of the pool config at
     * level 1.
     */
    private String populatePoolDeviceStatus(Pool pool) {
        PoolConfig pConfig = pool.getPoolConfig();
        StringBuilder sb = new StringBuilder();
        int level = 1;
        List<VDevice> children = pConfig.getChildren();
        if (children != null) {
            for (VDevice vdev : children) {
                fillDeviceStatus(vdev, sb, level);
            }
        }
        return sb.toString();
    }

    /**
     * Depth-first, parent before children. Indent is level*5 " &nbsp;" pairs, e.g. 5 at level 1
     * and 10 at level 2. The name is followed by "[serial]" when the disk serial is non-blank.
     */
    private void fillDeviceStatus(VDevice vdev, StringBuilder sb, int level) {
        sb.append("<p><span>");
        for (int i = 0; i < level * 5; i++) {
            sb.append(" &nbsp;");
        }
        Disk disk = vdev.getDisk();
        String devName = vdev.getDevName();
        String devSerial = null != disk && !StringUtil.isWhite(disk.getDiskSerial()) ? String.format("[%s]",
                disk.getDiskSerial()) : "";
        sb.append((devName + devSerial) + " &nbsp;</span><span>");
        int state = vdev.getState();
        // State 0 is shown as "--". Any other code is turned into text through vdev_state_t.
        if (state != 0) {
            sb.append(vdev_state_t.fromCode(vdev.getState()).getState());
        } else {
            sb.append("--");
        }
        sb.append("</p>");
        // Children are drawn one level deeper, so five more indent pairs each.
        level++;
        List<VDevice> children = vdev.getChildren();
        if (children != null) {
            for (VDevice child : children) {
                fillDeviceStatus(child, sb, level);
            }
        }
    }

    /**
     * An unrecognized class gives UNKNOWN_DISK_EVENT and a spare sysevent gives
     * SPARE_DISK_REPLACED. Any other class gives DISK_ERROR only when FMDiskError has an entry for
     * it, and UNKNOWN_DISK_EVENT otherwise.
     */
    private IEventTypeIF getEventType() {
        String eventName = fmLogRecord.getRecordClass();

        FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);
        if (recordClass == null) {
            return DiskEventTypeIF.UNKNOWN_DISK_EVENT;
        } else if (recordClass.equals(FmRecordClass.FM_RESOURCE_SYSEVENT_ZFS_SPARE)) {
            return DiskEventTypeIF.SPARE_DISK_REPLACED;
        } else {
            FMDiskError fmDiskError = FMDiskError.fromFmRecordClass(recordClass);
            if (fmDiskError == null) {
                return DiskEventTypeIF.UNKNOWN_DISK_EVENT;
            }

            return DiskEventTypeIF.DISK_ERROR;

        }
    }
}
