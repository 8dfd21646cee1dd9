/*
 * Converts one fault-management error log record's name-value list into string entries of the
 * inherited properties map, choosing which fields to read from the record class type.
 * buildProperties maps that type to one private builder. Each builder reads named fields from the
 * top-level list and, for several types, from a nested detector list, then stores them as strings.
 * Builders catch any exception, log it and return false, so a malformed record reports failure
 * instead of throwing; entries stored before the failure stay in the map. Most builders copy only
 * the fields that are present, while the disk builder rejects a record that has no device id.
 */
package com.selsario.solaris.lib.fm;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.fm.jna.fmd_log_record_t;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

/**
 * Adds no state of its own; all parsing writes into the properties map, logger and record-by value
 * inherited from FmLogRecord.
 */
public class FmErrorLogRecord extends FmLogRecord {

    /**
     * Hands the native record straight to FmLogRecord; this class keeps nothing from it itself.
     */
    public FmErrorLogRecord(fmd_log_record_t rp) {
        super(rp);
    }

    /**
     * Returns the chosen builder's result. result starts true, so a type handled by the default
     * branch, which reads nothing, still counts as built. A false result means the properties may
     * be only partly filled.
     */
    @Override
    protected boolean buildProperties(nvlist_t nvl) {
        boolean result = true;
        // The type comes from the class string already held in recClass, so recClass must be set
        // before this runs.
        FmRecordClass.TYPE type = FmRecordClass.TYPE
                .fromName(recClass.getClassType());

        switch (type) {
            case DISK:
                result = buildDiskProperties(nvl);
                break;
            case NODE_STATUS:
                result = buildNodeStatusProperties(nvl);
                break;
            case IPMI:
                result = buildIPMIEventProperties(nvl);
                break;
            case NETWORK:
                result = buildNetworkEventProperties(nvl);
                break;
            case SENSOR:
                result = buildSensorEventProperties(nvl);
                break;
            case MEMORY:
                result = buildMemoryEventProperties(nvl);
                break;
            case FC:
                result = buildFCEventProperties(nvl);
                break;
            case SED:
                result = buildSEDEventProperties(nvl);
                break;
            case SCSI:
                result = buildSCSIEventProperties(nvl);
                break;
            case NVDIMM:
                result = buildNVDIMMEventProperties(nvl);
                break;
            case LUN:
                result = buildSTMFLunEventProperties(nvl);
                break;
            case POOL:
                result = buildPoolProperties(nvl);
                break;
            case LUN_MIGRATION:
                result = buildLunMigrationEventProperties(nvl);
                break;
            case SAS:
                result = buildSASEventProperties(nvl);
                break;
            case COMPATIBILITY:
                result = buildDiskCompatibilityEventProperties(nvl);
                break;
            case FIRMWARE:
                result = buildUpgradeFwEventProperties(nvl);
                break;
            default:
                break;
        }
        return result;
    }

    private boolean buildSEDEventProperties(nvlist_t nvl) {
        // SED events carry no extra properties
        return true;
    }

    /**
     * Copies the port alias when present, the port WWN as colon-separated hex when present, and
     * the LUN-mapped flag as the text true or false.
     */
    private boolean buildFCEventProperties(nvlist_t nvl) {
        try {
            String value;

            // insert PortAlias
            value = nvl.getString(FmNVLField.PORT_ALIAS.toString());
            if (null != value) {
                properties.put(FmNVLField.PORT_ALIAS.toString(), value);
            }

            // insert PortWWN
            byte[] bytes = nvl.getByteArray(FmNVLField.PORT_WWN.toString());
            if (null != bytes) {
                value = DatatypeConverter.printHexBinary(bytes);
                // printHexBinary yields two uppercase hex digits per byte. Colons are inserted
                // from the highest offset down, so each earlier offset still points into the
                // unchanged prefix: bytes 10 20 30 40 50 60 70 80 give 1020304050607080, which
                // becomes 10:20:30:40:50:60:70:80. An array shorter than seven bytes gives fewer
                // than 14 digits, so insert throws and the builder returns false.
                value = new StringBuilder(value).insert(14, ':').insert(12, ':')
                        .insert(10, ':').insert(8, ':').insert(6, ':')
                        .insert(4, ':').insert(2, ':').toString();
                properties.put(FmNVLField.PORT_WWN.toString(), value);
            }

            // insert LunMapped
            boolean lunMapped = nvl.getBoolean(FmNVLField.LUN_MAPPED
                    .toString());
            // Stored on every pass that reaches this point, unlike the two optional fields above.
            properties.put(FmNVLField.LUN_MAPPED.toString(),
                    lunMapped ? "true" : "false");

            return true;
        } catch (Exception e) {
            logger.error("buildFCEventProperties failed.");
            return false;
        }
    }

    /**
     * Stores the name and id of each entry in the detector's hc-list under numbered keys, so three
     * entries yield hc-name-1 to hc-name-3 and hc-id-1 to hc-id-3. Any exception while reading
     * returns false and keeps the pairs already stored.
     */
    private boolean buildMemoryEventProperties(nvlist_t nvl) {
        try {

            nvlist_t detector_nv_list = nvl.getNVList(FmNVLField.DETECTOR
                    .toString());
            nvlist_t[] hcs = detector_nv_list.getNVListArray("hc-list");

            int count = 0;
            for (nvlist_t hc : hcs) {
                // Incremented before use, so the numbering starts at 1 and not at 0.
                count++;
                properties.put("hc-name-" + count,
                        hc.getString(FmNVLField.HC_NAME.toString()));
                properties.put("hc-id-" + count,
                        hc.getString(FmNVLField.HC_ID.toString()));

            }

            return true;
        } catch (Exception e) {
            logger.error("buildMemoryEventProperties failed.");

            return false;
        }
    }

    /**
     * Copies the event type; the product, server and chassis ids from the detector's authority
     * list; and the names and ids of the first two hc-list entries under the fixed _1 and _2 keys.
     */
    private boolean buildSensorEventProperties(nvlist_t nvl) {
        try {
            String type = nvl.getString(FmNVLField.TYPE.toString());
            properties.put(FmNVLField.TYPE.toString(), type);

            nvlist_t detector_nv_list = nvl.getNVList(FmNVLField.DETECTOR
                    .toString());

            // authority
            nvlist_t authority_nv_list = detector_nv_list.getNVList("authority");

            String productId = authority_nv_list.getString(FmNVLField.PRODUCT_ID
                    .toString());
            String serverId = authority_nv_list.getString(FmNVLField.SERVER_ID
                    .toString());
            String chassisId = authority_nv_list.getString(FmNVLField.CHASSIS_ID
                    .toString());

            properties.put(FmNVLField.PRODUCT_ID.toString(), productId);
            properties.put(FmNVLField.SERVER_ID.toString(), serverId);
            properties.put(FmNVLField.CHASSIS_ID.toString(), chassisId);

            // hc-list
            nvlist_t[] nvListArray = detector_nv_list.getNVListArray("hc-list");

            // Assumes at least two hc-list entries. With fewer, the index throws, the builder
            // returns false, and the type and authority entries already stored remain. Entries
            // past the second are ignored.
            properties.put(FmNVLField.HC_NAME_1.toString(), nvListArray[0]
                    .getString(FmNVLField.HC_NAME.toString()));
            properties.put(FmNVLField.HC_ID_1.toString(), nvListArray[0]
                    .getString(FmNVLField.HC_ID.toString()));
            properties.put(FmNVLField.HC_NAME_2.toString(), nvListArray[1]
                    .getString(FmNVLField.HC_NAME.toString()));
            properties.put(FmNVLField.HC_ID_2.toString(), nvListArray[1]
                    .getString(FmNVLField.HC_ID.toString()));

            return true;
        } catch (Exception e) {
            logger.error("buildSensorEventProperties failed : ", e);
            return false;
        }
    }

    /**
     * Copies the pool, parent type, vdev type, vdev path and FRU without a presence check, then
     * requires the device id and sets the record's origin.
     */
    private boolean buildDiskProperties(nvlist_t nvl) {
        try {
            String key;
            key = FmNVLField.POOL.toString();
            properties.put("PoolName", nvl.getString(key));
            key = FmNVLField.PARENT_TYPE.toString();
            properties.put("ParentType", nvl.getString(key));
            key = FmNVLField.VDEV_TYPE.toString();
            properties.put("VdevType", nvl.getString(key));
            key = FmNVLField.VDEV_PATH.toString();
            properties.put("VdevPath", nvl.getString(key));
            key = FmNVLField.VDEV_FRU.toString();
            properties.put("VdevFru", nvl.getString(key));
            // a record without a device id is rejected
            key = FmNVLField.VDEV_DEVID.toString();
            String value = nvl.getString(key);
            // Returns false without logging, while the five entries above are already in the map.
            if (value == null) return false;
            properties.put("VdevDevId", value);

            key = FmNVLField.POOL_FAILMODE.toString();
            // Only whether the pool failmode field exists matters; its value is not used. The
            // chosen origin is set on the record and also copied into properties.
            if (nvl.getString(key) != null) {
                setRecordBy("SystemMonitor"); // System Monitor
            } else {
                setRecordBy("ZebiDiskMonitor");
            }
            properties.put("RecordBy", getRecordBy());

            return true;
        } catch (Exception ex) {
            logger.error("buildDiskProperties failed : ", ex);
            return false;
        }
    }

    /**
     * Reads only the node name, stored without a presence check.
     */
    private boolean buildNodeStatusProperties(nvlist_t nvl) {
        try {
            String key;
            key = FmNVLField.NODE_NAME.toString();
            properties.put("NodeName", nvl.getString(key));

            return true;
        } catch (Exception ex) {
            logger.error("buildNodeStatusProperties failed : ", ex);
            return false;
        }
    }

    /**
     * Takes the sensor event, action and suspect from the top-level list and the sensor details
     * from the nested detector list, copying each only when present. With no detector, only the
     * top-level fields are stored.
     */
    private boolean buildIPMIEventProperties(nvlist_t nvl) {
        try {
            nvlist_t detector = nvl.getNVList("detector");

            String key;
            key = FmNVLField.EVT_SENSOR_EVENT.toString();

            if (nvl.getString(key) != null) {
                properties.put("SensorEvent", nvl.getString(key));
            }
            key = FmNVLField.EVT_EVENT_ACTION.toString();

            if (nvl.getString(key) != null) {
                properties.put("EventAction", nvl.getString(key));
            }
            key = FmNVLField.EVT_SENSOR_SUSPECT.toString();

            if (nvl.getString(key) != null) {
                properties.put("SensorSuspect", nvl.getString(key));
            }

            if (detector != null) {
                key = FmNVLField.EVT_SENSOR_NAME.toString();
                if (detector.getString(key) != null)
                    properties.put("SensorName", detector.getString(key));

                key = FmNVLField.EVT_SENSOR_NUM.toString();
                if (detector.getByte(key) != null) {
                    // The mask treats the byte as unsigned, so a stored 0xC8 reads as 200 rather
                    // than -56.
                    int sensorNmbr = detector.getByte(key) & 0xFF;
                    properties.put("SensorNumber", String.valueOf(sensorNmbr));
                }

                key = FmNVLField.EVT_READING_TRIGGER.toString();
                // Trigger values come back as Long objects and are stored as their decimal text.
                if (detector.getLong(key) != null)
                    properties.put("EventReadingTrigger", (detector.getLong(key)).toString());

                key = FmNVLField.EVT_THRESHOLD_TRIGGER.toString();
                if (detector.getLong(key) != null)
                    properties.put("EventThresholdTrigger", (detector.getLong(key)).toString());

                key = FmNVLField.EVT_UNITS.toString();
                if (detector.getString(key) != null)
                    properties.put("EventUnits", detector.getString(key));
            } // if detector

            return true;

        } catch (Exception ex) {
            logger.error("buildIPMIProperties failed : ", ex);
            return false;
        }
    }

    /**
     * Every field is optional; a record with none of them still succeeds with no entries.
     */
    private boolean buildNetworkEventProperties(nvlist_t nvl) {
        try {
            String key;
            String value;
            key = FmNVLField.NODE_NAME.toString();
            value = nvl.getString(key);
            if (value != null) {
                properties.put("NodeName", value);
            }
            key = FmNVLField.IPMP_NAME.toString();
            value = nvl.getString(key);
            if (value != null) {
                properties.put("IPMPName", value);
            }
            key = FmNVLField.IF_NAME.toString();
            value = nvl.getString(key);
            if (value != null) {
                properties.put("IFName", value);
            }

            return true;
        } catch (Exception ex) {
            logger.error("buildNetworkEventProperties failed : ", ex);

            return false;
        }
    }

    /**
     * Device path and id are read only from the detector list; with no detector the builder
     * succeeds and stores nothing.
     */
    private boolean buildSCSIEventProperties(nvlist_t nvl) {
        try {
            String key;
            nvlist_t detector = nvl.getNVList("detector");
            if (detector != null) {
                key = FmNVLField.DEVICE_PATH.toString();
                if (detector.getString(key) != null) {
                    properties.put("DevicePath", detector.getString(key));
                }
                key = FmNVLField.DEV_ID.toString();
                if (detector.getString(key) != null) {
                    properties.put("DeviceID", detector.getString(key));
                }
            }
            return true;

        } catch (Exception ex) {

            logger.error("buildSCSIEventProperties failed : ", ex);
            return false;
        }
    }

    /**
     * Stores the device path from the detector and the part and serial numbers as strings. The
     * manufacturer id, revision, slot and socket go through getUnsignedIntegerString and are
     * skipped when StringUtil.isEmpty rejects the result.
     */
    private boolean buildNVDIMMEventProperties(nvlist_t nvl) {
        try {

            String key;
            String value = "";
            nvlist_t detector = nvl.getNVList("detector");

            if (detector != null) {
                key = FmNVLField.DEVICE_PATH.toString();
                if (detector.getString(key) != null) {
                    properties.put("DevicePath", detector.getString(key));
                }
            }

            key = FmNVLField.MANUFACTURER_ID.toString();
            value = nvl.getUnsignedIntegerString(key);
            if (!StringUtil.isEmpty(value)) {
                properties.put("ManufacturerId", value);
            }

            key = FmNVLField.PART_NO.toString();
            if (nvl.getString(key) != null) {
                properties.put("PartNo", nvl.getString(key));
            }

            key = FmNVLField.SERIAL_NO.toString();
            if (nvl.getString(key) != null) {
                properties.put("SerialNo", nvl.getString(key));
            }
            key = FmNVLField.REVISION.toString();
            value = nvl.getUnsignedIntegerString(key);
            if (!StringUtil.isEmpty(value)) {
                properties.put("Revision", value);
            }

            key = FmNVLField.SLOT.toString();
            value = nvl.getUnsignedIntegerString(key);
            if (!StringUtil.isEmpty(value)) {
                properties.put("Slot", value);
            }

            key = FmNVLField.SOCKET.toString();
            value = nvl.getUnsignedIntegerString(key);

            if (!StringUtil.isEmpty(value)) {
                properties.put("Socket", value);
            }

            return true;
        } catch (Exception ex) {

            logger.error("buildNVDIMMEventProperties failed : ", ex);
            return false;
        }

    }

    /**
     * Stores the GUID without a presence check; the LUN migration builder below uses the same
     * logic.
     */
    private boolean buildSTMFLunEventProperties(nvlist_t nvl) {
        try {
            String guid = nvl.getString(FmNVLField.GUID.toString());
            properties.put(FmNVLField.GUID.toString(), guid);
            return true;
        } catch (Exception ex) {
            logger.error("buildSTMFLunEventProperties failed : ", ex);
            return false;
        }
    }

    /**
     * Pool name and pool GUID are both stored without a presence check, with the GUID read as a
     * string.
     */
    private boolean buildPoolProperties(nvlist_t nvl) {
        try {
            String key;
            key = FmNVLField.POOL.toString();
            properties.put("PoolName", nvl.getString(key));

            key = FmNVLField.POOL_GUID.toString();
            properties.put("PoolGUID", nvl.getString(key));

            return true;
        } catch (Exception ex) {
            logger.error("buildPoolProperties failed : ", ex);
            return false;
        }
    }

    private boolean buildLunMigrationEventProperties(nvlist_t nvl) {
        try {
            String guid = nvl.getString(FmNVLField.GUID.toString());
            properties.put(FmNVLField.GUID.toString(), guid);
            return true;
        } catch (Exception ex) {
            logger.error("buildLunMigrationEventProperties failed : ", ex);
            return false;
        }
    }

    /**
     * Returns the byte field as signed decimal text, so 0xFF gives -1, or returns null when the
     * field is absent.
     */
    private String getByteString(nvlist_t detector_nvl, String propNameStr) {
        Byte propValueByte = detector_nvl.getByte(propNameStr);
        if (null != propValueByte) {
            return String.valueOf(propValueByte);
        }
        return null;
    }

    /**
     * Reads each listed field as a string and stores it when present. The PHY id is also read as a
     * byte, and a present byte value replaces the string value.
     */
    private boolean buildSASEventProperties(nvlist_t nvl) {
        try {
            List<FmNVLField> propNames = new ArrayList<FmNVLField>(Arrays.asList(
                    FmNVLField.CHASSIS_ID,
                    FmNVLField.CONNECTOR,
                    FmNVLField.PHY_ADDRESS,
                    FmNVLField.PHY_ID,
                    FmNVLField.DESCRIPTION
            ));
            for (FmNVLField propName : propNames) {
                String propNameStr = propName.toString();
                String propValueStr = nvl.getString(propNameStr);
                if (FmNVLField.PHY_ID.toString().equals(propNameStr)) {
                    Byte propValueByte = nvl.getByte(propNameStr);
                    if (null != propValueByte) {
                        // String.valueOf prints the byte as signed, so a PHY id of 0xC8 is stored
                        // as -56, whereas the IPMI sensor number is masked instead.
                        propValueStr = String.valueOf(propValueByte);
                    }
                }
                if (null != propValueStr) {
                    properties.put(propNameStr, propValueStr);
                }
            }
            return true;
        } catch (Exception ex) {
            logger.error("Build SAS Event properties failed : ", ex);
            return false;
        }
    }

    /**
     * Stores the detector's scheme, then each listed string field of the event that is present. A
     * missing detector is logged and treated as success with no entries.
     */
    private boolean buildDiskCompatibilityEventProperties(nvlist_t nvl) {
        try {
            // Used only to name the record class in the log message.
            FmRecordClass fmRecordClass = FmRecordClass.fromClassName(getRecordClass());

            //detector fields
            nvlist_t detector_nvl = nvl.getNVList(FmNVLField.DETECTOR.toString());
            if (null == detector_nvl) {
                logger.error("Missing nvl detector fields on compatibility event: {}. Will continue without proprties.", fmRecordClass);
                return true;
            }
            String schemeName = detector_nvl.getString(FmNVLField.SCHEME.toString());
            // Stored without a presence check.
            properties.put(FmNVLField.SCHEME.toString(), schemeName);

            // string fields of the compatibility event, copied when present
            List<FmNVLField> propStrNames = new ArrayList<FmNVLField>(Arrays.asList(
                    FmNVLField.NODE,
                    FmNVLField.DRIVER,
                    FmNVLField.DEVICE,
                    FmNVLField.DEVICE_PATH,
                    FmNVLField.MODEL,
                    FmNVLField.SERIAL,
                    FmNVLField.DRIVE_CHARACTERISTIC,
                    FmNVLField.SYSTEM_REQUIRES
            ));
            for (FmNVLField propName : propStrNames) {
                String propNameStr = propName.toString();
                String propValueStr = nvl.getString(propNameStr);
                if (null != propValueStr) {
                    properties.put(propNameStr, propValueStr);
                }
            }
            return true;
        } catch (Exception ex) {
            logger.error("Build Compatibility Event Properties failed (skipping) : ", ex);
            return false;
        }
    }

    /**
     * Stores the detector scheme, then either a single message taken from the detector or the
     * event's string and integer fields, never both.
     */
    private boolean buildUpgradeFwEventProperties(nvlist_t nvl) {
        try {
            FmRecordClass fmRecordClass = FmRecordClass.fromClassName(getRecordClass());

            //detector fields
            nvlist_t detector_nvl = nvl.getNVList(FmNVLField.DETECTOR.toString());
            if (null == detector_nvl) {
                logger.error("Missing nvl detector fields on firware upgrade event: {}. Will continue without proprties.", fmRecordClass);
                return true;
            }
            String schemeName = detector_nvl.getString(FmNVLField.SCHEME.toString());
            properties.put(FmNVLField.SCHEME.toString(), schemeName);

            // the first detector field found is stored as the message and ends the parsing;
            // otherwise the string and integer fields of the event are copied
            List<FmNVLField> propDetectorNames = new ArrayList<FmNVLField>(Arrays.asList(
                    FmNVLField.MESSAGE,
                    FmNVLField.POOLNAME
            ));
            // The first of MESSAGE and POOLNAME found in the detector is stored under the MESSAGE
            // key and ends the method. So a detector holding only a pool name of tank stores the
            // message tank and copies none of the fields below.
            for (FmNVLField propName : propDetectorNames) {
                String propNameStr = propName.toString();
                String propValueStr = detector_nvl.getString(propNameStr);
                if (null != propValueStr) {
                    properties.put(FmNVLField.MESSAGE.toString(), propValueStr);
                    return true;
                }
            }
            // get the list from nvl
            List<FmNVLField> propStrNames = new ArrayList<FmNVLField>(Arrays.asList(
                    FmNVLField.TYPE,
                    FmNVLField.NODE,
                    FmNVLField.DEVICE,
                    FmNVLField.VERSION
            ));
            List<FmNVLField> propIntNames = new ArrayList<FmNVLField>(Arrays.asList(
                    FmNVLField.INSTANCE,         // we need int not string
                    FmNVLField.EXPECTED_TIME,    // we need int not string
                    FmNVLField.ACTUAL_TIME,      // we need int not string
                    FmNVLField.ERR_CODE          // we need int not string
            ));
            for (FmNVLField propName : propStrNames) {
                String propNameStr = propName.toString();
                String propValueStr = nvl.getString(propNameStr);
                if (null != propValueStr) {
                    properties.put(propNameStr, propValueStr);
                }
            }
            // Integer fields are read with getInteger and stored as decimal text, so an error code
            // of 5 becomes "5"; absent ones are skipped.
            for (FmNVLField propName : propIntNames) {
                String propNameStr = propName.toString();
                Integer propValueInt = nvl.getInteger(propNameStr);
                if (null != propValueInt) {
                    properties.put(propNameStr, Integer.toString(propValueInt.intValue()));
                }
            }

            return true;
        } catch (Exception ex) {
            logger.error("Build Firmware Upgrade Event Properties failed (skipping) : ", ex);
            return false;
        }
    }
}
